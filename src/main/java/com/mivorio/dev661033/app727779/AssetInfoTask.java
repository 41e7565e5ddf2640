/*
 * Supplies MetadataExtractorTask with an asset as the retriever's data source; the result goes to
 * the callback passed to the base class.
 */
package com.mivorio.dev661033.app727779;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of an audio file shipped in the app's assets. The descriptor is closed once read.
 */
public class AssetInfoTask extends MetadataExtractorTask<AssetFileDescriptor> {

    public AssetInfoTask(InfoLoadCallback<Download> callback) {
        super(callback);
    }

    @Override
    protected void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor afd) throws Exception {
        try {
            // Offset and length bound the track, as an asset's descriptor can point into the app
            // package file.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        } finally {
            afd.close();
        }
    }
}
