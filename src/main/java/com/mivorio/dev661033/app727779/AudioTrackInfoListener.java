/*
 * Fills the activity's track fields for one audio item, then removes dialog 3 and shows dialog 2.
 * Title and description always come from the item; album, artist and composer come from the
 * result, or become empty strings when it is null, and genre is always cleared.
 */
package com.mivorio.dev661033.app727779;

/** Fills in the track info of an audio item and shows the track info dialog. */
final class AudioTrackInfoListener implements TrackInfoListener {
	final Audio248084 audio;
	final AudioItem item;

	AudioTrackInfoListener(Audio248084 activity, AudioItem audioItem) {
		audio = activity;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.resetTrackInfo();
		audio.title = item.title;
		if (trackInfo != null) {
			audio.album = trackInfo.album;
			audio.artist = trackInfo.artist;
			audio.composer = trackInfo.composer;
		} else {
			audio.album = "";
			audio.artist = "";
			audio.composer = "";
		}
		audio.genre = "";
		audio.description = item.description;
		audio.updateTrackInfo();
		audio.trackInfoReady = true;
		audio.refreshTrackInfoDialog();
		audio.showDialog(2);
	}
}
