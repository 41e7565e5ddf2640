/*
 * Shows a track's info when no tags can be read. Run on the outer screen, it closes progress
 * dialog 3, marks the lookup and the request as finished, fills the info fields from the item
 * alone and opens dialog 2. The item is captured when the runnable is made.
 */
package com.mivorio.dev661033.app727779;

final class Audio247295ShowTrackInfoRunnable implements Runnable
{
    final Audio247295 outer;
    final AudioItem item;

    Audio247295ShowTrackInfoRunnable(Audio247295 audio247295, AudioItem audioitem)
    {
        outer = audio247295;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // Shows dialog 2 with only the item's title and description. The other fields are cleared
        // so no earlier track's details remain.
        outer.removeDialog(3);
        outer.metadataTask = null;
        outer.pendingTrackItem = null;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
