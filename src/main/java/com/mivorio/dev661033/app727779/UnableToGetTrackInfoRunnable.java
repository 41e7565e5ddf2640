/*
 * Run on the activity, it removes dialog 3 and then shows the unable-to-get-track-info string as a
 * long toast.
 */
package com.mivorio.dev661033.app727779;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable {
    
    final Audio248106 activity;

    UnableToGetTrackInfoRunnable(Audio248106 audio248106)
    {
        super();
        activity = audio248106;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // Dialog 3 is removed before the failure message is shown.
        Toast.makeText(activity, com.mivorio.dev661033.app727779.R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
