/*
 * Runs as a queued background service that loads a cached playlist from a file, expands the
 * current playlist into tracks read from string-array resources, and saves a playlist back to a
 * file, handling one request at a time on its worker thread. The intent's action picks the branch
 * in onHandleIntent, while cancel requests are caught earlier in onStartCommand on the main
 * thread, which is why the loader, expander, status and cancelled flag are volatile. The current
 * playlist sits in a static field shared by every instance and read through getPlaylist. Each step
 * records a status both in a field and in shared preferences, so other components can poll it
 * through getStatus. Results go out as local broadcasts carrying the file name, the playlist id or
 * the status name.
 */
package com.mivorio.dev661033.app727779;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev661033.app727779.Playlist.PlaylistExpander;
import com.mivorio.dev661033.app727779.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio301097_PlaylistManager extends IntentService
{
    /**
     * The one playlist that requests work on: a fresh load or a successful expansion replaces it,
     * and EXPAND and SAVE read it. Being static, it outlives each service instance and stays null
     * until something sets it.
     */
    private static Playlist playlist = null;

    /**
     * In-memory copy of the last status set; sendErrorBroadcast and the not-loaded broadcast
     * report its name, and onDestroy checks it to spare a running save.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Holds the most recent loader from either a load or a save, so the main thread can mark it
     * cancelled while the worker uses it.
     */
    private volatile PlaylistLoader loader;

    private volatile PlaylistExpander expander;

    /**
     * Set only by a cancel request in onStartCommand; read after a load and before an expansion.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcaster;

    public Audio301097_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super("Audio301097_PlaylistManager");
    }

    /**
     * EXPAND and SAVE act on whatever was last stored here, whether through this method or through
     * a fresh load or an expansion.
     */
    static void setPlaylist(final Playlist inPlaylist)
    {
        playlist = inPlaylist;
    }

    static Playlist getPlaylist()
    {
        return playlist;
    }

    @Override public void onCreate()
    {
        super.onCreate();
        // Must be set here, before any request reaches onHandleIntent, because every broadcast
        // goes through it and stays inside the app's process.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override public void onDestroy()
    {
        // A save in progress is left to finish: the loader is cancelled only when the status is
        // not SAVING, while an unfinished expander is always cancelled.
        if (status != PlaylistStatus.SAVING)
        {
            if (loader != null && (loader.isPending() || loader.isRunning()))
            {
                loader.state = PlaylistLoader.State.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning()))
        {

            expander.cancel();
        }
        super.onDestroy();
    }

    @Override public int onStartCommand(final Intent inIntent, final int inFlags, final int inStartId)
    {
        // This runs on the main thread before the intent is queued, so a cancel takes effect while
        // an earlier load or expansion is still running on the worker. The cancel intent is still
        // passed to super, and onHandleIntent later ignores it.
        if (inIntent != null
                && Audio301097_PlaylistManager.ACTION_CANCEL.equals(inIntent.getAction()))
        {
            cancelled = true;
            if (loader != null)
            {
                loader.state = PlaylistLoader.State.CANCELLED;
            }
            if (expander != null)
            {
                expander.cancel();
            }
            // Stopping the service leads to onDestroy, which again cancels any loader or expander
            // that is still pending or running.
            stopSelf();
        }
        return super.onStartCommand(inIntent, inFlags, inStartId);
    }

    @Override protected void onHandleIntent(final Intent inIntent)
    {
        if (inIntent != null)
        {
            final String action = inIntent.getAction();
            if (Audio301097_PlaylistManager.ACTION_LOAD.equals(action))
            {
                // LOAD: reads the named file and broadcasts PLAYLIST_LOADED, PLAYLIST_NOT_LOADED
                // or ERROR.
                setStatus(PlaylistStatus.LOADING);
                final String fileName =
                        inIntent.getStringExtra(Audio301097_PlaylistManager.EXTRA_FILENAME);
                // When the extra is absent the age limit is 86,400,000 ms (one day);
                // createLoadIntent passes 0, which turns the age check off in loadPlaylist.
                final long maxAge =
                        inIntent.getLongExtra(
                                Audio301097_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null or empty file name skips loading and reports ERROR_LOADING.
                if (fileName != null && !"".equals(fileName))
                {
                    final Playlist playlist = loadPlaylist(fileName, maxAge);
                    // Loading is not interrupted mid-way, so cancellation is checked once it
                    // returns. A set cancel flag, a cancelled loader or a cancelled expander all
                    // discard the result, even a loaded playlist.
                    if (cancelled || loader != null && loader.isCancelled() || expander != null
                            && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(fileName, null);
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            // We loaded the playlist and it's still fresh
                            if (playlist != null)
                            {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent
                                        .setAction(Audio301097_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent
                                        .addCategory(Intent.CATEGORY_DEFAULT);
                                // The static playlist is replaced before the broadcast, so a
                                // receiver that calls getPlaylist already sees the new one.
                                Audio301097_PlaylistManager.playlist = playlist;
                                broadcastIntent.putExtra(Audio301097_PlaylistManager.EXTRA_FILENAME,
                                        fileName);
                                broadcastIntent.putExtra(
                                        Audio301097_PlaylistManager.EXTRA_PLAYLIST_ID,
                                        playlist.id);
                                broadcaster.sendBroadcast(broadcastIntent);
                            }
                        }
                        else
                        {
                            // We didn't load the playlist or it was stale
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent
                                    .setAction(Audio301097_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent
                                    .addCategory(Intent.CATEGORY_DEFAULT);
                            // Status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
                            broadcastIntent.putExtra(Audio301097_PlaylistManager.EXTRA_STATUS,
                                    status.name());
                            broadcastIntent.putExtra(Audio301097_PlaylistManager.EXTRA_FILENAME,
                                    fileName);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    }
                }
                else
                {
                    // Reached only for a missing or empty file name; the broadcast carries that
                    // name when it is not null.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(fileName, null);
                }
            }
            else if (Audio301097_PlaylistManager.ACTION_EXPAND.equals(action))
            {
                // EXPAND: builds a new playlist from the shared one plus four resource arrays,
                // then optionally saves it.
                setStatus(PlaylistStatus.EXPANDING);
                boolean saved = false;
                Playlist expandedPlaylist = null;
                // Local snapshot, so the whole expansion works on one object even if the shared
                // playlist is replaced meanwhile.
                Playlist playlist = Audio301097_PlaylistManager.playlist;
                if (playlist != null)
                {
                    // Captured before expansion so that error broadcasts carry the source
                    // playlist's id.
                    final String uuid = playlist.id;
                    // Each resource ID defaults to 0 when the extra is absent.
                    final int filesResId =
                            inIntent.getIntExtra(Audio301097_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                    final int titlesResId =
                            inIntent.getIntExtra(Audio301097_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId =
                            inIntent.getIntExtra(
                                    Audio301097_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId =
                            inIntent.getIntExtra(Audio301097_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID,
                                    0);
                    final String fileName =
                            inIntent.getStringExtra(Audio301097_PlaylistManager.EXTRA_FILENAME);
                    // An empty file name turns saving off. A null name does not; savePlaylist then
                    // rejects it and sends an error broadcast.
                    if ("".equals(fileName))
                    {
                        saved = false;
                    }
                    else
                    {
                        saved =
                                inIntent.getBooleanExtra(
                                        Audio301097_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    // Only a cancel that arrived before this point skips expansion; a later one is
                    // seen through the expander instead.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlist.id);
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            final Resources r = getResources();
                            if (r != null)
                            {
                                // The expander takes the source's id and title, then its author,
                                // image URL, description and category, so the built playlist keeps
                                // the source's metadata alongside the added tracks.
                                expander =
                                        new PlaylistExpander(
                                                playlist.id,
                                                playlist.title);
                                if (expander != null)
                                {
                                    final String[] files = r.getStringArray(filesResId);
                                    final String[] titles = r.getStringArray(titlesResId);
                                    final String[] descriptions =
                                            r.getStringArray(descriptionsResId);
                                    final String[] trackTypes = r.getStringArray(trackTypesResId);
                                    expander.author = playlist.author;
                                    expander.imageUrl = playlist.imageUrl;
                                    expander.description = playlist.description;
                                    expander.category = playlist.category;
                                    expandedPlaylist =
                                            expander.addTracks(files, titles, descriptions, trackTypes)
                                                    .build();
                                }
                            }
                        }
                    }
                    // An expander cancelled while it ran wins over any playlist it built.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, uuid);
                    }
                    else if (expandedPlaylist != null)
                    {
                        // We expanded the playlist
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told first; the shared playlist is then replaced and the
                        // broadcast sent, in that order, so receivers see the expanded playlist
                        // through getPlaylist.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null)
                        {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent
                                    .setAction(Audio301097_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent
                                    .addCategory(Intent.CATEGORY_DEFAULT);
                            Audio301097_PlaylistManager.playlist = expandedPlaylist;
                            broadcastIntent
                                    .putExtra(Audio301097_PlaylistManager.EXTRA_PLAYLIST_ID,
                                            expandedPlaylist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                        // Saving comes after the expanded broadcast, so receivers get
                        // PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or ERROR, while the
                        // status moves on to SAVING and then SAVED or ERROR_SAVING.
                        if (saved)
                        {
                            savePlaylist(expandedPlaylist, fileName);
                        }
                    }
                    else
                    {
                        // We couldn't expand the playlist
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, uuid);
                    }
                }
                else
                {
                    // We didn't have a playlist to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }
            }
            else if (Audio301097_PlaylistManager.ACTION_SAVE.equals(action))
            {
                // SAVE writes whatever the shared playlist is now; a null playlist or a missing
                // name ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String fileName =
                        inIntent.getStringExtra(Audio301097_PlaylistManager.EXTRA_FILENAME);
                savePlaylist(Audio301097_PlaylistManager.playlist, fileName);
            }
            else if (Audio301097_PlaylistManager.ACTION_CANCEL.equals(action))
            {
                // Do nothing, we should have handled it already in onStartCommand
            }
        }
    }

    /**
     * Returns the playlist only when the load was neither cancelled nor failed and the data is
     * young enough. Otherwise it returns null with the status left as STALE, ERROR_LOADING or
     * NOT_FOUND for the caller to report. If the loader was cancelled, the status stays LOADING
     * and the caller's cancel check takes over.
     */
    private Playlist loadPlaylist(final String inFileName, final long inMaxAge)
    {
        Playlist playlist = null;
        final PlaylistLoader playlistLoader = new PlaylistLoader();
        // Kept in the field so a cancel on the main thread can reach it during load.
        loader = playlistLoader;
        if (loader != null)
        {
            try
            {
                // Taken before loading, so the age is measured against when the request started,
                // not against when reading finished.
                final long now = System.currentTimeMillis();

                loader.load(this, inFileName);

                if (!loader.isCancelled()
                        && !loader.isFailed())
                {
                    final long loadTime = now - loader.timestamp;
                    // Example: with a limit of 86,400,000 and a timestamp 90,000,000 ms before
                    // now, loadTime is 90,000,000, above the limit, so the playlist is STALE. A
                    // limit of 0 skips the check, and a timestamp later than now gives a negative
                    // age that also counts as stale.
                    if (inMaxAge > 0
                            && (loadTime < 0 || loadTime > inMaxAge))
                    {
                        // It's too old
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        // We'll keep it, it's fresh enough
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist before the caller sends PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if (loader.isFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (final FileNotFoundException e)
            {
                // The playlist doesn't yet exist, so suppress the exception
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (final IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Writes the playlist through a new PlaylistLoader built from it. A null playlist or a null or
     * empty name sends an error broadcast instead, with status ERROR_SAVING.
     */
    private void savePlaylist(final Playlist inPlaylist, final String inFileName)
    {
        if (inPlaylist != null
                && inFileName != null
                && !"".equals(inFileName))
        {
            setStatus(PlaylistStatus.SAVING);
            final PlaylistLoader playlistLoader =
                    new PlaylistLoader(
                            inPlaylist);
            // Storing it in the field lets a cancel request reach it; onDestroy leaves it alone
            // while the status is SAVING.
            loader = playlistLoader;
            if (loader != null)
            {
                try
                {
                    loader.save(this, inFileName);
                    // We saved it!
                    setStatus(PlaylistStatus.SAVED);
                    // The saved broadcast goes out only when save returns without an exception.
                    sendSavedBroadcast(inFileName);
                }
                catch (final IOException e)
                {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    sendErrorBroadcast(inFileName, null);
                }
            }
        }
        else
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(inFileName, null);
        }
    }

    /**
     * The field is updated before preferences, so sendErrorBroadcast, which reads the field,
     * reports the new status once this returns.
     */
    private void setStatus(final PlaylistStatus inStatus)
    {
        status = inStatus;
        storeStatus(Audio301097_PlaylistManager.STATUS, inStatus);
    }

    private void storeStatus(final String inKey, final PlaylistStatus inStatus)
    {
        final SharedPreferences prefs =
                getSharedPreferences(
                        Audio301097_PlaylistManager.PREFS_NAME,
                        Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = null;
        if (prefs != null)
        {
            prefsEditor = prefs.edit();
        }
        if (prefsEditor != null)
        {
            prefsEditor.putString(inKey, inStatus.name());
            // commit writes synchronously, so a getStatus call made right after this already sees
            // the new value; its boolean result is ignored.
            prefsEditor.commit();
        }
    }

    /**
     * Reads preferences rather than the field, so any component can call it and it still returns
     * the last stored status after the service is gone; UNKNOWN is returned when nothing has been
     * stored yet.
     */
    static PlaylistStatus getStatus(final ContextWrapper inContext)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs =
                inContext.getSharedPreferences(Audio301097_PlaylistManager.PREFS_NAME,
                        Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(Audio301097_PlaylistManager.STATUS))
        {
            result =
                    PlaylistStatus.valueOf(prefs.getString(
                            Audio301097_PlaylistManager.STATUS,
                            PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    static boolean isExpanding(final ContextWrapper inContext)
    {
        // True only while an expansion is the last recorded status.
        return getStatus(inContext) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper inContext)
    {
        final PlaylistStatus status = getStatus(inContext);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper inContext)
    {
        final PlaylistStatus status = getStatus(inContext);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Builds an explicit LOAD request for this service; a maximum age of 0 means the file is
     * accepted however old it is.
     */
    static Intent createLoadIntent(final Context inContext, final String inFilename)
    {
        final Intent result =
                new Intent(
                        Audio301097_PlaylistManager.ACTION_LOAD, null,
                        inContext, Audio301097_PlaylistManager.class);
        result.putExtra(Audio301097_PlaylistManager.EXTRA_FILENAME,
                inFilename);
        // Must stay a long: getLongExtra in onHandleIntent falls back to its default for an extra
        // stored as another type.
        result.putExtra(
                Audio301097_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0l);
        return result;
    }

    private void sendSavedBroadcast(final String inFileName)
    {
        final Intent broadcastIntent = new Intent();
        broadcastIntent
                .setAction(Audio301097_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        broadcastIntent
                .addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(Audio301097_PlaylistManager.EXTRA_FILENAME,
                inFileName);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * The status name comes from the field, so callers set the status first; the file name and
     * playlist id are added only when not null.
     */
    private void sendErrorBroadcast(final String inFileName, final String inPlaylistId)
    {
        final Intent broadcastIntent = new Intent();
        broadcastIntent
                .setAction(Audio301097_PlaylistManager.BROADCAST_ERROR);
        broadcastIntent
                .addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(Audio301097_PlaylistManager.EXTRA_STATUS,
                status.name());
        if (inFileName != null)
        {
            broadcastIntent.putExtra(Audio301097_PlaylistManager.EXTRA_FILENAME,
                    inFileName);
        }
        if (inPlaylistId != null)
        {
            broadcastIntent.putExtra(
                    Audio301097_PlaylistManager.EXTRA_PLAYLIST_ID,
                    inPlaylistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Shared prefix for request actions and broadcast actions, exposed so other code can build or
     * match them.
     */
    public static String getActionPrefix()
    {
        return "com.mivorio.dev661033.app727779.Audio301097.PlaylistManager.";
    }

    /**
     * Because this value comes from a method call, it and every string built from it are set at
     * class load in textual order, so each prefix must stay declared above the constants that use
     * it.
     */
    private static final String ACTION_PREFIX =
            Audio301097_PlaylistManager.getActionPrefix();

    // Extra keys use a prefix without the audio activity's number
    private static final String EXTRA_PREFIX =
            "com.mivorio.dev661033.app727779.PlaylistManager.";

    /**
     * The action used to load a playlist.
     */
    private static final String ACTION_LOAD =
            Audio301097_PlaylistManager.ACTION_PREFIX
                    + "action.LOAD";

    /**
     * The action used to expand a playlist.
     */
    private static final String ACTION_EXPAND =
            Audio301097_PlaylistManager.ACTION_PREFIX
                    + "action.EXPAND";

    /**
     * The action used to save (cache) the expanded playlist.
     */
    private static final String ACTION_SAVE =
            Audio301097_PlaylistManager.ACTION_PREFIX
                    + "action.SAVE";

    /**
     * The action used to cancel a request to load or expand a playlist.
     */
    private static final String ACTION_CANCEL =
            Audio301097_PlaylistManager.ACTION_PREFIX
                    + "action.CANCEL";

    /**
     * The generic action broadcast prefix used to notify others of playlist creation.
     */
    private static final String BROADCAST_PREFIX =
            Audio301097_PlaylistManager.ACTION_PREFIX
                    + "broadcast.";

    /**
     * Intent filter action broadcast when a playlist has been expanded.
     */
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            Audio301097_PlaylistManager.BROADCAST_PREFIX
                    + "PLAYLIST_EXPANDED";

    /**
     * Intent filter action broadcast when a playlist has been loaded from cache.
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
            Audio301097_PlaylistManager.BROADCAST_PREFIX
                    + "PLAYLIST_LOADED";

    /**
     * Intent filter action broadcast when a playlist could not be loaded from cache or was stale.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            Audio301097_PlaylistManager.BROADCAST_PREFIX
                    + "PLAYLIST_NOT_LOADED";

    /**
     * Intent filter action broadcast when a playlist has been saved (cached).
     */
    private static final String BROADCAST_PLAYLIST_SAVED =
            Audio301097_PlaylistManager.BROADCAST_PREFIX
                    + "PLAYLIST_SAVED";

    /**
     * Intent filter action broadcast when an error occurs during loading, expanding, or saving.
     */
    private static final String BROADCAST_ERROR =
            Audio301097_PlaylistManager.BROADCAST_PREFIX
                    + "ERROR";

    // Keys used in caller-provided extras
    private static final String EXTRA_FILES_RES_ID =
            Audio301097_PlaylistManager.EXTRA_PREFIX + "extra.FILES_RES_ID";
    /**
     * Read with getIntExtra and passed straight to getStringArray during expansion.
     */
    private static final String EXTRA_TITLES_RES_ID =
            Audio301097_PlaylistManager.EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            Audio301097_PlaylistManager.EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            Audio301097_PlaylistManager.EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    /**
     * Used both in requests and in the loaded, not-loaded, saved and error broadcasts.
     */
    private static final String EXTRA_FILENAME =
            Audio301097_PlaylistManager.EXTRA_PREFIX + "extra.FILENAME";
    /**
     * Holds a long in milliseconds; 0 or less disables the age check.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            Audio301097_PlaylistManager.EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    // Keys used in broadcast intent extras
    private static final String EXTRA_STATUS =
            Audio301097_PlaylistManager.EXTRA_PREFIX + "extra.STATUS";
    /**
     * Sent in PLAYLIST_LOADED, PLAYLIST_EXPANDED and, when known, ERROR broadcasts.
     */
    private static final String EXTRA_PLAYLIST_ID =
            Audio301097_PlaylistManager.EXTRA_PREFIX + "extra.PLAYLIST_ID";

    // Keys used internally for saving status info in shared preferences
    private static final String PREFS_NAME =
            "com.mivorio.dev661033.app727779.Audio301097.PlaylistManager";
    /**
     * Preference key inside the PREFS_NAME file under which setStatus stores the status name.
     */
    private static final String STATUS =
            "STATUS";

    /**
     * Boolean read only by EXPAND, and ignored when the file name is empty.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            Audio301097_PlaylistManager.EXTRA_PREFIX
                    + "extra.SAVE_AFTER_EXPANDING";

}
