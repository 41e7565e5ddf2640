/*
 * Forwards a download's outcome to the Audio446940 screen. A finished download goes to
 * showTrackInfo together with the item this callback was built with. A failure can at most set the
 * screen's statusMessage.
 */
package com.mivorio.dev661033.app727779;

/**
 * Carries the item the download was started for, so the result is handed over with that same item.
 */
final class Audio446940TrackDownloadCallback implements Downloader.DownloadCallback
{
    final Audio446940 audio;
    final AudioItem item;

    Audio446940TrackDownloadCallback(Audio446940 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onDownloaded(Download download)
    {
        Audio446940.showTrackInfo(this.audio, this.item, download);
    }

    @Override
    public final void onError(String message, int code)
    {
        // Only codes -3 and -1 replace the status message. Every other code is ignored.
        if ((code == 0xFFFFFFFD) || (code == -1))
            this.audio.statusMessage = message;
    }
}
