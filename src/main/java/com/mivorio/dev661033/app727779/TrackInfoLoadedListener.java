package com.mivorio.dev661033.app727779;

/**
 * Listener class called when track info is loaded that contains info
 * to display, such as title, album, etc.
 */
final class TrackInfoLoadedListener implements TrackInfoListener
{
	final Audio248110 owner;
	final AudioItem item;

	TrackInfoLoadedListener(Audio248110 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		// Loaded track info, so display it
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.trackInfoTitle = item.title;
		if (info != null)
		{
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		}
		else
		{
			// Without info, these are blanked so values from a previous track are not shown.
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.pendingTrack = null;
		owner.showDialog(2);
	}
}
