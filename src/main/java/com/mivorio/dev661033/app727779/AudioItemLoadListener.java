/*
 * Passes a successful metadata download for one audio item to the activity's loadFromLoadResult.
 * On an error with result mask -1 or -3, it stores the reported filename as the activity's
 * album-art URL; other errors are ignored.
 */
package com.mivorio.dev661033.app727779;

/** Receives the metadata load results for an audio item. */
final class AudioItemLoadListener implements StreamInfoTask.DownloadCallback {
	final Audio248084 audio;
	final AudioItem item;

	AudioItemLoadListener(Audio248084 activity, AudioItem audioItem) {
		audio = activity;
		item = audioItem;
	}

	@Override
	public final void onDownloaded(Download result) {
		audio.loadFromLoadResult(item, result);
	}

	@Override
	public final void onError(String filename, int resultMask) {
		if ((resultMask == -1) || (resultMask == -3)) {
			audio.albumArtUrl = filename;
		}
	}
}
