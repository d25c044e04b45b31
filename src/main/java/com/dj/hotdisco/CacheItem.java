/*
 * Holds the changeable cache state of one track. The copy constructor takes a field-by-field
 * snapshot, so changing the copy leaves the source alone.
 */
package com.dj.hotdisco;

/**
 * One track's entry in an AudioCacheMap. filePath is the name of the cached file inside the cache
 * directory (AudioCacheService.getCacheFilePath turns it into a full path); progress is the saved
 * playback position in milliseconds.
 */
public class CacheItem {

    public enum Status {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, NONE, PLAYING, STREAMING, STOPPED, PAUSED
    }

    public Status status = Status.NONE;
    public boolean cached;
    /**
     * An empty string, never null, stands for no cached file, so callers need no null check.
     */
    public String filePath = "";
    public int progress;

    public CacheItem() {
    }

    CacheItem(final CacheItem other) {
        status = other.status;
        cached = other.cached;
        filePath = other.filePath;
        progress = other.progress;
    }

    /**
     * A fresh item that is in no map: status NONE, not cached, no file.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
