/*
 * Declares only the observer callback, which hands over a changed item's key and its new status.
 */
package com.valleno.ftr;

/**
 * Something that keeps the status of cached items (AudioCacheService) and can tell an observer
 * when one changes.
 */
public interface CacheMonitor {

    interface StatusObserver {
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
