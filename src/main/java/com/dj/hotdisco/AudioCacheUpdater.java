/*
 * Applies one finished download to a cache file that is not the current one, so the result is not
 * lost. On the worker thread it takes the registered map, or reads the stored one, marks the item
 * downloaded, writes the file and broadcasts the outcome. The reply copies the request's file
 * name, key and path so a receiver can match it, and on success forwards the autoplay extras. Like
 * AudioCacheSaver, it goes to the foreground on each start, with its own notification id.
 */
package com.dj.hotdisco;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * ACTION_SET_DOWNLOADED records a download finished for a cache file that is not the current one
 * (EXTRA_AUDIO_CACHE_FILENAME): item EXTRA_KEY becomes DOWNLOADED and cached with file EXTRA_PATH,
 * in the map registered for that file if there is one (else in the file's stored map), and the
 * file is written. Broadcasts SAVED (echoing EXTRA_AUTOPLAY and EXTRA_AUTOPLAY_INTENT), ERROR when
 * reading or writing fails, CANCELLED when the file was merged away; all carry the file name, key
 * and path. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    static final String ACTION_SET_DOWNLOADED = "com.dj.hotdisco.AudioCacheUpdater.action.SET_DOWNLOADED";
    static final String BROADCAST_SAVED = "com.dj.hotdisco.AudioCacheUpdater.broadcast.SAVED";
    static final String BROADCAST_CANCELLED = "com.dj.hotdisco.AudioCacheUpdater.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = "com.dj.hotdisco.AudioCacheUpdater.broadcast.ERROR";
    static final String EXTRA_AUDIO_CACHE_FILENAME = "com.dj.hotdisco.extra.AUDIO_CACHE_FILENAME";
    static final String EXTRA_KEY = "com.dj.hotdisco.extra.KEY";
    static final String EXTRA_PATH = "com.dj.hotdisco.extra.PATH";
    private static final int NOTIFICATION_ID = 0x5a7f;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        startForeground(NOTIFICATION_ID, AudioCacheSaver.buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // Any other action is dropped without a broadcast.
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        final String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        final String key = intent.getStringExtra(EXTRA_KEY);
        final String path = intent.getStringExtra(EXTRA_PATH);
        // The reply is built first, so every outcome carries the same identifying extras.
        final Intent result = new Intent();
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_AUDIO_CACHE_FILENAME, filename);
        result.putExtra(EXTRA_KEY, key);
        result.putExtra(EXTRA_PATH, path);

        // A file already merged away is not written, since saving would create it again.
        if (getSharedPreferences(AudioCacheService.PREF_NAME, Context.MODE_PRIVATE)
                .getBoolean(AudioCacheService.PREF_NOTFOUND_PREFIX + filename, false)) {
            result.setAction(BROADCAST_CANCELLED);
        } else {
            try {
                final File file = getFileStreamPath(filename);
                // The registered map is preferred, so the change shows in the live map and its
                // listeners hear it. A missing file starts an empty map, which save then creates.
                AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                if (map == null) {
                    map = file.exists() ? AudioCacheMap.load(file) : new AudioCacheMap(null);
                }
                // Order matters here. setPath clears the cached flag and deletes the item's
                // previous file, so setFlag must follow it: an item at old.mp3 loses old.mp3 and
                // ends up cached at the new path.
                map.setPath(key, path);
                map.setFlag(key, true);
                // The status is set last, so a listener reacting to DOWNLOADED already finds the
                // path and the flag in place.
                map.setStatus(key, CacheItem.Status.DOWNLOADED);
                map.save(file);
                result.setAction(BROADCAST_SAVED);
                result.putExtra(AudioCacheService.EXTRA_AUTOPLAY,
                        intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
                // SAVED always carries EXTRA_AUTOPLAY, false when the request had none, but
                // carries the PendingIntent only when the request had one.
                final PendingIntent autoplayIntent = intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);
                if (autoplayIntent != null) {
                    result.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                }
            } catch (IOException e) {
                // If only the write failed, a registered map still holds the changes in memory.
                result.setAction(BROADCAST_ERROR);
            } catch (JSONException e) {
                result.setAction(BROADCAST_ERROR);
            }
        }
        // Exactly one broadcast goes out for every SET_DOWNLOADED request, whatever the outcome.
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
