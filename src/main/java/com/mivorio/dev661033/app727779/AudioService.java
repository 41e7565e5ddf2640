/*
 * Holds one MediaPlayer at a time: each track start releases the old player and builds a new one,
 * and every listener callback first checks which player it came from, so late events from a
 * released player are ignored. State changes go through setState, which copies the state into the
 * playlist and broadcasts it with the player type. A PLAY naming another playlist waits in
 * pendingPlaylistId and pendingIndex until a playlist manager reports that playlist through the
 * static callbacks. Errors retry the same track up to MAX_RETRIES times before playback stops with
 * an ERROR broadcast.
 */
package com.mivorio.dev661033.app727779;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays a playlist with android.media.MediaPlayer. Screens bind it (ServiceBinder) to hand it
 * their playlist and read its state, and send it the play, pause, stop, next and previous actions
 * with startService. Every change is told by local broadcast: STATE_CHANGED, TRACK_CHANGED,
 * NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED and ERROR.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState {
        Stopped,
        Preparing,
        Playing,
        Paused
    }

    private static final String PREFIX = "com.mivorio.dev661033.app727779.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    // A failed track is tried again this many times before the error is told.
    private static final int MAX_RETRIES = 2;

    // The running service, for the playlist managers' static calls.
    private static AudioService instance;

    /** Errors in a row on the current track; a screen resets it on each request of its own. */
    public int retryCount;

    /**
     * Bound to the main looper; offerPlaylist posts through it, so playlists that arrive from
     * other threads are taken on the thread where onStartCommand runs.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    // What the current track plays from when it is not an asset: its address or its offline copy.
    private String source;
    private PlaybackState state = PlaybackState.Stopped;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private boolean autoStop;
    private int playerType;
    // A PLAY for a playlist that is not here yet waits for the playlist manager to load it.
    private String pendingPlaylistId;
    /**
     * -1 means no index was given, which playIndex treats as resume or play the current track.
     */
    private int pendingIndex = -1;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action does nothing. START_NOT_STICKY asks the system not to
        // recreate the service after it is killed.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // Without the extra, the type from the last PLAY is kept; it goes out with every state
            // broadcast.
            playerType = intent.getIntExtra(PREFIX + "extra.PLAYER_TYPE", playerType);
            play(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            // Playback restarts only when the playlist reports a move; otherwise the current track
            // keeps playing.
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                startCurrentTrack();
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.previous()) {
                startCurrentTrack();
            }
        }
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getPrevAction() {
        return getPreviousAction();
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * The playlist to play from, with its repeat mode. The playing track goes on; the next
     * request plays from it.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The service's state is pushed into the new playlist, because setState only updates the
        // playlist that is set when it runs.
        if (playlist != null) {
            repeatMode = playlist.repeatMode;
            playlist.state = state;
        }
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getState() {
        return state;
    }

    public PlaybackState getPlaybackState() {
        return getState();
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /**
     * Free to take a screen's auto-play request: nothing is loaded or preparing (isStopped).
     */
    public boolean isActive() {
        return isStopped();
    }

    /**
     * A track is ready in the player: it plays or is paused.
     */
    public boolean isTrackLoaded() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    public boolean hasTrack() {
        return isTrackLoaded();
    }

    /**
     * The current track comes over the network as it plays (not from its offline copy).
     */
    public boolean isStreaming() {
        // Example: a remote item playing from its offline copy has source set to the copy's path,
        // not its uri, so this returns false.
        return currentItem != null && currentItem.isRemote() && currentItem.uri.equals(source) && state != PlaybackState.Stopped;
    }

    /**
     * The current track's title, with its artist when the tags give one; "" with no track.
     */
    public String getNowPlayingText() {
        if (currentItem == null || state == PlaybackState.Stopped) {
            return "";
        }
        // Falls back to the uri when the title is null or empty. Example: title "Intro" with
        // artist "Band" gives "Intro - Band".
        String text = currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
        if (currentItem.artist != null && currentItem.artist.length() > 0) {
            text += " - " + currentItem.artist;
        }
        return text;
    }

    public String getTitle() {
        return getNowPlayingText();
    }

    public String getTrackTitle() {
        return getNowPlayingText();
    }

    /**
     * The position in the loaded track in milliseconds, or -1 with none.
     */
    public int getCurrentPosition() {
        // Preparing is excluded, so the player is asked for a position only once it is prepared,
        // and never while it is null.
        return isTrackLoaded() ? player.getCurrentPosition() : -1;
    }

    public int getPosition() {
        return getCurrentPosition();
    }

    /**
     * The length of the loaded track in milliseconds, or -1 with none (or a live stream).
     */
    public int getDuration() {
        return isTrackLoaded() ? player.getDuration() : -1;
    }

    public void seekTo(int milliseconds) {
        if (isTrackLoaded()) {
            player.seekTo(milliseconds);
            // The broadcast carries the requested position, not the one the player lands on.
            Intent intent = broadcastIntent("broadcast.POSITION_CHANGED");
            intent.putExtra(PREFIX + "extra.SEEK_POSITION", milliseconds);
            send(intent);
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        // setPlaylist later replaces this value with the new playlist's own mode.
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.PlayMode getPlayMode() {
        return playlist != null ? playlist.playMode : Playlist.PlayMode.SEQUENTIAL;
    }

    /**
     * When set, playing stops at the end of the current track instead of going on.
     */
    public void setAutoStop(boolean autoStop) {
        this.autoStop = autoStop;
    }

    /**
     * The screens clear the stop-at-end flag (setAutoStop) under these names on each request.
     */
    public void setAutoPlay(boolean autoStop) {
        setAutoStop(autoStop);
    }

    public void setAutoResume(boolean autoStop) {
        setAutoStop(autoStop);
    }

    /**
     * A playlist manager has loaded a playlist: a PLAY that waits for it plays now.
     */
    public static void onPlaylistLoaded(Playlist playlist) {
        offerPlaylist(playlist);
    }

    /**
     * A playlist manager has expanded a playlist: a PLAY that waits for it plays once it has
     * tracks.
     */
    public static void onPlaylistExpanded(Playlist playlist) {
        offerPlaylist(playlist);
    }

    // Called on the managers' worker threads; the service takes the playlist on the main thread.
    private static void offerPlaylist(final Playlist playlist) {
        final AudioService service = instance;
        // A playlist with no tracks is ignored, so a PLAY that waits for an expansion stays
        // pending until a call brings tracks.
        if (service == null || playlist == null || playlist.size() == 0) {
            return;
        }
        service.handler.post(new Runnable() {
            @Override
            public void run() {
                // The id is checked inside the posted task, on the main thread, so if a newer PLAY
                // has replaced the pending id by then, the stale playlist is not played.
                if (playlist.id != null && playlist.id.equals(service.pendingPlaylistId)) {
                    service.pendingPlaylistId = null;
                    service.setPlaylist(playlist);
                    service.playIndex(service.pendingIndex);
                }
            }
        });
    }

    private void play(Intent intent) {
        int index = intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", -1);
        String playlistId = intent.getStringExtra(PREFIX + "extra.PLAYLIST_ID");
        // Example: with playlist A loaded, a PLAY for B stores B and its index. A PLAY for A, or
        // one without a playlist id, plays at once from the current playlist.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            // Not this playlist: have its manager load it, and play once it is here.
            pendingPlaylistId = playlistId;
            pendingIndex = index;
            PendingIntent load = intent.getParcelableExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT");
            // Without a load intent nothing asks for the playlist, so the request waits until a
            // manager reports it on its own; a cancelled intent drops the wait.
            if (load != null) {
                try {
                    load.send();
                } catch (PendingIntent.CanceledException e) {
                    pendingPlaylistId = null;
                }
            }
            return;
        }
        playIndex(index);
    }

    // -1 resumes a paused track or starts the current (else the first) one.
    private void playIndex(int index) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        // Resumes only when paused and the request gives no index or names the track already
        // loaded; a different index starts that track from the beginning.
        if (state == PlaybackState.Paused && (index == -1 || AudioItem.areSame(currentItem, playlist.getItem(index)))) {
            player.start();
            setState(PlaybackState.Playing);
            return;
        }
        // A request for the track already playing is ignored, so it does not restart from the
        // beginning.
        if (state == PlaybackState.Playing && AudioItem.areSame(currentItem, playlist.getItem(index))) {
            return;
        }
        if (index == -1) {
            // Example: with no index given and no current index, track 0 is chosen.
            index = playlist.getCurrentIndex() != -1 ? playlist.getCurrentIndex() : 0;
        }
        playlist.setCurrentIndex(index);
        startCurrentTrack();
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        sendNowPlayingText();
    }

    // Loads the playlist's current track into a new player; it starts once prepared.
    private void startCurrentTrack() {
        // The old player is released first, so its later callbacks no longer match player and are
        // ignored.
        releasePlayer();
        currentItem = playlist.getCurrentItem();
        if (currentItem == null) {
            setState(PlaybackState.Stopped);
            return;
        }
        player = new MediaPlayer();
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build());
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                // Asset tracks are looked up under the playlist's folder when it has one: folder a
                // and uri b.mp3 give a/b.mp3.
                String path = playlist.folder != null && playlist.folder.length() > 0
                        ? playlist.folder + '/' + currentItem.uri : currentItem.uri;
                AssetFileDescriptor descriptor = getAssets().openFd(path);
                try {
                    player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                } finally {
                    // MediaPlayer lets the caller close the descriptor as soon as setDataSource
                    // returns.
                    descriptor.close();
                }
            } else {
                source = getSource(currentItem);
                player.setDataSource(source);
            }
        } catch (IOException e) {
            // A failed setup goes through onError, so it uses up a retry just like a player error;
            // player is still the current one, so the check there passes.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
            return;
        }
        setState(PlaybackState.Preparing);
        // The state is set to Preparing first, so the now playing text already shows the new title
        // rather than "".
        send(broadcastIntent("broadcast.TRACK_CHANGED"));
        sendNowPlayingText();
        // prepareAsync returns at once; onPrepared starts playback later.
        player.prepareAsync();
    }

    // A remote file with a copy in the players' shared offline cache ("audio_cache.dat") plays from
    // the copy; anything else from its address.
    private static String getSource(AudioItem item) {
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap("audio_cache.dat");
        // The copy is used only when the map marks it downloaded and its file still exists, so a
        // deleted copy falls back to the address.
        if (item.isCacheable() && cacheMap != null && cacheMap.isCached(item.uri) && new File(cacheMap.getPath(item.uri)).exists()) {
            return cacheMap.getPath(item.uri);
        }
        return item.uri;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        // A successful prepare clears the retry count, so the next failure starts with full
        // retries.
        retryCount = 0;
        mp.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        // With autoStop set or no next track, playback ends in stop, which also broadcasts the now
        // empty playing text.
        if (!autoStop && playlist != null && playlist.next(Playlist.AdvanceReason.AUTOMATIC)) {
            startCurrentTrack();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp != player) {
            // Every branch returns true, telling MediaPlayer the error is handled, so it does not
            // go on to call onCompletion.
            return true;
        }
        // Example: with MAX_RETRIES 2, a failing track is tried three times in all. retryCount
        // then stays at 2 until a prepare succeeds or a screen resets it.
        if (retryCount < MAX_RETRIES && currentItem != null) {
            retryCount++;
            startCurrentTrack();
            return true;
        }
        String title = currentItem != null ? currentItem.title : "";
        releasePlayer();
        setState(PlaybackState.Stopped);
        Intent intent = broadcastIntent("broadcast.ERROR");
        intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", getString(R.string.error_unable_to_play, title));
        send(intent);
        return true;
    }

    private void releasePlayer() {
        if (player != null) {
            // Nulling the field makes the loaded-track checks and the callbacks' player comparison
            // treat the old player as gone.
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.state = newState;
        }
        Intent intent = broadcastIntent("broadcast.STATE_CHANGED");
        intent.putExtra(PREFIX + "extra.STATE", newState.name());
        intent.putExtra(PREFIX + "extra.PLAYER_TYPE", playerType);
        send(intent);
    }

    private void sendNowPlayingText() {
        Intent intent = broadcastIntent("broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText());
        send(intent);
    }

    private static Intent broadcastIntent(String action) {
        // Every broadcast action is PREFIX followed by the given name, such as "broadcast.ERROR".
        Intent intent = new Intent(PREFIX + action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
