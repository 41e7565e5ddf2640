/*
 * Shows track info for one item without a lookup. It closes dialog 3, clears the task and pending
 * item, and takes title and description from the item, leaving artist, album, year and shoutcast
 * empty. It then resets the scroll and opens dialog 2.
 */
package com.mivorio.dev661033.app727779;

final class Audio247554TrackInfoRunnable implements Runnable {

	private final Audio247554 owner;
	private final AudioItem item;
	Audio247554TrackInfoRunnable(Audio247554 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.pendingItem = null;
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
