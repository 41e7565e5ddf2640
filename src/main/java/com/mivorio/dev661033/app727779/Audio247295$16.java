package com.mivorio.dev661033.app727779;

/**
 * Passes the finished download for the captured item back to the outer class.
 */
final class Audio247295$16 implements DownloadTask.RectParser
{
    final Audio247295 outer;
    final AudioItem item;

    Audio247295$16(Audio247295 audio247295, AudioItem audioitem)
    {
        outer = audio247295;
        item = audioitem;
    }

    @Override
    public final void onResult(Download download)
    {
        Audio247295.access$2900(outer, item, download);
    }

    @Override
    public final void onStatus(String s, int i)
    {
        // keep the returned text only for these result codes
        if ((i == -3) || (i == -1)) {
            // Any other code leaves the earlier stored text in place.
            outer.lastErrorHtml = s;
        }
    }
}
