/*
 * Posted by Audio446940 when an asset can't be opened: it closes dialog 3, marks the lookup and
 * the request done through the activity's static helpers, and opens dialog 2 with only the item's
 * title and description, the other sections hidden since their fields are blank.
 */
package com.mivorio.dev661033.app727779;

/**
 * Fallback that fills the info fields from the item alone when no track info is used.
 */
final class Audio446940ShowTrackInfoRunnable
    implements Runnable
{
    final Audio446940 audio;
    final AudioItem item;

    Audio446940ShowTrackInfoRunnable(Audio446940 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Same steps as Audio446940TrackInfoCallback with null track info, except that refreshTrackInfoMenu runs here
        // before the fields are set.
        this.audio.removeDialog(3);
        Audio446940.resetInfoState(this.audio);
        Audio446940.refreshTrackInfoMenu(this.audio);
        this.audio.infoTitle = this.item.title;
        this.audio.infoArtist = "";
        this.audio.infoAlbum = "";
        this.audio.infoYear = "";
        this.audio.infoComment = "";
        this.audio.infoDescription = this.item.description;
        // The views are filled before trackInfoShown is set; once it is true, onPrepareDialog
        // fills them again as dialog 2 appears.
        Audio446940.updateInfoViews(this.audio);
        this.audio.trackInfoShown = true;
        // Called only after every info field has been assigned.
        this.audio.showDialog(2);
    }
}
