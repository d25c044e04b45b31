/*
 * Runs playback as a started and bound service, and every command runs on the main thread.
 * onStartCommand sends each action to handlePlay, pause, stop or a playlist step. handlePlay
 * either plays at once or parks the request in the pending fields until a static hand-over, posted
 * to the main looper, reaches completePendingPlay. startTrack builds a fresh MediaPlayer and
 * prepares it asynchronously; then onPrepared, onCompletion or onError moves playback on. Every
 * state change goes through setState, which also copies the state into the playlist and shows or
 * removes the foreground notification.
 */
package com.dj.hotdisco;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcelable;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * The player: plays the items of the playlist it holds with a MediaPlayer. Asset items come from
 * the app's assets at playlist.folder + "/" + uri, the other types from their URL.
 *
 * Screens bind to it (onBind hands over a ServiceBinder), give it their playlist with setPlaylist
 * and drive it with startService intents: START, PLAY (TRACK_INDEX), PAUSE, STOP, NEXT, PREVIOUS.
 * A PLAY whose PLAYLIST_ID names a playlist the service does not hold sends its
 * PLAYLIST_LOAD_INTENT and plays once onPlaylistLoaded/onPlaylistExpanded hands that playlist
 * over. Every change goes out as a local broadcast (STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED,
 * POSITION_CHANGED, TRACK_CHANGED, ERROR). While a track is loaded the service runs in the
 * foreground with a notification that opens the playlist's owner screen.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing covers the time between prepareAsync and onPrepared; only Playing and Paused count
     * as prepared for position, duration and seeking.
     */
    public enum PlayerState {
        Preparing, Playing, Paused, Stopped
    }

    public static final String ACTION_START = "com.dj.hotdisco.audio.action.START";
    public static final String ACTION_PLAY = "com.dj.hotdisco.audio.action.PLAY";
    public static final String ACTION_PAUSE = "com.dj.hotdisco.audio.action.PAUSE";
    public static final String ACTION_STOP = "com.dj.hotdisco.audio.action.STOP";
    public static final String ACTION_NEXT = "com.dj.hotdisco.audio.action.NEXT";
    public static final String ACTION_PREVIOUS = "com.dj.hotdisco.audio.action.PREVIOUS";

    public static final String EXTRA_TRACK_INDEX = "com.dj.hotdisco.extra.TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = "com.dj.hotdisco.extra.PLAYER_TYPE";
    public static final String EXTRA_PLAYLIST_ID = "com.dj.hotdisco.extra.PLAYLIST_ID";
    public static final String EXTRA_TITLE = "com.dj.hotdisco.extra.TITLE";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.dj.hotdisco.extra.PLAYLIST_LOAD_INTENT";
    public static final String EXTRA_STATE = "com.dj.hotdisco.extra.STATE";
    public static final String EXTRA_NOW_PLAYING_TEXT = "com.dj.hotdisco.extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_SEEK_POSITION = "com.dj.hotdisco.extra.SEEK_POSITION";
    public static final String EXTRA_ERROR_MESSAGE = "com.dj.hotdisco.extra.ERROR_MESSAGE";

    public static final String BROADCAST_STATE_CHANGED = "com.dj.hotdisco.broadcast.STATE_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.dj.hotdisco.broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = "com.dj.hotdisco.broadcast.POSITION_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = "com.dj.hotdisco.broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = "com.dj.hotdisco.broadcast.ERROR";

    /** Boolean extra of the notification's intent to the owner screen. */
    public static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

    private static final String NOTIFICATION_CHANNEL_ID = "com.dj.hotdisco.audio";
    private static final int NOTIFICATION_ID = 530;

    /** The running service, for the static playlist hand-overs; touched on the main thread only. */
    private static AudioService instance;

    /** Position in ms to start the next prepared track at; reset to 0 once used. */
    public int pendingSeek = 0;

    /**
     * Set while a PLAY waits for its playlist to be loaded (pendingPlaylistId,
     * pendingTrackIndex, pendingTitle); setResumeOnLoad(false) drops that wait.
     */
    private boolean resumeOnLoad = false;
    private String pendingPlaylistId;
    private int pendingTrackIndex = -1;
    private String pendingTitle;

    private Playlist playlist;
    private MediaPlayer player;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    private PlayerState state = PlayerState.Stopped;
    /**
     * Stored as an ordinal, and replaced by any start intent that carries EXTRA_PLAYER_TYPE, so
     * the last type given lasts across later intents that lack it; every STATE_CHANGED broadcast
     * echoes it.
     */
    private int playerType = PlayerType.STREAM.ordinal();
    private LocalBroadcastManager broadcaster;

    @Override
    public void onCreate() {
        super.onCreate();
        // Lets handOver reach the service from static code.
        instance = this;
        broadcaster = LocalBroadcastManager.getInstance(this);
        // Channels exist only from API 26, where the notification passed to startForeground must
        // name one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    getString(R.string.audio_service_notification_channel),
                    NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder per bind, through which bound screens call the public methods of this
        // instance directly.
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With START_NOT_STICKY the system does not restart the service with a null intent, but
        // the case is still guarded.
        if (intent == null) {
            return START_NOT_STICKY;
        }
        // Read before dispatch, so the state broadcasts this command causes already carry the new
        // type.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        String action = intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            handlePlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            // Cleared first, so a playlist that arrives after the stop cannot start playback.
            resumeOnLoad = false;
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            // Goes to startTrack rather than play, so a step that lands on the item already loaded
            // reloads it from the start instead of being ignored.
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                startTrack(playlist.getCurrentItem());
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.previous()) {
                startTrack(playlist.getCurrentItem());
            }
        }
        // ACTION_START only starts the service; the screens bind with it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // state is set directly rather than through setState, so destruction sends no
        // STATE_CHANGED broadcast and never calls startForeground again.
        releasePlayer();
        state = PlayerState.Stopped;
        stopForeground(true);
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    // ---- what the screens call

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public PlayerState getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** The list PLAY, NEXT, PREVIOUS and the end of a track work on. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setResumeOnLoad(boolean resumeOnLoad) {
        this.resumeOnLoad = resumeOnLoad;
    }

    /** The loaded track; null before the first one. Kept after a stop. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** True while a track is loaded (preparing, playing or paused). */
    public boolean hasTrack() {
        return state != PlayerState.Stopped;
    }

    /** The loaded track's title (its uri when it has none); "" before the first track. */
    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    /** True when the loaded track comes over the network rather than from the assets. */
    public boolean isStreaming() {
        return currentItem != null && !currentItem.isAsset();
    }

    /** Position in ms, or -1 while no track is prepared. */
    public int getPosition() {
        // A preparing player is excluded because MediaPlayer position queries are only meaningful
        // once it is prepared.
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /** Duration in ms, or -1 while no track is prepared (live streams report -1 or 0). */
    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    /** Seeks the prepared track and broadcasts POSITION_CHANGED; while preparing, seeks once ready. */
    public void seekTo(int position) {
        // Example: seekTo(30000) while Preparing stores 30000, and onPrepared seeks there before
        // starting; no POSITION_CHANGED is sent on that path, and a seek while Stopped is dropped.
        if (isPrepared()) {
            player.seekTo(position);
            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, position);
            broadcaster.sendBroadcast(intent);
        } else if (state == PlayerState.Preparing) {
            pendingSeek = position;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // With no playlist the getters report OFF and SEQUENTIAL, and setRepeatMode does nothing.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    // ---- playlist hand-over from the playlist managers (called on their worker threads)

    public static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    public static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    private static void handOver(final Playlist loaded) {
        // Posting to the main looper keeps the pending fields and instance on the thread that
        // onStartCommand uses; instance is read inside the runnable because the service may be
        // destroyed between the post and the run.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (instance != null && loaded != null) {
                    instance.completePendingPlay(loaded);
                }
            }
        });
    }

    /** Plays the waiting PLAY's track if this is its playlist and it holds that track. */
    private void completePendingPlay(Playlist loaded) {
        // Playlists loaded for other reasons, or after the wait was dropped, are ignored.
        if (!resumeOnLoad || pendingPlaylistId == null || !pendingPlaylistId.equals(loaded.id)) {
            return;
        }
        // Example: the request was for index 3 titled "X", and the loaded list has "X" at 5, so
        // index becomes 5. If no title matches, index stays 3 and the validity check below
        // decides. With duplicate titles the first match wins.
        int index = pendingTrackIndex;
        // The loaded order may differ from the one the request was made in; the title finds it.
        if (pendingTitle != null && (!loaded.isValidIndex(index)
                || !pendingTitle.equals(loaded.getItem(index).title))) {
            for (int i = 0; i < loaded.size(); i++) {
                if (pendingTitle.equals(loaded.getItem(i).title)) {
                    index = i;
                    break;
                }
            }
        }
        // An unexpanded list does not hold the track yet: keep waiting for the expanded one.
        if (!loaded.isValidIndex(index)) {
            return;
        }
        // Both flags are cleared before play, so a later hand-over of the same id, such as the
        // expanded list, does not replay the track.
        resumeOnLoad = false;
        pendingPlaylistId = null;
        setPlaylist(loaded);
        // An index of -1 (PLAY without TRACK_INDEX) makes play use the playlist's current track.
        play(index);
    }

    // ---- playback

    private void handlePlay(Intent intent) {
        // -1 means the current track of the playlist.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // A missing id, or one matching the held playlist, plays right away from the held list.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            Parcelable loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent == null) {
                // Without a way to load the list, the request is dropped and any earlier wait is
                // left as it was.
                return;
            }
            // Overwrites any earlier wait, so only the latest PLAY for an unloaded list is
            // remembered.
            pendingPlaylistId = playlistId;
            pendingTrackIndex = index;
            pendingTitle = intent.getStringExtra(EXTRA_TITLE);
            resumeOnLoad = true;
            if (loadIntent instanceof PendingIntent) {
                try {
                    ((PendingIntent) loadIntent).send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled PendingIntent means no load will follow, so the wait is dropped.
                    resumeOnLoad = false;
                }
            } else if (loadIntent instanceof Intent) {
                startService((Intent) loadIntent);
            }
            return;
        }
        play(index);
    }

    /**
     * Plays the playlist's track at index (the current one when index is -1). The track already
     * loaded is resumed when paused and left alone otherwise.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        if (index < 0) {
            // Example: when the current index is -1, play starts at 0.
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        if (!playlist.isValidIndex(index)) {
            return;
        }
        AudioItem item = playlist.getItem(index);
        // Repeated PLAY requests for the loaded track do not restart it; a playing or preparing
        // track is left alone.
        if (state != PlayerState.Stopped && AudioItem.areSame(item, currentItem)) {
            if (state == PlayerState.Paused) {
                player.start();
                setState(PlayerState.Playing);
            }
            return;
        }
        // The index is recorded before loading, so NEXT, PREVIOUS and the end of the track step
        // from this item.
        playlist.setCurrentIndex(index);
        startTrack(item);
    }

    /** Loads item into a new MediaPlayer and prepares it; onPrepared starts it. */
    private void startTrack(AudioItem item) {
        // The previous player is released first, so only one MediaPlayer exists and its listeners
        // stop firing.
        releasePlayer();
        currentItem = item;
        // Example: a title of "" or null shows the uri instead.
        nowPlayingText = (item.title != null && item.title.length() > 0) ? item.title : item.uri;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // Holds a partial wake lock while playing, so the CPU keeps running with the screen off;
        // this needs the WAKE_LOCK permission.
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // Example: folder "disco" and uri "a.mp3" open the asset "disco/a.mp3".
                AssetFileDescriptor afd = getAssets().openFd(playlist.folder + "/" + item.uri);
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    // The descriptor can be closed once setDataSource returns, because the player
                    // no longer needs it.
                    afd.close();
                }
            } else {
                player.setDataSource(item.uri);
            }
            // Returns at once; either onPrepared or onError follows.
            player.prepareAsync();
        } catch (IOException e) {
            // nowPlayingText is already set to this item, so the error names the track that
            // failed; returning skips the TRACK_CHANGED broadcasts.
            fail();
            return;
        } catch (RuntimeException e) {
            // IllegalArgumentException / IllegalStateException / SecurityException of the player
            fail();
            return;
        }
        // TRACK_CHANGED and the new text go out before STATE Preparing, and setState then builds
        // the notification from the new text.
        broadcaster.sendBroadcast(new Intent(BROADCAST_TRACK_CHANGED));
        Intent textIntent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        textIntent.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
        broadcaster.sendBroadcast(textIntent);
        setState(PlayerState.Preparing);
    }

    private void pause() {
        // Only a playing track pauses; PAUSE while preparing or stopped is ignored.
        if (state == PlayerState.Playing) {
            player.pause();
            setState(PlayerState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlayerState.Stopped);
        // This ends the started state; screens still bound keep the service alive until they
        // unbind. currentItem is kept.
        stopSelf();
    }

    /** The track could not be played: stop, then report it so the message stays on screen. */
    private void fail() {
        // Stopping first means receivers get STATE Stopped before ERROR.
        stop();
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.audio_service_unable_to_play, nowPlayingText));
        broadcaster.sendBroadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (pendingSeek > 0) {
            mp.seekTo(pendingSeek);
        }
        // Reset even when unused, so the next track starts at 0.
        pendingSeek = 0;
        mp.start();
        setState(PlayerState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // The playlist applies repeat and shuffle; false means the list has ended.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.TRACK_ENDED)) {
            startTrack(playlist.getCurrentItem());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion
        // afterwards and advance the list.
        return true;
    }

    private boolean isPrepared() {
        return player != null && (state == PlayerState.Playing || state == PlayerState.Paused);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            // Nulled so isPrepared turns false and a second release is skipped.
            player = null;
        }
    }

    /** Records the state, broadcasts it and shows or removes the foreground notification. */
    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null) {
            // The state is copied into the playlist so anything holding the playlist sees it too.
            playlist.playerState = newState;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        // Sent as the enum name, so receivers can turn it back with PlayerState.valueOf.
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcaster.sendBroadcast(intent);
        if (newState == PlayerState.Stopped) {
            stopForeground(true);
        } else {
            // startForeground is called on every non-stopped state with the same id, which
            // refreshes the icon and text in place.
            startForeground(NOTIFICATION_ID, buildNotification());
        }
    }

    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(state == PlayerState.Paused
                        ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setOngoing(true);
        if (playlist != null) {
            // The playlist title is shown, or its name when the title is null or empty.
            builder.setContentText(playlist.title != null && playlist.title.length() > 0
                    ? playlist.title : playlist.name);
            if (playlist.ownerClassName != null) {
                Intent open = new Intent().setClassName(this, playlist.ownerClassName);
                open.putExtra(EXTRA_FROM_NOTIFICATION, true);
                // SINGLE_TOP makes an owner screen already on top receive the intent rather than
                // stacking a new copy.
                open.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces
                // its extras; FLAG_IMMUTABLE is required from API 31.
                builder.setContentIntent(PendingIntent.getActivity(this, 0, open,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            }
        }
        return builder.build();
    }
}
