/*
 * Takes the loaded tags for one captured item and fills the Audio317447's info fields, title and
 * description from the item and the shoutcast field blank, then shows dialog 2 scrolled to the
 * top. Clearing metadataTask and trackInfoItem marks the lookup and the request as done.
 */
package com.mivorio.dev661033.app727779;

final class Audio317447TrackInfoCallback
	implements TrackInfoListener
{

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		// Dialog 3 is removed before the fields are filled and dialog 2 is shown.
		audio.removeDialog(3);
		audio.metadataTask = null;
		audio.trackInfoTitle = item.title;
		// Without track info, artist, album and year are blank. Title and description come from
		// the item.
		if(trackinfo != null)
		{
			audio.trackInfoArtist = trackinfo.artist;
			audio.trackInfoAlbum = trackinfo.album;
			audio.trackInfoYear = trackinfo.year;
		} else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// Fields are set before showDialog so the dialog shows the new values.
		audio.trackInfoScrollY = 0;
		audio.trackInfoShowing = true;
		// trackInfoItem is cleared only after every field is filled, just before the dialog opens.
		audio.trackInfoItem = null;
		audio.showDialog(2);
	}

	final Audio317447 audio;
	final AudioItem item;

	Audio317447TrackInfoCallback(Audio317447 audio1, AudioItem audioitem)
	{
		audio = audio1;
		item = audioitem;
	}
}
