package com.dj.hotdisco;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import stubserver.StubAudioServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The track-info dialog of a row's long-press menu, on both screens. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    private static final String FOLDER_510 = "Audio530510/playlist_971103_591227_530510/";
    private static final String FOLDER_813 = "Audio530813/playlist_971103_591227_530813/";

    @SuppressWarnings("unchecked")
    private static final Class<? extends Activity>[] SCREENS = new Class[]{Audio530510.class, Audio530813.class};
    private static final int[] REMOTE_ROW = {3, 2};
    private static final int[] LIVE_ROW = {4, 3};

    private StubAudioServer server;
    private StatusServer status;
    private Device device;

    @Before
    public void setUp() throws Exception {
        server = new StubAudioServer(new File("stubs/www"), 8765);
        server.start();
        device = new Device();
        // An asset's descriptor is new on each open; its offset in the package names the asset.
        DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
            @Override
            public String toString(FileDescriptor fd, long offset) {
                return "asset@" + offset;
            }
        });
    }

    @After
    public void tearDown() {
        DataSource.reset();
        if (status != null) {
            status.stop();
        }
        server.stop();
    }

    @Test
    public void assetTrackShowsTheTagsOfItsAssetWithTheDescription() throws Exception {
        assetTags(Audio530510.class, 1, FOLDER_510 + "mirror_ball.ogg");
        assetTags(Audio530813.class, 1, FOLDER_813 + "dance_floor.ogg");
    }

    private void assetTags(Class<? extends Activity> screen, int row, String asset) throws Exception {
        Activity activity = open(screen).get();
        tag(activity, asset);
        trackInfo(activity, row);
        Dialog info = infoDialog();
        assertProgressClosed(activity);
        assertEquals("Tagged Title", text(info, R.id.title_text));
        assertEquals("Tagged Artist", text(info, R.id.artist_text));
        assertEquals("Tagged Album", text(info, R.id.album_text));
        assertEquals("1979", text(info, R.id.year_text));
        assertNull(text(info, R.id.shoutcast_text));
        assertEquals(item(activity, row).description, text(info, R.id.description_text));
    }

    @Test
    public void remoteFileShowsTheTagsOfItsUrlAndHidesMissingOnes() throws Exception {
        for (int s = 0; s < 2; s++) {
            Activity activity = open(SCREENS[s]).get();
            int row = REMOTE_ROW[s];
            DataSource source = DataSource.toDataSource(item(activity, row).uri);
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Remote Artist");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1980");

            trackInfo(activity, row);
            Dialog info = infoDialog();
            assertProgressClosed(activity);
            assertEquals(item(activity, row).title, text(info, R.id.title_text));
            assertEquals("Remote Artist", text(info, R.id.artist_text));
            assertNull(text(info, R.id.album_text));
            assertEquals("1980", text(info, R.id.year_text));
            assertEquals("A file downloaded from the stub server", text(info, R.id.description_text));
        }
    }

    @Test
    public void liveStreamShowsItsServersStatusWithTheSongAfterTheTitle() throws Exception {
        for (int s = 0; s < 2; s++) {
            Activity activity = open(SCREENS[s]).get();
            trackInfo(activity, LIVE_ROW[s]);
            Dialog info = infoDialog();
            assertProgressClosed(activity);
            // the stub's /7.html: nobody listening, online, 32 max, 24 kbit/s, song "live"
            assertEquals(item(activity, LIVE_ROW[s]).title + "\n\nlive", text(info, R.id.title_text));
            assertEquals("Stream is online\nCurrent listeners: 0 (0 unique)\nPeak listeners: 0\n"
                    + "Maximum listeners: 32\nBitrate: 24 kbps", text(info, R.id.shoutcast_text));
            assertNull(text(info, R.id.artist_text));
            assertEquals("The stub server's endless live stream", text(info, R.id.description_text));
        }
    }

    @Test
    public void streamWithoutAStatusLineIsRememberedAndNotAskedAgain() throws Exception {
        status = new StatusServer("<html><body>Server is busy</body></html>", new CountDownLatch(0));
        for (int s = 0; s < 2; s++) {
            Activity activity = open(SCREENS[s]).get();
            AudioItem live = item(activity, LIVE_ROW[s]);
            live.uri = status.url();
            int before = status.requests.get();

            trackInfo(activity, LIVE_ROW[s]);
            Dialog info = infoDialog();
            assertProgressClosed(activity);
            assertEquals(live.title, text(info, R.id.title_text));
            assertNull(text(info, R.id.shoutcast_text));
            assertEquals(before + 1, status.requests.get());
            ((android.support.v7.app.AlertDialog) info).getButton(Dialog.BUTTON_POSITIVE).performClick();
            device.pump(50);
            assertFalse(info.isShowing());

            // the next lookup opens the dialog at once, without a request
            trackInfo(activity, LIVE_ROW[s]);
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(info.isShowing());
            assertProgressClosed(activity);
            assertEquals(before + 1, status.requests.get());
        }
    }

    @Test
    public void cancellingTheProgressDialogStopsTheLookup() throws Exception {
        CountDownLatch gate = new CountDownLatch(1);
        status = new StatusServer("<html><body>1,1,1,32,1,128,Gated Song</body></html>", gate);
        Audio530510 activity = (Audio530510) open(Audio530510.class).get();
        item(activity, 4).uri = status.url();

        Dialog progress = trackInfo(activity, 4);
        PendingTask lookup = activity.trackInfoTask;
        progress.cancel();
        device.pump(50);
        assertProgressClosed(activity);
        gate.countDown();
        for (int i = 0; i < 500 && lookup.getStatus() != AsyncTask.Status.FINISHED; i++) {
            device.pump(20);
        }
        device.pump(100);
        // no info dialog came up after the progress dialog
        assertSame(progress, ShadowDialog.getLatestDialog());
    }

    @Test
    public void assetThatCannotBeOpenedClosesTheProgressDialog() throws Exception {
        for (int s = 0; s < 2; s++) {
            ShadowToast.reset();
            Activity activity = open(SCREENS[s]).get();
            item(activity, 1).uri = "missing.ogg";
            Dialog progress = trackInfo(activity, 1);
            device.pump(100);
            assertProgressClosed(activity);
            assertSame(progress, ShadowDialog.getLatestDialog());
            assertEquals("No track info is available for " + item(activity, 1).title, ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void dialogAndRunningLookupSurviveAConfigurationChange() throws Exception {
        // Audio530510: a live lookup held by its server while the screen is recreated
        CountDownLatch gate = new CountDownLatch(1);
        status = new StatusServer("<html><body>1,1,1,32,1,128,Gated Song</body></html>", gate);
        ActivityController<? extends Activity> controller = open(Audio530510.class);
        AudioItem live = item(controller.get(), 4);
        live.uri = status.url();
        trackInfo(controller.get(), 4);
        recreate(controller, 3);
        gate.countDown();
        Dialog info = infoDialog();
        assertSame(controller.get(), info.getOwnerActivity());
        assertProgressClosed(controller.get());
        assertEquals(live.title + "\n\nGated Song", text(info, R.id.title_text));
        recreate(controller, 2);
        info = ShadowDialog.getLatestDialog();
        assertSame(controller.get(), info.getOwnerActivity());
        assertEquals(live.title + "\n\nGated Song", text(info, R.id.title_text));

        // Audio530813: an asset lookup whose result has not arrived yet
        controller = open(Audio530813.class);
        tag(controller.get(), FOLDER_813 + "dance_floor.ogg");
        trackInfo(controller.get(), 1);
        recreate(controller, 3);
        info = infoDialog();
        assertSame(controller.get(), info.getOwnerActivity());
        assertEquals("Tagged Artist", text(info, R.id.artist_text));
    }

    // --- helpers

    private ActivityController<? extends Activity> open(Class<? extends Activity> screen) {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, launch).setup();
        RecyclerView recycler = (RecyclerView) controller.get().findViewById(R.id.recycler);
        for (int i = 0; i < 250 && (recycler.getAdapter() == null || recycler.getAdapter().getItemCount() == 0); i++) {
            device.pump(20);
        }
        return controller;
    }

    /**
     * Recreates the screen as a configuration change does. Android then shows the managed dialog
     * again (onCreateDialog, onPrepareDialog, show); Robolectric's ShadowActivity keeps managed
     * dialogs to itself and does not, so the test does it.
     */
    private static void recreate(ActivityController<? extends Activity> controller, int dialog) {
        controller.recreate();
        controller.get().showDialog(dialog);
    }

    /** Robolectric's removeDialog forgets the dialog without dismissing it. */
    private static void assertProgressClosed(Activity activity) {
        assertNull(shadowOf(activity).getDialogById(3));
    }

    /** Gives the asset the tags the device would read from it. */
    private static void tag(Activity activity, String asset) throws IOException {
        AssetFileDescriptor afd = activity.getAssets().openFd(asset);
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        afd.close();
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged Title");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tagged Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tagged Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1979");
    }

    private static AudioItem item(Activity activity, int row) {
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        return (AudioItem) ((PlaylistAdapter) recycler.getAdapter()).getItem(row);
    }

    /** Long-presses the row and picks "Track info" in its context menu; returns the progress dialog. */
    private static Dialog trackInfo(Activity activity, int row) {
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        recycler.measure(0, 0);
        recycler.layout(0, 0, 480, 4000);
        assertTrue(recycler.findViewHolderForAdapterPosition(row).itemView.performLongClick());
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        String label = activity.getString(R.string.audio_context_menu_track_info);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (label.contentEquals(((MenuItem) menu.getAdapter().getItem(i)).getTitle())) {
                menu.performItemClick(null, i, i);
                Dialog progress = ShadowDialog.getLatestDialog();
                assertTrue(progress.isShowing());
                return progress;
            }
        }
        throw new AssertionError("no track info entry");
    }

    /** Runs the app until the info dialog shows, and returns it. */
    private Dialog infoDialog() {
        for (int i = 0; i < 500; i++) {
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog.isShowing() && dialog.findViewById(R.id.title_text) != null) {
                return dialog;
            }
            device.pump(20);
        }
        throw new AssertionError("no track info dialog");
    }

    /** A shown section's text, or null when the section is hidden. */
    private static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /** A SHOUTcast-style server whose /7.html answers with page once gate is open. */
    private static final class StatusServer implements HttpHandler {
        final AtomicInteger requests = new AtomicInteger();
        private final String page;
        private final CountDownLatch gate;
        private final ExecutorService executor = Executors.newCachedThreadPool();
        private final HttpServer http;

        StatusServer(String page, CountDownLatch gate) throws IOException {
            this.page = page;
            this.gate = gate;
            http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            http.setExecutor(executor);
            http.createContext("/7.html", this);
            http.start();
        }

        String url() {
            return "http://localhost:" + http.getAddress().getPort() + "/live";
        }

        @Override
        public void handle(HttpExchange exchange) throws IOException {
            requests.incrementAndGet();
            try {
                gate.await();
            } catch (InterruptedException e) {
                return;
            }
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }

        void stop() {
            http.stop(0);
            executor.shutdownNow();
        }
    }
}
