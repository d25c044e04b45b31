/*
 * Runs the audio cache service end to end under Robolectric. Each test starts a local HTTP server
 * on stubs/www, gets real service instances from a Device, asks for downloads, deletes or map
 * loads, and polls with pumpUntil until the expected local broadcast shows up. A receiver
 * registered in setUp copies every cache broadcast into got. last() picks the newest one of an
 * action, so tests clear got before any step whose outcome they check. Static broadcaster and map
 * state is wiped before each test, so services from earlier tests leak nothing in.
 */
package com.dj.hotdisco;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubserver.StubAudioServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    /**
     * The port here must match the one passed to the server in setUp, or every download in these
     * tests fails to connect.
     */
    private static final String BASE = "http://localhost:8765";
    private static final String REMOTE = BASE + "/files/remote.mp3";
    /**
     * The size is read from the file on disk, relative to the working directory, so download
     * checks compare against exactly the bytes the server sends. If the file is absent, length()
     * gives 0.
     */
    private static final long REMOTE_SIZE = new File("stubs/www/remote.mp3").length();

    private StubAudioServer server;
    private Device device;
    private Application app;
    /**
     * Holds every captured cache broadcast since the last clear, in arrival order. last() reads
     * it, and pumpUntil prints it on timeout.
     */
    private final List<Intent> got = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // statics outlive a test: drop the receivers and maps of earlier tests' services
        clearStatic(LocalBroadcastManager.class, "mInstance");
        clearStatic(AudioCacheService.class, "cacheMaps");
        // The server is started before any service exists, so a download that a service starts
        // right away can connect.
        server = new StubAudioServer(new File("stubs/www"), 8765);
        server.start();
        app = RuntimeEnvironment.getApplication();
        // The Device constructor already creates the player service and sets the three-second
        // media info, so every test starts with a bindable player.
        device = new Device();
        IntentFilter filter = new IntentFilter();
        // Each name becomes an action by appending it to the broadcast prefix. A broadcast whose
        // action is not in this list is never captured, and last() returns null for it.
        for (String name : new String[] {"STATUS_CHANGE", "SAVED", "LOADED", "CANCELLED", "ERROR",
                "DOWNLOADING", "DOWNLOADED", "DELETED", "ALREADY_IN_CACHE"}) {
            filter.addAction("com.dj.hotdisco.AudioCache.broadcast." + name);
        }
        // An intent carrying CATEGORY_DEFAULT matches only filters that list it, so the filter
        // declares it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void downloadMenuCachesTrackWithProgressAndAutoplaysIt() throws Exception {
        // The screen goes through the full setup() lifecycle from an explicit main intent. The
        // player's playlist is not set at once, so the test waits for it before using the service.
        Audio530510 screen = Robolectric.buildActivity(Audio530510.class,
                new Intent(Intent.ACTION_MAIN).setClassName(app, Audio530510.class.getName())).setup().get();
        final AudioService player = device.service(AudioService.class);
        pumpUntil(() -> player.getPlaylist() != null);
        // This is the same instance that Device.pump delivers the screen's started intents to, so
        // its state reflects the download the menu starts.
        AudioCacheService cache = device.service(AudioCacheService.class);
        final List<Notification> shown = new ArrayList<>();
        final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // registered after the service's own receiver, so it sees the notification just updated
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Every progress broadcast stores a snapshot of the download notification as it
                // stands then. The last snapshot should describe the finished transfer.
                shown.add(shadowOf(nm).getNotification(R.id.audio_download_notification));
            }
        }, withDefault(FileDownloader.BROADCAST_PROGRESS));

        // "cache and play" on the remote track: the unbound screen starts ACTION_DOWNLOAD
        RoboMenuItem item = new RoboMenuItem(3);
        item.setGroupId(11);
        assertTrue(screen.onContextItemSelected(item));
        // The wait ends on DOWNLOADED. DOWNLOADING is checked only afterwards, because got keeps
        // both.
        pumpUntil(() -> last(AudioCacheService.BROADCAST_DOWNLOADED) != null);

        assertNotNull(last(AudioCacheService.BROADCAST_DOWNLOADING));
        CacheItem cached = cache.getCacheItem(REMOTE);
        assertEquals(CacheItem.Status.DOWNLOADED, cached.status);
        assertTrue(cached.cached);
        File file = new File(cache.getCachedPath(REMOTE));
        assertEquals(file.getPath(), last(AudioCacheService.BROADCAST_DOWNLOADED).getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertEquals(REMOTE_SIZE, file.length());
        // For a file of N bytes, the final snapshot must show N of N, with the file name as its
        // text.
        Notification progress = shown.get(shown.size() - 1);
        assertEquals("remote.mp3", progress.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(REMOTE_SIZE, progress.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(REMOTE_SIZE, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        // the autoplay PendingIntent starts the player on the track
        pumpUntil(() -> player.isPlaying() && REMOTE.equals(player.getCurrentItem().uri));
        // no download left: the service leaves the foreground
        assertNull(shadowOf(nm).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void cachedTrackWithItsFileAnswersAlreadyInCache() throws Exception {
        // The helper leaves the entry DOWNLOADED, with its file on disk, before the same URI is
        // asked for again.
        AudioCacheService cache = download(REMOTE);
        // Cleared so that last() sees only the broadcasts of the repeated request.
        got.clear();
        assertTrue(cache.downloadFile(REMOTE));
        // Only the main looper is idled, not Device.pump, so a started-service intent would stay
        // queued and peekNextStartedService can show that none was started.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(last(AudioCacheService.BROADCAST_ALREADY_IN_CACHE));
        assertNull(shadowOf(app).peekNextStartedService());
        // and shows no download notification
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(nm).getNotification(R.id.audio_download_notification));

        // its file gone, the track is fetched again
        assertTrue(new File(cache.getCachedPath(REMOTE)).delete());
        got.clear();
        assertTrue(cache.downloadFile(REMOTE));
        pumpUntil(() -> last(AudioCacheService.BROADCAST_DOWNLOADED) != null);
        assertNull(last(AudioCacheService.BROADCAST_ALREADY_IN_CACHE));
        assertEquals(REMOTE_SIZE, new File(cache.getCachedPath(REMOTE)).length());
    }

    @Test
    public void refusedFailedAndCancelledDownloadsEndAsErrorOrCancelled() throws Exception {
        final AudioCacheService cache = device.service(AudioCacheService.class);
        // text/html is refused, a missing file fails; both report their reason
        for (String uri : new String[] {BASE + "/7.html", BASE + "/files/missing.mp3"}) {
            got.clear();
            assertTrue(cache.downloadFile(uri));
            pumpUntil(() -> last(AudioCacheService.BROADCAST_ERROR) != null);
            assertEquals(CacheItem.Status.ERROR, cache.getCacheItem(uri).status);
            assertFalse(cache.isCached(uri));
            Intent error = last(AudioCacheService.BROADCAST_ERROR);
            assertEquals(uri, error.getStringExtra(AudioCacheService.EXTRA_FILE));
            String message = error.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE);
            assertTrue(message, message.contains(uri.endsWith("html") ? "text/html" : "404"));
        }

        // a running download is cancelled and its partial file removed
        final String live = BASE + "/live";
        // The test waits for DOWNLOADING and for a non-empty .part file, so the cancel hits a
        // transfer in progress rather than a queued request.
        assertTrue(cache.downloadFile(live));
        pumpUntil(() -> cache.getCacheItem(live).status == CacheItem.Status.DOWNLOADING);
        // The partial file sits next to the final cached path with a .part suffix, and it must be
        // gone after the cancel.
        final File part = new File(cache.getCachedPath(live) + ".part");
        pumpUntil(() -> part.length() > 0);
        cache.cancelDownload(live);
        pumpUntil(() -> cache.getCacheItem(live).status == CacheItem.Status.CANCELLED);
        assertFalse(part.exists());
        assertFalse(cache.isCached(live));

        // the cancel does not stick to a download asked for after it
        assertTrue(cache.downloadFile(live));
        pumpUntil(() -> cache.getCacheItem(live).status == CacheItem.Status.DOWNLOADING);
        cache.cancelDownload(live);
        pumpUntil(() -> cache.getCacheItem(live).status == CacheItem.Status.CANCELLED);
    }

    @Test
    public void offlineNoDownloadStarts() throws Exception {
        AudioCacheService cache = device.service(AudioCacheService.class);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, downloadFile must return false before it starts any service
        // intent, leaves the status at NONE or shows a notification.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(cache.downloadFile(REMOTE));
        assertNull(shadowOf(app).peekNextStartedService());
        assertEquals(CacheItem.Status.NONE, cache.getCacheItem(REMOTE).status);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(nm).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void deleteRemovesCachedFileOrReportsWhyNot() throws Exception {
        AudioCacheService cache = download(REMOTE);
        File file = new File(cache.getCachedPath(REMOTE));
        // deleting a local file needs no network
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network is dropped only after the download, so the delete below runs without
        // connectivity.
        shadowOf(cm).setActiveNetworkInfo(null);
        // The delete is sent as a started-service intent, which pumpUntil delivers to
        // onStartCommand through Device.pump.
        app.startService(new Intent(AudioCacheService.ACTION_DELETE, null, app, AudioCacheService.class)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, REMOTE));
        pumpUntil(() -> last(AudioCacheService.BROADCAST_DELETED) != null);
        assertEquals(file.getPath(), last(AudioCacheService.BROADCAST_DELETED).getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertFalse(file.exists());
        assertFalse(cache.isCached(REMOTE));

        // a file that cannot be deleted (a non-empty folder) ends in an error naming it
        String key = BASE + "/files/folder";
        // A directory that still holds a child cannot be removed by File.delete, so this entry is
        // bound to fail.
        File folder = new File(cache.getCacheFilePath("folder"));
        assertTrue(new File(folder, "inside").mkdirs());
        // The map entry is pointed at the folder and flagged cached directly, with no download.
        cache.cache.setPath(key, folder.getPath());
        cache.setItemFlag(key, true);
        assertTrue(cache.deleteCachedFile(key));
        pumpUntil(() -> last(AudioCacheService.BROADCAST_ERROR) != null);
        Intent error = last(AudioCacheService.BROADCAST_ERROR);
        assertEquals(key, error.getStringExtra(AudioCacheService.EXTRA_FILE));
        assertEquals("Unable to delete file " + folder.getPath(), error.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE));
        // A failed delete leaves the entry marked cached.
        assertTrue(cache.isCached(key));
    }

    @Test
    public void mapIsSavedLoadedAndSavedAgainWhenSwitchingFiles() throws Exception {
        // The controller is built with the save intent, and create() runs only onCreate. The later
        // startCommand is what delivers that save intent.
        ServiceController<AudioCacheService> firstRun = Robolectric.buildService(AudioCacheService.class,
                new Intent(AudioCacheService.ACTION_SAVE_CACHE, null, app, AudioCacheService.class)).create();
        AudioCacheService first = firstRun.get();
        // Selecting a file loads it. a.dat does not exist yet, so the first broadcast expected is
        // ERROR.
        first.setCurrentFile("a.dat");
        // a.dat does not exist yet: its load fails
        pumpUntil(() -> last(AudioCacheService.BROADCAST_ERROR) != null);
        first.setItemStatus("k1", CacheItem.Status.PAUSED);
        first.setItemProgress("k1", 1234);
        // Delivers the save intent built above with start id 1. Completion is seen as a SAVED
        // broadcast that names a.dat.
        firstRun.startCommand(0, 1);
        pumpUntil(() -> saved("a.dat"));
        firstRun.destroy();

        // after a restart the next instance reads it back
        clearStatic(AudioCacheService.class, "cacheMaps");
        // The Device has not made a cache service in this test yet, so this creates a new
        // instance.
        final AudioCacheService second = device.service(AudioCacheService.class);
        second.setCurrentFile("a.dat");
        pumpUntil(() -> second.isLoaded("k1"));
        assertEquals("a.dat", last(AudioCacheService.BROADCAST_LOADED).getStringExtra(AudioCacheService.EXTRA_FILENAME));
        assertEquals(CacheItem.Status.PAUSED, second.getCacheItem("k1").status);
        assertEquals(1234, second.getCacheItem("k1").progress);

        // switching files saves the outgoing map
        second.setItemStatus("k2", CacheItem.Status.STOPPED);
        got.clear();
        // k1 is already unloaded right after the switch, with no pumping. The save of the outgoing
        // a.dat arrives later as a broadcast.
        second.setCurrentFile("b.dat");
        assertFalse(second.isLoaded("k1"));
        pumpUntil(() -> saved("a.dat"));
        // Reads the file straight from private storage. It must hold k2, which was set after the
        // load, and k1's progress of 1234.
        AudioCacheMap stored = AudioCacheMap.load(app.getFileStreamPath("a.dat"));
        assertEquals(CacheItem.Status.STOPPED, stored.getStatus("k2"));
        assertEquals(1234, stored.getItem("k1").progress);
    }

    @Test
    public void loadAndMergeFoldsOtherFileInThenDeletesAndMarksIt() throws Exception {
        // Builds a second map with a null constructor argument and writes it as other.dat in
        // private file storage.
        AudioCacheMap other = new AudioCacheMap(null);
        other.setStatus("old", CacheItem.Status.PAUSED);
        other.setStatus("both", CacheItem.Status.PAUSED);
        File otherFile = app.getFileStreamPath("other.dat");
        other.save(otherFile);

        final AudioCacheService cache = device.service(AudioCacheService.class);
        cache.setCurrentFile("current.dat");
        // "both" is set in the current map. After the merge the current value, STOPPED, must win,
        // while "old" comes in from other.dat as PAUSED.
        cache.setItemStatus("both", CacheItem.Status.STOPPED);
        cache.loadAndMerge("other.dat");
        pumpUntil(() -> cache.isLoaded("old"));
        assertEquals(CacheItem.Status.PAUSED, cache.getCacheItem("old").status);
        assertEquals(CacheItem.Status.STOPPED, cache.getCacheItem("both").status);
        // After merging, other.dat is deleted and marked not found in shared preferences.
        pumpUntil(() -> !otherFile.exists());
        assertTrue(notFound("other.dat"));

        // a missing file is marked too, and a marked file is not asked for again
        cache.loadAndMerge("gone.dat");
        pumpUntil(() -> notFound("gone.dat"));
        // The file is written again, but because it is marked, the merge starts no service. This
        // is checked at once, without pumping.
        other.save(otherFile);
        cache.loadAndMerge("other.dat");
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void downloadFinishedForAnotherCacheFileIsRecordedInThatFile() throws Exception {
        AudioCacheService cache = device.service(AudioCacheService.class);
        cache.setCurrentFile("a.dat");
        assertTrue(cache.downloadFile(REMOTE));
        // the download ends after the screen switched files
        cache.setCurrentFile("b.dat");
        pumpUntil(() -> last(AudioCacheService.BROADCAST_DOWNLOADED) != null);
        assertFalse(cache.isLoaded(REMOTE));
        CacheItem recorded = AudioCacheMap.load(app.getFileStreamPath("a.dat")).getItem(REMOTE);
        assertEquals(CacheItem.Status.DOWNLOADED, recorded.status);
        assertTrue(recorded.cached);
        // The recorded filePath is a name inside the cache folder, resolved through
        // getCacheFilePath.
        assertEquals(REMOTE_SIZE, new File(cache.getCacheFilePath(recorded.filePath)).length());
    }

    /**
     * Starts a download on the shared cache service and waits for DOWNLOADED. It then pumps
     * another 100 ms so that work queued after the broadcast also runs before the test goes on.
     */
    private AudioCacheService download(String uri) {
        AudioCacheService cache = device.service(AudioCacheService.class);
        assertTrue(cache.downloadFile(uri));
        pumpUntil(() -> last(AudioCacheService.BROADCAST_DOWNLOADED) != null);
        device.pump(100);
        return cache;
    }

    /**
     * True only when the newest SAVED broadcast names this file. An older SAVED for the same file,
     * followed by one for another file, does not count.
     */
    private boolean saved(String filename) {
        Intent saved = last(AudioCacheService.BROADCAST_SAVED);
        return saved != null && filename.equals(saved.getStringExtra(AudioCacheService.EXTRA_FILENAME));
    }

    /**
     * Reads the flag the service keeps under the prefix plus the file name. It defaults to false
     * when never set.
     */
    private boolean notFound(String filename) {
        return app.getSharedPreferences(AudioCacheService.PREF_NAME, Context.MODE_PRIVATE)
                .getBoolean(AudioCacheService.PREF_NOTFOUND_PREFIX + filename, false);
    }

    /**
     * Scans from the end, so the newest matching intent wins. Returns null if none arrived since
     * the last clear.
     */
    private Intent last(String action) {
        for (int i = got.size() - 1; i >= 0; i--) {
            if (action.equals(got.get(i).getAction())) {
                return got.get(i);
            }
        }
        return null;
    }

    /**
     * Checks the condition before each 30 ms pump, so a condition that already holds returns
     * without pumping. After 10 s of wall time it fails with the short names of all captured
     * broadcasts, for example "timed out; broadcasts [DOWNLOADING, ERROR]".
     */
    private void pumpUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            List<String> seen = new ArrayList<>();
            for (Intent intent : got) {
                // Keeps only the part after the last dot, so an action ending in
                // ".broadcast.SAVED" prints as SAVED.
                seen.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
            assertTrue("timed out; broadcasts " + seen, System.currentTimeMillis() < end);
            device.pump(30);
        }
    }

    /**
     * A single-action filter that also lists CATEGORY_DEFAULT, so it matches the same intents the
     * setUp filter does.
     */
    private static IntentFilter withDefault(String action) {
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    /**
     * Sets a static field to null through reflection, with access forced for private fields.
     * getDeclaredField finds only fields declared by that class itself and throws
     * NoSuchFieldException otherwise.
     */
    private static void clearStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }
}
