/*
 * Adds nothing to AssetInfoTask and passes the callback straight to its constructor.
 */
package com.mivorio.dev661033.app727779;

/**
 * AssetInfoTask under the name Audio247295 gives it.
 */
public class GetAssetInfoTask extends AssetInfoTask {

    public GetAssetInfoTask(InfoLoadCallback<Download> callback) {
        super(callback);
    }
}
