package com.mivorio.dev661033.app727779;

import android.widget.Toast;

final class TrackInfoFailureRunnable implements Runnable
{
	final Audio248110 owner;

	TrackInfoFailureRunnable(Audio248110 owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		// Something went wrong, so we won't be showing track info
		owner.removeDialog(3);
		// Removes dialog 3 but leaves the track info fields and showingTrackInfo unchanged.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}
}
