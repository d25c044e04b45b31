/*
 * Keeps the in-memory cache map of audio items for the currently selected cache file and drives
 * separate worker services (loader, saver, updater, file downloader) by intents, reacting to their
 * local broadcasts through four inner receivers. Public methods and onStartCommand start
 * downloads, deletions, loads and saves. The receivers update item status, the pending-download
 * set and the active-download count, then rebroadcast outcomes under this service's own action
 * names. The fields currentFile, loadingFile, savingFile and queuedFile name the file each worker
 * is busy with, and lastChangeTime against lastSaveTime decides whether a save is due. onCreate
 * registers the receivers before any worker can report back, and onDestroy unregisters them and
 * saves pending changes.
 */
package com.dj.hotdisco;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves both as a bound service (onBind) and a started one (onStartCommand). All state below is
 * touched from the main thread by receivers and callers, except the static cacheMaps registry,
 * which is a ConcurrentHashMap.
 */
public class AudioCacheService extends Service implements CacheRefreshTask {
    /**
     * Handles AudioCacheLoader results in two modes. With the merge flag, a separately loaded file
     * is folded into the current map. Without it, the result counts only when it names
     * currentFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        public AudioCacheLoaderReceiver() {

        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.dj.hotdisco.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.length() > 0) {
                    // A missing merge extra reads as false, so a plain load is assumed.
                    final boolean merge = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                    if (merge) {
                        // mergeAndDelete returns true only when a map is registered for a file
                        // other than currentFile. Only then is the change time bumped, so the
                        // merged result will be saved.
                        if (mergeAndDelete(filename)) {
                            lastChangeTime = System.currentTimeMillis();
                            sendLoaded(filename);
                        }
                    } else if (filename.equals(currentFile)) {
                        // Passing true merges the map in use into the loaded one if they differ,
                        // so items changed while the load ran are kept rather than replaced.
                        selectFile(filename, true);
                        // Clearing the queue here stops a later saver outcome from starting the
                        // same load again.
                        if (filename.equals(queuedFile)) {
                            queuedFile = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        sendLoaded(filename);
                        // Cleared last because startLoader refuses a file equal to loadingFile;
                        // leaving it set would block reloading this file.
                        loadingFile = "";
                    }
                }
            } else if ("com.dj.hotdisco.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only a cancel for the load in flight matters; stale cancels for other names are
                // ignored.
                if (filename != null && filename.equals(loadingFile)) {
                    sendCancelled(filename);
                    loadingFile = "";
                }
            } else if ("com.dj.hotdisco.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final boolean merge = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                // A merge source that does not exist is remembered in preferences, so loadAndMerge
                // will not ask for it again. No error is broadcast in this mode.
                if (merge) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFile)) {
                        sendError();
                        loadingFile = "";
                    }
                }
            } else if ("com.dj.hotdisco.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final boolean merge = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                // Errors during merge loads are silent; only a failure of the in-flight plain load
                // is reported.
                if (!merge && filename != null && filename.equals(loadingFile)) {
                    sendError();
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver outcomes. Every outcome (saved, cancelled, error) for the file being
     * saved frees savingFile and then starts the queued load, if any, so a load waiting behind a
     * save runs however the save ended.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        public AudioCacheSaverReceiver() {

        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.dj.hotdisco.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Outcomes for a name other than savingFile are dropped, for example one from an
                // earlier save that a newer startSaver call replaced.
                if (filename != null && filename.equals(savingFile)) {
                    // Setting the save time makes hasPendingChanges false until the next status
                    // change bumps lastChangeTime.
                    lastSaveTime = System.currentTimeMillis();
                    sendSaved(filename);
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        startLoader(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("com.dj.hotdisco.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFile)) {
                    sendCancelled(filename);
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        startLoader(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("com.dj.hotdisco.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFile)) {
                    sendError();
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        startLoader(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater outcomes, which arrive after a finished download was written into
     * a different cache file's record (see the updater start in FileDownloaderReceiver).
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        public AudioCacheUpdaterReceiver() {

        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.dj.hotdisco.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    final String path = intent.getStringExtra(EXTRA_PATH);
                    
                    // Fires the caller's autoplay PendingIntent if one came with the original
                    // download; a cancelled PendingIntent is ignored so bookkeeping still runs.
                    final boolean needsAutoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    if (needsAutoplay) {
                        final PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            }
                            catch(final PendingIntent.CanceledException ignore) {}
                        }
                    }
                    
                    // Only a key still in the pending set ends a counted download. Otherwise the
                    // completion is just rebroadcast, so the active count is not decremented
                    // twice.
                    if (isPending(key)) {
                        removePending(key);
                        sendDownloaded(key, path);
                        onDownloadFinished();
                    } else {
                        sendDownloaded(key, path);
                    }
                }
            } else if ("com.dj.hotdisco.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra(EXTRA_KEY);
                // Cancel and error only release a pending key; nothing is broadcast for them.
                if (key != null && key.length() > 0 && isPending(key)) {
                    removePending(key);
                    onDownloadFinished();
                }
            } else if ("com.dj.hotdisco.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0 && isPending(key)) {
                    removePending(key);
                    onDownloadFinished();
                }
            }
        }

    }

    /**
     * Handles FileDownloader broadcasts. A broadcast is handled here when the download was tagged
     * with currentFile (owner) or when the current map already knows the URI (isLoaded). Downloads
     * for other cache files are handed to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        public FileDownloaderReceiver() {

        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            final String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            // The tag comes from startDownload, which puts currentFile in
            // EXTRA_AUDIO_CACHE_FILENAME; a missing tag yields false.
            final boolean owner = filename != null && filename.equals(currentFile);
            if ("com.dj.hotdisco.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && (owner || cache.isLoaded(fromUri))) {
                    final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    // Marks the URI pending even if this service did not start it, so its later
                    // DOWNLOADED, CANCELLED or ERROR is matched and counted as finished.
                    addPending(fromUri);
                    sendDownloading(fromUri, toPath);
                }
            }
            // A plain if rather than else-if, but the action strings differ, so at most one of the
            // two branches runs per broadcast.
            if ("com.dj.hotdisco.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                // An empty URI returns before the updater step as well, since no record could be
                // keyed by it.
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                final boolean ownDownload = owner || cache.isLoaded(fromUri);
                if (ownDownload) {
                    final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    // The flag is set when the file lands and cleared by deleteCachedFile when the
                    // file is removed.
                    cache.setFlag(fromUri, true);
                    cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                    final boolean needsAutoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    if (needsAutoplay) {
                        final PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            }
                            catch(final PendingIntent.CanceledException ignore) {}
                        }
                    }

                    // Read before removePending, because after removal isPending would always be
                    // false and the finish would never be counted.
                    final boolean matched = owner || isPending(fromUri);
                    removePending(fromUri);
                    sendDownloaded(fromUri, toPath);
                    if (matched) {
                        onDownloadFinished();
                    }
                }
                //Even if not matching than it's worthwhile to start an updater if the file is from the one in cache
                if (!owner) {
                    // A download tagged with another cache file is still recorded in that file:
                    // AudioCacheUpdater is started with the original extras plus key and path, and
                    // its result comes back to AudioCacheUpdaterReceiver.
                    final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    if (filename != null && filename.length() > 0 && fromUri != null && fromUri.length() > 0 && toPath != null && toPath.length() > 0) {
                        final Intent updaterIntent = new Intent("com.dj.hotdisco.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null) {
                            // Copying all extras first carries the autoplay flag and PendingIntent
                            // along; the explicit puts after it then take precedence over any
                            // copied values.
                            updaterIntent.putExtras(intent.getExtras());
                        }
                        updaterIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, filename);
                        updaterIntent.putExtra(EXTRA_KEY, fromUri);
                        updaterIntent.putExtra(EXTRA_PATH, toPath);
                        ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                    }
                }
            } else if ("com.dj.hotdisco.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && (owner || cache.isLoaded(fromUri))) {
                    // Byte counts default to 0 when absent and are narrowed to int for
                    // setProgress; for example 512000 of 2048000 bytes draws a quarter-full bar.
                    final long progress = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                    final long total = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);

                    final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    // For example, a toPath of /data/cache/song.mp3 shows "song.mp3" as the
                    // notification text.
                    final String fileName = toPath != null ? fileNameFromPath(toPath) : "";

                    final Notification notification = getNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int) total, (int) progress, false)
                            .build();
                    // Uses the same id as startForeground in startDownload, so progress replaces
                    // the foreground notification rather than adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.dj.hotdisco.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && (owner || cache.isLoaded(fromUri))) {
                    // The status is set for any handled URI, but the active count only drops when
                    // the download was owned or pending.
                    cache.setStatus(fromUri, CacheItem.Status.CANCELLED);
                    final boolean matched = owner || isPending(fromUri);
                    if (matched) {
                        removePending(fromUri);
                        onDownloadFinished();
                    }
                }
            } else if ("com.dj.hotdisco.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && (owner || cache.isLoaded(fromUri))) {
                    // A message from the downloader is forwarded with the URI; without one, a
                    // generic error with an empty file is sent.
                    cache.setStatus(fromUri, CacheItem.Status.ERROR);
                    final String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    if (message != null && message.length() > 0) {
                        final Intent errorIntent = new Intent();
                        errorIntent.setAction(BROADCAST_ERROR);
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
                        errorIntent.putExtra(EXTRA_FILE, fromUri);
                        broadcastManager.sendBroadcast(errorIntent);
                    } else {
                        sendError();    //Something happened but we're not sure what it is
                    }
                    // As in the DOWNLOADED branch, matching is decided before the pending key is
                    // removed.
                    final boolean matched = owner || isPending(fromUri);
                    if (matched) {
                        removePending(fromUri);
                        onDownloadFinished();
                    }
                }
            }
        }
    }

    /**
     * Actions this service sends through LocalBroadcastManager, each with CATEGORY_DEFAULT, so
     * receivers' filters must include that category.
     */
    public static final String BROADCAST_STATUS_CHANGE = "com.dj.hotdisco.AudioCache.broadcast.STATUS_CHANGE";
    public static final String BROADCAST_SAVED = "com.dj.hotdisco.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_LOADED = "com.dj.hotdisco.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_CANCELLED = "com.dj.hotdisco.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.dj.hotdisco.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_DOWNLOADING = "com.dj.hotdisco.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.dj.hotdisco.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_DELETED = "com.dj.hotdisco.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.dj.hotdisco.AudioCache.broadcast.ALREADY_IN_CACHE";
    /**
     * Actions accepted by onStartCommand. START and SET_ITEM only start the service and do nothing
     * else.
     */
    public static final String ACTION_START = "com.dj.hotdisco.AudioCache.action.START";
    public static final String ACTION_SAVE_CACHE = "com.dj.hotdisco.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = "com.dj.hotdisco.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SET_ITEM = "com.dj.hotdisco.AudioCache.action.SET_ITEM";
    public static final String ACTION_DOWNLOAD = "com.dj.hotdisco.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.dj.hotdisco.AudioCache.action.DELETE";
    /**
     * Public extra keys shared by callers and the broadcasts above.
     */
    public static final String EXTRA_FILENAME = "com.dj.hotdisco.extra.FILENAME";
    public static final String EXTRA_FILE = "com.dj.hotdisco.extra.FILE";
    public static final String EXTRA_FROM_URI = "com.dj.hotdisco.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.dj.hotdisco.extra.TO_PATH";
    public static final String EXTRA_OVERWRITE = "com.dj.hotdisco.extra.OVERWRITE";
    public static final String EXTRA_AUTOPLAY = "com.dj.hotdisco.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT = "com.dj.hotdisco.extra.AUTOPLAY_INTENT";
    public static final String EXTRA_STATUS = "com.dj.hotdisco.extra.STATUS";
    public static final String EXTRA_ERROR_MESSAGE = "com.dj.hotdisco.extra.ERROR_MESSAGE";
    public static final String EXTRA_ONLY_IF_CHANGED = "com.dj.hotdisco.extra.ONLY_IF_CHANGED";
    /**
     * Preferences holding one boolean per missing merge source, keyed "notfound_" plus the file
     * name.
     */
    public static final String PREF_NAME = "AudioCacheService";
    public static final String PREF_NOTFOUND_PREFIX = "notfound_";

