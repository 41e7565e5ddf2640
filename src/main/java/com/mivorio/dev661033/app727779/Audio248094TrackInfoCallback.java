/*
 * Receives loaded track info for one captured item and writes it into the Audio248094's info
 * fields, with title and description taken from the item, then closes dialog 3 and opens dialog 2.
 * It clears trackInfoTask and gettingTrackItem so the activity sees no lookup and no request
 * outstanding.
 */
package com.mivorio.dev661033.app727779;

/**
 * Fills the track info fields from loaded info for one item, then shows dialog 2.
 */
final class Audio248094TrackInfoCallback implements TrackInfoListener {

	final Audio248094 audio;
	final AudioItem item;

	Audio248094TrackInfoCallback(final Audio248094 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		audio.trackInfoTitle = item.title;
		// Null info still opens the dialog, with artist, album and year blank. Title and
		// description always come from the item.
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		}
		else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// The shoutcast field is blank on this path whatever trackInfo holds.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
        // The fields are set before dialog 2 appears, so it shows this item's
        // values.
        audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.gettingTrackItem = null;
		audio.showDialog(2);
	}

}
