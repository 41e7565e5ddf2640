package com.mivorio.dev661033.app727779;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays a playlist with android.media.MediaPlayer.
 */
public class AudioService extends Service {

    public enum PlaybackState {
        Stopped,
        Preparing,
        Playing,
        Paused
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
