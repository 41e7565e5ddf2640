/*
 * Adapts InfoLoadTask's two callbacks into one, so implementers handle a single method and treat
 * null as failure.
 */
package com.mivorio.dev661033.app727779;

/**
 * Told a file's tags; a failed lookup gives null.
 */
public interface TrackInfoListener extends InfoLoadTask.InfoLoadCallback<Download> {
    void onTrackInfo(TrackInfo trackInfo);

    @Override
    default void onInfoLoaded(Download result) {
        onTrackInfo(result);
    }

    @Override
    default void onInfoError(String errorStatus, String errorMsg) {
        onTrackInfo(null);
    }
}
