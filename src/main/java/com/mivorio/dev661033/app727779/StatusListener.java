/*
 * Gets the file name and its new CacheItem.CacheState from each cache change.
 */
package com.mivorio.dev661033.app727779;

/**
 * Told each time an AudioCacheMap entry changes state.
 */
public interface StatusListener {
    void onStatusChanged(String file, CacheItem.CacheState state);
}
