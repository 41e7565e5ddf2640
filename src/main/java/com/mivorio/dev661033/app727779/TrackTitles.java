/*
 * Picks the fallback title from string resources, so the text follows the device language.
 */
package com.mivorio.dev661033.app727779;

import android.content.Context;

/**
 * The title a screen shows for a track that has none of its own.
 */
public final class TrackTitles {
    private TrackTitles() {
    }

    /**
     * "Track 3" for index 2; the app's name when no track is chosen (-1).
     */
    public static String getDefaultTitle(Context context, int index) {
        if (index < 0) {
            return context.getString(R.string.app_name);
        }
        // The index is zero-based, and the 1 added here makes the number one-based for the user.
        return context.getString(R.string.default_track_title, index + 1);
    }
}
