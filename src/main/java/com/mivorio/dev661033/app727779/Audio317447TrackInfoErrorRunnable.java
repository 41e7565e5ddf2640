/*
 * Runnable that ends a failed track info lookup on an Audio317447 by dropping dialog 3 and showing
 * a long error toast.
 */
package com.mivorio.dev661033.app727779;

import android.widget.Toast;

final class Audio317447TrackInfoErrorRunnable
	implements Runnable
{

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		// Dialog 3 is closed first.
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio317447 audio;

	Audio317447TrackInfoErrorRunnable(Audio317447 audio1)
	{
		audio = audio1;
	}
}
