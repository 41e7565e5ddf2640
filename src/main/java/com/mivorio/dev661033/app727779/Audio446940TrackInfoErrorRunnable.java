/*
 * Handles a failed track info request on the Audio446940 screen by removing dialog 3 and showing a
 * long toast that the track info could not be fetched.
 */
package com.mivorio.dev661033.app727779;

import android.widget.Toast;

final class Audio446940TrackInfoErrorRunnable
    implements Runnable
{
    final Audio446940 audio;

    Audio446940TrackInfoErrorRunnable(Audio446940 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        this.audio.removeDialog(3);
        // Dialog 3 is removed first, so only the toast remains.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
