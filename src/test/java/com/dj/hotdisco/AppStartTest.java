/*
 * Robolectric test that starts every launcher activity and checks each screen's toolbar title and
 * playlist rows. A local stub audio server runs around each test. open builds each activity
 * through setup and then pumps the device. assertRows then lays out the list and reads each row's
 * title.
 */
package com.dj.hotdisco;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubAudioServer;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    private StubAudioServer server;

    @Before
    public void startServer() throws Exception {
        // Serves the files under stubs/www on port 8765 for the length of each test.
        server = new StubAudioServer(new File("stubs/www"), 8765);
        server.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void eachLauncherScreenShowsItsTitleAndOneRowPerTrack() throws Exception {
        Device device = new Device();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<String> screens = new ArrayList<>();
        for (ResolveInfo entry : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0)) {
            screens.add(entry.activityInfo.name);
        }
        // Exactly two launcher entries are expected, so any other count fails here before a screen
        // is opened.
        assertEquals(2, screens.size());

        Activity first = open(device, launch, "com.dj.hotdisco.Audio530510");
        assertEquals("Disco Hits", ((Toolbar) first.findViewById(R.id.toolbar)).getTitle().toString());
        assertRows(first, first.getResources().getStringArray(R.array.Audio530510_track_titles));

        Activity second = open(device, launch, "com.dj.hotdisco.Audio530813");
        assertEquals("Disco Radio", ((Toolbar) second.findViewById(R.id.toolbar)).getTitle().toString());
        // the playlist entry is expanded into the two tracks its list names
        String[] titles = second.getResources().getStringArray(R.array.Audio530813_track_titles);
        List<String> expected = new ArrayList<>();
        // Skips the last title, which is the entry that expands, and then appends the two songs
        // the second screen lists in its place.
        for (int i = 0; i < titles.length - 1; i++) {
            expected.add(titles[i]);
        }
        expected.add("Stub Disco Band - Stub Remote Song");
        expected.add("Stub Disco Band - Stub Second Song");
        assertRows(second, expected.toArray(new String[0]));
    }

    private static Activity open(Device device, Intent launch, String className) throws Exception {
        Intent intent = new Intent(launch).setClassName(RuntimeEnvironment.getApplication(), className);
        Activity activity = Robolectric.buildActivity(Class.forName(className).asSubclass(Activity.class), intent)
                .setup().get();
        // The 2000 ms pump runs after setup, so the rows checked are those present once it
        // returns.
        device.pump(2000);
        return activity;
    }

    private static void assertRows(Activity activity, String[] titles) {
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        // A manual measure and a 480 x 2000 layout make the RecyclerView create its holders. 2000
        // px must fit every row, since findViewHolderForAdapterPosition returns null for rows not
        // laid out.
        recycler.measure(0, 0);
        recycler.layout(0, 0, 480, 2000);
        // Checks the count first, so a missing row shows up as a count mismatch rather than a null
        // holder.
        assertEquals(titles.length, recycler.getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            RecyclerView.ViewHolder row = recycler.findViewHolderForAdapterPosition(i);
            assertEquals(titles[i], ((TextView) row.itemView.findViewById(R.id.title)).getText().toString());
        }
    }
}
