package com.mivorio.dev661033.app727779;

import android.content.Context;
import android.content.res.Resources;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one player screen, the order they play in (straight or shuffled), the current
 * track and the rules for moving on (repeat mode). The player screen builds it, the playlist
 * manager expands, saves and loads it, and AudioService plays it.
 */
public class Playlist {

    public enum PlayMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    /**
     * Why the playlist moves on: the user asked (MANUAL) or the track came to its end (AUTOMATIC).
     * Repeating one track holds only for the end of a track.
     */
    public enum AdvanceReason {
        MANUAL,
        AUTOMATIC
    }

    /**
     * How the playlist came to be: built by the screen from its track arrays (AUTOMATIC) or put
     * together by the user (MANUAL).
     */
    public enum PlaylistCreateMode {
        AUTOMATIC,
        MANUAL
    }

    public String id;
    public String title;
    public String author;
    public String imageUrl;
    public String description;
    public String category;
    public String link;
    /** The assets folder that the asset tracks' paths are relative to. */
    public String folder;
    public String activityClassName;
    public PlaylistCreateMode createMode = PlaylistCreateMode.AUTOMATIC;
    public PlayMode playMode = PlayMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items;
    // Play order: positions in items, shuffled under PlayMode.SHUFFLE.
    private int[] order;
    private int currentIndex = -1;
    private static final Random random = new Random();

    Playlist(List<AudioItem> items) {
        this.items = items;
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
    }

