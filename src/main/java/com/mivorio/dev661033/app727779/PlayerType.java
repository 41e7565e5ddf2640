/*
 * Two constants that callers switch on to pick streaming playback or playback from a downloaded
 * copy.
 */
package com.mivorio.dev661033.app727779;

/**
 * How the player fetches remote tracks: streamed while playing, or downloaded first (the offline
 * cache). Chosen in the podcast preferences.
 */
public enum PlayerType {
    STREAM,
    DOWNLOAD
}
