/*
 * Runnable that closes the owner's loading dialog (id 3) and shows a long toast saying the track
 * info could not be retrieved.
 */
package com.mivorio.dev661033.app727779;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio301097 owner;

    TrackInfoErrorRunnable(Audio301097 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // 3: loading dialog
        owner.removeDialog(3);
        Toast toast = Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
        toast.show();
    }
}
