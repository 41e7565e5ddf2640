/*
 * Is Parcelable so it can travel between screens and the service. The parcel holds uri, type name,
 * title, description, artist, album and year in that order, and the reading constructor must keep
 * the same order. uri and type are final and make up the item's identity: every equality helper
 * comes down to isSameTrack. The type decides behaviour: only ASSET reads from assets, REMOTE and
 * STREAM count as remote, and only REMOTE can be cached.
 */
package com.mivorio.dev661033.app727779;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: where it is (an asset path, a remote file URL or a live stream URL),
 * its titles and the tags read from it. The uri is also the track's key in the offline cache.
 */
public class AudioItem implements Parcelable {

    /**
     * The kinds of entry a playlist's track_types array names.
     */
    public enum Type {
        // A file shipped in the app's assets.
        ASSET("asset"),
        // A file on a web server, which can be kept for offline use.
        REMOTE("remote"),
        // A live internet radio stream: no end, no copy.
        STREAM("stream"),
        // A .m3u list (asset or remote) that the playlist manager expands into its tracks.
        PLAYLIST("playlist");

        /**
         * key is the word a playlist uses; fromKey matches it ignoring case and surrounding
         * spaces.
         */
        final String key;

        Type(String key) {
            this.key = key;
        }

        public boolean isLiveStream() {
            return this == STREAM;
        }

        public boolean isLive() {
            return isLiveStream();
        }

        /**
         * Example: " Remote " gives REMOTE. Null, an empty string or an unknown word falls back to
         * ASSET rather than failing.
         */
        static Type fromKey(String key) {
            for (Type type : values()) {
                if (type.key.equalsIgnoreCase(key == null ? "" : key.trim())) {
                    return type;
                }
            }
            return ASSET;
        }
    }

    public final String uri;
    public final Type type;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    protected AudioItem(Parcel in) {
        uri = in.readString();
        // valueOf takes the enum name that writeToParcel wrote, not key.
        type = Type.valueOf(in.readString());
        title = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
    }

    /**
     * The item standing for "no track": it matches no item of any playlist.
     */
    public static AudioItem empty() {
        return new AudioItem("", "", "", Type.ASSET);
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    public boolean isRemote() {
        // STREAM counts as remote here, so it has a link and a URL, but isCacheable leaves it out.
        return type == Type.REMOTE || type == Type.STREAM;
    }

    /**
     * A remote track's address is worth sharing with its title.
     */
    public boolean hasLink() {
        return isRemote();
    }

    public boolean includesUrl() {
        return isRemote();
    }

    /**
     * Only a remote file can be copied for offline use.
     */
    public boolean isCacheable() {
        return type == Type.REMOTE;
    }

    /**
     * The same track: same kind and address.
     */
    public boolean isSameTrack(AudioItem other) {
        // A null uri never matches, not even another null uri; title and tags are ignored.
        return other != null && type == other.type && uri != null && uri.equals(other.uri);
    }

    public boolean isSameAs(AudioItem other) {
        return isSameTrack(other);
    }

    public boolean isSameItem(AudioItem other) {
        return isSameTrack(other);
    }

    public static boolean areSame(AudioItem first, AudioItem second) {
        // Two nulls count as the same; a null and a non-null never do, because isSameTrack rejects
        // a null argument.
        return first == null ? second == null : first.isSameTrack(second);
    }

    public static boolean areSameTrack(AudioItem first, AudioItem second) {
        return areSame(first, second);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(type.name());
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
    }

    /**
     * Android looks up this CREATOR field to rebuild items from a parcel.
     */
    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
