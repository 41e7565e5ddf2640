/*
 * Records the state of one track's offline copy: its source uri, file name, cached flag,
 * CacheState and progress. The copy constructor duplicates all five fields, and a single shared
 * instance stands for tracks with no entry.
 */
package com.mivorio.dev661033.app727779;

/**
 * One entry of an AudioCacheMap: the state of a track's offline copy, keyed by the track's uri.
 */
public class CacheItem {

    public enum CacheState {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        READY,
        PLAYING,
        PAUSED,
        STOPPED,
        STREAMING
    }

    /**
     * Every caller of empty() gets this same object. Its public fields are mutable, so writing to
     * them would change the result every caller sees for an absent entry.
     */
    private static final CacheItem EMPTY = new CacheItem("");

    /**
     * The uri the copy was downloaded from.
     */
    public final String source;
    /**
     * The copy's file name inside the cache directory; empty until a download is queued.
     */
    public String fileName = "";
    /**
     * True while a complete copy is kept on disk.
     */
    public boolean cached;
    public CacheState state = CacheState.NONE;
    public int progress;

    CacheItem(String source) {
        this.source = source;
    }

    /**
     * Copies each field, so the copy can be changed without touching the original entry.
     */
    CacheItem(CacheItem other) {
        source = other.source;
        fileName = other.fileName;
        cached = other.cached;
        state = other.state;
        progress = other.progress;
    }

    /**
     * The item standing for "not in the cache".
     */
    public static CacheItem empty() {
        return EMPTY;
    }
}
