/*
 * Downloads files one at a time on IntentService's single worker thread. onStartCommand runs on
 * the main thread and records a cancel time before the intent is queued, so a download in progress
 * can see it. onHandleIntent then checks each request's timestamp against that time before
 * connecting and again before writing each chunk. Data goes to a ".part" file with throttled
 * progress broadcasts, and it is renamed over the target only once it is complete. cancelTimes is
 * the only state shared by the two threads.
 */
package com.dj.hotdisco;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads EXTRA_FROM_URI over HTTP to EXTRA_TO_PATH, one request at a time. The file is written
 * as TO_PATH + ".part" and renamed when complete. Broadcasts DOWNLOADING, PROGRESS
 * (EXTRA_PROGRESS_BYTES, EXTRA_TOTAL_BYTES; total 0 when unknown), then DOWNLOADED (with
 * EXTRA_AUTOPLAY and EXTRA_AUTOPLAY_INTENT for AudioCacheService to fire), CANCELLED or ERROR
 * (EXTRA_ERROR_MESSAGE). Every broadcast carries EXTRA_FROM_URI, EXTRA_TO_PATH and
 * EXTRA_AUDIO_CACHE_FILENAME as received. A response whose content type is listed in
 * EXTRA_UNACCEPTABLE_MIME_TYPES is refused. Without EXTRA_OVERWRITE an existing file counts as
 * downloaded.
 * ACTION_CANCEL cancels the downloads of EXTRA_FROM_URI requested before its EXTRA_TIMESTAMP,
 * queued or running.
 */
public class FileDownloader extends IntentService {
    /**
     * A cancel is also queued like a download, but onHandleIntent only clears its mark.
     */
    static final String ACTION_CANCEL = "com.dj.hotdisco.FileDownloader.action.CANCEL";
    static final String BROADCAST_DOWNLOADING = "com.dj.hotdisco.FileDownloader.broadcast.DOWNLOADING";
    static final String BROADCAST_PROGRESS = "com.dj.hotdisco.FileDownloader.broadcast.PROGRESS";
    static final String BROADCAST_DOWNLOADED = "com.dj.hotdisco.FileDownloader.broadcast.DOWNLOADED";
    static final String BROADCAST_CANCELLED = "com.dj.hotdisco.FileDownloader.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = "com.dj.hotdisco.FileDownloader.broadcast.ERROR";
    static final String EXTRA_AUDIO_CACHE_FILENAME = "com.dj.hotdisco.extra.AUDIO_CACHE_FILENAME";
    static final String EXTRA_ACCEPT_HEADER = "com.dj.hotdisco.extra.ACCEPT_HEADER";
    static final String EXTRA_TIMESTAMP = "com.dj.hotdisco.extra.TIMESTAMP";
    static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.dj.hotdisco.extra.UNACCEPTABLE_MIME_TYPES";
    static final String EXTRA_PROGRESS_BYTES = "com.dj.hotdisco.extra.PROGRESS_BYTES";
    static final String EXTRA_TOTAL_BYTES = "com.dj.hotdisco.extra.TOTAL_BYTES";

    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 30000;
    /**
     * Throttles progress to at most one broadcast per 250 ms, so about four per second.
     */
    private static final long PROGRESS_INTERVAL_MS = 250;

