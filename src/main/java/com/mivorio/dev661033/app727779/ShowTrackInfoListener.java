/*
 * Receives track info for an AudioItem and fills the activity's track info fields, using empty
 * strings for artist, album and year when no info arrived, always blanking the shoutcast field and
 * resetting scroll. It clears the pending loader and item, then removes dialog 3 and shows dialog
 * 2.
 */
package com.mivorio.dev661033.app727779;

final class ShowTrackInfoListener implements TrackInfoListener {
    
    final Audio248106 activity;
    final AudioItem item;

    ShowTrackInfoListener(Audio248106 audio248106, AudioItem audioitem)
    {
        super();
        activity = audio248106;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        activity.pendingLoader = null;
        activity.trackInfoTitle = item.title;
        if (trackinfo != null)
        {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.pendingItem = null;
        activity.showDialog(2);
    }

}
