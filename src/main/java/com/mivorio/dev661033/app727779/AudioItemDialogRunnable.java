package com.mivorio.dev661033.app727779;

/** Shows the track info dialog with only the audio item's own title and description. */
final class AudioItemDialogRunnable implements Runnable {
	final Audio248084 audio;
	final AudioItem item;

	AudioItemDialogRunnable(Audio248084 activity, AudioItem audioItem) {
		audio = activity;
		item = audioItem;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.resetTrackInfo();
		// Refreshed before the fields are set below.
		audio.refreshTrackInfoDialog();
		audio.title = item.title;
		// No metadata lookup happens here, so only the item's title and description are shown.
		audio.album = "";
		audio.artist = "";
		audio.composer = "";
		audio.genre = "";
		audio.description = item.description;
		audio.updateTrackInfo();
		audio.trackInfoReady = true;
		audio.showDialog(2);
	}
}
