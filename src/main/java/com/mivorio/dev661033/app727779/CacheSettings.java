/*
 * Answers the cache's on/off questions from two constant flags and the current external storage
 * state.
 */
package com.mivorio.dev661033.app727779;

import android.os.Environment;

/**
 * The offline cache's settings: the copies live on external storage, so caching is available only
 * while it is mounted.
 */
public final class CacheSettings {
    /**
     * Copies already made are kept and used.
     */
    private static final boolean ENABLED = true;
    /**
     * Downloads still queued when the screen was left are queued again when it comes back.
     */
    private static final boolean RESUME_QUEUED = true;

    private CacheSettings() {
    }

    public static boolean isAvailable() {
        // Only the MEDIA_MOUNTED state counts, so a read-only mount reports unavailable. The
        // answer can change from one call to the next as storage is mounted or removed.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean isEnabled() {
        return ENABLED && isAvailable();
    }

    public static boolean isCacheEnabled() {
        // Gives the same answer as isEnabled.
        return isEnabled();
    }

    public static boolean isResumeQueuedEnabled() {
        return RESUME_QUEUED;
    }
}
