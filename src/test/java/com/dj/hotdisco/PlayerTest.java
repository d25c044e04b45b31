/*
 * Drives AudioService through the two screens, Audio530510 and Audio530813, the way a user would:
 * tapping rows, clicking transport buttons and choosing toolbar menu items. Each step ends with
 * device.pump, so intents the screens start reach the service. A receiver records every player
 * broadcast as its short action name plus any state extra, such as "STATE_CHANGED Playing", and
 * tests compare that list as one string. advance moves the looper clock forward, so position,
 * blinking and track ends happen without real waiting. open keeps the latest ActivityController,
 * which stopThenRecreateStaysStopped uses.
 */
package com.dj.hotdisco;

import android.app.Activity;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubAudioServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The player service as the two screens drive it. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    private static final String REMOTE = "http://localhost:8765/files/remote.mp3";
    private static final String LIVE = "http://localhost:8765/live";

    private StubAudioServer server;
    private Device device;
    /**
     * Short action names in arrival order, each followed by the EXTRA_STATE value when one is
     * present.
     */
    private final List<String> events = new ArrayList<>();
    private ActivityController<? extends Activity> controller;

    @Before
    public void setUp() throws Exception {
        server = new StubAudioServer(new File("stubs/www"), 8765);
        server.start();
        device = new Device();
        IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
        filter.addAction(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        filter.addAction(AudioService.BROADCAST_POSITION_CHANGED);
        filter.addAction(AudioService.BROADCAST_TRACK_CHANGED);
        filter.addAction(AudioService.BROADCAST_ERROR);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String extra = intent.getStringExtra(AudioService.EXTRA_STATE);
                // The greedy pattern removes everything up to and including the last dot.
                events.add(intent.getAction().replaceAll(".*\\.", "") + (extra != null ? " " + extra : ""));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void tappingARowPlaysAssetFileAndStreamAndTheScreenFollows() {
        Audio530813 screen = open(Audio530813.class, null);
        assertEquals("No track", text(screen, R.id.track_title));
        int[] rows = {2, 3, 0}; // remote file, live stream, asset
        String[] titles = {"Stub Second Song", "Disco Radio Live", "Radio Jingle"};
        for (int i = 0; i < rows.length; i++) {
            events.clear();
            tapRow(screen, rows[i]);
            assertTrue(service().isPlaying());
            assertEquals(titles[i], service().getCurrentItem().title);
            // Every tap must produce exactly these four broadcasts, in this order.
            assertEquals("[TRACK_CHANGED, NOW_PLAYING_TEXT_CHANGED, STATE_CHANGED Preparing, STATE_CHANGED Playing]",
                    events.toString());
            assertEquals(titles[i], text(screen, R.id.track_title));
            assertTrue(shown(screen, R.id.pause) && !shown(screen, R.id.play));
            // Every source lasts three seconds in the Device's media info, so the total always
            // reads 0:03.
            assertEquals("0:03", text(screen, R.id.time_total));
            assertEquals(3000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
            // Row 0's indicator is visible only while row 0 is the current track, and the tapped
            // row's indicator always is.
            assertEquals(rows[i] == 0 ? View.VISIBLE : View.INVISIBLE, row(screen, 0).findViewById(R.id.now_playing).getVisibility());
            assertEquals(View.VISIBLE, row(screen, rows[i]).findViewById(R.id.now_playing).getVisibility());
        }
        // At 1500 ms the time reads 0:01, so partial seconds are dropped. The seek bar must be at
        // or past 1000.
        advance(1500);
        assertEquals("0:01", text(screen, R.id.time_current));
        assertTrue(((SeekBar) screen.findViewById(R.id.seekbar)).getProgress() >= 1000);
    }

    @Test
    public void transportButtonsAndMenuStopDriveThePlayer() {
        Activity screen = null;
        for (Class<? extends Activity> type : screens()) {
            screen = open(type, null);
            tapRow(screen, 0); // Audio530510 already plays it: left alone
            advance(1200);
            click(screen, R.id.pause);
            assertTrue(service().isPaused());
            assertTrue(shown(screen, R.id.play) && !shown(screen, R.id.pause));
            View time = screen.findViewById(R.id.time_current);
            advance(10);
            // While paused, the time view blinks: its visibility sampled 10 ms in must differ from
            // the one 500 ms later.
            int blink = time.getVisibility();
            advance(500);
            assertTrue(blink != time.getVisibility());
            click(screen, R.id.play);
            assertTrue(service().isPlaying());
            assertTrue(service().getPosition() >= 1000); // resumed, not restarted
            assertEquals(View.VISIBLE, time.getVisibility());
            click(screen, R.id.next);
            assertEquals(service().getPlaylist().getItem(1).title, text(screen, R.id.track_title));
            click(screen, R.id.prev);
            assertEquals(service().getPlaylist().getItem(0).title, text(screen, R.id.track_title));
            // Stop clears the title to an empty string and shows play again.
            stop(screen);
            assertTrue(service().isStopped());
            assertEquals("", text(screen, R.id.track_title));
            assertTrue(shown(screen, R.id.play));
        }
        // The last screen in screens() is Audio530813, so play after stop starts its first track,
        // "Radio Jingle".
        click(screen, R.id.play);
        assertEquals("Radio Jingle", text(screen, R.id.track_title));
        assertTrue(service().isPlaying());

        // while the service plays 530813's list, 530510's previous and next only move its cursor
        Activity other = open(Audio530510.class, new Intent().putExtra("fromNotification", true));
        click(other, R.id.next);
        assertEquals(View.VISIBLE, row(other, 1).findViewById(R.id.now_playing).getVisibility());
        click(other, R.id.prev);
        click(other, R.id.prev);
        // From row 1, two presses of previous go to row 0 and then wrap to row 4.
        assertEquals(View.VISIBLE, row(other, 4).findViewById(R.id.now_playing).getVisibility());
        assertEquals("Radio Jingle", service().getNowPlayingText());
        assertEquals("No track", text(other, R.id.track_title));
        assertTrue(shown(other, R.id.play) && !shown(other, R.id.pause));
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        Audio530510 screen = open(Audio530510.class, null);
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        events.clear();
        // The listener is called directly with fromUser true, as a drag would call it. advance(0)
        // then runs the posted work, which must give exactly one POSITION_CHANGED.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2000, true);
        advance(0);
        assertEquals(2000, service().getPosition());
        assertEquals("[POSITION_CHANGED]", events.toString());
        assertEquals("0:02", text(screen, R.id.time_current));
        assertEquals(2000, bar.getProgress());
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenuAreSavedAndReapplied() {
        // Starting from OFF, each click on the repeat indicator moves to ONE_TRACK, then
        // ALL_TRACKS, then back to OFF, and each step shows its own toast.
        String[] toasts = {"Repeating current song", "Repeating all songs", "Repeat is off"};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        for (Class<? extends Activity> type : screens()) {
            Activity screen = open(type, null);
            tapRow(screen, 0);
            // Both modes are reset through the menu first, because they are saved and would
            // otherwise carry over from the previous screen.
            screen.onOptionsItemSelected(menu(screen).findItem(R.id.repeat_mode_off));
            screen.onOptionsItemSelected(menu(screen).findItem(R.id.shuffle_mode_off));
            for (int i = 0; i < 3; i++) {
                click(screen, R.id.indicator_repeat);
                assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
                assertEquals(modes[i], service().getRepeatMode());
            }
            click(screen, R.id.indicator_shuffle);
            assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
            assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
            click(screen, R.id.indicator_shuffle);
            assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
            assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service().getShuffleMode());
            screen.onOptionsItemSelected(menu(screen).findItem(R.id.repeat_mode_single));
            screen.onOptionsItemSelected(menu(screen).findItem(R.id.shuffle_mode_on));
            // The menu is read back after onPrepareOptionsMenu, so its checked items come from the
            // service's current modes.
            Menu menu = menu(screen);
            assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
            assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
            assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
            assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
        }
        // the next start of each screen, with a fresh player, gets the saved modes
        for (Class<? extends Activity> type : screens()) {
            // A new Device gives fresh service instances. The modes can then only come from the
            // values saved earlier.
            device = new Device();
            tapRow(open(type, null), 0);
            assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
            assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
        }
    }

    @Test
    public void autoPlayTrackExtraAndFirstTrackAutoplay() {
        open(Audio530813.class, null);
        assertTrue(service().isStopped());
        // Opened from a notification, with no track extra, Audio530510 leaves the stopped player
        // alone.
        open(Audio530510.class, new Intent().putExtra("fromNotification", true));
        assertTrue(service().isStopped());
        // AutoPlayTrack names a row index to play on open.
        open(Audio530813.class, new Intent().putExtra("AutoPlayTrack", 1));
        assertEquals("Dance Floor", service().getNowPlayingText());
        stopThenRecreateStaysStopped();
        // Each stop goes through a screen opened with fromNotification, so the next autoplay
        // starts from a stopped player.
        stop(open(Audio530510.class, new Intent().putExtra("fromNotification", true)));
        open(Audio530510.class, new Intent().putExtra("AutoPlayTrack", 2));
        assertEquals("Night Groove", service().getNowPlayingText());
        stopThenRecreateStaysStopped();
        stop(open(Audio530510.class, new Intent().putExtra("fromNotification", true)));
        // A plain open of Audio530510 autoplays its first track.
        open(Audio530510.class, null);
        assertEquals("Disco Intro", service().getNowPlayingText());
        assertTrue(service().isPlaying());
    }

    @Test
    public void notificationWhilePlayingOpensTheOwnerWithoutAutoplay() throws Exception {
        Audio530510 screen = open(Audio530510.class, null);
        tapRow(screen, 2);
        // The foreground notification shows the current track, and its content intent targets the
        // screen whose list is playing.
        Notification notification = shadowOf(service()).getLastForegroundNotification();
        assertEquals("Night Groove", notification.extras.getString(Notification.EXTRA_TITLE));
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Audio530510.class.getName(), tap.getComponent().getClassName());
        // Opening with the notification's own intent keeps the track playing and shows pause.
        Activity reopened = open(Audio530510.class, tap);
        assertEquals("Night Groove", text(reopened, R.id.track_title));
        assertTrue(service().isPlaying() && shown(reopened, R.id.pause));
        stop(reopened);
        // Stopping also takes the service out of the foreground.
        assertTrue(shadowOf(service()).isForegroundStopped());
        // Once 530813's list plays, the notification points at Audio530813 instead.
        tapRow(open(Audio530813.class, null), 0);
        tap = shadowOf(shadowOf(service()).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(Audio530813.class.getName(), tap.getComponent().getClassName());
    }

    @Test
    public void cachedAutoplayLoadsItsPlaylistThenPlays() throws Exception {
        open(Audio530510.class, null); // the player holds 530510's list
        Audio530813 screen = open(Audio530813.class, null);
        RoboMenuItem cacheAndPlay = new RoboMenuItem(2);
        cacheAndPlay.setGroupId(11);
        screen.onContextItemSelected(cacheAndPlay);
        // Polls for up to 100 rounds of 50 ms, because caching and loading the other list take
        // several deliveries.
        for (int i = 0; i < 100 && !"Stub Second Song".equals(service().getNowPlayingText()); i++) {
            device.pump(50);
        }
        assertTrue(service().isPlaying());
        assertEquals("Stub Second Song", service().getNowPlayingText());
        assertEquals("Stub Second Song", text(screen, R.id.track_title));
    }

    @Test
    public void aTrackThatFailsShowsTheErrorAsTitle() {
        // setDataSource for the remote URI now throws IOException. The tap must then go straight
        // to Stopped and ERROR, with no Preparing, and the title becomes "Unable to play" plus the
        // track title.
        ShadowMediaPlayer.addException(DataSource.toDataSource(REMOTE), new IOException());
        Audio530510 screen = open(Audio530510.class, null);
        events.clear();
        tapRow(screen, 3);
        assertTrue(service().isStopped());
        assertEquals("Unable to play Stub Remote Song", text(screen, R.id.track_title));
        assertEquals("[STATE_CHANGED Stopped, ERROR]", events.toString());
        assertTrue(shown(screen, R.id.play));

        // a stream that breaks off while playing
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(3000, 0);
                if (source.equals(DataSource.toDataSource(LIVE))) {
                    // The live stream raises an I/O error 1000 ms into playback, which
                    // advance(1000) reaches.
                    info.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
                }
                return info;
            }
        });
        tapRow(screen, 4);
        assertTrue(service().isPlaying());
        advance(1000);
        assertTrue(service().isStopped());
        assertEquals("Unable to play Hot Disco Live", text(screen, R.id.track_title));
    }

    @Test
    public void trackEndFollowsRepeatAndShuffle() {
        Audio530510 screen = open(Audio530510.class, null);
        tapRow(screen, 3);
        // Each advance of 3000 ms is one full track, ending it.
        advance(3000); // OFF: on to the next track
        assertEquals("Hot Disco Live", service().getNowPlayingText());
        advance(3000); // OFF after the last: stop
        assertTrue(service().isStopped());
        click(screen, R.id.indicator_repeat); // ONE_TRACK
        tapRow(screen, 1);
        advance(3000);
        assertEquals("Mirror Ball", service().getNowPlayingText());
        assertTrue(service().isPlaying());
        click(screen, R.id.indicator_repeat); // ALL_TRACKS
        tapRow(screen, 4);
        advance(3000);
        assertEquals("Disco Intro", service().getNowPlayingText());
        // With ALL_TRACKS on, shuffle runs ten track ends, which is two rounds of the five-track
        // list.
        click(screen, R.id.indicator_shuffle);
        List<String> played = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            played.add(service().getNowPlayingText());
            advance(3000);
        }
        // every track once per round, the same order in the second round
        assertEquals(5, new java.util.HashSet<>(played).size());
        assertEquals(played.subList(0, 5), played.subList(5, 10));
    }

    @Test
    public void previousAndNextWrapAtTheEndsOfTheList() {
        Audio530510 screen = open(Audio530510.class, null);
        // Audio530510 autoplays "Disco Intro" on open. Previous wraps from there to the last
        // track, and next wraps back.
        click(screen, R.id.prev);
        assertEquals("Hot Disco Live", service().getNowPlayingText());
        click(screen, R.id.next);
        assertEquals("Disco Intro", service().getNowPlayingText());
        click(screen, R.id.indicator_repeat); // ONE_TRACK does not hold a manual next
        click(screen, R.id.next);
        assertEquals("Mirror Ball", service().getNowPlayingText());
    }

    /** A configuration change does not play the launching intent's track again. */
    private void stopThenRecreateStaysStopped() {
        // Acts on the controller stored by the latest open, so it must follow an open.
        stop(controller.get());
        controller.recreate();
        settle(controller.get());
        assertTrue(service().isStopped());
    }

    // ---- helpers

    private <T extends Activity> T open(Class<T> type, Intent extras) {
        // A launcher-style intent. Extras, when given, are merged into it, and null means a plain
        // launch.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), type);
        if (extras != null) {
            intent.putExtras(extras);
        }
        ActivityController<T> launched = Robolectric.buildActivity(type, intent).setup();
        controller = launched;
        T activity = launched.get();
        settle(activity);
        return activity;
    }

    private void settle(Activity activity) {
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        // Waits up to 200 rounds of 20 ms for the list's adapter. The 100 ms pump after it lets
        // the broadcasts that follow reach the screen.
        for (int i = 0; i < 200 && recycler.getAdapter() == null; i++) {
            device.pump(20); // the playlist manager works on its own thread
        }
        device.pump(100);
    }

    @SuppressWarnings("unchecked")
    private static List<Class<? extends Activity>> screens() {
        // Audio530510 comes first and Audio530813 last. transportButtonsAndMenuStopDriveThePlayer
        // relies on the last one being Audio530813.
        return java.util.Arrays.asList(Audio530510.class, Audio530813.class);
    }

    private AudioService service() {
        return device.service(AudioService.class);
    }

    private void advance(long millis) {
        // idleFor moves the looper clock forward by millis and runs the tasks that fall due.
        // pump(0) then delivers started intents in one pass.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
        device.pump(0);
    }

    private void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        device.pump(0);
    }

    private void stop(Activity activity) {
        activity.onOptionsItemSelected(menu(activity).findItem(R.id.stop));
        device.pump(0);
    }

    private void tapRow(Activity activity, int index) {
        row(activity, index).performClick();
        device.pump(0);
    }

    private static View row(Activity activity, int index) {
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        // With a 4000 px tall layout, every row gets a bound view holder.
        // findViewHolderForAdapterPosition returns null for rows that were never laid out.
        recycler.measure(0, 0);
        recycler.layout(0, 0, 480, 4000);
        return recycler.findViewHolderForAdapterPosition(index).itemView;
    }

    private static Menu menu(Activity activity) {
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        // Preparing the menu first makes checked states match the service's current modes.
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static boolean shown(Activity activity, int id) {
        // Only VISIBLE counts, so INVISIBLE and GONE both read as not shown.
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }
}
