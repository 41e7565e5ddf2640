/*
 * The fields start empty so a tag the file lacks reads as "" and callers need no null checks.
 */
package com.mivorio.dev661033.app727779;

/**
 * The tags read from an audio file. Missing tags are empty strings.
 */
public class TrackInfo {
    public String title = "";
    public String artist = "";
    public String album = "";
    public String year = "";
    public String composer = "";
}
