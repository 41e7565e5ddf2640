/*
 * load creates a MediaMetadataRetriever and lets the subclass point it at the source. It then
 * reads five tags, each trimmed or empty when missing, and copies the title into songTitle. The
 * retriever is released on every path. Exceptions propagate to InfoLoadTask, which reports them as
 * a failed lookup. The nested Listener maps success to onInfoLoadComplete and failure to
 * onInfoLoadInterrupted.
 */
package com.mivorio.dev661033.app727779;

import android.media.MediaMetadataRetriever;

/**
 * Reads an audio file's tags (title, artist, album, year, composer) with MediaMetadataRetriever.
 * The file's title is also the result's song title.
 */
public abstract class MetadataExtractorTask<P> extends InfoLoadTask<P> {

    /**
     * Told the file's tags; a failed lookup is an interruption.
     */
    public interface Listener extends InfoLoadCallback<Download> {
        void onInfoLoadInterrupted();

        void onInfoLoadComplete(Download result);

        @Override
        default void onInfoLoaded(Download result) {
            onInfoLoadComplete(result);
        }

        @Override
        default void onInfoError(String errorStatus, String errorMsg) {
            onInfoLoadInterrupted();
        }
    }

    protected MetadataExtractorTask(InfoLoadCallback<Download> callback) {
        super(callback);
    }

    /**
     * Points the retriever at the file.
     */
    protected abstract void setDataSource(MediaMetadataRetriever retriever, P source) throws Exception;

    @Override
    protected Download load(P source) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An exception thrown here skips all the tag reads. InfoLoadTask catches it and passes
            // the error to the callback.
            setDataSource(retriever, source);
            Download download = new Download();
            download.title = extract(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
            download.artist = extract(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
            download.album = extract(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
            download.year = extract(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
            download.composer = extract(retriever, MediaMetadataRetriever.METADATA_KEY_COMPOSER);
            // Copying the title here means getDescription returns the file's title.
            download.songTitle = download.title;
            return download;
        } finally {
            // Releases the retriever's native resources whether or not the reads succeeded.
            retriever.release();
        }
    }

    private static String extract(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        // A missing tag becomes an empty string rather than null, and " 1999 " becomes "1999".
        return value != null ? value.trim() : "";
    }
}
