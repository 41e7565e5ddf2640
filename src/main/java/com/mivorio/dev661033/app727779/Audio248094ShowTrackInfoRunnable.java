/*
 * Posted to an Audio248094 to show a track's info without a lookup: it drops dialog 3, clears
 * trackInfoTask and gettingTrackItem so a new request can start, and fills every info field from
 * the item before opening dialog 2 scrolled to the top.
 */
package com.mivorio.dev661033.app727779;

/**
 * Opens the track info dialog with only the item's title and description, and every other field
 * blank.
 */
final class Audio248094ShowTrackInfoRunnable implements Runnable {
	
	final Audio248094 audio;
	final AudioItem item;

	Audio248094ShowTrackInfoRunnable(final Audio248094 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		audio.gettingTrackItem = null;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}

}
