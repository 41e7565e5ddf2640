/*
 * Extends TrackInfo with a song title, a stream status and listener and bitrate figures.
 * getDescription returns the song title.
 */
package com.mivorio.dev661033.app727779;

/**
 * What a track-info lookup found: a live stream's status page (its current song and listener
 * figures), or a file's tags, whose title is then the song title.
 */
public class Download extends TrackInfo {
    /**
     * One shared object that callers compare by identity. Its fields are mutable, so filling it in
     * would alter every "nothing found" result.
     */
    private static final Download EMPTY = new Download();

    /**
     * Package-private so that MetadataExtractorTask can set it directly.
     */
    String songTitle = "";
    /**
     * Non-zero while the stream is on the air.
     */
    public int streamStatus;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;

    /**
     * The single "nothing found" result; callers compare it by identity.
     */
    public static Download empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }

    public String getDescription() {
        return getSongTitle();
    }
}
