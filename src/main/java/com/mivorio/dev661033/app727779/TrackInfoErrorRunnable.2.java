package com.mivorio.dev661033.app727779;

import android.widget.Toast;

/** Reports that the track info could not be retrieved. */
final class TrackInfoErrorRunnable implements Runnable {
	final Audio248084 audio;

	TrackInfoErrorRunnable(Audio248084 activity) {
		audio = activity;
	}

	@Override
	public final void run() {
		// Dialog 3 is closed before the toast, as on the paths that show dialog 2.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
