/*
 * Handles a track-info lookup for one item. It closes dialog 3, clears the running task and
 * pending item, and fills the owner's track-info fields from the item and trackInfo, using empty
 * strings when trackInfo is null. It then resets the scroll to the top and opens dialog 2.
 */
package com.mivorio.dev661033.app727779;

final class Audio247554TrackInfoListener implements TrackInfoListener {

	private final Audio247554 owner;
	private final AudioItem item;
	Audio247554TrackInfoListener(Audio247554 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.trackInfoTitle = item.title;
		if(trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.pendingItem = null;
		owner.showDialog(2);
	}
}