    /**
     * Extra keys used only between this service and its workers.
     */
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.dj.hotdisco.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.dj.hotdisco.extra.KEY";
    private static final String EXTRA_PATH = "com.dj.hotdisco.extra.PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.dj.hotdisco.extra.ACCEPT_HEADER";
    private static final String EXTRA_TIMESTAMP = "com.dj.hotdisco.extra.TIMESTAMP";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.dj.hotdisco.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_MERGE_AND_DELETE = "com.dj.hotdisco.extra.MERGE_AND_DELETE";
    private static final String EXTRA_PROGRESS_BYTES = "com.dj.hotdisco.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.dj.hotdisco.extra.TOTAL_BYTES";
    private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";

    /**
     * Reports outcomes of file deletions done inside AudioCacheMap as DELETED or as an error
     * naming the path; it is installed on every map that becomes current.
     */
    private AudioCacheMap.FileDeleteListener mapCallback = new AudioCacheMap.FileDeleteListener() {
        @Override
        public void onFileDeleted(final String key, final String path, final boolean deleted) {
            if (deleted) {
                sendDeleted(key, path);
            } else {
                sendErrorFor(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * The map for currentFile. selectFile and mergeAndDelete replace it, and it is set to null in
     * onDestroy, which is why the public accessors check for null.
     */
    AudioCacheMap cache = new AudioCacheMap(mapCallback);
    /**
     * Empty until setCurrentFile picks a file; startSaver and saveIfChanged do nothing while it is
     * empty.
     */
    private String currentFile = "";
    /**
     * Name of the file the saver is writing; empty when idle. Without an initializer it is null
     * until onCreate sets it, which the equals checks tolerate.
     */
    private String savingFile;
    /**
     * Name of the file being loaded; empty when idle. startLoader uses it to avoid starting the
     * same load twice.
     */
    private String loadingFile;
    /**
     * A load waiting for the saver; saver outcomes start it, and startLoader and the loader
     * receiver clear it.
     */
    private String queuedFile = "";
    /**
     * Millisecond times compared by hasPendingChanges; a save is due only while the last change is
     * later than the last save.
     */
    private long lastChangeTime;
    private long lastSaveTime;

    /**
     * Installed on the current map. Every status change bumps lastChangeTime, so the next
     * saveIfChanged writes, then it is broadcast and passed to the optional listener.
     */
    private CacheRefreshTask.StatusListener statusRelay = new CacheRefreshTask.StatusListener() {
        @Override
        public void onStatusChanged(final String key, final CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            sendStatusChanged(key, status);
            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    };
    /**
     * Optional second receiver of relayed status changes; when null only the broadcast is sent.
     */
    private CacheRefreshTask.StatusListener listener;

    /**
     * Static registry from cache file name to map, created lazily by putCacheMap. startSaver
     * stores a map here before starting the saver with just the file name.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Counts downloads started by startDownload; onDownloadFinished decrements it, and the
     * foreground notification stays up while it is above zero.
     */
    private int activeDownloads;

    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    LocalBroadcastManager broadcastManager;
    /**
     * URIs whose download outcome is still awaited. It is null when empty, and isPending treats
     * null as empty.
     */
    private Set<String> pendingDownloads;

    /**
     * An empty or null name is ignored. A null map removes the entry, since ConcurrentHashMap
     * rejects null values.
     */
    public static void putCacheMap(final String filename, final AudioCacheMap map) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();
        if (cacheMaps == null) {
            return;
        }
        if (map != null) {
            cacheMaps.put(filename, map);
        } else {
            cacheMaps.remove(filename);
        }
    }

    /**
     * Returns null for an empty name, an unknown name, or before any map was registered.
     */
    public static AudioCacheMap getCacheMap(final String filename) {
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(filename);
        }
        return null;
    }

    /**
     * The last '/' wins; '\\' is searched only when there is no '/'. For example, "/a/b.mp3" gives
     * "b.mp3" and "c:\\x\\y.mp3" gives "y.mp3". A path with no separator is returned whole, and
     * null gives "".
     */
    public static String fileNameFromPath(final String path) {
        if (path == null) return "";
        int pos = path.lastIndexOf('/');
        if (pos < 0) {
            pos = path.lastIndexOf('\\');
        }
        if (pos >= 0) {
            return path.substring(pos + 1);
        }
        return path;
    }

    /**
     * A null set or null key counts as not pending.
     */
    final boolean isPending(final String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    public AudioCacheService() {
    }

    /**
     * Saves under currentFile; startSaver ignores an empty name, so nothing is saved before a file
     * is selected.
     */
    private void saveIfChanged() {
        if (hasPendingChanges()) {
            startSaver(currentFile, cache);
        }
    }

    /**
     * For example, a change at 1000 after a save at 900 gives true; a SAVED at 1200 makes it false
     * until the next change.
     */
    private boolean hasPendingChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Static and given a Context so the loader receiver can call it; apply() writes
     * asynchronously.
     */
    private static void markNotFound(final Context context, final String filename) {
        if (filename == null || filename.length() <= 0) return;
        final SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (prefs == null) return;
        final SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) return;
        editor.putBoolean(PREF_NOTFOUND_PREFIX + filename, true);
        editor.apply();
    }

    /**
     * A save of the same file is not restarted while one is running, but a different file can
     * start, and savingFile then names only the newer one.
     */
    private void startSaver(final String filename, final AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFile)) {
            final Intent intent = new Intent(this, AudioCacheSaver.class);
            // The map must be registered before the saver starts, because only the file name
            // travels in the intent.
            putCacheMap(filename, map);
            intent.putExtra(EXTRA_FILENAME, filename);
            savingFile = filename;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Makes filename current. If no map is registered for it, an empty map is registered and a
     * load is started, and the loader receiver later merges the result. Otherwise the registered
     * map is adopted, optionally absorbing the map in use, and gets this service's listeners.
     */
    private void selectFile(final String filename, final boolean mergeWithCurrent) {
        AudioCacheMap map = getCacheMap(filename);
        if (map == null) {
            // Registered before startLoader so lookups by this name find a map while the load is
            // running.
            cache = new AudioCacheMap(mapCallback);
            cache.statusListener = statusRelay;
            putCacheMap(filename, cache);
            startLoader(filename);
        } else {
            map.deleteListener = mapCallback;
            map.statusListener = statusRelay;
            if (mergeWithCurrent && cache != null && map != cache) {
                //Merge the current map into the selected one
                map.mergeFrom(cache);
            }
            cache = map;
        }
        // Set in both branches, so a LOADED broadcast for this name is accepted as the current
        // file.
        currentFile = filename;
    }

    /**
     * Folds another file's loaded map into the current one. That map absorbs the current items,
     * becomes current and is registered under currentFile. The other file is deleted from private
     * storage in the background, marked not found and unregistered, so its items live on only in
     * currentFile.
     */
    private boolean mergeAndDelete(final String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(currentFile)) {
            AudioCacheMap map = getCacheMap(filename);
            if (map != null) {
                map.deleteListener = mapCallback;
                map.statusListener = statusRelay;
                if (map != cache && cache != null) {
                    map.mergeFrom(cache);
                }
                cache = map;
                // Registered under currentFile, not filename, because the merged data now belongs
                // to the current file.
                putCacheMap(currentFile, cache);
                final File file = getFileStreamPath(filename);
                final String fileToDelete = file.getAbsolutePath();
                if (file.exists()) {
                    new DeleteFileTask(new DeleteFileTask.Callback() {
                        @Override
                        public void onResult(boolean res) {
                            //Result is ignored
                        }
                    }).execute(fileToDelete);
                }
                // Marked so loadAndMerge will not request the deleted file again.
                markNotFound(this, filename);
                // Unregistered last; the merged map stays registered under currentFile.
                putCacheMap(filename, null);
                return true;
            }
        }
        return false;
    }

    /**
     * The status travels as its enum name; a null status would fail on name().
     */
    final void sendStatusChanged(final String key, final CacheItem.Status status) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILE, key);
        broadcastManager.sendBroadcast(intent);
    }

