/*
 * Runnable that shows the track info dialog (id 2) with only the item's title and description. It
 * first closes the loading dialog and drops the pending task and item. It then blanks the artist,
 * album, year and shoutcast fields and scrolls back to the top.
 */
package com.mivorio.dev661033.app727779;

final class TrackInfoFallbackRunnable implements Runnable {
    final Audio301097 owner;
    final AudioItem item;

    TrackInfoFallbackRunnable(Audio301097 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // 3: loading dialog, 2: track info dialog
        owner.removeDialog(3);

        owner.trackInfoTask = null;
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
