/*
 * Reads tags with a MediaMetadataRetriever in PendingTask's run step and passes the ResolvedTrack,
 * or null when the source cannot be read, to the listener in deliver.
 */
package com.dj.hotdisco;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote file (execute with its http(s) URL) or of a file on this device
 * such as a cached copy (execute with its path).
 */
public final class CacheCheckTask extends PendingTask<String, ResolvedTrack> {

    private final ResolveListener listener;

    public CacheCheckTask(ResolveListener listener) {
        this.listener = listener;
    }

    @Override
    protected ResolvedTrack run(String uri) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                // The overload with a header map is the one that accepts network URLs; the plain
                // one takes a local path.
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri);
            }
            return ResolvedTrack.read(retriever);
        } catch (RuntimeException e) {
            // unreachable or unreadable file
            return null;
        } finally {
            try {
                // The retriever is always released, and any failure here is ignored so it cannot
                // replace the result.
                retriever.release();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void deliver(ResolvedTrack track) {
        listener.onResolved(track);
    }
}
