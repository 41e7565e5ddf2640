/*
 * Hands a web address to MetadataExtractorTask's tag reading, so the retriever fetches the file
 * over the network itself; the empty header map adds no request headers.
 */
package com.mivorio.dev661033.app727779;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of an audio file on a web server.
 */
public class RemoteInfoTask extends MetadataExtractorTask<String> {

    public RemoteInfoTask(InfoLoadCallback<Download> callback) {
        super(callback);
    }

    @Override
    protected void setDataSource(MediaMetadataRetriever retriever, String url) {
        retriever.setDataSource(url, new HashMap<String, String>());
    }
}