    final void sendLoaded(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void sendSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void sendCancelled(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * An empty EXTRA_FILE signals an error not tied to a specific item.
     */
    final void sendError() {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Like sendError but with the item key and a readable message.
     */
    final void sendErrorFor(final String file, final String message) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(EXTRA_FILE, file);
        broadcastManager.sendBroadcast(intent);
    }

    final void sendDownloading(final String fromUri, final String toPath) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void sendDownloaded(final String fromUri, final String toPath) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void sendDeleted(final String fromUri, final String toPath) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Built once with the channel of onCreate and reused. Callers change only content text and
     * progress before build().
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Created on first use; the set's add ignores a key that is already present.
     */
    private void addPending(final String key) {
        if (pendingDownloads == null) pendingDownloads = new ArraySet<>();
        pendingDownloads.add(key);
    }

    /**
     * Drops the set once empty, keeping the null-means-empty rule that isPending relies on.
     */
    private void removePending(final String key) {
        if (pendingDownloads == null) return;
        pendingDownloads.remove(key);
        if (pendingDownloads.isEmpty()) {
            pendingDownloads = null;
        }
    }

    /**
     * For example, two started downloads give 2. The first finish leaves 1 and changes nothing;
     * the second reaches 0, saves changes and removes the foreground notification. The clamp keeps
     * extra finish events from leaving the count negative.
     */
    private void onDownloadFinished() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Refuses empty names and a file already loading; otherwise marks it loading and clears it
     * from the queue if it was waiting there.
     */
    final void startLoader(final String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFile)) {
            final Intent loader = new Intent(this, AudioCacheLoader.class);
            loader.putExtra(EXTRA_FILENAME, filename);
            loadingFile = filename;
            startService(loader);
            if (filename.equals(queuedFile)) {
                queuedFile = "";
            }
        }
    }

