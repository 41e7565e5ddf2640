/*
 * Shows track info built only from the AudioItem. It removes dialog 3, resets and refreshes the
 * owner's info state, sets the title and description from the track with artist, album, year and
 * Shoutcast blank, updates the views and shows dialog 2.
 */
package com.mivorio.dev661033.app727779;

final class ShowTrackInfoRunnable implements Runnable {

    final Audio248054 owner;
    final AudioItem track;

    ShowTrackInfoRunnable(final Audio248054 handler, final AudioItem targetItem) {
        owner = handler;
        track = targetItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio248054.resetInfoState(owner);
        Audio248054.refreshTrackInfoMenu(owner);
        owner.infoTitle = track.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoYear = "";
        owner.infoShoutcast = "";
        owner.infoDescription = track.description;
        Audio248054.updateInfoViews(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
