/*
 * Fills the Audio446940 screen's track info fields when info arrives for one item, then shows the
 * info dialog. The order is fixed: dialog 3 is removed, the info state reset, every field
 * assigned, the views updated, the flag set and the menu refreshed, and only then is dialog 2
 * shown.
 */
package com.mivorio.dev661033.app727779;

final class Audio446940TrackInfoCallback
    implements TrackInfoListener
{
    final Audio446940 audio;
    final AudioItem item;

    Audio446940TrackInfoCallback(Audio446940 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        this.audio.removeDialog(3);
        // The fields are assigned only after this call, so this item's values replace whatever
        // state the reset leaves.
        Audio446940.resetInfoState(this.audio);
        // The title always comes from the item, with or without track info.
        this.audio.infoTitle = this.item.title;
        // With no track info, artist, album and year are blanked, so values from an earlier track
        // are not shown.
        if (trackInfo != null)
        {
            this.audio.infoArtist = trackInfo.artist;
            this.audio.infoAlbum = trackInfo.album;
            this.audio.infoYear = trackInfo.year;
        }
        else
        {
            this.audio.infoArtist = "";
            this.audio.infoAlbum = "";
            this.audio.infoYear = "";
        }
        // The comment is always cleared, and the description always comes from the item, not the
        // track info.
        this.audio.infoComment = "";
        this.audio.infoDescription = this.item.description;
        Audio446940.updateInfoViews(this.audio);
        this.audio.trackInfoShown = true;
        Audio446940.refreshTrackInfoMenu(this.audio);
        // All info fields and trackInfoShown are assigned before this call.
        this.audio.showDialog(2);
    }
}
