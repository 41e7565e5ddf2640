/*
 * Fills the owner's info fields for one track from a TrackInfo result. The title and description
 * come from the track, while artist, album and year come from the result, or are left blank when
 * it is null. All fields are set before the views update and the menu refreshes, and only then is
 * dialog 2 shown.
 */
package com.mivorio.dev661033.app727779;

final class TrackInfoCallback implements TrackInfoListener {

    final Audio248054 owner;
    final AudioItem track;

    TrackInfoCallback(final Audio248054 handler, final AudioItem targetItem) {
        owner = handler;
        track = targetItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        owner.removeDialog(3);
        Audio248054.resetInfoState(owner);
        owner.infoTitle = track.title;
        if (info != null) {
            owner.infoArtist = info.artist;
            owner.infoAlbum = info.album;
            owner.infoYear = info.year;
        } else {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoYear = "";
        }
        owner.infoShoutcast = "";
        owner.infoDescription = track.description;
        Audio248054.updateInfoViews(owner);
        owner.showingTrackInfo = true;
        Audio248054.refreshTrackInfoMenu(owner);
        owner.showDialog(2);
    }
}
