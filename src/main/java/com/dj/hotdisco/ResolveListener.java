package com.dj.hotdisco;

/** Receives the tags AssetMetadataTask or CacheCheckTask read, on the main thread. */
public interface ResolveListener {

    /** @param track the tags, or null when the file could not be read (no metadata) */
    void onResolved(ResolvedTrack track);
}
