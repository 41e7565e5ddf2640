/*
 * Download callback for track info: a successful download is passed, along with the item, to
 * owner.startTrackInfoLoad, while an error only records its text.
 */
package com.mivorio.dev661033.app727779;

final class TrackInfoLoadCallback implements StreamInfoTask.DownloadCallback {
    final Audio301097 owner;
    final AudioItem item;

    TrackInfoLoadCallback(Audio301097 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
 
    @Override
    public final void onDownloaded(Download download) {
        owner.startTrackInfoLoad(item, download);
    }

    @Override
    public final void onError(String error, int reason) {
        // Only reasons -1 and -3 save the error text into lastBadHtml; other reasons are ignored.
        if (reason == -3 || reason == -1) {
            owner.lastBadHtml = error;
        }
    }
}
