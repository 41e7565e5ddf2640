/*
 * Reads the chosen player type from the app's private preferences and gives STREAM when none is
 * stored.
 */
package com.mivorio.dev661033.app727779;

import android.content.Context;

/**
 * The player settings shared by the audio screens.
 */
public final class PodcastPreferences {
    private static final String PREFS = "com.mivorio.dev661033.app727779.PodcastPreferences";

    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        String name = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString("PLAYER_TYPE", PlayerType.STREAM.name());
        // A stored name that matches no PlayerType constant gives STREAM too, so a bad value never
        // reaches the screens as an exception.
        try {
            return PlayerType.valueOf(name);
        } catch (IllegalArgumentException e) {
            return PlayerType.STREAM;
        }
    }
}
