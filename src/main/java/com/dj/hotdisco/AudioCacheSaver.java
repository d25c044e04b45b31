/*
 * Persists a live cache map off the main thread. A caller registers the map with AudioCacheService
 * and starts this service with the file name. The worker thread then writes the map through
 * AudioCacheMap.save and reports the outcome by local broadcast. Intents are handled one at a
 * time, so two saves of the same file never run at once.
 */
package com.dj.hotdisco;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the map registered with AudioCacheService.putCacheMap under EXTRA_FILENAME to that file
 * in the app's files and broadcasts SAVED; ERROR when the write fails, CANCELLED when no map is
 * registered any more. Broadcasts carry EXTRA_FILENAME. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    static final String BROADCAST_SAVED = "com.dj.hotdisco.AudioCacheSaver.broadcast.SAVED";
    static final String BROADCAST_CANCELLED = "com.dj.hotdisco.AudioCacheSaver.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = "com.dj.hotdisco.AudioCacheSaver.broadcast.ERROR";
    /**
     * Created by AudioCacheService.onCreate, which starts the saver and the updater.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";
    /**
     * Distinct from AudioCacheUpdater's id, so each service posts its own notification.
     */
    private static final int NOTIFICATION_ID = 0x5a7e;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The short-lived notification the saver and the updater show while they write a cache file.
     */
    static Notification buildNotification(final Context context) {
        // The title comes from the audio_manager_notification_channel string and the icon is the
        // platform's sync icon, so no app drawable is needed.
        return new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setShowWhen(false)
                .build();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Every startForegroundService call must be answered with startForeground.
        startForeground(NOTIFICATION_ID, buildNotification(this));
        // IntentService's onStartCommand queues the intent for the worker thread; without this
        // super call onHandleIntent never runs.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // The map is looked up when the intent is handled, not passed in it, so a map removed
        // after the start leaves nothing to write and CANCELLED goes out.
        final AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        if (map == null) {
            send(BROADCAST_CANCELLED, filename);
            return;
        }
        try {
            // Written to the app's private files folder, the same place AudioCacheLoader and
            // AudioCacheUpdater read from.
            map.save(getFileStreamPath(filename));
            send(BROADCAST_SAVED, filename);
        } catch (IOException e) {
            // Both kinds of failure give ERROR, and the failed atomic write leaves the file's
            // previous contents in place.
            send(BROADCAST_ERROR, filename);
        } catch (JSONException e) {
            send(BROADCAST_ERROR, filename);
        }
    }

    private void send(final String action, final String filename) {
        final Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
