/*
 * Runs playlist jobs on the IntentService worker thread: loading a playlist file and checking its
 * age, expanding the cached playlist with tracks from four string-array resources, and saving it
 * to a file. Results go out as local broadcasts, and every status change is also written to shared
 * preferences so the static helpers can report progress to other components. The playlist passes
 * between jobs through the static cachedPlaylist, so EXPAND and SAVE act on whatever a previous
 * load, expand or setCachedPlaylist left there. A CANCEL request is handled on the main thread in
 * onStartCommand: it sets a flag and flags the current loader or expander, which the worker checks
 * after each step.
 */
package com.mivorio.dev661033.app727779;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev661033.app727779.Playlist.PlaylistBuilder;
import com.mivorio.dev661033.app727779.Playlist.PlaylistFile;

import java.io.FileNotFoundException;
import java.io.IOException;

//
// This IntentService manages loading, expanding and saving the playlist in the background.
//
public class Audio317431_PlaylistManager extends IntentService {

    /* Our broadcasts use this as a prefix */
    private static final String ACTION_PREFIX =
            "com.mivorio.dev661033.app727779.Audio317431.PlaylistManager.";

    /* Our extras use this as a prefix */
    private static final String EXTRA_PREFIX =
            "com.mivorio.dev661033.app727779.PlaylistManager.";

    /**
     * Actions the caller can ask us to perform
     */
    private static final String ACTION_LOAD =
            ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND =
            ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE =
            ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL =
            ACTION_PREFIX + "action.CANCEL";

    /**
     * Parameters the caller sends with those actions to describe what we're working on
     */
    private static final String EXTRA_FILENAME =
            EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * Status we return
     */
    private static final String STATUS = EXTRA_PREFIX + "extra.STATUS";

    /**
     * Extras we return with these broadcasts
     */
    private static final String PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    /**
     * Broadcasts we send
     */
    static final String BROADCAST_PLAYLIST_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED =
            ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED =
            ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Volatile because the worker thread writes status, loader and expander while onStartCommand
     * and onDestroy read them on the main thread; setStatus is the only writer and also mirrors
     * the value into preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /* Loader allows us to cancel loading */
    private volatile PlaylistFile loader;
    /* Expander allows us to cancel expanding */
    private volatile PlaylistBuilder expander;
    /* Have we been cancelled? */
    private volatile boolean cancelled;

    /**
     * The last loaded or expanded playlist, kept in static storage.
     */
    private static Playlist cachedPlaylist;

    /**
     * Lets other components seed or replace the playlist that EXPAND and SAVE work on.
     */
    static void setCachedPlaylist(Playlist playlist) {
        cachedPlaylist = playlist;
    }

    static Playlist getCachedPlaylist() {
        return cachedPlaylist;
    }

    /* Local manager allows us to broadcast within this application only */
    private LocalBroadcastManager localBroadcaster;

