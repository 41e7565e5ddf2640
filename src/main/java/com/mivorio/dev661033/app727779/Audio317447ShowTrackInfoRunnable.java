/*
 * Shows dialog 2 on an Audio317447 from the item's title and description alone. It closes dialog 3
 * and clears metadataTask and trackInfoItem before filling the fields, so no lookup or request
 * stays pending.
 */
package com.mivorio.dev661033.app727779;

final class Audio317447ShowTrackInfoRunnable
	implements Runnable
{

	@Override
	public final void run()
	{
		// Same display as the track-info listener, but with every tag field blank. Only title and
		// description come from the item.
		audio.removeDialog(3);
		audio.metadataTask = null;
		audio.trackInfoItem = null;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.trackInfoShowing = true;
		audio.showDialog(2);
	}

	final Audio317447 audio;
	final AudioItem item;

	Audio317447ShowTrackInfoRunnable(Audio317447 audio1, AudioItem audioitem)
	{
		audio = audio1;
		item = audioitem;
	}
}
