/*
 * Queued intents are handled one at a time on the IntentService worker thread, so loads of
 * different files never overlap. The outcome reaches receivers in the same process through
 * LocalBroadcastManager.
 */
package com.dj.hotdisco;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Reads a cache file (EXTRA_FILENAME, in the app's files) into a new AudioCacheMap, registers it
 * with AudioCacheService.putCacheMap under that name and broadcasts LOADED. A missing file gives
 * FILE_NOT_FOUND, an unreadable one ERROR. With EXTRA_MERGE_AND_DELETE a file that was already
 * merged away (marked not found) is not read again: CANCELLED. Every broadcast carries
 * EXTRA_FILENAME and EXTRA_MERGE_AND_DELETE as received.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * The action names carry the class name, so they do not clash with the saver's and the
     * updater's broadcasts.
     */
    static final String BROADCAST_LOADED = "com.dj.hotdisco.AudioCacheLoader.broadcast.LOADED";
    static final String BROADCAST_FILE_NOT_FOUND = "com.dj.hotdisco.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    static final String BROADCAST_CANCELLED = "com.dj.hotdisco.AudioCacheLoader.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = "com.dj.hotdisco.AudioCacheLoader.broadcast.ERROR";
    static final String EXTRA_MERGE_AND_DELETE = "com.dj.hotdisco.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        final boolean merge = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
        // The not-found flag is stored in AudioCacheService's preferences under
        // PREF_NOTFOUND_PREFIX plus the file name. It is honoured only for merge requests, so a
        // plain load still reads the file.
        if (merge && getSharedPreferences(AudioCacheService.PREF_NAME, Context.MODE_PRIVATE)
                .getBoolean(AudioCacheService.PREF_NOTFOUND_PREFIX + filename, false)) {
            send(BROADCAST_CANCELLED, filename, merge);
            return;
        }
        // Resolves against the app's private files folder, where AudioCacheSaver writes under the
        // same name.
        final File file = getFileStreamPath(filename);
        if (!file.exists()) {
            send(BROADCAST_FILE_NOT_FOUND, filename, merge);
            return;
        }
        try {
            // The map is registered before LOADED goes out, so a receiver can fetch it at once
            // with getCacheMap.
            AudioCacheService.putCacheMap(filename, AudioCacheMap.load(file));
            send(BROADCAST_LOADED, filename, merge);
        } catch (IOException e) {
            send(BROADCAST_ERROR, filename, merge);
        } catch (JSONException e) {
            send(BROADCAST_ERROR, filename, merge);
        }
    }

    private void send(final String action, final String filename, final boolean merge) {
        final Intent intent = new Intent(action);
        // A receiver's filter must list CATEGORY_DEFAULT, since a filter matches only when it
        // holds every category of the intent.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MERGE_AND_DELETE, merge);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
