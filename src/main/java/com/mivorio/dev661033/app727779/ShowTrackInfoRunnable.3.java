/*
 * Shows track info built from the item alone. It removes dialog 3, ends the request, collapses the
 * controller, fills the title and description and blanks the other fields, then shows dialog 2.
 */
package com.mivorio.dev661033.app727779;

final class ShowTrackInfoRunnable implements Runnable
{
	final Audio248110 owner;
	final AudioItem item;

	ShowTrackInfoRunnable(Audio248110 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.finishTrackInfoRequest();
		owner.collapseMediaController();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfo();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
