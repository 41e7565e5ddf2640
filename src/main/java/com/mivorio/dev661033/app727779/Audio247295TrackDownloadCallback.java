/*
 * Bridges a stream status lookup back to the outer screen. A finished download goes, with the item
 * captured at construction, to showTrackInfo, which fills and opens the info dialog. A failure
 * only records the returned text, and only for two result codes.
 */
package com.mivorio.dev661033.app727779;

/**
 * Passes the finished download for the captured item back to the outer class.
 */
final class Audio247295TrackDownloadCallback implements StreamInfoTask.DownloadCallback
{
    final Audio247295 outer;
    final AudioItem item;

    Audio247295TrackDownloadCallback(Audio247295 audio247295, AudioItem audioitem)
    {
        outer = audio247295;
        item = audioitem;
    }

    @Override
    public final void onDownloaded(Download download)
    {
        outer.showTrackInfo(item, download);
    }

    @Override
    public final void onError(String html, int errorCode)
    {
        // keep the returned text only for these result codes
        if ((errorCode == -3) || (errorCode == -1)) {
            // Any other code leaves the earlier stored text in place.
            outer.lastErrorHtml = html;
        }
    }
}
