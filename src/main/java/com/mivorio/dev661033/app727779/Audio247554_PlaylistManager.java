/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, one request at a
 * time, and reports each outcome with a local broadcast. onHandleIntent branches on the action:
 * LOAD goes through loadPlaylist, EXPAND builds a larger playlist from string-array resources and
 * can go on to savePlaylist, and SAVE writes the current shared playlist. A successful load or
 * expand becomes the static sharedPlaylist, which other classes read through getSharedPlaylist.
 * Status changes after construction go through setStatus, which also commits them to private
 * SharedPreferences so readStatus and the is... helpers can query them from any ContextWrapper.
 */
package com.mivorio.dev661033.app727779;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio247554_PlaylistManager extends IntentService {

    /**
     * Common prefix of every action and broadcast name; getActionPrefix returns it.
     */
    private static final String ACTION_BASE = "com.mivorio.dev661033.app727779.Audio247554.PlaylistManager.";

    /**
     * Private preferences file whose only key written here is STATUS.
     */
    private static final String PREFS_NAME = "com.mivorio.dev661033.app727779.Audio247554.PlaylistManager";

    private static final String STATUS = "STATUS";

    private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";
    private static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";

    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_BASE + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BASE + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_BASE + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_BASE + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = ACTION_BASE + "broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.mivorio.dev661033.app727779.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev661033.app727779.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev661033.app727779.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev661033.app727779.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev661033.app727779.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev661033.app727779.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.mivorio.dev661033.app727779.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev661033.app727779.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev661033.app727779.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * In-memory copy of the current status. broadcastError and the NOT_LOADED broadcast read it,
     * so the status must be set before they are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so the playlist survives after the service stops itself when its queue empties, and
     * other classes in the package can reach it through the accessors.
     */
    private static Playlist sharedPlaylist = null;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and cancel the objects
     * that the worker thread is running in onHandleIntent.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * Set only by a CANCEL intent and never reset in this class, so once it is set every later
     * LOAD in the same service instance ends as CANCELLED_LOADING.
     */
    private volatile boolean cancelled;

    public Audio247554_PlaylistManager() {
        super("Audio247554_PlaylistManager");
    }

    static void setSharedPlaylist(final Playlist value) {
        sharedPlaylist = value;
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Fetched here rather than in a field initializer because the service has no usable
        // Context until onCreate.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // savePlaylist reuses the playlistLoader field, so under a SAVING status that loader is
        // writing a file and is left alone; an active expander is cancelled in every case.
        if ((status != PlaylistStatus.SAVING)
                && (playlistLoader != null)
                && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if ((playlistExpander != null)
                && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // Runs on the main thread when each intent arrives, before it is queued, so a CANCEL takes
        // effect while another request is still running on the worker thread instead of waiting
        // behind it.
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // A CANCEL is still passed on and queued, but onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to 24 hours when the extra is missing; createLoadIntent sends 0, which
                // turns off the age check in loadPlaylist.
                long maxAgeMS = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMS);
                    // Cancellation is checked only after the load returns, and it takes priority
                    // over a loaded playlist, which is then neither stored nor announced.
                    if (cancelled
                            || ((playlistLoader != null) && playlistLoader.isCancelled())
                            || ((playlistExpander != null) && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            final Intent outIntent = new Intent();
                            outIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            sharedPlaylist = playlist;
                            outIntent.putExtra(EXTRA_FILENAME, filename);
                            outIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(outIntent);
                        }
                    } else {
                        final Intent outIntent = new Intent();
                        outIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status is STALE, NOT_FOUND or ERROR_LOADING.
                        outIntent.putExtra(EXTRA_STATUS, status.name());
                        outIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(outIntent);
                    }
                } else {
                    // A null or empty filename is rejected before any loader is created.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Snapshot of the static field, so the whole expansion works on a single playlist
                // even if sharedPlaylist is replaced in the meantime.
                final Playlist sourcePlaylist = sharedPlaylist;
                if (sourcePlaylist != null) {
                    final String original_id = sourcePlaylist.id;
                    // Each resource id is 0 when its extra is missing.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int tracktypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving is requested only when the caller asks for it and the filename is not
                    // empty; a null filename still passes this check, and savePlaylist then ends
                    // in ERROR_SAVING.
                    boolean saveAfterExpanding = !("".equals(filename))
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                    } else if (sourcePlaylist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // The new expander replaces any earlier one in the field, so a CANCEL
                            // intent or onDestroy cancels this expansion.
                            playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                            if (playlistExpander != null) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] tracktypes = res.getStringArray(tracktypesResId);
                                // Metadata is copied from the source playlist; only the track list
                                // comes from the four resource arrays.
                                playlistExpander.author = sourcePlaylist.author;
                                playlistExpander.imageUrl = sourcePlaylist.imageUrl;
                                playlistExpander.description = sourcePlaylist.description;
                                playlistExpander.link = sourcePlaylist.link;
                                expandedPlaylist = playlistExpander.setTracks(files, titles, descriptions, tracktypes).expand();
                            }
                        }
                    }
                    // Cancellation of the expander takes priority over a result. The error carries
                    // the id captured before the expansion.
                    if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, original_id);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist before sharedPlaylist is replaced
                        // by it.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            final Intent outIntent = new Intent();
                            outIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            sharedPlaylist = expandedPlaylist;
                            outIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(outIntent);
                        }
                        // The save runs after the EXPANDED broadcast, so listeners see the
                        // expanded playlist first and then a SAVED or error broadcast. Meanwhile
                        // the status moves to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, original_id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is shared at this moment; a null playlist or filename
                // ends in ERROR_SAVING.
                Playlist savePlaylist = sharedPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(savePlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Returns a parsed playlist only when the load is neither cancelled nor failed and the age
     * check passes; in every other case it returns null.
     */
    private Playlist loadPlaylist(final String filename, long maxAgeMS) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Taken before the load, so the age is measured from when the request started.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // A cancelled load returns null and leaves the status at LOADING; a failed one
                // returns null with ERROR_LOADING.
                if (playlistLoader.isCancelled()) {
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    long ageMS = now - playlistLoader.timestamp;
                    // A limit of zero or less turns the check off. With the 24-hour default of
                    // 86,400,000 ms, a file stamped 25 hours ago has an ageMS of 90,000,000 and is
                    // STALE, and so is one stamped in the future, whose age is negative. A file
                    // stamped one hour ago is parsed.
                    if ((maxAgeMS > 0) && ((ageMS < 0) || (ageMS > maxAgeMS))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader.parse(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist here, even when onHandleIntent
                        // later drops it because it finds a cancellation.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Every failure (a null playlist, a null or empty name, or an IOException) sets ERROR_SAVING
     * and broadcasts an error; a success broadcasts SAVED.
     */
    private void savePlaylist(final Playlist playlistToSave, final String filename) {
        boolean success = false;
        if (playlistToSave != null) {
            if ((filename != null) && !"".equals(filename)) {
                setStatus(PlaylistStatus.SAVING);
                playlistLoader = new Playlist.PlaylistLoader(playlistToSave);
                if (playlistLoader != null) {
                    try {
                        playlistLoader.save(this, filename);
                        setStatus(PlaylistStatus.SAVED);
                        broadcastSaved(filename);
                        success = true;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        if (!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field is set before the write, so a broadcast built right afterwards sees the new value.
     */
    private void setStatus(PlaylistStatus value) {
        status = value;
        storeStatus(STATUS, status);
    }

    private void storeStatus(final String key, final PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously on the calling thread, so the stored value is in
                // place before the caller's broadcast goes out.
                editor.commit();
            }
        }
    }

    /**
     * Reads the committed status, so callers outside the service see the last step the service
     * reached; the result is UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus readStatus(final ContextWrapper wrapper) {
        PlaylistStatus value = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(STATUS)) {
            value = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return value;
    }

    static boolean isExpanding(final ContextWrapper wrapper) {
        return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper wrapper) {
        final PlaylistStatus value = readStatus(wrapper);
        return (value == PlaylistStatus.LOADING) || (value == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper wrapper) {
        final PlaylistStatus value = readStatus(wrapper);
        return (value == PlaylistStatus.SAVING) || (value == PlaylistStatus.EXPANDING);
    }

    /**
     * Passes a max age of 0, so the file is used however old it is.
     */
    static Intent createLoadIntent(final Context context, final String loadPath) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio247554_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, loadPath);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private void broadcastSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status name is always included, but the filename and playlist id are added only when
     * non-null, so receivers must allow for either one to be missing.
     */
    private void broadcastError(final String filename, final String sourceID) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (sourceID != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, sourceID);
        }
        broadcastManager.sendBroadcast(intent);
    }

    public static String getActionPrefix() {
        return ACTION_BASE;
    }
}
