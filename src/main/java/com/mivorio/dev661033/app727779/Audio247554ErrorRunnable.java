/*
 * Closes dialog 3 on the owner and shows a long toast saying that track info could not be fetched.
 */
package com.mivorio.dev661033.app727779;

import android.widget.Toast;

final class Audio247554ErrorRunnable implements Runnable {

	private final Audio247554 owner;
	Audio247554ErrorRunnable(Audio247554 owner) {
		this.owner = owner;
	}
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG)
				.show();
	}
}
