/*
 * Tells the user that a track's info can't be had, with a long toast shown on the outer screen
 * after its progress dialog is dropped.
 */
package com.mivorio.dev661033.app727779;

import android.widget.Toast;

final class Audio247295TrackInfoErrorRunnable implements Runnable
{
    final Audio247295 outer;

    Audio247295TrackInfoErrorRunnable(Audio247295 audio247295)
    {
        outer = audio247295;
    }

    @Override
    public final void run()
    {
        // Failure path: dialog 3 is closed and no track info dialog is shown.
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
