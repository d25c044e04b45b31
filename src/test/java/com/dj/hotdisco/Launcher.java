/*
 * Asks the package manager for this package's launcher activities and opens each with a copy of
 * the launcher intent. It lets the Device run services and the looper for 3 s, prints the toolbar
 * title, list rows, now-playing text and play/pause state, and renders the decor view to a 480×800
 * PNG before ending the activity's lifecycle. The audio server is stopped in finally, even when a
 * screen throws.
 */
package com.dj.hotdisco;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import stubserver.StubAudioServer;

/**
 * Starts the app in its host, as a device would: each launcher activity of the manifest is
 * started through its launcher intent with the real lifecycle; what the screen shows is printed
 * and a picture of it saved as target/screen-NAME.png. The stub audio server runs meanwhile.
 * Run with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void launch() throws Exception {
        StubAudioServer server = new StubAudioServer(new File("stubs/www"), 8765);
        server.start();
        try {
            Device device = new Device();
            // setPackage limits the query to this app's own entries.
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName());
            List<ResolveInfo> entries = RuntimeEnvironment.getApplication().getPackageManager()
                    .queryIntentActivities(launch, 0);
            for (ResolveInfo entry : entries) {
                // The explicit class name makes buildActivity receive the same intent a launcher
                // would send for that entry.
                Intent intent = new Intent(launch).setClassName(entry.activityInfo.packageName, entry.activityInfo.name);
                Class<? extends Activity> type = Class.forName(entry.activityInfo.name).asSubclass(Activity.class);
                ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
                Activity activity = controller.get();
                // Three seconds of pumping lets the playlist load and the service broadcasts reach
                // the screen before it is printed.
                device.pump(3000);
                print(activity);
                save(activity, new File("target/screen-" + type.getSimpleName() + ".png"));
                // The lifecycle is ended so each screen starts after the previous one is fully
                // torn down.
                controller.pause().stop().destroy();
            }
        } finally {
            server.stop();
        }
    }

    private static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName());
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        // Falls back to the activity title when the layout has no toolbar.
        System.out.println("title:      " + (toolbar != null ? toolbar.getTitle() : activity.getTitle()));
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        RecyclerView.Adapter adapter = recycler.getAdapter();
        // A list with no adapter yet prints no rows.
        int rows = adapter != null ? adapter.getItemCount() : 0;
        for (int i = 0; i < rows; i++) {
            // Rows are read through PlaylistAdapter, so any other adapter type throws here.
            AudioItem item = (AudioItem) ((PlaylistAdapter) adapter).getItem(i);
            System.out.println("row " + i + ":      " + item.title + " | " + item.description + " | " + item.type);
        }
        System.out.println("now:        " + text(activity, R.id.track_title)
                + "  " + text(activity, R.id.time_current) + " / " + text(activity, R.id.time_total));
        System.out.println("controls:   play " + visibility(activity, R.id.play) + ", pause " + visibility(activity, R.id.pause));
    }

    private static String text(Activity activity, int id) {
        TextView view = (TextView) activity.findViewById(id);
        // A missing view prints as "-".
        return view != null ? String.valueOf(view.getText()) : "-";
    }

    private static String visibility(Activity activity, int id) {
        View view = activity.findViewById(id);
        // Each control is reported as absent, shown, or hidden, where hidden covers both INVISIBLE
        // and GONE.
        return view == null ? "absent" : view.getVisibility() == View.VISIBLE ? "shown" : "hidden";
    }

    private static void save(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        int width = 480;
        int height = 800;
        // EXACTLY specs force the view tree to the fixed picture size, whatever the window size
        // is.
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // The canvas gets real pixels because the class runs in native graphics mode.
        root.draw(new Canvas(bitmap));
        // Creates target/ if it does not exist yet.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture:    " + file);
    }
}
