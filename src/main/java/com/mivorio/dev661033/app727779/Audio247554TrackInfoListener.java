package com.mivorio.dev661033.app727779;

final class Audio247554TrackInfoListener implements TrackInfoListener {

	private final Audio247554 owner;
	private final AudioItem item;
	Audio247554TrackInfoListener(Audio247554 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.startBuffering();
		owner.infoTitle = item.title;
		// Without track info, the fields are cleared so the dialog never shows the previous
		// track's artist, album or year.
		if(trackInfo != null) {
			owner.infoArtist = trackInfo.artist;
			owner.infoAlbum = trackInfo.album;
			owner.infoYear = trackInfo.year;
		}
		else {
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoYear = "";
		}
		owner.infoShoutcast = "";
		owner.infoDescription = item.description;
		owner.textToSpeech();
		// The flag is set before the dialog opens, matching the sequence in
		// Audio247554TrackInfoRunnable.
		owner.showingTrackInfo = true;
		owner.stopBuffering();
		owner.showDialog(2);
	}
}
