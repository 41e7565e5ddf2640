/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched, using the
 * owner as the Context.
 */
package com.mivorio.dev661033.app727779;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

    final Audio248054 owner;

    TrackInfoErrorRunnable(final Audio248054 handler) {
        owner = handler;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