    /**
     * A playlist whose track types name an expandable entry (a .m3u list) is built by the
     * playlist manager, off the main thread.
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesResId);
        String[] files = resources.getStringArray(filesResId);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.Type.fromKey(types[i]) == AudioItem.Type.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    public static boolean hasExpandableTracks(Context context, int typesResId, int filesResId) {
        return isExpandable(context, typesResId, filesResId);
    }

    /**
     * The playlist is shared between the screens and AudioService and is only touched on the
     * main thread.
     */
    public static void checkState() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Playlist used off the main thread");
        }
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem itemAt(int index) {
        return getItem(index);
    }

    /**
     * The key of a track in the offline cache and the resume positions.
     */
    public String getItemKey(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public String getItemUrl(int index) {
        return getItemKey(index);
    }

    public String getUri(int index) {
        return getItemKey(index);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public int currentIndex() {
        return getCurrentIndex();
    }

    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameTrack(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The same playlist: the same id, whichever copy it is.
     */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    public boolean isSameAs(Playlist other) {
        return isSamePlaylist(other);
    }

    /**
     * This very copy.
     */
    public boolean isEqualTo(Playlist other) {
        return this == other;
    }

    /**
     * This very copy (isEqualTo), for callers holding it as an Object.
     */
    public boolean matches(Object other) {
        return other instanceof Playlist && isEqualTo((Playlist) other);
    }

    public boolean hasSameOrder(Playlist other) {
        if (other == null || other.order.length != order.length) {
            return false;
        }
        for (int i = 0; i < order.length; i++) {
            if (order[i] != other.order[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Deals a new play order. The current track comes first, so playing goes on from it.
     */
    public void shuffle() {
        List<Integer> positions = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex) {
                positions.add(i);
            }
        }
        Collections.shuffle(positions, random);
        if (currentIndex != -1) {
            positions.add(0, currentIndex);
        }
        for (int i = 0; i < order.length; i++) {
            order[i] = positions.get(i);
        }
    }

    // Under SEQUENTIAL the list plays in its own order; the shuffled order only counts under SHUFFLE.
    private int orderAt(int position) {
        return playMode == PlayMode.SHUFFLE ? order[position] : position;
    }

    private int orderPosition() {
        if (playMode != PlayMode.SHUFFLE) {
            return currentIndex;
        }
        for (int i = 0; i < order.length; i++) {
            if (order[i] == currentIndex) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track in play order. At the end of a track that repeats, it stays; after
     * the last track it starts over only when all tracks repeat. Returns false when there is no
     * next track (the current one stays).
     */
    public boolean next(AdvanceReason reason) {
        if (order.length == 0) {
            return false;
        }
        if (reason == AdvanceReason.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return true;
        }
        int position = orderPosition();
        if (position + 1 < order.length) {
            currentIndex = orderAt(position + 1);
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = orderAt(0);
            return true;
        }
        return false;
    }

    public boolean advance(AdvanceReason reason) {
        return next(reason);
    }

    public boolean moveToNext(AdvanceReason reason) {
        return next(reason);
    }

    /**
     * Moves to the track before in play order; before the first it goes to the last only when all
     * tracks repeat. Returns false when there is none (the current one stays).
     */
    public boolean previous() {
        if (order.length == 0) {
            return false;
        }
        int position = orderPosition();
        if (position > 0) {
            currentIndex = orderAt(position - 1);
            return true;
        }
        if (position == -1) {
            currentIndex = orderAt(0);
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = orderAt(order.length - 1);
            return true;
        }
        return false;
    }

    public boolean moveToPrevious() {
        return previous();
    }

    /**
     * Builds a playlist: on the main thread from a screen's track arrays, or as the playlist
     * manager's expander from the arrays it is sent, reading the .m3u lists they name. An
     * expansion can be cancelled from another thread.
     */
    public static class PlaylistBuilder {
        public enum State {
            PENDING,
            RUNNING,
            CANCELLED,
            DONE
        }

        public String id;
        public String title;
        public String author;
        public String imageUrl;
        public String description;
        public String category;
        public String link;
        public String activityClassName;
        public PlaylistCreateMode createMode = PlaylistCreateMode.AUTOMATIC;
        public PlayMode playMode = PlayMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public volatile State state = State.PENDING;
        private final Context context;
        private final List<AudioItem> items = new ArrayList<>();
        // A list that could not be read: the playlist would miss its tracks.
        private boolean failed;

        public PlaylistBuilder(Context context) {
            this.context = context;
        }

        public PlaylistBuilder(String id, String title) {
            this.context = null;
            this.id = id;
            this.title = title;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isStarted() {
            return isPending();
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isBuilding() {
            return isRunning();
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public PlaylistBuilder addTracks(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId));
        }

        /**
         * Adds one track for each file; an entry of type playlist adds the tracks its .m3u list
         * names instead (asset lists need the builder's context).
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (state == State.PENDING) {
                state = State.RUNNING;
            }
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                String title = i < titles.length ? titles[i] : "";
                String description = i < descriptions.length ? descriptions[i] : "";
                AudioItem.Type type = AudioItem.Type.fromKey(i < types.length ? types[i] : null);
                if (type == AudioItem.Type.PLAYLIST) {
                    expandList(files[i], description);
                } else {
                    items.add(new AudioItem(files[i], title, description, type));
                }
            }
            return this;
        }

        public PlaylistBuilder setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            return addTracks(files, titles, descriptions, types);
        }

        public PlaylistBuilder withTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            return addTracks(files, titles, descriptions, types);
        }

        public PlaylistBuilder withTracks(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
            return addTracks(context, filesResId, titlesResId, descriptionsResId, typesResId);
        }

        // Each line of a .m3u list that is not a comment is a track; "#EXTINF:<secs>,<title>"
        // gives the title of the line after it.
        private void expandList(String file, String description) {
            boolean remote = file.startsWith("http://") || file.startsWith("https://");
            InputStream in = null;
            try {
                if (remote) {
                    in = new URL(file).openStream();
                } else if (context != null) {
                    in = context.getAssets().open(folderOf(id).isEmpty() ? file : folderOf(id) + '/' + file);
                } else {
                    // An asset list needs the context that only a screen's builder has.
                    return;
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                String line;
                String title = null;
                while ((line = reader.readLine()) != null && !isCancelled()) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        title = comma != -1 ? line.substring(comma + 1).trim() : null;
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        boolean lineRemote = line.startsWith("http://") || line.startsWith("https://");
                        items.add(new AudioItem(line, title != null ? title : line, description,
                                lineRemote ? AudioItem.Type.REMOTE : AudioItem.Type.ASSET));
                        title = null;
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                failed = true;
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }

        /**
         * The playlist, or null once cancelled or when a list it names could not be read.
         */
        public Playlist build() {
            if (isCancelled() || failed) {
                return null;
            }
            Playlist playlist = new Playlist(new ArrayList<>(items));
            playlist.id = id;
            playlist.title = title;
            playlist.author = author;
            playlist.imageUrl = imageUrl;
            playlist.description = description;
            playlist.category = category;
            playlist.link = link;
            playlist.folder = folderOf(id);
            playlist.activityClassName = activityClassName;
            playlist.createMode = createMode;
            playlist.playMode = playMode;
            playlist.repeatMode = repeatMode;
            if (playMode == PlayMode.SHUFFLE) {
                playlist.shuffle();
            }
            state = State.DONE;
            return playlist;
        }

        public Playlist expand() {
            return build();
        }

        // The id's first part ("Audio247292" of "Audio247292/playlist_9") is the assets folder.
        private static String folderOf(String id) {
            if (id == null) {
                return "";
            }
            int slash = id.indexOf('/');
            return slash != -1 ? id.substring(0, slash) : "";
        }
    }

    /**
     * The builder under the name some screens give it.
     */
    public static class Builder extends PlaylistBuilder {
        public Builder(Context context) {
            super(context);
        }
    }

    /**
     * The expander of the playlist managers: a builder started from a playlist's id and title.
     */
    public static class PlaylistExpander extends PlaylistBuilder {
        public PlaylistExpander(String id, String title) {
            super(id, title);
        }
    }

    /**
     * A playlist saved as JSON in the app's files folder, with the time it was written. Reading
     * and writing can be cancelled from another thread by setting the state.
     */
    public static class PlaylistFile {
        public enum State {
            PENDING,
            RUNNING,
            CANCELLED,
            FAILED,
            DONE
        }

        public volatile State state = State.PENDING;
        public long timestamp;
        private JSONObject json;
        private final Playlist playlist;

        public PlaylistFile() {
            this.playlist = null;
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isStarted() {
            return isPending();
        }

        public boolean isReading() {
            return isPending();
        }

        public boolean isLoading() {
            return isPending();
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isWriting() {
            return isRunning();
        }

        public boolean isSaving() {
            return isRunning();
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean hasFailed() {
            return state == State.FAILED;
        }

        public boolean isFailed() {
            return hasFailed();
        }

        /**
         * Reads the file; throws FileNotFoundException when there is none.
         */
        public void read(Context context, String fileName) throws IOException {
            File file = new File(context.getFilesDir(), fileName);
            if (!file.exists()) {
                state = State.FAILED;
                throw new FileNotFoundException(file.getPath());
            }
            if (state == State.PENDING) {
                state = State.RUNNING;
            }
            byte[] data = new byte[(int) file.length()];
            InputStream in = new FileInputStream(file);
            try {
                int read = 0;
                while (read < data.length && !isCancelled()) {
                    int count = in.read(data, read, data.length - read);
                    if (count < 0) {
                        break;
                    }
                    read += count;
                }
            } finally {
                in.close();
            }
            if (isCancelled()) {
                return;
            }
            try {
                json = new JSONObject(new String(data, StandardCharsets.UTF_8));
                timestamp = json.getLong("timestamp");
                state = State.DONE;
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException("Bad playlist file " + fileName, e);
            }
        }

        public void load(Context context, String fileName) throws IOException {
            read(context, fileName);
        }

        /**
         * The playlist that read() found, or null when there is none.
         */
        public Playlist toPlaylist(Context context) {
            if (json == null || isCancelled()) {
                return null;
            }
            try {
                JSONArray tracks = json.getJSONArray("tracks");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(track.getString("uri"), track.optString("title", null),
                            track.optString("description", null), AudioItem.Type.valueOf(track.getString("type")));
                    item.artist = track.optString("artist", null);
                    item.album = track.optString("album", null);
                    item.year = track.optString("year", null);
                    items.add(item);
                }
                Playlist result = new Playlist(items);
                result.id = json.optString("id", null);
                result.title = json.optString("title", null);
                result.author = json.optString("author", null);
                result.imageUrl = json.optString("imageUrl", null);
                result.description = json.optString("description", null);
                result.category = json.optString("category", null);
                result.link = json.optString("link", null);
                result.folder = json.optString("folder", "");
                result.activityClassName = json.optString("activityClassName", null);
                result.createMode = PlaylistCreateMode.valueOf(json.getString("createMode"));
                result.playMode = PlayMode.valueOf(json.getString("playMode"));
                result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                JSONArray order = json.getJSONArray("order");
                for (int i = 0; i < order.length() && i < result.order.length; i++) {
                    result.order[i] = order.getInt(i);
                }
                result.setCurrentIndex(json.getInt("currentIndex"));
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                state = State.FAILED;
                return null;
            }
        }

        public Playlist createPlaylist(Context context) {
            return toPlaylist(context);
        }

        public Playlist parse(Context context) {
            return toPlaylist(context);
        }

        public void write(Context context, String fileName) throws IOException {
            state = State.RUNNING;
            try {
                JSONObject out = new JSONObject();
                out.put("timestamp", System.currentTimeMillis());
                out.put("id", playlist.id);
                out.put("title", playlist.title);
                out.put("author", playlist.author);
                out.put("imageUrl", playlist.imageUrl);
                out.put("description", playlist.description);
                out.put("category", playlist.category);
                out.put("link", playlist.link);
                out.put("folder", playlist.folder);
                out.put("activityClassName", playlist.activityClassName);
                out.put("createMode", playlist.createMode.name());
                out.put("playMode", playlist.playMode.name());
                out.put("repeatMode", playlist.repeatMode.name());
                out.put("currentIndex", playlist.currentIndex);
                JSONArray order = new JSONArray();
                for (int position : playlist.order) {
                    order.put(position);
                }
                out.put("order", order);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject track = new JSONObject();
                    track.put("uri", item.uri);
                    track.put("type", item.type.name());
                    track.put("title", item.title);
                    track.put("description", item.description);
                    track.put("artist", item.artist);
                    track.put("album", item.album);
                    track.put("year", item.year);
                    tracks.put(track);
                }
                out.put("tracks", tracks);
                OutputStream stream = new FileOutputStream(new File(context.getFilesDir(), fileName));
                try {
                    stream.write(out.toString().getBytes(StandardCharsets.UTF_8));
                } finally {
                    stream.close();
                }
                state = State.DONE;
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException("Cannot write playlist " + fileName, e);
            }
        }

        public void save(Context context, String fileName) throws IOException {
            write(context, fileName);
        }
    }

    /**
     * The loader of the playlist managers: the saved playlist file under another name.
     */
    public static class PlaylistLoader extends PlaylistFile {
        public PlaylistLoader() {
            super();
        }

        public PlaylistLoader(Playlist playlist) {
            super(playlist);
        }
    }
}
