/*
 * Run when track info can't be fetched: it removes the owner's dialog 3 and shows a long toast
 * saying so.
 */
package com.mivorio.dev661033.app727779;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
    TrackInfoErrorRunnable(final Audio317431 owner)
    {
        this.owner = owner;
    }

    final Audio317431 owner;

    @Override public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
