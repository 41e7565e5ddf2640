/*
 * Download callback for one track. A finished download is passed to Audio248054.showTrackInfo
 * together with the track, and an error stores the bad HTML on the owner only for codes -3 and -1,
 * ignoring all other codes.
 */
package com.mivorio.dev661033.app727779;

final class TrackDownloadCallback implements StreamInfoTask.DownloadCallback {

    final Audio248054 owner;
    final AudioItem track;

    TrackDownloadCallback(final Audio248054 handler, final AudioItem targetItem) {
        owner = handler;
        track = targetItem;
    }

    @Override
    public final void onDownloaded(final Download download) {
        Audio248054.showTrackInfo(owner, track, download);
    }

    @Override
    public final void onError(final String badHTML, final int errorCode) {
        switch (errorCode) {
            case -3:
            case -1:
                owner.lastBadHtml = badHTML;
                break;
        }
    }
}
