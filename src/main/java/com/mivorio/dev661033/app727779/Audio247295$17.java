package com.mivorio.dev661033.app727779;

final class Audio247295$17 implements TrackInfoListener
{
    final Audio247295 outer;
    final AudioItem item;

    Audio247295$17(Audio247295 audio247295, AudioItem audioitem)
    {
        outer = audio247295;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Dialog 3 is closed first. trackInfoReady is set only after every field is filled, so
        // dialog 2 opens with complete values.
        outer.removeDialog(3);
        Audio247295.access$4500(outer);
        outer.selectedTrackInfoTitle = item.title;
        if (trackInfo != null) {
            outer.selectedTrackInfoArtist = trackInfo.artist;
            outer.selectedTrackInfoAlbum = trackInfo.album;
            outer.selectedTrackInfoYear = trackInfo.year;
        } else {
            // Empty strings, not null, so the fields always hold text; title and description still
            // come from the item.
            outer.selectedTrackInfoArtist = "";
            outer.selectedTrackInfoAlbum = "";
            outer.selectedTrackInfoYear = "";
        }
        outer.selectedTrackInfoShoutcast = "";
        outer.selectedTrackInfoDescription = item.description;
        Audio247295.access$4300(outer);
        outer.trackInfoReady = true;
        Audio247295.access$4700(outer);
        outer.showDialog(2);
    }
}
