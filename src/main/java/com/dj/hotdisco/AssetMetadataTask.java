/*
 * Reads an asset's tags with MediaMetadataRetriever off the UI thread, through PendingTask. run
 * builds a ResolvedTrack, or null when the file cannot be read, and deliver hands that result to
 * the listener.
 */
package com.dj.hotdisco;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads an asset track's tags. Execute with the AssetFileDescriptor of the asset
 * (folder + "/" + uri); the task closes it.
 */
public final class AssetMetadataTask extends PendingTask<AssetFileDescriptor, ResolvedTrack> {

    private final ResolveListener listener;

    public AssetMetadataTask(ResolveListener listener) {
        this.listener = listener;
    }

    @Override
    protected ResolvedTrack run(AssetFileDescriptor afd) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length are needed because an asset's descriptor can cover the whole
            // package file, so the descriptor alone would start reading in the wrong place.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return ResolvedTrack.read(retriever);
        } catch (RuntimeException e) {
            // the retriever could not read the file
            return null;
        } finally {
            // The retriever and the descriptor are released on every path. A failed close is
            // ignored and does not change the result.
            try {
                retriever.release();
                afd.close();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void deliver(ResolvedTrack track) {
        listener.onResolved(track);
    }
}
