/*
 * Hands a StreamInfoTask's outcome for one captured item to the Audio248094: a finished download
 * goes to onTrackInfoReady together with that item, and an error can at most overwrite lastBadHtml
 * with its message.
 */
package com.mivorio.dev661033.app727779;

/**
 * Routes the stream info download for one item back to the activity.
 */
final class Audio248094TrackDownloadCallback implements StreamInfoTask.DownloadCallback {

	final Audio248094 audio;
	final AudioItem item;

	Audio248094TrackDownloadCallback(final Audio248094 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onDownloaded(final Download download) {
		audio.onTrackInfoReady(item, download);
	}

	@Override
	public final void onError(final String message, final int errorType) {
		// Only error types -3 and -1 keep the message. Other errors leave lastBadHtml unchanged.
		if ((errorType == -3) || (errorType == -1)) {
			audio.lastBadHtml = message;	
		}
	}

}
