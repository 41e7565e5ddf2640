/*
 * Turns a file track's tags into the outer screen's info fields and opens dialog 2. Title and
 * description always come from the item captured at construction; artist, album and year come from
 * the tags when any arrived. The stream section stays blank because files carry no stream status.
 */
package com.mivorio.dev661033.app727779;

final class Audio247295TrackInfoCallback implements TrackInfoListener
{
    final Audio247295 outer;
    final AudioItem item;

    Audio247295TrackInfoCallback(Audio247295 audio247295, AudioItem audioitem)
    {
        outer = audio247295;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Dialog 3 is closed first. showingTrackInfo is set only after every field is filled, so
        // dialog 2 opens with complete values.
        outer.removeDialog(3);
        outer.metadataTask = null;
        outer.trackInfoTitle = item.title;
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            // Empty strings, not null, so the fields always hold text; title and description still
            // come from the item.
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        // Clearing the pending item marks the request answered before the info dialog is shown.
        outer.pendingTrackItem = null;
        outer.showDialog(2);
    }
}
