package com.mivorio.dev661033.app727779;

final class ItemTrackInfoRunnable implements Runnable
{
    ItemTrackInfoRunnable(final Audio317431 owner, final AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    final Audio317431 owner;

    final AudioItem item;

    /**
     * Fills the same fields as ItemTrackInfoListener with no track info, but clears trackInfoItem
     * before the fields are set, not after.
     */
    @Override public final void run()
    {
        owner.removeDialog(3);
        owner.infoTask = null;
        owner.trackInfoItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