    public Audio317431_PlaylistManager() {
        super("Audio317431_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained here rather than in the constructor because the service only has a usable
        // Context once onCreate runs.
        localBroadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While status is SAVING the loader is left alone so a save in progress can finish;
        // otherwise a loader that is still loading or saving is flagged CANCELLED.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
            loader.state = PlaylistFile.State.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so CANCEL
            // reaches the job that is running now instead of waiting behind it. The super call
            // still queues the CANCEL intent, but onHandleIntent matches no branch for it. The
            // flag is never reset, so any later job this instance handles is reported as
            // cancelled.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = PlaylistFile.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the limit is 86400000 ms, which is 24 hours; a value of 0, as
                // createLoadIntent sends, turns the age check off in loadPlaylist.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                Playlist playlist = null;
                // A missing or empty name fails at once with ERROR_LOADING and no file access; the
                // error broadcast then carries no file name.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    playlist = loadPlaylist(fileName, maxAge);
                    // The result is reported only if neither the service flag, the loader nor the
                    // expander shows cancellation. The expander may be one left by an earlier
                    // EXPAND in this instance. On cancellation the status becomes
                    // CANCELLED_LOADING even when the file was already parsed and AudioService
                    // already told.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            if(playlist != null) {
                                Intent loadedIntent = new Intent();
                                loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                /* Cache the result so we don't need to read it again */
                                Audio317431_PlaylistManager.cachedPlaylist = playlist;
                                loadedIntent.putExtra(EXTRA_FILENAME, fileName);
                                loadedIntent.putExtra(PLAYLIST_ID, playlist.id);
                                // The cache is assigned before the send, so a receiver that calls
                                // getCachedPlaylist gets this playlist.
                                localBroadcaster.sendBroadcast(loadedIntent);
                            }
                        } else {
                            // Here status holds whatever loadPlaylist left: STALE, NOT_FOUND,
                            // ERROR_LOADING, or LOADING when the loader was cancelled.
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            notLoadedIntent.putExtra(STATUS, status.name());
                            notLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
                            localBroadcaster.sendBroadcast(notLoadedIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        broadcastError(fileName, null);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Taken as one snapshot of the static cache; if nothing has been cached, the job
                // ends with ERROR_EXPANDING and an error broadcast carrying neither file name nor
                // id.
                Playlist sourcePlaylist = cachedPlaylist;
                Playlist expandedPlaylist = null;
                String playlistId = null;
                if (sourcePlaylist != null) {
                    playlistId = sourcePlaylist.id;
                    // All four array ids must be supplied: a missing one stays 0, which is not a
                    // valid resource id, and getStringArray throws for it.
                    int files = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int types = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty name turns saving off. A null name does not, since "".equals(null)
                    // is false; it then reaches savePlaylist, which reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        expandedPlaylist = null;
                    } else if (sourcePlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before the tracks are added so that a CANCEL or
                            // onDestroy on the main thread can reach the builder while addTracks
                            // runs. The new playlist keeps the source's id, title, author, image,
                            // description and category, and takes its tracks from the four
                            // parallel arrays.
                            expander = new PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title);
                            if (expander != null) {
                                String[] fileStrings = resources.getStringArray(files);
                                String[] titleStrings = resources.getStringArray(titles);
                                String[] descriptionStrings = resources.getStringArray(descriptions);
                                String[] typeStrings = resources.getStringArray(types);
                                expander.author = sourcePlaylist.author;
                                expander.imageUrl = sourcePlaylist.imageUrl;
                                expander.description = sourcePlaylist.description;
                                expander.category = sourcePlaylist.category;
                                expandedPlaylist = expander.addTracks(fileStrings, titleStrings, descriptionStrings, typeStrings).build();
                            }
                        }
                    }
                    // Cancellation wins over a built result, so a playlist finished just as it was
                    // cancelled is dropped.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        // AudioService is told first, then the cache is replaced and the broadcast
                        // sent; if saving follows, SAVED or ERROR_SAVING then overwrites EXPANDED
                        // in preferences.
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if(expandedPlaylist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            /* Cache the updated playlist in place of the one we loaded */
                            Audio317431_PlaylistManager.cachedPlaylist = expandedPlaylist;
                            expandedIntent.putExtra(PLAYLIST_ID, expandedPlaylist.id);
                            localBroadcaster.sendBroadcast(expandedIntent);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever the static cache holds at this moment; a null cache or a null or
                // empty name ends in ERROR_SAVING.
                Playlist savedPlaylist = this.cachedPlaylist;
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(savedPlaylist, fileName);
            }
        }
    }

    /**
     * Load the playlist from the given file.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        // Stored in the field before load starts so a CANCEL from the main thread can flag this
        // loader mid-load.
        loader = new PlaylistFile();
        Playlist playlist = null;
        if (loader != null) {
            try {
                // The time is taken before loading, so the age is measured from the start of the
                // load. Example: with maxAge 86400000 and a file timestamp 90000000 ms before now,
                // fileAge is 90000000, above the limit, so the status is STALE and null is
                // returned without parsing. A timestamp in the future gives a negative age and is
                // also STALE.
                long now = System.currentTimeMillis();
                loader.load(this, fileName);
                // A cancelled load leaves status at LOADING and returns null; a failed one sets
                // ERROR_LOADING.
                if (loader.isCancelled()) {
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    long fileAge = now - loader.timestamp;
                    if (maxAge > 0 && (fileAge < 0 || fileAge > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Only a file within the age limit is parsed; AudioService hears of it
                        // here, before onHandleIntent checks for cancellation.
                        playlist = loader.parse(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to report NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioex) {
                ioex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Save the playlist.
     */
    private void savePlaylist(Playlist savedPlaylist, String fileName) {
        // A null playlist or a null or empty name skips the write and falls through to
        // ERROR_SAVING, with an error broadcast carrying the given name.
        if (savedPlaylist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces any earlier loader; since status is already SAVING, onDestroy will not flag
            // this one.
            this.loader = new PlaylistFile(savedPlaylist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                
                broadcastSaved(fileName);
                // Success returns here so the error status below is set only on a rejected
                // argument or an IOException.
                return;
            } catch (IOException ioex) {
                ioex.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);

    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Always stored under the key "STATUS", which readStatus reads back.
        saveStatus("STATUS", status);
    }

    /**
     * Persist our status so callers can know what's happening
     */
    private void saveStatus(String key, PlaylistStatus status) {
        // The file name is ACTION_PREFIX without its trailing dot; readStatus builds it with the
        // same expression, and the two must stay identical. commit writes synchronously, which
        // suits the worker thread and makes the value readable at once.
        SharedPreferences statusPrefs = getSharedPreferences(
                ACTION_PREFIX.substring(0, ACTION_PREFIX.lastIndexOf('.')), Context.MODE_PRIVATE);
        if (statusPrefs != null) {
            SharedPreferences.Editor editor = statusPrefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * @return the last persisted status of this manager
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus theStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences statusPrefs = contextWrapper.getSharedPreferences(
                ACTION_PREFIX.substring(0, ACTION_PREFIX.lastIndexOf('.')), Context.MODE_PRIVATE);
        if (statusPrefs != null && statusPrefs.contains("STATUS")) {
            // valueOf throws for a name that is not a PlaylistStatus constant; saveStatus only
            // ever stores constant names.
            theStatus = PlaylistStatus.valueOf(statusPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return theStatus;
    }

    /**
     * @return true if the last persisted status says we are expanding the playlist
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        // Reads the persisted value, not the live field, so it works from any component; the value
        // stays at whatever the last job left, even if that job never finished.
        PlaylistStatus readStatus = readStatus(contextWrapper);
        return readStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * @return true if the last persisted status says we are loading or expanding the playlist
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus readStatus = readStatus(contextWrapper);
        return readStatus == PlaylistStatus.LOADING || readStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * @return true if the last persisted status says we are saving or expanding the playlist
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus readStatus = readStatus(contextWrapper);
        return readStatus == PlaylistStatus.SAVING || readStatus == PlaylistStatus.EXPANDING;
    }


    /**
     * Prepare an Intent for the caller to use to load the playlist on the IntentService.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio317431_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // A maximum age of 0 disables the staleness check, so loads started with this intent
        // accept a file of any age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    /**
     * Let anyone who cares know that the saved file is ready.
     */
    private void broadcastSaved(String fileName) {
        Intent savedIntent = new Intent();
        savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, fileName);
        localBroadcaster.sendBroadcast(savedIntent);
    }

    /**
     * Let anyone who cares know that an error has happened.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name tells receivers which step failed; file name and playlist id are added
        // only when known.
        errorIntent.putExtra(STATUS, status.name());
        if (fileName != null) {
            errorIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            errorIntent.putExtra(PLAYLIST_ID, playlistId);
        }
        localBroadcaster.sendBroadcast(errorIntent);
    }

    /**
     * Accessor for the ACTION_PREFIX constant
     */
    public static String getActionPrefix() { return ACTION_PREFIX; }

}
