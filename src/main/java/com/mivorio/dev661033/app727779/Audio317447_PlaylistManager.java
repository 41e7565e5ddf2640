/*
 * Runs playlist work as queued background intents: LOAD reads a saved playlist file and checks its
 * age, EXPAND rebuilds the current playlist with tracks taken from string-array resources, and
 * SAVE writes the current playlist to a file. The static currentPlaylist links the actions: LOAD
 * sets it, EXPAND reads and replaces it, and SAVE, or EXPAND with the save flag, writes it out.
 * Each step records its progress through setStatus, which persists the status so other components
 * can poll it with getStatus. Results go out as local broadcasts. CANCEL is acted on in
 * onStartCommand, on the main thread, by flagging the file or builder that the worker thread is
 * using.
 */
package com.mivorio.dev661033.app727779;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio317447_PlaylistManager extends IntentService {

    /**
     * Broadcast action strings also begin with this prefix, followed by "broadcast.", so
     * getActionPrefix lets receivers match them.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev661033.app727779.Audio317447.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String EXTRA_PREFIX = "com.mivorio.dev661033.app727779.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX  + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX  + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX  + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX  + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX  + "SAVE_AFTER_EXPANDING";

    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";


    private static final String SP_FILE_NAME = "com.mivorio.dev661033.app727779.Audio317447.PlaylistManager";
    private static final String SP_STATUS = "STATUS";

    /**
     * Static, so the playlist outlives a single service instance and is shared with the static
     * accessors above; the LOAD, EXPAND and SAVE branches all read or write it.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because the worker thread writes it in setStatus and the main thread reads it in
     * onDestroy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by a CANCEL intent and read by the worker thread in onHandleIntent.
     */
    private volatile boolean cancelled;

    /**
     * Points at the file operation in progress so that onStartCommand and onDestroy can mark it
     * cancelled from the main thread while the worker thread is still reading or writing.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistBuilder playlistBuilder;

    private LocalBroadcastManager localBroadcastManager;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    public Audio317447_PlaylistManager() {
        super("Audio317447_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // During SAVING an unfinished write is left alone. In every other state, a read or write
        // that is still running is marked cancelled so the worker thread can stop it.
        if (status != PlaylistStatus.SAVING)
            if ((playlistFile != null) && (playlistFile.isReading() || playlistFile.isWriting()))
            {
                playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
            }
        if ((playlistBuilder != null) && (playlistBuilder.isStarted() || playlistBuilder.isBuilding()))
            playlistBuilder.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onHandleIntent runs queued intents one at a time, so a CANCEL that waited in the queue
        // would only arrive after the work it was meant to stop. Checking it here, before queuing,
        // lets it take effect at once.
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
            cancelled = true;
            if (playlistFile != null)
                playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
            if (playlistBuilder != null)
                playlistBuilder.cancel();
            this.stopSelf();
        }
        // The CANCEL intent is still passed to the queue, where its branch in onHandleIntent does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is one day (24 × 60 × 60 × 1000 ms). createLoadIntent always sends
                // 0, and any value of 0 or less turns off the age check in loadPlaylist.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                if ( (filename == null) || (filename.equals("")) ) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAge);
                // Cancellation can come through the service flag, the file or the builder. Any of
                // them overrides whatever status loadPlaylist set, so a cancelled read becomes
                // CANCELLED_LOADING rather than staying at LOADING.
                if (cancelled || ((playlistFile != null) && playlistFile.isCancelled()) || ((playlistBuilder != null) && playlistBuilder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        currentPlaylist = playlist;
                        broadcastPlaylistLoaded(playlist, filename);
                    }
                    return;
                }
                // The status extra tells listeners why nothing was loaded: STALE, NOT_FOUND or
                // ERROR_LOADING. ERROR_LOADING also covers a read that itself reported failure.
                broadcastPlaylistNotLoaded(filename);
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                Playlist unexpandedPlaylist = null;
                String playlistId = null;
                // EXPAND works only on a playlist that an earlier LOAD or setCurrentPlaylist has
                // stored. With none stored it reports ERROR_EXPANDING with no filename or id.
                unexpandedPlaylist = currentPlaylist;
                if (unexpandedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                playlistId = unexpandedPlaylist.id;
                // A missing resource-id extra falls back to 0, which is passed unchanged to
                // getStringArray below.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent
                        .getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent
                        .getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename still gives true here, because "".equals(null) is false, so
                // saving depends only on the boolean extra. savePlaylist then rejects the null
                // name and broadcasts ERROR_SAVING after the EXPANDED broadcast.
                final boolean save = (!"".equals(filename)) && intent
                        .getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                // A CANCEL that arrived before this point skips the build and leaves playlist
                // null. That sends an error broadcast here, and the else branch further down sends
                // a second one with ERROR_EXPANDING.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, unexpandedPlaylist.id);
                    playlist = null;
                } else if (unexpandedPlaylist != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        playlistBuilder = new Playlist.PlaylistBuilder(unexpandedPlaylist.id, unexpandedPlaylist.title);
                        if (playlistBuilder != null) {
                            final String[] trackNames = resources
                                    .getStringArray(filesResId);
                            final String[] trackTitles = resources
                                    .getStringArray(titlesResId);
                            final String[] trackDescriptions = resources
                                    .getStringArray(
                                            descriptionsResId);
                            final String[] trackTypes = resources
                                    .getStringArray(trackTypesResId);

                            playlistBuilder.description = unexpandedPlaylist.description;
                            playlistBuilder.author = unexpandedPlaylist.author;
                            playlistBuilder.category = unexpandedPlaylist.category;
                            playlistBuilder.imageUrl = unexpandedPlaylist.imageUrl;
                            // The builder copies the metadata of the unexpanded playlist and keeps
                            // its id and title, so listeners can match the expanded result to the
                            // playlist they loaded.
                            playlist = playlistBuilder.addTracks(trackNames, trackTitles,
                                    trackDescriptions, trackTypes).build();
                        }
                    }
                }
                // A CANCEL that lands while addTracks or build is running marks the builder. This
                // check discards any result built after that point.
                if ((playlistBuilder != null) && playlistBuilder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is notified before currentPlaylist is replaced and before the
                    // expanded broadcast is sent.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        currentPlaylist = playlist;
                        broadcastPlaylistExpanded(playlist);
                    }
                    if (save) {
                        savePlaylist(playlist, filename);
                    }
                    return;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVE writes whatever currentPlaylist holds when the intent is handled. A null
                // playlist ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                Playlist playlist = currentPlaylist;
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                // The time is taken before the read, so a slow read does not add to the measured
                // age.
                final long now = System.currentTimeMillis();
                playlistFile.read(this, filename);
                // A cancelled read returns null and leaves the status at LOADING for
                // onHandleIntent to change. A failed read sets ERROR_LOADING, which
                // broadcastPlaylistNotLoaded then reports.
                if (playlistFile.isCancelled() || playlistFile.isFailed()) {
                    if (playlistFile.isFailed())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                }
                // Example: with maxAge 86400000 and a file stamped 90000000 ms before now, age is
                // 90000000, which exceeds maxAge, so the status becomes STALE and null is
                // returned. A timestamp in the future gives a negative age, which is also treated
                // as stale.
                final long age = now - playlistFile.timestamp;
                if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    // FRESH is set and AudioService is told even if toPlaylist returns null. In
                    // that case the caller receives null and broadcasts PLAYLIST_NOT_LOADED with
                    // status FRESH.
                    final Playlist playlistNonStatic = playlistFile.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlistNonStatic);
                    if (playlistNonStatic != null) {
                        playlist = playlistNonStatic;
                    }
                }
            } catch (FileNotFoundException e) {
                // This catch has to stay ahead of the IOException catch, because
                // FileNotFoundException is a subclass of it and would otherwise be unreachable.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            // Setting SAVING first means that onDestroy, which skips marking the file cancelled
            // while saving, lets this write run to the end.
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile != null) {
                try {
                    playlistFile.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached when the playlist is null, the filename is null or empty, or the write throws an
        // exception. The error broadcast carries whatever filename was given, including none.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The in-memory field serves the broadcasts of this instance, and the stored copy serves the
     * static getStatus used by other components.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(SP_STATUS, status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        final SharedPreferences sp = getSharedPreferences(SP_FILE_NAME,
                Context.MODE_PRIVATE);
        if (sp != null) {
            final SharedPreferences.Editor spe = sp.edit();
            if (spe != null) {
                spe.putString(key, status.name());
                // commit writes synchronously, so a getStatus call made right after setStatus
                // already reads the new value.
                spe.commit();
            }
        }
    }

    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sp = context.getSharedPreferences(SP_FILE_NAME,
                Context.MODE_PRIVATE);
        if ((sp != null) && sp.contains(SP_STATUS))
            status = PlaylistStatus.valueOf(sp.getString(SP_STATUS, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    static boolean isExpanding(ContextWrapper cp) {
        return (Audio317447_PlaylistManager.getStatus(cp) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper cp) {
        final PlaylistStatus status = Audio317447_PlaylistManager.getStatus(cp);
        return ( (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING) );
    }
    static boolean isSavingOrExpanding(ContextWrapper cp) {
        final PlaylistStatus status = Audio317447_PlaylistManager.getStatus(cp);
        return ( (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING) );
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio317447_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 skips the staleness check, so a file read by this intent loads whatever
        // its timestamp is.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        final String action = "com.mivorio.dev661033.app727779.Audio317447.PlaylistManager.broadcast.PLAYLIST_LOADED";
        Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        final String action = "com.mivorio.dev661033.app727779.Audio317447.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
        Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        final String action = "com.mivorio.dev661033.app727779.Audio317447.PlaylistManager.broadcast.PLAYLIST_SAVED";
        Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId) {
        final String action = "com.mivorio.dev661033.app727779.Audio317447.PlaylistManager.broadcast.ERROR";
        Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status sent is the one most recently set, so listeners can tell a missing filename,
        // a cancellation and a failed expand or save apart.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        final String action = "com.mivorio.dev661033.app727779.Audio317447.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
        Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Receivers can use this prefix to recognise the broadcast actions above, because each one is
     * this prefix followed by "broadcast.".
     */
    public static String getActionPrefix() {return ACTION_PREFIX;};
}