    /**
     * uri -> time of the latest cancel request. Written on the main thread, read by the worker.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();

    public FileDownloader() {
        // The name is given to IntentService's worker thread.
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // A cancel must reach the running download, so it is noted here before it is queued.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // put replaces any older cancel time for the uri. Example: a cancel stamped 1000
            // cancels requests stamped 900 or 1000, but not 1100. A missing timestamp stores 0.
            cancelTimes.put(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI),
                    intent.getLongExtra(EXTRA_TIMESTAMP, 0));
        }
        // The cancel is queued as well, so its mark can be cleared in order.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // Every download requested before this cancel was handled before it in the queue, so
            // its mark can go unless a later cancel replaced it.
            cancelTimes.remove(fromUri, intent.getLongExtra(EXTRA_TIMESTAMP, 0));
            return;
        }
        final long requested = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        // Catches requests that were cancelled while still waiting in the queue.
        if (isCancelled(fromUri, requested)) {
            send(BROADCAST_CANCELLED, intent);
            return;
        }
        final File target = new File(intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        // An existing target counts as done without a request, and the autoplay extras are still
        // passed on.
        if (!intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false) && target.exists()) {
            sendDownloaded(intent);
            return;
        }
        // DOWNLOADING is sent only when a connection is actually going to be made.
        send(BROADCAST_DOWNLOADING, intent);

        // The partial file keeps half-written data out of the target path, so the target is either
        // absent or complete.
        final File part = new File(target.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            final String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // getResponseCode sends the request; any code but 200 is an error, including 206.
            final int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                sendError(intent, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            // Matched on the lower-case base type, so list entries must look like "text/html",
            // with no parameters.
            final String contentType = baseType(connection.getContentType());
            final ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (unacceptable != null && unacceptable.contains(contentType)) {
                sendError(intent, "Unacceptable content type " + contentType);
                return;
            }
            // getContentLength gives -1 when the length is unknown or too big for an int, and that
            // becomes 0.
            final long total = Math.max(connection.getContentLength(), 0);

            // The mkdirs result is not checked; a directory that cannot be made shows up as an
            // IOException when the part file is opened.
            target.getParentFile().mkdirs();
            final InputStream in = connection.getInputStream();
            final OutputStream out = new FileOutputStream(part);
            boolean cancelled = false;
            try {
                final byte[] buffer = new byte[16 * 1024];
                long done = 0;
                // The first chunk is always reported.
                long lastReport = -PROGRESS_INTERVAL_MS;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Checked before each write, so a cancel takes effect within one 16 KiB read
                    // or one read timeout.
                    if (isCancelled(fromUri, requested)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    final long now = SystemClock.elapsedRealtime();
                    // Example: chunks at 0, 100 and 300 ms give reports at 0 and 300.
                    if (now - lastReport >= PROGRESS_INTERVAL_MS) {
                        lastReport = now;
                        sendProgress(intent, done, total);
                    }
                }
                if (!cancelled) {
                    // A last report makes the final byte count reach receivers even when the last
                    // chunk was throttled.
                    sendProgress(intent, done, total);
                }
            } finally {
                // Both streams are closed before the part file is deleted or renamed.
                out.close();
                in.close();
            }
            if (cancelled) {
                part.delete();
                send(BROADCAST_CANCELLED, intent);
                return;
            }
            // The old target is removed first, so the rename also succeeds when it overwrites an
            // earlier download.
            target.delete();
            if (!part.renameTo(target)) {
                part.delete();
                sendError(intent, "Unable to write " + target.getPath());
                return;
            }
            sendDownloaded(intent);
        } catch (IOException e) {
            // This also covers timeouts and malformed URLs, since MalformedURLException is an
            // IOException; the partial file is removed.
            part.delete();
            sendError(intent, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private boolean isCancelled(final String fromUri, final long requested) {
        final Long cancelTime = cancelTimes.get(fromUri);
        // The comparison is greater-or-equal, so a request and a cancel with the same timestamp
        // count as cancelled.
        return cancelTime != null && cancelTime >= requested;
    }

    /**
     * "text/html; charset=utf-8" gives "text/html"; null gives "".
     */
    private static String baseType(final String contentType) {
        if (contentType == null) {
            return "";
        }
        final int semicolon = contentType.indexOf(';');
        final String type = semicolon >= 0 ? contentType.substring(0, semicolon) : contentType;
        return type.trim().toLowerCase(Locale.US);
    }

    private Intent result(final String action, final Intent request) {
        // Every result echoes the request's uri, path and cache filename, so a receiver can match
        // it to its request.
        final Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, request.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, request.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
        return intent;
    }

    private void send(final String action, final Intent request) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(result(action, request));
    }

    private void sendProgress(final Intent request, final long done, final long total) {
        final Intent intent = result(BROADCAST_PROGRESS, request);
        intent.putExtra(EXTRA_PROGRESS_BYTES, done);
        intent.putExtra(EXTRA_TOTAL_BYTES, total);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void sendError(final Intent request, final String message) {
        final Intent intent = result(BROADCAST_ERROR, request);
        intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void sendDownloaded(final Intent request) {
        final Intent intent = result(BROADCAST_DOWNLOADED, request);
        // The autoplay flag and intent are only carried on DOWNLOADED; firing the intent is left
        // to the receiver.
        intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, request.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
        final PendingIntent autoplayIntent = request.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);
        if (autoplayIntent != null) {
            intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, autoplayIntent);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
