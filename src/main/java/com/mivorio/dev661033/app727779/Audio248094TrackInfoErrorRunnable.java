/*
 * Runnable that ends a failed track info lookup on an Audio248094: it removes progress dialog 3
 * and shows a long toast with the unable_to_get_track_info text, leaving every info field as it
 * was.
 */
package com.mivorio.dev661033.app727779;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user the track info could not be fetched.
 */
final class Audio248094TrackInfoErrorRunnable implements Runnable {
	
	final Audio248094 audio;

	Audio248094TrackInfoErrorRunnable(final Audio248094 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		// Toast needs a thread with a Looper, so this must be posted to such a thread.
		final Toast toast = Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
		toast.show();
	}

}
