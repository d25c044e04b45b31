package com.dj.hotdisco;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import stubserver.StubAudioServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ToolbarShareTest {

    private StubAudioServer server;
    private Device device;

    @Before
    public void startServer() throws Exception {
        server = new StubAudioServer(new File("stubs/www"), 8765);
        server.start();
        device = new Device();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** A screen whose parent list the test chooses, to drive ParentChecker through onCreate. */
    public static class ChildScreen extends Audio530510 {
        static String[] parents;

        @Override
        public String[] getParentClassNamesArray() {
            return parents;
        }
    }

    private <T extends AndromoActivity> T open(Class<T> type) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), type.getName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        device.pump(300);
        return activity;
    }

    @Test
    public void toolbarShowsTheTitleWithoutUpAndLendsItsColoursToTheControls() {
        Class<?>[] screens = {Audio530510.class, Audio530813.class};
        int[] titles = {R.string.Audio530510_activity_title, R.string.Audio530813_activity_title};
        for (int i = 0; i < screens.length; i++) {
            Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setClassName(RuntimeEnvironment.getApplication(), screens[i].getName());
            ActivityController<? extends AndromoActivity> controller =
                    Robolectric.buildActivity(screens[i].asSubclass(AndromoActivity.class), intent).create();
            AndromoActivity activity = controller.get();
            Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
            // colours of their own, so the controls can only have them from the toolbar
            toolbar.setBackgroundColor(0xFF102030);
            toolbar.setTitleTextColor(0xFFC0FFEE);
            controller.start().postCreate(null).resume().visible();
            device.pump(300);
            assertEquals(activity.getString(titles[i]), toolbar.getTitle().toString());
            assertNull(toolbar.getNavigationIcon());
            assertEquals(0xFF102030, ((ColorDrawable) activity.findViewById(R.id.music_controls).getBackground()).getColor());
            for (int id : new int[]{R.id.play, R.id.pause, R.id.prev, R.id.next}) {
                assertTint(0xFFC0FFEE, (ImageView) activity.findViewById(id));
            }
            for (int id : new int[]{R.id.track_title, R.id.time_current, R.id.time_total}) {
                assertEquals(0xFFC0FFEE, ((TextView) activity.findViewById(id)).getCurrentTextColor());
            }
        }
    }

    @Test
    public void upArrowOnlyForAnotherScreenOfTheApp() {
        ChildScreen.parents = new String[]{"", ChildScreen.class.getName(), "com.dj.hotdisco.NoSuchScreen"};
        assertNull(((Toolbar) open(ChildScreen.class).findViewById(R.id.toolbar)).getNavigationIcon());

        ChildScreen.parents = new String[]{"com.dj.hotdisco.NoSuchScreen", Audio530813.class.getName()};
        ChildScreen child = open(ChildScreen.class);
        Toolbar toolbar = (Toolbar) child.findViewById(R.id.toolbar);
        assertNotNull(toolbar.getNavigationIcon());
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        assertTrue(child.isFinishing());
    }

    @Test
    public void shuffleAndRepeatIconsAreTintedByState() {
        for (Class<? extends AndromoActivity> type : new Class[]{Audio530510.class, Audio530813.class}) {
            AndromoActivity activity = open(type);
            activity.onToolbarSwatchReady(-1, 0xFFC0FFEE);
            int dim = 0xB3FFFFFF; // secondary text of the toolbar's dark theme overlay
            ImageView shuffle = (ImageView) activity.findViewById(R.id.indicator_shuffle);
            ImageView repeat = (ImageView) activity.findViewById(R.id.indicator_repeat);
            assertTint(dim, shuffle);
            assertTint(dim, repeat);
            shuffle.performClick();
            assertTint(0xFFC0FFEE, shuffle);
            shuffle.performClick();
            assertTint(dim, shuffle);
            int[] repeatTints = {0xFFC0FFEE, 0xFFC0FFEE, dim};
            int[] repeatIcons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp,
                    R.drawable.ic_repeat_black_24dp};
            for (int i = 0; i < 3; i++) {
                repeat.performClick();
                assertTint(repeatTints[i], repeat);
                assertEquals(repeatIcons[i], shadowOf(repeat.getDrawable()).getCreatedFromResId());
            }
        }
    }

    @Test
    public void rowMenuSharesTheTrack() {
        Audio530510 first = open(Audio530510.class);
        shareRow(first, 1);
        assertEquals("Listening to Mirror Ball mirror_ball.ogg", sharedText(first));
        Audio530813 second = open(Audio530813.class);
        shareRow(second, 2);
        assertEquals("Listening to Stub Second Song http://localhost:8765/files/remote2.mp3", sharedText(second));
    }

    @Test
    public void shareTextNamesOnlyTheFieldsATrackHas() {
        for (Class<? extends AndromoActivity> type : new Class[]{Audio530510.class, Audio530813.class}) {
            AndromoActivity activity = open(type);
            AudioItem item = item(activity, 0);
            String[][] cases = {
                    // title, artist, album, year, uri, shared text
                    {"T", "Ar", "Al", "Y", "u", "T (Ar, Al, Y) u"},
                    {"T", "Ar", "", "Y", "u", "T (Ar, Y) u"},
                    {"T", null, "Al", "Y", "u", "T (Al, Y) u"},
                    {"T", "", null, "Y", "", "T (Y)"},
                    {"T", null, null, null, "u", "T u"},
                    {"", "Ar", "Al", "Y", "u", "u"},
                    {null, "Ar", null, null, null, ""},
            };
            for (String[] c : cases) {
                item.title = c[0];
                item.artist = c[1];
                item.album = c[2];
                item.year = c[3];
                item.uri = c[4];
                shareRow(activity, 0);
                assertEquals(type.getSimpleName(), "Listening to " + c[5], sharedText(activity));
            }
        }
    }

    @Test
    public void optionsShareNamesThePlayingTrackElseTheCurrentRowElseTheApp() {
        for (Class<? extends AndromoActivity> type : new Class[]{Audio530510.class, Audio530813.class}) {
            AndromoActivity activity = open(type);
            layout(activity).findViewHolderForAdapterPosition(0).itemView.performClick();
            device.pump(300);
            MenuItem share = optionsItem(activity, R.id.share);
            AudioItem first = item(activity, 0);
            first.artist = "Ar";
            assertTrue(activity.onOptionsItemSelected(share));
            assertEquals("Listening to " + first.title + " " + first.uri, sharedText(activity));

            activity.onOptionsItemSelected(optionsItem(activity, R.id.stop));
            device.pump(300);
            activity.onOptionsItemSelected(share);
            assertEquals("Listening to " + first.title + " (Ar) " + first.uri, sharedText(activity));

            ((Playlist) ReflectionHelpers.getField(activity, "playlist")).setCurrentIndex(-1);
            activity.onOptionsItemSelected(share);
            assertEquals("Listening to Hot Disco", sharedText(activity));
        }
    }

    @Test
    public void goToCurrentTrackShowsItsMessage() {
        for (Class<? extends AndromoActivity> type : new Class[]{Audio530510.class, Audio530813.class}) {
            AndromoActivity activity = open(type);
            assertTrue(activity.onOptionsItemSelected(optionsItem(activity, R.id.goto_current_track)));
            assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        }
    }

    private static void assertTint(int color, ImageView view) {
        assertEquals(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN), view.getColorFilter());
    }

    private static RecyclerView layout(AndromoActivity activity) {
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        recycler.measure(0, 0);
        recycler.layout(0, 0, 480, 2000);
        return recycler;
    }

    private static AudioItem item(AndromoActivity activity, int row) {
        return (AudioItem) ((PlaylistAdapter) layout(activity).getAdapter()).getItem(row);
    }

    /** Long-press: the row builds its context menu, and its Share item is selected. */
    private static void shareRow(AndromoActivity activity, int row) {
        View view = layout(activity).findViewHolderForAdapterPosition(row).itemView;
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        view.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (activity.getString(R.string.audio_context_menu_share).equals(menu.getItem(i).getTitle().toString())) {
                activity.onContextItemSelected(menu.getItem(i));
                return;
            }
        }
        throw new AssertionError("no share item");
    }

    private static MenuItem optionsItem(AndromoActivity activity, int id) {
        MenuItem item = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
        assertNotNull(item);
        return item;
    }

    /** The text of the ACTION_SEND the screen started, unwrapped from a chooser. */
    private static String sharedText(AndromoActivity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull(intent);
        if (Intent.ACTION_CHOOSER.equals(intent.getAction())) {
            intent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        }
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("text/plain", intent.getType());
        assertNull(shadowOf(activity).getNextStartedActivity());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }
}