    /**
     * The filename must be non-null. Selecting the current file does nothing. With no file yet
     * selected, the new file's map absorbs items set so far. Otherwise the old map is registered
     * and saved under the old name first, and the new file is selected without merging.
     */
    public final void setCurrentFile(final String filename) {
        if (filename.length() <= 0) return;
        if (cache != null) {
            if (filename.equals(currentFile)) {
                return;
            }
            if (currentFile == null || currentFile.length() <= 0) {
                selectFile(filename, true);
                return;
            }
            putCacheMap(currentFile, cache);
            // The save must be started while cache still belongs to the old file; selectFile
            // replaces cache right after.
            saveCache(currentFile);
        }
        selectFile(filename, false);
    }

    /**
     * These setters act on the current map and are ignored after onDestroy.
     */
    public final void setItemStatus(final String key, final CacheItem.Status status) {
        if (cache != null) cache.setStatus(key, status);
    }

    public final void setItemFlag(final String key, final boolean flag) {
        if (cache != null) cache.setFlag(key, flag);
    }

    public final void setItemProgress(final String key, final int progress) {
        if (cache != null) cache.setProgress(key, progress);
    }

    /**
     * The filename must be non-null. Files marked not found and the current file are skipped. The
     * loader gets the merge flag, and its reply is handled by AudioCacheLoaderReceiver, which
     * calls mergeAndDelete.
     */
    public final void loadAndMerge(final String filename) {
        if (filename.length() <= 0) {
            return;
        }
        boolean notFound = false;
        if (filename.length() > 0) {
            SharedPreferences prefs = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean(PREF_NOTFOUND_PREFIX + filename, false);
            }
        }
        if (!notFound && !filename.equals(currentFile)) {
            final Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
            startService(intent);
        }
    }

    private void saveCache(final String filename) {
        startSaver(filename, cache);
    }

    /**
     * Returns true when the URI is already pending, already on disk, or a download was started. It
     * returns false with no cache, an empty URI, or no network. The overwrite argument only skips
     * the already-cached shortcut.
     */
    public final boolean startDownload(final String fromUri, final boolean overwrite, final boolean autoplay, final PendingIntent autoplayIntent) {
        if (isPending(fromUri)) {
            return true;
        }
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            if (!overwrite && cache.isCached(fromUri)) {
                final String toPath = cache.getPath(fromUri);
                // Cached status alone is not trusted; the file must still exist at the recorded
                // path.
                if (new File(toPath).exists()) {
                    cache.setStatus(fromUri, CacheItem.Status.READY);
                    final Intent intent = new Intent();
                    intent.setAction(BROADCAST_ALREADY_IN_CACHE);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FROM_URI, fromUri);
                    intent.putExtra(EXTRA_TO_PATH, toPath);
                    broadcastManager.sendBroadcast(intent);
                    return true;
                }
            }
            if (NetworkState.isOnline()) {
                // Only a download really started counts and shows the notification; nothing would
                // end it otherwise.
                final Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // Counted before startForeground, so the matching onDownloadFinished can bring the
                // count back to zero and stop foreground.
                activeDownloads++;
                startForeground(R.id.audio_download_notification, notification);
                cache.setStatus(fromUri, CacheItem.Status.QUEUED);
                // The directory is created before the downloader writes; the result is not
                // checked.
                new File(cache.getDirectory()).mkdirs();
                final String toPath = cache.createPath(fromUri);
                // The path is stored in the map before the download starts, so getPath already
                // returns it while it runs.
                cache.setPath(fromUri, toPath);
                final Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra(EXTRA_FROM_URI, fromUri);
                downloadIntent.putExtra(EXTRA_TO_PATH, cache.getPath(fromUri));
                downloadIntent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
                downloadIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
                // Tags the download with the current file so FileDownloaderReceiver can tell owned
                // downloads from others.
                downloadIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFile);
                downloadIntent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                if (autoplayIntent != null) {
                    downloadIntent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                }
                // The downloader is always told not to overwrite, whatever overwrite this method
                // received.
                downloadIntent.putExtra(EXTRA_OVERWRITE, false);
                final ArrayList<String> unacceptable = new ArrayList<String>();
                unacceptable.add("text/html");
                downloadIntent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptable);
                startService(downloadIntent);
                // Added after startService; repeat calls for this URI now return true at once.
                addPending(fromUri);
                return true;
            }
        }
        return false;
    }

    public final boolean downloadFile(final String uriString) {
        return startDownload(uriString, false, false, null);
    }

    /**
     * Only QUEUED or DOWNLOADING items get a cancel request; bookkeeping is left to the CANCELLED
     * branch of FileDownloaderReceiver.
     */
    public final void cancelDownload(final String uriString) {
        if (cache != null && uriString != null && uriString.length() > 0) {
            final CacheItem.Status status = cache.getStatus(uriString);
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                final Intent canceller = new Intent("com.dj.hotdisco.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                canceller.putExtra(EXTRA_FROM_URI, uriString);
                canceller.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                canceller.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFile);
                startService(canceller);
            }
        }
    }

    /**
     * Returns true whenever the key is cached, even though deletion runs in the background and may
     * still fail. An empty recorded path returns true without changes. A missing file just resets
     * flag and status.
     */
    public final boolean deleteCachedFile(final String key) {
        if (cache == null || key == null || key.length() <= 0) {
            return false;
        }
        if (cache.isCached(key)) {
            final String pathToDelete = cache.getPath(key);
            if (pathToDelete == null || pathToDelete.length() <= 0) {
                return true;
            }
            if (new File(pathToDelete).exists()) {
                // The callback updates the map only after deletion succeeds; a failure is reported
                // with the path.
                new DeleteFileTask(new DeleteFileTask.Callback() {
                    @Override
                    public void onResult(boolean deleted) {
                        if (deleted) {
                            cache.setFlag(key, false);
                            cache.setStatus(key, CacheItem.Status.READY);
                            sendDeleted(key, pathToDelete);
                        } else {
                            sendErrorFor(key, getString(R.string.unable_to_delete_file, pathToDelete));
                        }
                    }
                }).execute(pathToDelete);
            } else {
                //No file to delete
                cache.setFlag(key, false);
                cache.setStatus(key, CacheItem.Status.READY);
            }
            return true;
        }
        return false;
    }

    /**
     * With no cache, an empty item stands in rather than null.
     */
    public final CacheItem getCacheItem(final String key) {
        return cache != null ? cache.getItem(key) : CacheItem.empty();
    }

    public final boolean isLoaded(final String key) {
        return cache != null ? cache.isLoaded(key) : false;
    }

    public final boolean isCached(final String key) {
        return cache != null ? cache.isCached(key) : false;
    }

    /**
     * Returns "" when the service has been destroyed.
     */
    public final String getCachedPath(final String key) {
        return cache != null ? cache.getPath(key) : "";
    }

    /**
     * A cache item's file name (CacheItem.filePath) as a full path in the cache folder.
     */
    public final String getCacheFilePath(final String fileName) {
        // Joins the cache directory and the name; returns "" with no cache.
        return cache != null ? new File(cache.getDirectory(), fileName).getPath() : "";
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // A new binder for each bind, wrapping this service for direct calls to the public
        // methods.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set before the receivers below are registered and before any send method runs.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // The cache folder and the network checks need a Context; both are static for callers
        // without one.
        NetworkState.init(this);
        AudioCacheMap.init(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel channel = new NotificationChannel(
                    NOTIFICATION_CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The EMPTY shared map is replaced with a fresh one, so status changes are never relayed
        // from it.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(mapCallback);
        }
        cache.statusListener = statusRelay;

        // The null checks keep each receiver from being registered twice with
        // LocalBroadcastManager.
        if (downloaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.dj.hotdisco.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.dj.hotdisco.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.dj.hotdisco.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.dj.hotdisco.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.dj.hotdisco.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.dj.hotdisco.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.dj.hotdisco.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.dj.hotdisco.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // The saving and loading markers are reset only when the receivers that clear them
                // are registered.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.dj.hotdisco.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.dj.hotdisco.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.dj.hotdisco.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.dj.hotdisco.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.dj.hotdisco.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.dj.hotdisco.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.dj.hotdisco.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Receivers are unregistered first, so no late worker broadcast reaches a service whose cache
     * is null.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Pending changes are saved before the map is dropped; the saver runs as its own
        // foreground service.
        saveIfChanged();
        if (cache != null) {
            // The map may stay in the static registry, so the listeners are detached to stop it
            // calling this instance.
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    /**
     * Intent and action must be non-null. SAVE_CACHE and LOAD_CACHE fall back to currentFile when
     * no name is given. With ONLY_IF_CHANGED set and no change since the last save, nothing is
     * written. START_NOT_STICKY means the system will not recreate the service just to redeliver a
     * null intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (action.equals(ACTION_START)) {
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if (filename == null || filename.length() == 0) {
                if (currentFile != null && currentFile.length() > 0) {
                    filename = currentFile;
                }
            }
            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            if (!onlyIfChanged || hasPendingChanges()) {
                saveCache(filename);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if (filename == null || filename.length() == 0) {
                if (currentFile != null && currentFile.length() > 0) {
                    filename = currentFile;
                }
            }
            startLoader(filename);
        } else if (action.equals(ACTION_SET_ITEM)) {
        } else if (action.equals(ACTION_DOWNLOAD)) {
            final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            final boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            final PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            startDownload(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals(ACTION_DELETE)) {
            final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            deleteCachedFile(fromUri);
        }
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(final Intent intent) {
        // Returning true makes the system call onRebind when a client binds again.
        return true;
    }

    @Override
    public void onTaskRemoved(final Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
}
