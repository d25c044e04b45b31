package com.dj.hotdisco;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.StubAudioServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix of every extra key the managers read and broadcast; the receiver and the intent
     * builder append STATUS, FILENAME, PLAYLIST_ID and the resource-id names to it.
     */
    private static final String P = "com.dj.hotdisco.PlaylistManager.extra.";
    /**
     * File name the Audio530813 screen saves to and loads from, as it appears in that screen's
     * broadcasts.
     */
    private static final String FILE = "Audio530813_playlist.json";
    /**
     * Playlist id the Audio530813 screen's list is expected to carry in its PLAYLIST_EXPANDED and
     * PLAYLIST_LOADED broadcasts.
     */
    private static final String ID = "Audio530813/playlist_971103_591227_530813";
    /**
     * setUp registers a receiver for each of these prefixes, and the per-manager tests loop over
     * them in this order, Audio530510 first.
     */
    private static final String[] PREFIXES = {Audio530510_PlaylistManager.getActionPrefix(), Audio530813_PlaylistManager.getActionPrefix()};

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receivers as broadcasts arrive and emptied by each await call.
     */
    private final List<String> events = new ArrayList<>();
    private StubAudioServer server;
    private Device device;

    @Before
    public void setUp() throws Exception {
        server = new StubAudioServer(new File("stubs/www"), 8765);
        server.start();
        // Reset before registering, so receivers left by an earlier test cannot add strings to
        // this test's events.
        dropBroadcastManager();
        device = new Device();
        // The current playlists are static, so without these two calls one test's list would still
        // be set when the next test starts.
        Audio530510_PlaylistManager.setCurrentPlaylist(null);
        Audio530813_PlaylistManager.setCurrentPlaylist(null);
        for (String prefix : PREFIXES) {
            IntentFilter filter = new IntentFilter();
            // Only these five broadcasts are recorded; any other action from a manager never
            // reaches events.
            for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction(prefix + "broadcast." + b);
            }
            // An intent filter matches only when it holds every category the intent carries, so
            // this filter also accepts broadcasts sent with the default category.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent i) {
                    // Keeps the action's last dotted segment and appends the present extras in the
                    // fixed order STATUS, FILENAME, PLAYLIST_ID; for example a PLAYLIST_LOADED
                    // broadcast with FILENAME p.json and PLAYLIST_ID id becomes "PLAYLIST_LOADED
                    // p.json id".
                    String s = i.getAction().substring(i.getAction().lastIndexOf('.') + 1);
                    for (String extra : new String[] {"STATUS", "FILENAME", "PLAYLIST_ID"}) {
                        if (i.hasExtra(P + extra)) {
                            s += " " + i.getStringExtra(P + extra);
                        }
                    }
                    events.add(s);
                }
            }, filter);
        }
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        // Drops the receivers registered in setUp, so they cannot append to a finished test's
        // events list.
        dropBroadcastManager();
    }

    /** The support library keeps one LocalBroadcastManager per process: drops it and its receivers. */
    private static void dropBroadcastManager() throws Exception {
        java.lang.reflect.Field lbm = LocalBroadcastManager.class.getDeclaredField("mInstance");
        lbm.setAccessible(true);
        lbm.set(null, null);
    }

    @Test
    public void plainArraysAreListedWithoutTheManager() {
        Activity screen = open(Audio530510.class).get();
        // The 200 pump gives any broadcast the screen would cause time to arrive before events is
        // checked below.
        device.pump(200);
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        android.content.res.Resources r = app.getResources();
        String[] files = r.getStringArray(R.array.Audio530510_track_files);
        String[] descriptions = r.getStringArray(R.array.Audio530510_track_descriptions);
        String[] types = r.getStringArray(R.array.Audio530510_track_types);
        assertEquals(files.length, adapter.getItemCount());
        for (int i = 0; i < files.length; i++) {
            AudioItem item = (AudioItem) adapter.getItem(i);
            // Joins uri, description and type into one string per item, so a mismatch shows all
            // three fields at once.
            assertEquals(files[i] + "|" + descriptions[i] + "|" + AudioItem.Type.fromString(types[i]),
                    item.uri + "|" + item.description + "|" + item.type);
        }
        // An UNKNOWN status with no broadcasts at all shows this screen never set its manager to
        // work.
        assertEquals(PlaylistStatus.UNKNOWN, Audio530510_PlaylistManager.getStatus(app));
        assertEquals(Arrays.asList(), events);
    }

    @Test
    public void expandedListIsSavedAndTheNextStartLoadsIt() throws Exception {
        ActivityController<Audio530813> first = open(Audio530813.class);
        // With no saved file yet the first start reports NOT_FOUND, then expands the list from the
        // stub server and saves it.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND " + FILE, "PLAYLIST_EXPANDED " + ID,
                "PLAYLIST_SAVED " + FILE), await(3));
        assertEquals(PlaylistStatus.SAVED, Audio530813_PlaylistManager.getStatus(app));
        JSONObject saved = read(FILE);
        // The saved timestamp must be less than one minute (60000 ms) old.
        assertTrue(System.currentTimeMillis() - saved.getLong("timestamp") < 60000);
        assertEquals(6, saved.getJSONObject("playlist").getJSONArray("items").length());

        first.pause().stop().destroy();
        // Takes the one broadcast the shutdown causes, so the next await counts only the second
        // start's broadcasts.
        await(1);
        // With the server stopped the second start cannot expand, so the six items it shows must
        // come from the saved file.
        server.stop();
        Activity next = open(Audio530813.class).get();
        assertEquals(Arrays.asList("PLAYLIST_LOADED " + FILE + " " + ID, "PLAYLIST_SAVED " + FILE), await(2));
        assertEquals(6, ((RecyclerView) next.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    @Test
    public void refreshShowsProgressAndExpandsAgain() {
        Activity screen = open(Audio530813.class).get();
        await(3);
        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        assertFalse(refresh.isActionViewExpanded());
        screen.onOptionsItemSelected(refresh);
        // While the refresh runs, the menu item's action view is expanded; it collapses again once
        // the save is reported.
        assertTrue(refresh.isActionViewExpanded());
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED " + ID, "PLAYLIST_SAVED " + FILE), await(2));
        assertFalse(refresh.isActionViewExpanded());
    }

    @Test
    public void restartFollowsTheSavedStatus() {
        ActivityController<Audio530813> screen = open(Audio530813.class);
        await(3);
        screen.pause().stop();
        // Stopping the screen saves the list.
        assertEquals(Arrays.asList("PLAYLIST_SAVED " + FILE), await(1));
        screen.restart().resume();
        // After a save, a restart loads the list from the file and saves again.
        assertEquals(Arrays.asList("PLAYLIST_LOADED " + FILE + " " + ID, "PLAYLIST_SAVED " + FILE), await(2));
        screen.pause().stop();
        await(1);
        // Forcing the stored STATUS to EXPANDED in that manager's preferences makes the next
        // restart expand the list instead of loading it.
        app.getSharedPreferences("com.dj.hotdisco.Audio530813.PlaylistManager", 0).edit().putString("STATUS", "EXPANDED").commit();
        screen.restart().resume();
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED " + ID, "PLAYLIST_SAVED " + FILE), await(2));
    }

    @Test
    public void eachManagerSavesLoadsAndReportsLoadAndSaveErrors() throws Exception {
        for (String prefix : PREFIXES) {
            boolean first = prefix.equals(Audio530510_PlaylistManager.getActionPrefix());
            // A LOAD with no file name gives an ERROR whose broadcast carries no file name.
            assertEquals(Arrays.asList("ERROR ERROR_LOADING"), send(prefix, "LOAD", null, 1));
            assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND p.json"), send(prefix, "LOAD", "p.json", 1));
            // No current playlist is set yet, so there is nothing to save.
            assertEquals(Arrays.asList("ERROR ERROR_SAVING p.json"), send(prefix, "SAVE", "p.json", 1));
            // Both managers get the same list built from Audio530510's arrays, with index 3 and
            // repeat-all so the load below can show both survive a save.
            Playlist list = new Playlist.PlaylistExpander("id", "name").addTracks(app, R.array.Audio530510_track_files,
                    R.array.Audio530510_track_titles, R.array.Audio530510_track_descriptions, R.array.Audio530510_track_types).build();
            list.setCurrentIndex(3);
            list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
            setCurrent(first, list);
            // A SAVE without a file name fails even though a list is now set.
            assertEquals(Arrays.asList("ERROR ERROR_SAVING"), send(prefix, "SAVE", null, 1));
            assertEquals(Arrays.asList("PLAYLIST_SAVED p.json"), send(prefix, "SAVE", "p.json", 1));
            // Clearing the current list forces the LOAD below to rebuild it from p.json.
            setCurrent(first, null);
            assertEquals(Arrays.asList("PLAYLIST_LOADED p.json id"), send(prefix, "LOAD", "p.json", 1));
            Playlist loaded = first ? Audio530510_PlaylistManager.getCurrentPlaylist() : Audio530813_PlaylistManager.getCurrentPlaylist();
            assertTrue(loaded.isEqualTo(list));
            assertEquals(3, loaded.getCurrentIndex());
            assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
            // A list just loaded from a recent file reports FRESH.
            assertEquals(PlaylistStatus.FRESH, status(first));

            File file = new File(app.getFilesDir(), "p.json");
            // Moves the saved timestamp 90,000,000 ms (25 hours) back so the plain LOAD below
            // reports the file as STALE.
            write(file, read("p.json").put("timestamp", System.currentTimeMillis() - 90000000L).toString());
            assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE p.json"), send(prefix, "LOAD", "p.json", 1));
            // The intent from the manager's own createLoadIntent for the same file is answered
            // with PLAYLIST_LOADED, unlike the plain LOAD just before it.
            app.startService(first ? Audio530510_PlaylistManager.createLoadIntent(app, "p.json")
                    : Audio530813_PlaylistManager.createLoadIntent(app, "p.json"));
            assertEquals(Arrays.asList("PLAYLIST_LOADED p.json id"), await(1));
            // A cut-off JSON text makes the load fail with ERROR_LOADING, and the manager's status
            // follows.
            write(file, "{\"timestamp\": 1, \"playlist\": ");
            assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED ERROR_LOADING p.json"), send(prefix, "LOAD", "p.json", 1));
            assertEquals(PlaylistStatus.ERROR_LOADING, status(first));
            // Both managers use the same files directory, so the second pass needs p.json gone to
            // get NOT_FOUND again.
            file.delete();
        }
    }

    @Test
    public void eachManagerExpandsAndReportsExpandErrorsAndCancel() throws Exception {
        for (String prefix : PREFIXES) {
            boolean first = prefix.equals(Audio530510_PlaylistManager.getActionPrefix());
            // An empty list whose id is the prefix, so the PLAYLIST_EXPANDED broadcast below
            // reports the prefix as the id.
            setCurrent(first, new Playlist.PlaylistExpander(prefix, "name").build());
            // a PLAY of a track the list gets by expanding waits for it, then plays it
            AudioService player = device.service(AudioService.class);
            // Track index 5 only exists after expanding, since the expanded list holds six tracks
            // (indexes 0 to 5).
            player.onStartCommand(new Intent(AudioService.ACTION_PLAY).putExtra(AudioService.EXTRA_PLAYLIST_ID, prefix)
                    .putExtra(AudioService.EXTRA_TRACK_INDEX, 5)
                    .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, intent(prefix, "EXPAND", "x.json")), 0, 1);
            assertEquals(Arrays.asList("PLAYLIST_EXPANDED " + prefix, "PLAYLIST_SAVED x.json"), await(2));
            Playlist expanded = first ? Audio530510_PlaylistManager.getCurrentPlaylist() : Audio530813_PlaylistManager.getCurrentPlaylist();
            assertEquals(6, expanded.size());
            // The player must hold the very instance the manager expanded, not a copy, and be
            // playing.
            assertSame(expanded, player.getPlaylist());
            assertTrue(player.isPlaying());
        }
        Playlist empty = new Playlist.PlaylistExpander("id", "name").build();
        // With the server stopped nothing answers on port 8765, which the failure cases below rely
        // on.
        server.stop();
        for (String prefix : PREFIXES) {
            boolean first = prefix.equals(Audio530510_PlaylistManager.getActionPrefix());
            setCurrent(first, null);
            // With no current list the error carries no playlist id; with the empty list set, it
            // carries that list's id "id".
            assertEquals(Arrays.asList("ERROR ERROR_EXPANDING"), send(prefix, "EXPAND", "x.json", 1));
            setCurrent(first, empty);
            // nothing listens on the port: the playlist entry cannot be fetched
            assertEquals(Arrays.asList("ERROR ERROR_EXPANDING id"), send(prefix, "EXPAND", "x.json", 1));

            // a server that drips comment lines keeps the expansion running until it is cancelled
            try (ServerSocket drip = new ServerSocket(8765, 5, InetAddress.getLoopbackAddress())) {
                // accept gives up after 10 seconds; its timeout lands in the catch below, and the
                // cancel assertion after the block then fails instead of the test hanging.
                drip.setSoTimeout(10000);
                // Zero broadcasts expected: the action starts and send returns at once, handing
                // over whatever events were already there.
                send(prefix, "EXPAND", "x.json", 0);
                try (Socket client = drip.accept()) {
                    OutputStream out = client.getOutputStream();
                    // Sends a response header and the first line of an M3U list but never ends the
                    // body, so the expansion keeps reading.
                    out.write("HTTP/1.0 200 OK\r\nContent-Type: audio/x-mpegurl\r\n\r\n#EXTM3U\n".getBytes(StandardCharsets.US_ASCII));
                    // The manager reports EXPANDING while it is still reading the response.
                    assertEquals(PlaylistStatus.EXPANDING, status(first));
                    app.startService(new Intent(prefix + "action.CANCEL", null, app, manager(prefix)));
                    // Up to 100 rounds of one comment line and a 30 ms pump, ending at the first
                    // broadcast; the extra lines keep the manager's reads returning so it can act
                    // on the cancel.
                    for (int i = 0; i < 100 && events.isEmpty(); i++) {
                        out.write("#\n".getBytes(StandardCharsets.US_ASCII));
                        device.pump(30);
                    }
                } catch (java.io.IOException closedByCancel) {
                    // the manager dropped the connection
                }
            }
            // The cancelled expansion reports its list's id, "id".
            assertEquals(Arrays.asList("ERROR CANCELLED_EXPANDING id"), await(1));
            // this instance stays cancelled: a later load reports a cancellation too
            assertEquals(Arrays.asList("ERROR CANCELLED_LOADING p.json"), send(prefix, "LOAD", "p.json", 1));
        }
    }

    private <T extends Activity> ActivityController<T> open(Class<T> type) {
        // setup() takes the activity through create, start and resume, with a launcher intent as
        // when started from the home screen.
        return Robolectric.buildActivity(type, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, type)).setup();
    }

    private static Class<?> manager(String prefix) {
        // Any prefix without "530510" is taken as the Audio530813 manager's.
        return prefix.contains("530510") ? Audio530510_PlaylistManager.class : Audio530813_PlaylistManager.class;
    }

    private PlaylistStatus status(boolean first) {
        return first ? Audio530510_PlaylistManager.getStatus(app) : Audio530813_PlaylistManager.getStatus(app);
    }

    private static void setCurrent(boolean first, Playlist p) {
        if (first) {
            Audio530510_PlaylistManager.setCurrentPlaylist(p);
        } else {
            Audio530813_PlaylistManager.setCurrentPlaylist(p);
        }
    }

    private static void write(File file, String text) throws Exception {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Reads a file from the application's files directory as UTF-8 JSON; used to check and rewrite
     * saved playlists.
     */
    private JSONObject read(String name) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(new File(app.getFilesDir(), name).toPath()), StandardCharsets.UTF_8));
    }

    /** Starts one manager action; the EXPAND intents carry Audio530813's arrays and ask for a save. */
    private List<String> send(String prefix, String action, String filename, int broadcasts) {
        app.startService(intent(prefix, action, filename));
        device.pump(0);
        return await(broadcasts);
    }

    private Intent intent(String prefix, String action, String filename) {
        // The component is the manager picked from the prefix, so startService delivers the action
        // to that manager.
        Intent intent = new Intent(prefix + "action." + action, null, app, manager(prefix));
        intent.putExtra(P + "FILENAME", filename);
        // Always Audio530813's arrays, whichever manager is addressed; expansions therefore yield
        // that list's six tracks.
        intent.putExtra(P + "FILES_RES_ID", R.array.Audio530813_track_files);
        intent.putExtra(P + "TITLES_RES_ID", R.array.Audio530813_track_titles);
        intent.putExtra(P + "DESCRIPTIONS_RES_ID", R.array.Audio530813_track_descriptions);
        intent.putExtra(P + "TRACK_TYPES_RES_ID", R.array.Audio530813_track_types);
        intent.putExtra(P + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    /** Pumps until n broadcasts came (and a little longer for any extra one), then hands them over. */
    private List<String> await(int n) {
        // At most 500 zero-length pumps; a stalled manager leaves fewer strings in the returned
        // list, so the assertion shows which broadcasts are missing.
        for (int i = 0; n > 0 && i < 500 && events.size() < n; i++) {
            device.pump(0);
        }
        if (n > 0) {
            // The extra 100 pump lets one more broadcast arrive, so an unexpected extra event
            // makes the list longer than expected and fails the test.
            device.pump(100);
        }
        // Copies, then clears, so the next await starts from an empty list.
        List<String> got = new ArrayList<>(events);
        events.clear();
        return got;
    }
}
