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
     * Fills the same fields as ItemTrackInfoListener with no track info, but calls access$4700
     * before the fields are set, not after.
     */
    @Override public final void run()
    {
        owner.removeDialog(3);
        Audio317431.access$4500(owner);
        Audio317431.access$4700(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio317431.access$4300(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
