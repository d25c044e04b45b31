/*
 * Declares only the listener through which cache item status changes are reported by key.
 */
package com.dj.hotdisco;

/**
 * The cache side a screen talks to while it refreshes its tracks' cache state (AudioCacheService).
 */
public interface CacheRefreshTask {

    /**
     * Told whenever a cache item changes; status is the item's status after the change.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
