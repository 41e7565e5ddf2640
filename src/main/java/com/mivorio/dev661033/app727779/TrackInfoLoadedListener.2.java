/*
 * Listener that fills the owner's track info fields when info arrives and then shows dialog 2. It
 * closes the loading dialog and resets the loading state. Title and description come from the
 * item, while artist, album and year come from trackInfo and are blanked when trackInfo is null.
 */
package com.mivorio.dev661033.app727779;

final class TrackInfoLoadedListener implements TrackInfoListener {
    final Audio301097 owner;
    final AudioItem item;

    TrackInfoLoadedListener(Audio301097 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // 3: loading dialog, 2: track info dialog
        owner.removeDialog(3);
        Audio301097.resetTrackInfoLoading(owner);
        owner.trackInfoTitle = item.title;

        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        }
        else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Shoutcast text is cleared in both cases, since TrackInfo supplies no value for it here.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        // Called after every field is set and before the flags are cleared and the dialog is
        // shown.
        Audio301097.prepareTrackInfoView(owner);

        owner.showingTrackInfo = true;
        Audio301097.clearTrackInfoFlags(owner);
        owner.showDialog(2);
    }
}
