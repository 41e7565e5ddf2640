/*
 * Shows dialog 2 with only the item's title and description: it removes dialog 3, resets and
 * releases any earlier track info request, blanks artist, album, year and shoutcast, and refreshes
 * the views before marking track info as showing.
 */
package com.mivorio.dev661033.app727779;

final class ShowTrackInfoRunnable implements Runnable {
    
    final Audio248106 activity;
    final AudioItem item;

    ShowTrackInfoRunnable(Audio248106 audio248106, AudioItem audioitem)
    {
        super();
        activity = audio248106;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.resetTrackInfo();
        activity.releaseTrackInfoRequest();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

}
