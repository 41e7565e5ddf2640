/*
 * Handles the track info returned for one audio item. It removes dialog 3, clears the owner's
 * pending info task, copies the item's title and description and the track's artist, album and
 * year into the owner's fields, then shows dialog 2.
 */
package com.mivorio.dev661033.app727779;

final class ItemTrackInfoListener implements TrackInfoListener
{
    ItemTrackInfoListener(final Audio317431 owner, final AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    final Audio317431 owner;

    final AudioItem item;

    @Override public final void onTrackInfo(final TrackInfo inTrackInfo)
    {
        owner.removeDialog(3);
        owner.infoTask = null;
        owner.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year left empty.
        if (inTrackInfo != null)
        {
            owner.trackInfoArtist = inTrackInfo.artist;
            owner.trackInfoAlbum = inTrackInfo.album;
            owner.trackInfoYear = inTrackInfo.year;
        }
        else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.trackInfoItem = null;
        // Every field is set before this call, so dialog 2 opens only after the owner holds the
        // new values.
        owner.showDialog(2);
    }
}
