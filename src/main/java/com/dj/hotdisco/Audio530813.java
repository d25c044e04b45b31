/*
 * Drives a playlist screen: it builds or loads a fixed set of tracks, shows them in a
 * RecyclerView, and mirrors and controls playback held by a bound AudioService. Tracks come either
 * straight from resource arrays or from the Audio530813_PlaylistManager service, whose LOADED and
 * EXPANDED broadcasts hand a Playlist back through the manager's static current-playlist
 * accessors; syncServicePlaylist then passes it on to the player. onStart binds the player and
 * registers local receivers, and onStop saves, unbinds and unregisters, so UI updates assume that
 * pairing. Shuffle and repeat modes live in a named preferences file, and per-track context
 * actions set sounds, share, show track info or drive the cache service.
 */
package com.dj.hotdisco;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the player buttons and receives row clicks and row
 * context-menu requests from PlaylistAdapter. Two Playlist objects can be live at once: the
 * playlist field shown in the list, and the one the service plays. Most checks compare them with
 * hasSameId, and several paths replace one with the other, so a change to either side has to keep
 * both in step.
 */
public class Audio530813 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Returned as the analytics activity type and lower-cased by getEventName, which gives
     * "audio_event".
     */
    private static final String UNIT_TAG = "Audio";
    /**
     * Named preferences file for the shuffle and repeat modes. The list scroll index and the saved
     * track and state go instead to getPreferences, the activity's own file, so the two sets are
     * stored apart and must be read from the matching file.
     */
    private static final String PREF_FILE_NAME = "com.dj.hotdisco.AudioActivity";
    /**
     * Keys in the getPreferences file written by savePlaybackState; refreshAdapter reads the list
     * index back to restore the scroll position.
     */
    private static final String CURRENT_LIST_INDEX_KEY = "listIndex";
    private static final String CURRENT_TRACK_KEY = "currentTrack";
    private static final String CURRENT_STATE_KEY = "playerState";
    /**
     * Both mode keys store enum constant names and are parsed with valueOf, so renaming a
     * RepeatMode or ShuffleMode constant makes a stored value throw IllegalArgumentException when
     * it is read.
     */
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    private static final String SHUFFLE_MODE_KEY = "PLAYLIST_MODE";
    /**
     * Marks autoPlayTrack as unset. Any value of 0 or more is a track index to start once both the
     * service and the playlist exist, after which the field is reset to this value.
     */
    private static final int DEFAULT_AUTOPLAY_TRACK = -1;
    /**
     * Both cache file names are handed to the cache service as soon as it connects.
     */
    private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";
    /**
     * Instance-state keys: onSaveInstanceState writes them and onCreate reads them back after
     * recreation, so each key must match on both sides.
     */
    private static final String KEY_LAST_BAD_URL = "LastBad7Html";
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_START_ACTION_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_STATUS_TEXT = "StatusText";
    /**
     * Launching-intent extras rather than saved state; onCreate reads them from getIntent only on
     * a fresh start.
     */
    private static final String KEY_AUTO_PLAY_TRACK = "AutoPlayTrack";
    private static final String KEY_FROM_NOTIFICATION = "fromNotification";
    /**
     * Playlist file name passed with every load, save and expand request to the playlist manager
     * service.
     */
    private static final String PLAYLIST_FILENAME = "Audio530813_playlist.json";
    private static final String CACHE_DATA_FILENAME = "Audio530813_cache.dat";
    /**
     * 86,400,000 ms is 24 hours. loadPlaylistIfStale receives this value or 0, depending on how
     * the screen was started.
     */
    private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult; it has to
     * differ from the runtime permission codes below.
     */
    private static final int MANAGE_WRITE_SETTINGS_PERMISSION = 50;
    /**
     * Runtime permission request codes, one per sound type. checkPermissionAndSetSound and
     * onRequestPermissionsResult both switch on them to pick the RingtoneManager type.
     */
    private static final int REQUEST_RINGTONE_PERMISSION = 1;
    private static final int REQUEST_NOTIFICATION_PERMISSION = 2;
    private static final int REQUEST_ALARM_PERMISSION = 3;
    /**
     * Context-menu group ids select the action in onContextItemSelected, while each menu item's
     * own id carries the track position.
     */
    private static final int RINGTONE_MENU_GROUP = 1;
    private static final int NOTIFICATION_SOUND_MENU_GROUP = 2;
    private static final int ALARM_SOUND_MENU_GROUP = 3;
    private static final int SHARE_MENU_GROUP = 4;
    private static final int TRACK_INFO_MENU_GROUP = 6;
    private static final int CACHE_AUTOPLAY_MENU_GROUP = 11;
    private static final int CACHE_DOWNLOAD_MENU_GROUP = 12;
    private static final int CACHE_KEEP_OFFLINE_MENU_GROUP = 13;
    private static final int CACHE_STREAMING_MENU_GROUP = 14;
    private static final int CACHE_STREAMING_AUTOPLAY_MENU_GROUP = 15;
    private static final int CACHE_PAUSE_MENU_GROUP = 16;
    private static final int CACHE_STOP_MENU_GROUP = 17;
    private static final int CACHE_RESET_COUNTS_MENU_GROUP = 18;
    private static final int CACHE_DELETE_MENU_GROUP = 19;
    /**
     * Ids for the activity's managed dialogs: onCreateDialog builds each one once, and
     * onPrepareDialog fills it on every show.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Data URI for the write-settings screen, so that it opens on this package's own toggle.
     */
    private static final String WRITE_SETTINGS_PACKAGE_URI = "package:com.dj.hotdisco";
    /**
     * Used as the playlist id when building or expanding, and as the asset folder for a track's
     * metadata when no playlist is loaded yet.
     */
    private static final String PLAYLIST_SUBDIR = "Audio530813/playlist_971103_591227_530813";
    private static final String EXTRA_TRACK_INDEX = "com.dj.hotdisco.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.dj.hotdisco.extra.PLAYER_TYPE";
    private static final String EXTRA_FROM_URI = "com.dj.hotdisco.extra.FROM_URI";
    private static final String EXTRA_AUTOPLAY = "com.dj.hotdisco.extra.AUTOPLAY";
    /**
     * Action sent to AudioCacheService when it is not bound, so the service can download on its
     * own.
     */
    private static final String CACHE_DOWNLOAD_ACTION = "com.dj.hotdisco.AudioCache.action.DOWNLOAD";
    private static final String PLAYLIST_MANAGER_FILENAME = "com.dj.hotdisco.PlaylistManager.extra.FILENAME";
    /**
     * Local broadcasts from the audio service; onStart registers all five for
     * AudioServiceReceiver.
     */
    private static final String STATE_CHANGED_INTENT = "com.dj.hotdisco.broadcast.STATE_CHANGED";
    private static final String NOW_PLAYING_TEXT_CHANGED_INTENT = "com.dj.hotdisco.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String POSITION_CHANGED_INTENT = "com.dj.hotdisco.broadcast.POSITION_CHANGED";
    private static final String TRACK_CHANGED_INTENT = "com.dj.hotdisco.broadcast.TRACK_CHANGED";
    private static final String ERROR_INTENT = "com.dj.hotdisco.broadcast.ERROR";
    /**
     * Broadcasts from the ringtone service and the playlist manager, registered in onStart for
     * their receivers.
     */
    private static final String SET_RINGTONE_INTENT = "com.dj.hotdisco.SetRingtoneService.RINGTONE_SET";
    private static final String SET_RINGTONE_ERROR_INTENT = "com.dj.hotdisco.SetRingtoneService.ERROR";
    private static final String PLAYLIST_LOADED_INTENT = "com.dj.hotdisco.Audio530813.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_INTENT = "com.dj.hotdisco.Audio530813.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_SAVED_INTENT = "com.dj.hotdisco.Audio530813.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_EXPANDED_INTENT = "com.dj.hotdisco.Audio530813.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_ERROR_INTENT = "com.dj.hotdisco.Audio530813.PlaylistManager.broadcast.ERROR";

    private static boolean enabled = true;
    /**
     * Shared by every instance of this activity; isParentReachable delegates to it.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private int toolbarColor;
    private String statusText;
    /**
     * Bound player service, filled in by onServiceConnected. Most methods check it for null before
     * use, and onDestroy clears it.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * Cache service state, set only through cacheConnection. Cache actions call cacheService
     * directly when it is set and fall back to startService intents otherwise.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Background reconciliation of cache states; onStop cancels it.
     */
    private CacheUpdateTask cacheTask;
    /**
     * Content view of the track info dialog, kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * Text shown by the track info dialog, plus its scroll offset. All are saved in the instance
     * state, so a dialog that was showing comes back with the same content after recreation.
     */
    int trackInfoScrollY;
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * Track whose info is being fetched. It stays set while the progress dialog is up and is saved
     * in the instance state; finding it after recreation restarts the fetch.
     */
    AudioItem pendingItem;
    /**
     * Async fetch for pendingItem; it is cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    PendingTask pendingTask;
    /**
     * URL whose live status request last failed with code -3 or -1; isNewUrl skips querying it
     * again. Volatile so that a write from the metadata callback is visible to later reads.
     */
    volatile String lastBadUrl;
    /**
     * True when the track arrays must be expanded by the playlist manager. It enables the refresh
     * action, the reload on restart and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Requests that track 0 be played when the service and the playlist meet. onCreate sets it
     * false, and the connect and refresh paths clear it after use.
     */
    private boolean autoPlayFirst;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu finds the refresh item; while it is missing,
     * showRefreshAction records the request in startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when refresh progress was asked for before the menu existed; onCreateOptionsMenu starts
     * it then.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the options menu keeps its refresh item at all.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be showing; both of the dialog's exits clear
     * it.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioCacheLoader cacheLoader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Stays -1 until onCreate asks AppLabels for the default label, which is used when share text
     * would otherwise be empty.
     */
    int defaultLabelRes = -1;
    /**
     * Together these carry a sound request across the rationale dialog, the system permission
     * prompt and the write-settings screen. -1 means nothing is pending, and every outcome resets
     * both.
     */
    private int permissionRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Overwritten from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Default ARGB tints; applyToolbarTheme replaces them from the theme or from the toolbar
     * swatch.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int toolbarIconColor = 0xDFFFFFFF;
    /**
     * serviceBindPending is set before bindService, so a second onStart or playTrack does not bind
     * again before the connection arrives. onStop unbinds if either flag is set and then clears
     * both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindPending = false;
    /**
     * Switches for the per-track context actions; both the menu builder and the selection handler
     * test them.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    /**
     * Decides whether the share item in the options menu is shown as a toolbar action or removed.
     */
    private boolean showShareAction = true;
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it
     * touch views and dialogs on that thread.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the launching intent, or -1.
     */
    private int autoPlayTrack = DEFAULT_AUTOPLAY_TRACK;

    /**
     * Runs on each successful bind. It refreshes the controls, restarts the blink for a paused
     * track of this playlist, reconciles the activity's playlist with the service's, and then
     * consumes any pending auto-play request.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceReference.get();
            serviceBound = true;
            // Runs before the playlist reconciliation, so the controls reflect the service's state
            // even when the activity has no playlist yet.
            updatePlayerUi();
            if ((audioService != null) && isPlayingCurrentPlaylist() && (audioService.getState() == AudioService.PlayerState.Paused)) {
                startBlink();
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service playlist with the same id wins: the activity adopts that
                // instance, keeping the service's current index and state, and points the adapter
                // at it. A non-empty one with a different id is left alone. A null or empty one is
                // replaced with the activity's playlist.
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.hasSameId(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.pendingSeek = 0;
                        audioService.setResumeOnLoad(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.pendingSeek = 0;
                    audioService.setResumeOnLoad(false);
                }
                // Auto play happens at most once. The index, or track 0 when autoPlayFirst is set,
                // is played and both flags are reset, so a later reconnect does not restart it.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = DEFAULT_AUTOPLAY_TRACK;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
            // The icons come from the saved preferences, so they are correct even when no playlist
            // exists.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag changes; audioService keeps its last value, so later code may still
            // call that reference.
            serviceBound = false;
        }
    };

    /**
     * On connect, the cache service is told which cache file to use and asked to load and merge
     * the per-playlist cache data. A disconnect clears the flag and drops the loader.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            cacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceReference.get();
            cacheBound = true;
            cacheService.setCurrentFile(AUDIO_CACHE_FILENAME);
            cacheService.loadAndMerge(CACHE_DATA_FILENAME);
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheLoader = null;
        }
    };

    // Blinks the current time while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick swaps visibility. stopBlink sets the view visible again when the
            // blinking ends.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Repeats every 1000 ms by reposting itself to the seek bar while the service reports playing.
     * Once playback pauses or stops, it does not reschedule. updatePlayerUi and the service
     * connection start the first run.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none; the bar is given that value and
                    // the label shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the share sentence for one item. Example: title Song, artist A, album B, year 1999
     * and a URL give "Song (A, B, 1999)" followed by a space and the URI, wrapped by listening_to.
     * Without an artist, the parentheses hold album then year; with only a year, just the year. An
     * item with no title yields its URI alone, and a null item yields an empty result.
     */
    private String describeTrack(AudioItem audioItem) {
        String result = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if ((title != null) && (title.length() > 0)) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean isAlbum = ((album != null) && (album.length() > 0));
                boolean isArtist = ((artist != null) && (artist.length() > 0));
                boolean isYear = ((year != null) && (year.length() > 0));
                if (isAlbum || isArtist || isYear) {
                    title += " (";
                    if (isArtist) {
                        title += artist;
                        if (isAlbum) {
                            title += ", " + album;
                        }
                        if (isYear) {
                            title += ", " + year;
                        }
                    } else if (isAlbum) {
                        title += album;
                        if (isYear) {
                            title += ", " + year;
                        }
                    } else if (isYear) {
                        title += year;
                    }
                    title += ")";
                }
                // hasUrl decides whether the URI is appended. The title is non-empty on this
                // branch, so the space is always added before it.
                if (audioItem.hasUrl()) {
                    if (title.length() > 0) title += " ";
                    title += audioItem.uri;
                }
                result = title;
            } else {
                String url = audioItem.uri;
                if ((url != null) && (url.length() > 0)) {
                    result = audioItem.uri;
                }
            }
        }
        // Even an empty result passes through the listening_to format string.
        return getString(R.string.listening_to, result);
    }

    /**
     * Entry point for setting a sound once write-settings access is known. The request code and
     * item index are stored first, because the rationale dialog and the system prompt answer
     * asynchronously and onRequestPermissionsResult reads pendingItemIndex. If storage permission
     * is already granted, the sound is set at once and the stored request cleared.
     */
    private void checkPermissionAndSetSound(int requestCode, int itemIndex) {
        permissionRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When the platform asks for an explanation, a confirm dialog comes first. OK then
            // requests the permission with the stored code, while Cancel, back or any other button
            // clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener yesNoListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio530813.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE: // fall through
                            default:
                                permissionRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        permissionRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                };
                showConfirmDialog(message, yesNoListener, cancelListener);
                return;
            }
            // No explanation is needed, so the permission is requested directly and the fields
            // stay set for the result callback.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            return;
        }
        // Permission has already been granted
        switch (requestCode) {
            case REQUEST_RINGTONE_PERMISSION:
                setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_NOTIFICATION_PERMISSION:
                setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_ALARM_PERMISSION:
                setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        permissionRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing the maximum age.
     * The answer arrives as a local broadcast: LOADED hands over the playlist, and NOT_LOADED
     * makes PlaylistManagerReceiver expand it from resources instead.
     */
    private void loadPlaylistIfStale(long maxAgeMillisecs) {
        Intent intent = new Intent("com.dj.hotdisco.Audio530813.PlaylistManager.action.LOAD", null, this, Audio530813_PlaylistManager.class);
        intent.putExtra(PLAYLIST_MANAGER_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra("com.dj.hotdisco.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Fills the dialog fields for a live stream. With a result, the stream title is appended under
     * the item title after a blank line; for example, Radio and Evening Mix give Radio, two line
     * separators, then Evening Mix. The status block lists online or offline, listeners, peak,
     * maximum and bitrate. Artist, album and year are cleared so that values from an earlier track
     * do not show.
     */
    private void fillTrackInfo(AudioItem audioItem, TrackResult trackResult) {
        String shoutcast;
        // TrackResult.empty() is compared by reference, so only that instance counts as no result.
        if ((trackResult != null) && (trackResult != TrackResult.empty())) {
            // The platform line separator builds both the title gap and the rows of the status
            // block.
            String newLine = System.getProperty("line.separator");
            if (trackResult.getTitle().length() > 0) {
                infoTitle = audioItem.title + newLine + newLine + trackResult.getTitle();
            } else {
                infoTitle = audioItem.title;
            }
            // Any non-zero streamStatus counts as online; 0 counts as offline.
            shoutcast = getString(trackResult.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine;
            shoutcast += getString(R.string.metadata_current_listeners, trackResult.currentListeners, trackResult.reportedListeners) + newLine;
            shoutcast += getString(R.string.metadata_peak_listeners, trackResult.peakListeners) + newLine;
            shoutcast += getString(R.string.metadata_max_listeners, trackResult.maxListeners) + newLine;
            shoutcast += getString(R.string.metadata_bitrate, trackResult.bitrate);
        } else {
            infoTitle = audioItem.title;
            shoutcast = "";
        }
        infoShoutcast = shoutcast;
        infoArtist = "";
        infoAlbum = "";
        infoYear = "";
        infoDescription = audioItem.description;
    }

    /**
     * Called by the live metadata callback. Pending state is cleared at once, so the progress
     * dialog's cancel listener and onSaveInstanceState no longer see a fetch. The dialog swap
     * itself is posted to the handler so that it runs on the main thread.
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackResult trackResult) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(audioItem, trackResult);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewUrl(audioItem.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL and any other mode reset the drawable and use the secondary tint. SHUFFLE only
     * changes the tint to primaryColor and keeps whatever drawable is already set.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Applies a shuffle mode to both playlists, persists it and, optionally, shows a toast. The
     * activity's playlist is shuffled first. The service's list is reshuffled only when its order
     * differs from the activity's, so when both are the same object or already share an order it
     * is not shuffled twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
        }
        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if ((playlist == null) || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit writes synchronously, so getSavedShuffleMode reads the new mode straight
                // away.
                editor.putString(SHUFFLE_MODE_KEY, shuffleMode.name());
                editor.commit();
            }
        }
        // The options menu passes null, so only the toolbar button shows a toast.
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable. ONE_TRACK and ALL_TRACKS are tinted with
     * primaryColor, and OFF or any other value with toolbarIconColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeAttrs.getColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on the service through its setter and on the activity's playlist directly,
     * then updates the icon and persists the name, as setShuffleMode does.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * One listener handles both buttons and reads which one was pressed from its argument; back or
     * a touch outside goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okCancel, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okCancel)
                .setNegativeButton(android.R.string.cancel, okCancel)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Shows pause only when playing is true and the service holds this screen's playlist;
     * otherwise it shows play. The buttons are looked up lazily and cached in fields.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = (playing && isPlayingCurrentPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False when the cache service is not connected or the name is null or empty. Otherwise the
     * service resolves the name to a path, which is checked on disk.
     */
    private boolean cachedFileExists(String fileName) {
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0) && new File(cacheService.getCacheFilePath(fileName)).exists();
    }

    /**
     * False for null and for the URL stored in lastBadUrl; while lastBadUrl is null, every
     * non-null URL counts as new.
     */
    private boolean isNewUrl(String url) {
        boolean result = ((url != null) && !url.equals(lastBadUrl));
        return result;
    }

    /**
     * Used on API 23 and later when system settings cannot be written. OK opens the write-settings
     * screen for this package with request code 50, and onActivityResult then resumes the same
     * request. Cancel or dismissal clears it.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        permissionRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener yesNoListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse(WRITE_SETTINGS_PACKAGE_URI));
                        startActivityForResult(intent, MANAGE_WRITE_SETTINGS_PERMISSION);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE: // fall through
                    default:
                        permissionRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                permissionRequestCode = -1;
                pendingItemIndex = -1;
            }
        };
        showConfirmDialog(message, yesNoListener, cancelListener);
    }

    // Hands a freshly loaded playlist to the audio service, keeping the current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new list. The callers assign the playlist field
        // to newPlaylist beforehand, so the isEqualTo test compares the service's list with the
        // incoming one.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // A different id means the service is playing another playlist: it is left
                    // untouched and the new list is not handed over.
                    if (!servicePlaylist.hasSameId(newPlaylist)) {
                        return;
                    }
                    // The service's current index is trusted only if it points at the service's
                    // current item; otherwise the item is searched for in the new list, first as
                    // an item and then by URI. Example: index 3 holds X but the service plays Y,
                    // found at 5 in the new list, so the new current index becomes 5. An index of
                    // -1 or out of range leaves the new list's index as it was.
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's player state before it is handed to the
                // service.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.pendingSeek = 0;
        }
    }

    /**
     * Reuses one Toast, so quick messages replace each other instead of queueing; null or empty
     * text shows nothing.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A color of -1 means primaryColor is derived from the toolbar theme's text color; any other
     * value is used as is. toolbarIconColor becomes the theme's secondary text color based on
     * primaryColor, or primaryColor itself when the theme attribute is missing. The primary color
     * goes to the transport buttons, title and time labels, and the secondary tint to shuffle and
     * repeat.
     */
    private void applyToolbarTheme(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColor = ThemeAttrs.getTextColor(ThemeAttrs.obtainTheme(this, toolbarTheme));
            }
        } else {
            primaryColor = color;
        }
        toolbarIconColor = primaryColor;
        int toolbarTheme = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            toolbarIconColor = ThemeAttrs.getSecondaryTextColor(ThemeAttrs.obtainTheme(this, toolbarTheme), primaryColor);
        }
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView playNowText = (TextView) findViewById(R.id.track_title);
        if (playNowText != null) {
            playNowText.setTextColor(primaryColor);
        }
        TextView currentText = (TextView) findViewById(R.id.time_current);
        if (currentText != null) {
            currentText.setTextColor(primaryColor);
        }
        ImageView previousIcon = (ImageView) findViewById(R.id.prev);
        if (previousIcon != null) {
            previousIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView durationText = (TextView) findViewById(R.id.time_total);
        if (durationText != null) {
            durationText.setTextColor(primaryColor);
        }
    }

    /**
     * The checks run in order: external storage mounted, playlist present, index valid, item not a
     * live stream and, for a ringtone only, a phone radio present. Each failure shows a toast.
     * Success starts SetRingtoneService with the item, the playlist folder and the RingtoneManager
     * type.
     */
    private void setAsSound(int itemIndex, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = (playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null);
                if (audioItem != null) {
                    if (audioItem.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (hasTelephony() || (type != RingtoneManager.TYPE_RINGTONE)) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.dj.hotdisco.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.dj.hotdisco.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.dj.hotdisco.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String s) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(s);
        }
    }

    /**
     * Moves the playlist cursor, hands the playlist to the service and sends a play intent
     * carrying the index. The item is read from the adapter, so without an adapter or a service
     * nothing is sent. trackTitleView is dropped so that the next setTrackTitle looks the view up
     * again.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null);
        if ((audioItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.pendingSeek = 0;
            audioService.setResumeOnLoad(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
            startService(intent);
            trackTitleView = null;
            // If the service is not yet bound, the same intent is used to bind, and the UI refresh
            // is left to onServiceConnected.
            if (!serviceBound) {
                serviceBindPending = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlayerUi();
        }
    }

    private void setCurrentTimeText(String s) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }

    /**
     * Yields "audio_event".
     */
    private static String getEventName() {
        return UNIT_TAG.toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to display names; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int typeNameId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeNameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeNameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeNameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(typeNameId);
    }

    /**
     * statusText mirrors the title, so onSaveInstanceState can keep it and other methods can
     * compare it with the no_track text.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Starts a rebuild from the resource arrays. A playlist carrying the id, the saved modes and
     * the owner class is put in the manager's static slot before EXPAND is sent with the array
     * ids, so the manager can read it. The manager is asked to save after expanding. The result
     * arrives as PLAYLIST_EXPANDED or as an error, and the refresh progress shows in the meantime.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dj.hotdisco.Audio530813.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio530813_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = PLAYLIST_SUBDIR;
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio530813_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.dj.hotdisco.PlaylistManager.extra.FILES_RES_ID", R.array.Audio530813_track_files);
        intent.putExtra("com.dj.hotdisco.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio530813_track_titles);
        intent.putExtra("com.dj.hotdisco.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio530813_track_descriptions);
        intent.putExtra("com.dj.hotdisco.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio530813_track_types);
        intent.putExtra(PLAYLIST_MANAGER_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra("com.dj.hotdisco.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist. The scroll position
     * comes from the saved list index, 0 by default. Auto play then fires only when the service is
     * stopped, or paused on a playlist with a different id. For example, autoPlayTrack 2 with the
     * service paused on this same playlist plays nothing, yet the request is still reset to -1.
     */
    private void refreshAdapter() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio530813));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int firstVisiblePosition = prefs.getInt(CURRENT_LIST_INDEX_KEY, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisiblePosition);
            }
        }
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean matchesPlayingService = playlist.hasSameId(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !matchesPlayingService)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = DEFAULT_AUTOPLAY_TRACK;
                autoPlayFirst = false;
            } else if (autoPlayFirst) {
                boolean matchesPlayingService = playlist.hasSameId(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !matchesPlayingService)) {
                    playTrack(0);
                }
                autoPlayFirst = false;
            }
        }
    }

    /**
     * A named file shared by all instances of this activity, unlike getPreferences.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * A missing key reads as OFF, so the fallbacks to the playlist or the service run only if
     * getPrefs returns null. An unknown stored name makes valueOf throw.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same scheme as getSavedRepeatMode, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString(SHUFFLE_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, plus the playlist's
     * state name and current index. Nothing is saved before the layout manager exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            int scrollPosition = (firstVisiblePosition == RecyclerView.NO_POSITION ? 0 : firstVisiblePosition);
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(CURRENT_LIST_INDEX_KEY, scrollPosition);
                    if (playlist != null) {
                        editor.putString(CURRENT_STATE_KEY, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds a playlist with this screen's id, whatever the playback
     * state. Callers use it to decide whether the controls talk to the service.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean result = (audioService != null) && (playlist != null) && playlist.hasSameId(audioService.getPlaylist());
        return result;
    }

    /**
     * Below API 23, write access needs no user grant, so the method reports true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as having telephony. PHONE_TYPE_NONE means no phone radio,
     * which blocks the ringtone option.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Expands the refresh item's action view if the item exists; otherwise it records the request
     * so onCreateOptionsMenu can start it once the item is found.
     */
    private void showRefreshAction() {
        boolean waitForRefreshItem;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            waitForRefreshItem = false;
        } else {
            waitForRefreshItem = true;
        }
        startProgressWhenReady = waitForRefreshItem;
    }

    /**
     * Zeroes the bar and the time label, looking up the seek bar first if it is not yet cached.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Also clears startProgressWhenReady, so a menu rebuilt later does not restart the progress.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * The seek bar is looked up each time because onStop drops it. When the service holds this
     * playlist and has a track, the duration becomes the bar's maximum, the position and time
     * labels are filled, polling starts if playing, and a seek listener is installed. Otherwise
     * everything is zeroed, the title shows no_track, blinking stops and the list redraws.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's title replaces the shown one only if there is no cached view,
                    // no status text, or the status still reads no_track, so an error message set
                    // by the receiver is kept.
                    if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    setTotalTimeText((duration != -1 ? TimeFormatter.format(duration) : "0:00"));
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only user drags seek, and only while the service holds this playlist; the time
                // label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The playlist is placed in the manager's static slot before SAVE is sent, because the intent
     * carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dj.hotdisco.Audio530813.PlaylistManager.action.SAVE", null, this, Audio530813_PlaylistManager.class);
        intent.putExtra(PLAYLIST_MANAGER_FILENAME, PLAYLIST_FILENAME);
        Audio530813_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The blink alternates the visibility of the current time label while a track is paused.
     */
    private void startBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Does nothing until currentTimeView has been looked up; once the blinking stops, it leaves
     * the label visible.
     */
    private void stopBlink() {
        if ((blinkTimer != null) && (currentTimeView != null)) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both icons follow the saved preferences rather than either playlist.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getSavedShuffleMode());
        updateRepeatIcon(getSavedRepeatMode());
    }

    /**
     * Negative positions are ignored; any other position starts that track.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Menu items use the row position as their id and the action as their group, which
     * onContextItemSelected decodes. Track info appears only for a non-null item, and the ringtone
     * option also needs a phone radio.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(TRACK_INFO_MENU_GROUP, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (showRingtoneOption && hasTelephony()) {
                menu.add(RINGTONE_MENU_GROUP, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationOption) {
                menu.add(NOTIFICATION_SOUND_MENU_GROUP, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmOption) {
                menu.add(ALARM_SOUND_MENU_GROUP, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareOption) {
                menu.add(SHARE_MENU_GROUP, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The analytics title is the activity's title string.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio530813_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return UNIT_TAG;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The possible parent activity class names come from a resource array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared checker with the "material" argument.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.check(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * On return from the write-settings screen, a granted request that is still pending continues
     * with the storage permission check; otherwise the pending request is dropped. super runs for
     * every request code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == MANAGE_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if ((permissionRequestCode != -1) && (pendingItemIndex != -1)) {
                    checkPermissionAndSetSound(permissionRequestCode, pendingItemIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Player button handling. Play hands the playlist to the service and plays its current index,
     * or 0 without a playlist; pause and stop send the matching service action.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.pendingSeek = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra(EXTRA_TRACK_INDEX, (playlist != null ? playlist.getCurrentIndex() : 0));
                        intent.putExtra(EXTRA_PLAYER_TYPE, 0);
                        startService(intent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                // When the service holds this playlist, the service moves the track. Otherwise
                // only the local cursor moves and the list redraws, without starting playback.
                case R.id.prev:
                    if (isPlayingCurrentPlaylist()) {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (isPlayingCurrentPlaylist()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    } else if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                // Toggles from the saved mode rather than the playlist's, so the button works
                // before a playlist exists.
                case R.id.indicator_shuffle:
                    if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The group id picks the action and the item id is the track position; id -1 and unknown
     * groups go to super. Handled groups return true even when a guard skipped the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case RINGTONE_MENU_GROUP:
                // The show flag is checked again here. With write access, the storage check
                // follows; without it, the user is first asked to grant it.
                if (showRingtoneOption) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetSound(REQUEST_RINGTONE_PERMISSION, itemId);
                    } else {
                        requestWriteSettingsPermission(REQUEST_RINGTONE_PERMISSION, itemId);
                    }
                }
                break;
            case NOTIFICATION_SOUND_MENU_GROUP:
                if (showNotificationOption) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetSound(REQUEST_NOTIFICATION_PERMISSION, itemId);
                    } else {
                        requestWriteSettingsPermission(REQUEST_NOTIFICATION_PERMISSION, itemId);
                    }
                }
                break;
            case ALARM_SOUND_MENU_GROUP:
                if (showAlarmOption) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetSound(REQUEST_ALARM_PERMISSION, itemId);
                    } else {
                        requestWriteSettingsPermission(REQUEST_ALARM_PERMISSION, itemId);
                    }
                }
                break;
            case SHARE_MENU_GROUP:
                if (showShareOption) {
                    // Share text comes from describeTrack, with the app label as a fallback for an
                    // empty result; a missing item or playlist shows a toast instead.
                    String error = null;
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String text = describeTrack(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppLabels.getLabel(this, defaultLabelRes));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            error = getString(R.string.error_could_not_get_selected_item);
                        }
                    } else {
                        error = getString(R.string.error_no_playlist);
                    }
                    if (error != null) {
                        Toast.makeText(this, error, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Only records the item and opens the progress dialog. onPrepareDialog starts the
            // actual fetch, so the same path restarts it when the dialog is restored after
            // recreation.
            case TRACK_INFO_MENU_GROUP:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioItem.type.isLive();
                        pendingItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            // Download, then play. The play intent for the service is wrapped in a PendingIntent
            // with a fresh request code from IdGenerator, so it does not match an earlier one, and
            // it carries a pending load intent for the playlist manager. The bound cache service
            // receives it directly; otherwise AudioCacheService is started with the download
            // action and the autoplay extras.
            case CACHE_AUTOPLAY_MENU_GROUP:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLive()) {
                        int token = IdGenerator.nextId();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent audioIntent = new Intent("com.dj.hotdisco.audio.action.PLAY", null, this, AudioService.class);
                        audioIntent.putExtra(EXTRA_TRACK_INDEX, itemId);
                        audioIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
                        if (currentPlaylist != null) {
                            audioIntent.putExtra("com.dj.hotdisco.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        audioIntent.putExtra("com.dj.hotdisco.extra.PLAYLIST_MANAGER_PREFIX", Audio530813_PlaylistManager.getActionPrefix());
                        if ((title != null) && !title.isEmpty()) {
                            audioIntent.putExtra("com.dj.hotdisco.extra.TITLE", title);
                        }
                        Intent loadPlaylistIntent = Audio530813_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        audioIntent.putExtra("com.dj.hotdisco.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(), loadPlaylistIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, token, audioIntent, 0);
                        // Without a PendingIntent the play step cannot be triggered later, so the
                        // user is told and nothing is downloaded.
                        if (pendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            break;
                        }
                        if (cacheService != null) {
                            cacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                        } else {
                            Intent startIntent = new Intent(CACHE_DOWNLOAD_ACTION, null, getApplicationContext(), AudioCacheService.class);
                            startIntent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                            startIntent.putExtra(EXTRA_AUTOPLAY, true);
                            startIntent.putExtra("com.dj.hotdisco.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(startIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            // Queues a plain download, without autoplay, for cacheable non-live items, either
            // directly or through an intent.
            case CACHE_DOWNLOAD_MENU_GROUP:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLive()) {
                        if (cacheService != null) {
                            cacheService.downloadFile(audioItem.uri);
                        } else {
                            Intent downloadIntent = new Intent(CACHE_DOWNLOAD_ACTION, null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                            downloadIntent.putExtra(EXTRA_AUTOPLAY, false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            // Acts only when the cache service is bound, and calls cancelDownload with the item's
            // URI.
            case CACHE_KEEP_OFFLINE_MENU_GROUP:
                if ((playlist != null) && (cacheService != null)) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Both streaming groups play the track directly, without the cache.
            case CACHE_STREAMING_MENU_GROUP:
            case CACHE_STREAMING_AUTOPLAY_MENU_GROUP:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the service holds this playlist and the item is its
            // current track; otherwise the request is ignored.
            case CACHE_PAUSE_MENU_GROUP:
                if ((audioService != null) && (playlist != null) && playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.pendingSeek = 0;
                    audioService.setResumeOnLoad(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case CACHE_STOP_MENU_GROUP:
                if ((audioService != null) && (playlist != null) && playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.pendingSeek = 0;
                    audioService.setResumeOnLoad(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // For the current track of this playlist, the player also seeks to 0. The saved cache
            // progress for the track key is zeroed whenever the cache service is bound. The list
            // redraws only if something was reset.
            case CACHE_RESET_COUNTS_MENU_GROUP:
                if ((audioService != null) && (playlist != null)) {
                    boolean needDataSetChanged = false;
                    if (playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.pendingSeek = 0;
                        audioService.setResumeOnLoad(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getTrackKey(itemId), 0);
                        }
                        needDataSetChanged = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getTrackKey(itemId), 0);
                        needDataSetChanged = true;
                    }
                    if (needDataSetChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Removes the cached file, either directly or by starting AudioCacheService with the
            // delete action.
            case CACHE_DELETE_MENU_GROUP:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.dj.hotdisco.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Setup order: the controls are inflated and wired, the list is prepared, saved state is
     * restored, launch extras are read on a fresh start, and then the playlist is either built
     * from resources or requested from the manager. If the manager is already loading, as after a
     * rotation, the result comes by broadcast and only the expandable and refresh flags are set
     * here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio530813_activity_title);

        // The controls layout is inflated into the stub, and a null result hides the stub.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id given in the controls' own layout.
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) repeatButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Adapter changes do not alter the RecyclerView's own size, so it can skip relayout of
        // itself when rows change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultLabelRes == -1) {
            defaultLabelRes = AppLabels.getDefaultLabelRes(this);
        }
        boolean resumingAfterScreenRotation = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            lastBadUrl = savedInstanceState.getString(KEY_LAST_BAD_URL);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            // A saved pendingItem means an info fetch was in progress; it also makes the stale
            // check below pass 0.
            if (pendingItem != null) {
                resumingAfterScreenRotation = true;
            }
            infoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            infoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            infoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            infoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            infoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            infoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            // Restoring the title early keeps error or track text across a rotation until the
            // service refreshes it.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(KEY_START_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }

        Intent incomingIntent = getIntent();
        if ((incomingIntent != null) && (savedInstanceState == null)) {
            // A track index passed in the launching intent is played once the service and the
            // playlist are both available. -1 means none. A recreated screen has used it already.
            autoPlayTrack = incomingIntent.getIntExtra(KEY_AUTO_PLAY_TRACK, DEFAULT_AUTOPLAY_TRACK);
            incomingIntent.getBooleanExtra(KEY_FROM_NOTIFICATION, false);
        }
        autoPlayFirst = false;

        // Expandable playlists are loaded through the manager with a one-day maximum age, or 0
        // when track info was showing or being fetched before recreation. Other playlists are
        // built here from the resource arrays with the saved modes and shown at once.
        if (!Audio530813_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio530813_track_types, R.array.Audio530813_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylistIfStale(!showingTrackInfo && !resumingAfterScreenRotation ? PLAYLIST_MAX_AGE_MILLISECS : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = PLAYLIST_SUBDIR;
                expander = expander.addTracks(this, R.array.Audio530813_track_files, R.array.Audio530813_track_titles, R.array.Audio530813_track_descriptions, R.array.Audio530813_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getSavedShuffleMode();
                expander.repeatMode = getSavedRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshAdapter();
            }
        } else {
            // On a fresh start expandability is recomputed; after recreation the restored flags
            // are kept. An expansion already running shows the refresh progress.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio530813_track_types, R.array.Audio530813_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio530813_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // The volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The current screen rotation is recorded in lastRotation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 derives the colors from the toolbar theme until onToolbarSwatchReady supplies one.
        applyToolbarTheme(-1);
    }

    /**
     * Managed dialogs are built once per id and reused, and onPrepareDialog fills their content on
     * every show. The OK button and a cancel both clear showingTrackInfo, so a closed dialog is
     * not restored.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog stops the running fetch and drops the
                        // dialog; with no task, the listener does nothing more.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progress;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Share becomes a toolbar action if enabled and is removed otherwise. Refresh is kept only
     * while needRefreshAction is set, and progress requested before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        // Retries the content ad when the base class reports a delayed load.
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any fetch and drops references; unbinding and receiver removal already took place in
     * onStop.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Options menu handling. Refresh saves the scroll position and state first, then expands the
     * playlist again. The repeat items need a playlist, and the shuffle items leave selected
     * false, so super also receives them after the mode is set.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean selected;
        switch (item.getItemId()) {
            // This item always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                selected = true;
                break;
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                selected = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    selected = true;
                } else {
                    selected = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    selected = true;
                } else {
                    selected = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    selected = true;
                } else {
                    selected = false;
                }
                break;
            // Prefers the service's now-playing text, skipping no_track, plus the current item's
            // URI. Without a track, it describes the playlist's current item, and an empty result
            // falls back to the app label.
            case R.id.share: {
                String text = "";
                if ((audioService != null) && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0) && !trackTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.hasUrl()) {
                        if (text.length() > 0) text += " ";
                        text += currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    text = describeTrack(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppLabels.getLabel(this, defaultLabelRes));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                selected = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                selected = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                selected = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                selected = true;
                break;
            default:
                selected = false;
                break;
        }
        if (!selected) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The scroll position and track are saved each time the screen leaves the foreground.
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * The track info dialog fills each section's heading, separator line and text together, only
     * when its value is non-empty, and hides all three otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Nothing is filled unless showingTrackInfo is set and the dialog view exists.
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        titleText.setText((infoTitle != null) && (infoTitle.length() > 0) ? infoTitle : getString(R.string.track_has_no_title));
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((infoArtist != null) && (infoArtist.length() > 0)) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(infoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((infoAlbum != null) && (infoAlbum.length() > 0)) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(infoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((infoYear != null) && (infoYear.length() > 0)) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(infoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((infoShoutcast != null) && (infoShoutcast.length() > 0)) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(infoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((infoDescription != null) && (infoDescription.length() > 0)) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(infoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The scroll restore is posted so that it runs after the new text has
                            // been laid out.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // Picks how to fetch info for pendingItem. Live streams use MetadataTask unless the
            // URL already failed, in which case an empty result is shown at once. Non-live assets
            // read tags through the asset file descriptor, and other items go through
            // CacheCheckTask. Without a pending item, the dialog removal is posted.
            case DIALOG_GETTING_TRACK_INFO: {
                AudioItem audioItem = pendingItem;
                if (audioItem != null) {
                    if (audioItem.type.isLive()) {
                        if (isNewUrl(audioItem.uri)) {
                            pendingItem = audioItem;
                            LiveTrackInfoCallback callback = new LiveTrackInfoCallback(this, audioItem);
                            MetadataTask task = new MetadataTask(callback);
                            pendingTask = task;
                            task.execute(audioItem.uri);
                        } else {
                            showTrackInfo(audioItem, TrackResult.empty());
                        }
                    } else {
                        pendingItem = audioItem;
                        TrackInfoCallback callback = new TrackInfoCallback(this, audioItem);
                        if (audioItem.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                            pendingTask = assetTask;
                            try {
                                // The asset path is the folder plus the URI: folder F and URI
                                // a.mp3 give F/a.mp3, while a null or empty folder leaves the URI
                                // as it is.
                                String trackPath = audioItem.uri;
                                // After a recreation the playlist is still being loaded when
                                // the progress dialog is restored; its folder is PLAYLIST_SUBDIR.
                                String subDir = (playlist != null) ? playlist.folder : PLAYLIST_SUBDIR;
                                if ((subDir != null) && !"".equals(subDir)) {
                                    trackPath = subDir + "/" + trackPath;
                                }
                                assetTask.execute(getAssets().openFd(trackPath));
                            } catch (IOException e) {
                                // Opening the asset failed, so the pending state is cleared and a
                                // posted runnable drops the dialog and names the track in a toast.
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            Toast.makeText(Audio530813.this, getString(R.string.metadata_is_not_available, audioItem.title), Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            CacheCheckTask task = new CacheCheckTask(callback);
                            pendingTask = task;
                            task.execute(audioItem.uri);
                        }
                    }
                } else if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Checks the submenu entries that match the saved modes; a repeat mode other than ONE_TRACK or
     * ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                int shuffleItemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem menuItem = shuffleMenu.findItem(shuffleItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                int repeatItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem menuItem = repeatMenu.findItem(repeatItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Completes a storage request using the stored pendingItemIndex. An empty grantResults, as
     * when the prompt is interrupted, or a denial does nothing. Every path then clears the pending
     * request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE_PERMISSION:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_NOTIFICATION_PERMISSION:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_ALARM_PERMISSION:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Only expandable playlists are refreshed: a stored EXPANDED status expands again, SAVED
     * reloads if the file is older than a day, and any other status is left alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Audio530813_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(PLAYLIST_MAX_AGE_MILLISECS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks a restart for a configuration change; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * pendingItem is saved only while a fetch runs, and the dialog scroll offset only while the
     * dialog shows; the info texts, flags and title are always written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(KEY_LAST_BAD_URL, lastBadUrl);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(KEY_TRACK_INFO_TITLE, infoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, infoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, infoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, infoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, infoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, infoDescription);
        outState.putBoolean(KEY_START_ACTION_READY, startProgressWhenReady);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    /**
     * Binds the player with a START intent unless it is bound or already binding, registers the
     * three local receivers once each, and refreshes the controls with whatever service reference
     * is held. onServiceConnected refreshes them again when the connection arrives.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBindPending) {
            serviceBindPending = true;
            Intent intent = new Intent("com.dj.hotdisco.audio.action.START", null, this, AudioService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE, 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter(STATE_CHANGED_INTENT);
            filter.addAction(NOW_PLAYING_TEXT_CHANGED_INTENT);
            filter.addAction(POSITION_CHANGED_INTENT);
            filter.addAction(TRACK_CHANGED_INTENT);
            filter.addAction(ERROR_INTENT);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(SET_RINGTONE_INTENT);
            filter.addAction(SET_RINGTONE_ERROR_INTENT);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(PLAYLIST_LOADED_INTENT);
            filter.addAction(PLAYLIST_NOT_LOADED_INTENT);
            filter.addAction(PLAYLIST_SAVED_INTENT);
            filter.addAction(PLAYLIST_EXPANDED_INTENT);
            filter.addAction(PLAYLIST_ERROR_INTENT);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        updatePlayerUi();
    }

    /**
     * Mirrors onStart: it saves an expandable playlist unless a save is already running, cancels
     * cache work, unbinds, stops blinking and unregisters the receivers.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio530813_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // A bind still waiting for its connection, or whose service disconnected, is released too.
        if (serviceBound || serviceBindPending) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindPending = false;
        }
        // onServiceConnected starts the blink again after a restart.
        stopBlink();
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are dropped so that the next lookups find the current layout.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * A swatch of -1 leaves the controls' background as it is. The text color goes to
     * applyToolbarTheme, where -1 again means the colors come from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout musicLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicLayout != null) {
                musicLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Supplies audio_main as the screen layout.
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!SET_RINGTONE_INTENT.equals(action)) {
                SET_RINGTONE_ERROR_INTENT.equals(action);
            }
        }
    }

    /**
     * Handles playlist manager results. LOADED and EXPANDED both take the manager's current
     * playlist, apply the saved modes over it, sync it to the service, and refresh the list and
     * icons. LOADED also saves it back and refreshes the controls and blink, while EXPANDED stops
     * the refresh progress. NOT_LOADED falls back to expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (PLAYLIST_LOADED_INTENT.equals(action)) {
                // Computed before playlist is replaced, so it tests the service against the old
                // list: the new list is handed over only if the service has none or holds the same
                // id.
                boolean updateService = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().hasSameId(playlist));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist savedPlaylist = Audio530813_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIcons();
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.pendingSeek = 0;
                    }
                    updatePlayerUi();
                    if ((audioService != null) && isPlayingCurrentPlaylist()
                            && (audioService.getState() == AudioService.PlayerState.Paused)) {
                        startBlink();
                    }
                }
            } else if (PLAYLIST_NOT_LOADED_INTENT.equals(action)) {
                expandPlaylist();
            } else if (PLAYLIST_EXPANDED_INTENT.equals(action)) {
                boolean updateService = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().hasSameId(playlist));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist savedPlaylist = Audio530813_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIcons();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.pendingSeek = 0;
                    }
                }
                hideRefreshAction();
            } else if (PLAYLIST_SAVED_INTENT.equals(action)) {
            } else if (PLAYLIST_ERROR_INTENT.equals(action)) {
                // The status name is parsed with valueOf. Only an expanding error stops the
                // refresh progress; save and load errors change nothing here.
                String status = intent.getStringExtra("com.dj.hotdisco.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service holds this screen's playlist.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            // State names are parsed with PlayerState.valueOf. Preparing shows the service title,
            // the pause button and zeroed progress. Stopped resets and clears a track title.
            // Playing refreshes everything. Paused shows play and blinks. Every state change
            // redraws the list.
            if (STATE_CHANGED_INTENT.equals(action)) {
                String stateName = intent.getStringExtra("com.dj.hotdisco.extra.STATE");
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                switch (AudioService.PlayerState.valueOf(stateName)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlink();
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if (POSITION_CHANGED_INTENT.equals(action)) {
                if (seekBar != null) {
                    // The seek position comes from the extra and is 0 when the extra is missing.
                    int seekPosition = intent.getIntExtra("com.dj.hotdisco.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if (NOW_PLAYING_TEXT_CHANGED_INTENT.equals(action)) {
                // An empty text becomes no_track. A non-empty one is blanked when the service is
                // stopped and a title other than no_track is already shown.
                String nowPlayingText = intent.getStringExtra("com.dj.hotdisco.extra.NOW_PLAYING_TEXT");
                if ((nowPlayingText != null) && (nowPlayingText.length() != 0)) {
                    if ((audioService != null) && (audioService.getState() == AudioService.PlayerState.Stopped)
                            && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
            } else if (TRACK_CHANGED_INTENT.equals(action)) {
            } else if (ERROR_INTENT.equals(action)) {
                // Errors replace the title text, and updatePlayerUi keeps that text because it is
                // not no_track.
                String errorMessage = intent.getStringExtra("com.dj.hotdisco.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache states of the playlist's items in line with the files and the player.
    final class CacheUpdateTask extends AsyncTask {
        Audio530813 activity;

        /**
         * Runs off the main thread and returns whether any cache entry changed. With a player
         * service, each loaded item is reconciled. A cached flag survives only with Wi-Fi and the
         * file on disk. A DOWNLOADED item without the flag gains it under the same test, and
         * otherwise drops to NONE. A QUEUED item starts downloading when online. PLAYING or
         * STREAMING on a track that is not the service's current one becomes STOPPED.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if ((activity.playlist != null) && (activity.cacheService != null)) {
                boolean availableWifi = NetworkState.isWifiConnected();
                boolean connected = NetworkState.isOnline();
                if (activity.audioService != null) {
                    boolean isCurrentAudio = activity.playlist.hasSameId(activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is compared instead,
                    // and isCurrentAudio is false anyway.
                    AudioItem currentItem = (isCurrentAudio ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int size = activity.playlist.size();
                    for (int i = 0; (i < size) && !isCancelled(); i++) {
                        AudioItem listItem = activity.playlist.getItem(i);
                        if (listItem != null) {
                            String url = listItem.uri;
                            boolean isCurrentItem = listItem.isSameTrack(currentItem);
                            if (activity.cacheService.isLoaded(url)) {
                                CacheItem item = activity.cacheService.getCacheItem(url);
                                if (item.cached) {
                                    // Example: a cached item checked while Wi-Fi is off loses its
                                    // flag, and changed becomes true.
                                    if (!(availableWifi && activity.cachedFileExists(item.filePath))) {
                                        activity.cacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (item.status == CacheItem.Status.DOWNLOADED) {
                                    if (availableWifi && activity.cachedFileExists(item.filePath)) {
                                        activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.Status state = item.status;
                                if (connected && (state == CacheItem.Status.QUEUED)) {
                                    if (listItem.isCacheable() && !listItem.type.isLive()) {
                                        activity.cacheService.downloadFile(listItem.uri);
                                    }
                                } else if (((state == CacheItem.Status.PLAYING) || (state == CacheItem.Status.STREAMING))
                                        && (!isCurrentAudio || !isCurrentItem)) {
                                    activity.cacheService.setItemStatus(url, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current item is then marked STREAMING or PLAYING while
                            // playing, and PAUSED while paused.
                            if (isCurrentAudio && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(url, CacheItem.Status.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.Status.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(url, CacheItem.Status.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the cached flag and the DOWNLOADED status are
                    // reconciled, using the same Wi-Fi and file test.
                    int size = activity.playlist.size();
                    for (int i = 0; (i < size) && !isCancelled(); i++) {
                        AudioItem listItem = activity.playlist.getItem(i);
                        if (listItem != null) {
                            String url = listItem.uri;
                            if (activity.cacheService.isLoaded(url)) {
                                CacheItem item = activity.cacheService.getCacheItem(url);
                                if (item.cached) {
                                    if (availableWifi && activity.cachedFileExists(item.filePath)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(url, false);
                                } else {
                                    if (item.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (availableWifi && activity.cachedFileExists(item.filePath)) {
                                        activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.Status.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the list only when the run was not cancelled and reported a change.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Connects the live metadata task to the activity: results go to showTrackInfo, and errors
     * pick a fallback.
     */
    static final class LiveTrackInfoCallback
        implements MetadataTask.TrackListener
    {

        LiveTrackInfoCallback(Audio530813 audio, AudioItem audioItem)
        {
            outer = audio;
            item = audioItem;
        }

        @Override
        public final void onTrackInfo(TrackResult trackResult)
        {
            outer.showTrackInfo(item, trackResult);
        }

        @Override
        public final void onError(String url, int code)
        {
            // Codes -3 and -1 (a status page that is no status line) record the URL in lastBadUrl
            // and show the title and description only; any other code reports the failure.
            switch(code)
            {
            default:
                outer.handler.post(new TrackInfoFailed(outer));
                return;

            case -3:
            case -1:
                outer.lastBadUrl = url;
                // Posting the callback runs its run method on the main thread.
                outer.handler.post(new TrackInfoCallback(outer, item));
                return;
            }
        }

        final Audio530813 outer;
        final AudioItem item;
    }

    /**
     * Run as a Runnable, it opens the info dialog with only the title and description, clearing any
     * fields an earlier track may have filled.
     */
    static final class TrackInfoCallback
        implements ResolveListener, Runnable
    {

        TrackInfoCallback(Audio530813 audio, AudioItem audioItem)
        {
            outer = audio;
            item = audioItem;
        }

        /**
         * Fills the dialog fields from file tags and opens the info dialog. It removes and shows
         * dialogs directly, so it has to run on the main thread; onError reaches it through
         * handler.post.
         */
        @Override
        public final void onResolved(ResolvedTrack metadata)
        {
            outer.removeDialog(DIALOG_GETTING_TRACK_INFO);
            outer.pendingTask = null;
            outer.infoTitle = item.title;
            if(metadata != null)
            {
                // the file's title tag wins over the item's title, as on Audio530510
                if(metadata.title != null && metadata.title.length() > 0)
                {
                    outer.infoTitle = metadata.title;
                }
                outer.infoArtist = metadata.artist;
                outer.infoAlbum = metadata.album;
                outer.infoYear = metadata.year;
            } else
            {
                outer.infoArtist = "";
                outer.infoAlbum = "";
                outer.infoYear = "";
            }
            outer.infoShoutcast = "";
            outer.infoDescription = item.description;
            // pendingItem is cleared so that a recreation does not restart the fetch.
            outer.pendingItem = null;
            outer.showingTrackInfo = true;
            outer.trackInfoScrollY = 0;
            outer.showDialog(DIALOG_TRACK_INFO);
        }

        @Override
        public final void run()
        {
            onResolved(null);
        }

        final Audio530813 outer;
        final AudioItem item;
    }

    /**
     * Posted on a metadata error: it ends the fetch, drops the progress dialog and tells the user
     * that no info is available.
     */
    static final class TrackInfoFailed
        implements Runnable
    {

        TrackInfoFailed(Audio530813 audio)
        {
            outer = audio;
        }

        @Override
        public final void run()
        {
            outer.pendingTask = null;
            outer.pendingItem = null;
            outer.removeDialog(DIALOG_GETTING_TRACK_INFO);
            Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

        final Audio530813 outer;
    }
}
