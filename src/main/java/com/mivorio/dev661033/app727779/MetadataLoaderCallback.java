/*
 * Folds both outcomes into onCompleted. Success passes the result, and failure passes the shared
 * Download.empty(), which callers can test by identity.
 */
package com.mivorio.dev661033.app727779;

/**
 * Told the result of a track-info lookup; a failed lookup gives Download.empty().
 */
public interface MetadataLoaderCallback extends InfoLoadTask.InfoLoadCallback<Download> {
    void onCompleted(Download download);

    @Override
    default void onInfoLoaded(Download result) {
        onCompleted(result);
    }

    @Override
    default void onInfoError(String errorStatus, String errorMsg) {
        onCompleted(Download.empty());
    }
}
