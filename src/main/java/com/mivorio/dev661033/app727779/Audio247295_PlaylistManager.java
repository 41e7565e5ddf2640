/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each step is recorded as a PlaylistStatus, both in a field and in private shared preferences, so
 * other components can poll it through the static getStatus helpers. Loading reads a file through
 * a PlaylistLoader and checks its age. Expanding builds a new playlist from currentPlaylist plus
 * tracks named by string-array resources, and saving writes a playlist through a PlaylistLoader.
 * Results go out as local broadcasts, a successful load or expand replaces the static
 * currentPlaylist before its broadcast, and cancel requests bypass the queue in onStartCommand.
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

public class Audio247295_PlaylistManager extends IntentService {
    /**
     * These fields are volatile because onStartCommand and onDestroy touch them on the main thread
     * while onHandleIntent uses them on the worker thread.
     */
    private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	private volatile boolean cancelled;
    /**
     * Holds the last value given to setStatus; the error and not-loaded broadcasts copy its name
     * into STATUS_EXTRA at send time.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives each service instance; expand and save both take their input from it.
     */
    private static Playlist currentPlaylist;

    public static String getActionPrefix() {
        return "com.mivorio.dev661033.app727779.Audio247295.PlaylistManager.";
    }
    private static final String STATUS_KEY = "STATUS";
    private static final String PREF_NAME = "com.mivorio.dev661033.app727779.Audio247295.PlaylistManager";

    private static final String ACTION_LOAD_PLAYLIST = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE_PLAYLIST = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    public static final String FILENAME_EXTRA = "com.mivorio.dev661033.app727779.PlaylistManager.extra.FILENAME";
    public static final String DESCRIPTIONS_RES_ID_EXTRA = "com.mivorio.dev661033.app727779.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String TITLES_RES_ID_EXTRA = "com.mivorio.dev661033.app727779.PlaylistManager.extra.TITLES_RES_ID";
	public static final String FILES_RES_ID_EXTRA = "com.mivorio.dev661033.app727779.PlaylistManager.extra.FILES_RES_ID";
	public static final String TRACK_TYPES_RES_ID_EXTRA = "com.mivorio.dev661033.app727779.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String SAVE_AFTER_EXPANDING_EXTRA = "com.mivorio.dev661033.app727779.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String MAX_AGE_MILLISECS_EXTRA = "com.mivorio.dev661033.app727779.PlaylistManager.extra.MAX_AGE_MILLISECS";

    public static final String PLAYLIST_ID_EXTRA = "com.mivorio.dev661033.app727779.PlaylistManager.extra.PLAYLIST_ID";
    public static final String STATUS_EXTRA = "com.mivorio.dev661033.app727779.PlaylistManager.extra.STATUS";

	/**
	 * This is the same string as ACTION_CANCEL, so the public and private constants match one
	 * intent action.
	 */
	public static final String ACTION_CANCEL_PLAYLIST = getActionPrefix() + "action.CANCEL";
    public static final String ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String ACTION_ERROR = getActionPrefix() + "broadcast.ERROR";

    public Audio247295_PlaylistManager() {
		super("Audio247295_PlaylistManager");
	}

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // During SAVING the loader field holds the writer created by savePlaylist, so only a
        // non-saving loader is marked cancelled; the expander is cancelled in any status.
        if(status != PlaylistStatus.SAVING) {
            if ((loader != null) && (loader.isStarted() || loader.isRunning())) {
                loader.state = PlaylistLoader.State.CANCELLED;
            }
        }
        if((expander != null) && (expander.isStarted() || expander.isRunning()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
        // Cancelling is handled here, since onHandleIntent only runs after the current work is done
        if (intent != null && ACTION_CANCEL_PLAYLIST.equals(intent.getAction())) {
            // The flag is set before the workers are flagged, so onHandleIntent sees the cancel
            // even when no loader or expander exists yet.
            cancelled = true;
            if(loader != null) {
                loader.state = PlaylistLoader.State.CANCELLED;
            }
            if(expander != null)
                expander.cancel();
            stopSelf();
        }
        // The cancel intent is still queued by super and reaches onHandleIntent, which ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

	@Override
	protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(FILENAME_EXTRA);
                // The default max age is 1000*60*60*24 = 86,400,000 ms; createLoadIntent passes 0
                // instead, which accepts any age.
                final long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, 1000 * 60 * 60 * 24);
                // A null or empty filename fails before any loader is created, and the error
                // broadcast then carries no filename extra when it was null.
                if(filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                }
                else
                {
                    final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                    // Checks the flag and both workers, since a cancel arriving mid-read may only
                    // have reached a worker's own state.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                    } else if(loadedPlaylist == null) {
                        // The status extra tells why: STALE, NOT_FOUND or ERROR_LOADING.
                        sendPlaylistNotLoaded(filename);
                    }
                    else
                    {
                        sendPlaylistLoaded(filename, loadedPlaylist);
                    }
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expandedPlaylist = null;
                // Read once into a local so the rest of this branch works on one playlist even if
                // setCurrentPlaylist runs meanwhile.
                final Playlist oldPlaylist = currentPlaylist;
                if (oldPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                    return;
                }
                final String oldPlaylistId = oldPlaylist.id;
                // Each resource id defaults to 0 when absent; every one must name a string array
                // for getStringArray to succeed.
                final int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
                final int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
                final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
                final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
                final String filename = intent.getStringExtra(FILENAME_EXTRA);
                // Trace: with a null filename, "".equals(null) is false, so the test passes. A
                // null name then reaches savePlaylist, which reports ERROR_SAVING; only an empty
                // string is blocked here.
                final boolean shouldSaveAfterExpanding = ! "".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);
                if(cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, oldPlaylist.id);
                }
                else if(oldPlaylist != null)
                {
                    final Resources res = getResources();
                    if(res != null) {
                        // The expander takes id and title from the old playlist and the metadata
                        // fields below, so the expanded playlist keeps them while gaining the
                        // resource tracks.
                        expander = new PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
                        if (expander != null) {
                            final String[] files = res.getStringArray(filesResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descriptions = res.getStringArray(descriptionsResId);
                            final String[] trackTypes = res.getStringArray(trackTypesResId);
                            expander.author = oldPlaylist.author;
                            expander.imageUrl = oldPlaylist.imageUrl;
                            expander.description = oldPlaylist.description;
                            expander.link = oldPlaylist.link;
                            expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancel that lands during build is checked here and overrides any built result,
                // so no EXPANDED broadcast or save follows.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, oldPlaylistId);
                    return;
				}
                if(expandedPlaylist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, oldPlaylistId);
                }
                else {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is given the expanded playlist. sendPlaylistExpanded then
                    // replaces currentPlaylist.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    sendPlaylistExpanded(expandedPlaylist);
                    if(shouldSaveAfterExpanding)
                        savePlaylist(expandedPlaylist, filename);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds at this moment; if it is null, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(FILENAME_EXTRA));
            } else if (ACTION_CANCEL.equals(action)) {
                //Cancelling is already handled in onStartCommand
			}
        }
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist result = null;
        // The time is taken before reading, so a slow read does not make the file look older.
        final long now = System.currentTimeMillis();
        loader = new PlaylistLoader();
		if(loader != null) {
			try {
		        loader.read(this, filename);

		    	if(!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: now 10,000 and timestamp 4,000 give an age of 6,000, so a max age
                    // of 5,000 marks it STALE and a max age of 0 marks it FRESH. A timestamp later
                    // than now gives a negative age, which is stale unless the max age is 0 or
                    // less.
                    final long age = now - loader.timestamp;
                    // a max age of zero or less accepts a playlist of any age
                    final boolean notOld =
                            maxAgeMillisecs <= 0
                            || (age >= 0
                                && age <= maxAgeMillisecs);
                    if (notOld) {
                        result = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService receives the playlist here, before onHandleIntent sets
                        // currentPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(result);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
			}
			catch(FileNotFoundException e) {
                // A missing file maps to NOT_FOUND, apart from other IO errors, so
                // PLAYLIST_NOT_LOADED receivers can tell the two apart.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
        // Starts true, so every path that does not finish write falls through to the error report:
        // a null playlist, a null or empty filename, or an IOException.
        boolean problemSaving = true;

        if(playlist != null && filename != null && ! "".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so onDestroy and cancel requests now act on this writer.
            loader = new PlaylistLoader(playlist);
            if (loader == null) {
                return;
            } else {
                try {
                    loader.write(this, filename);
                    problemSaving = false;
                    setStatus(PlaylistStatus.SAVED);
                    sendSavedBroadcast(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if(problemSaving) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
        }
	}

    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        // The value is stored through commit, which writes synchronously, so a getStatus call made
        // after setStatus returns sees it.
        putStatus(STATUS_KEY, status);
    }

    private void putStatus(String key, PlaylistStatus value) {
        final SharedPreferences prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        if(prefs != null) {
            final SharedPreferences.Editor editorPreferences = prefs.edit();
            if(editorPreferences != null) {
                // Stored as the enum name so getStatus can rebuild it with valueOf.
                editorPreferences.putString(key, value.name());
                editorPreferences.commit();
            }
        }
    }

    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        // With no stored key the result stays UNKNOWN; valueOf needs the string to be an exact
        // constant name, which only setStatus writes here.
        if(prefs != null && prefs.contains(STATUS_KEY)) {
            final String status = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(status);
        }
        return result;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(Audio247295_PlaylistManager.ACTION_LOAD_PLAYLIST, null, context, Audio247295_PlaylistManager.class);
        intent.putExtra(Audio247295_PlaylistManager.FILENAME_EXTRA, filename);
        // A max age of 0 makes loadPlaylist accept the file whatever its timestamp.
        intent.putExtra(Audio247295_PlaylistManager.MAX_AGE_MILLISECS_EXTRA, 0L);
        return intent;
    }

    private void sendSavedBroadcast(String filename) {
        final Intent i = new Intent();
        i.setAction(ACTION_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(FILENAME_EXTRA, filename);
        broadcastManager.sendBroadcast(i);
    }

    private void sendPlaylistNotLoaded(String filename) {
        final Intent i = new Intent();
        i.setAction(ACTION_PLAYLIST_NOT_LOADED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(STATUS_EXTRA, status.name());
        i.putExtra(FILENAME_EXTRA, filename);
        broadcastManager.sendBroadcast(i);
    }


    private void sendPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            final Intent i = new Intent();
            i.setAction(ACTION_PLAYLIST_LOADED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before sending so receivers that call getCurrentPlaylist get this playlist.
            currentPlaylist = playlist;
            i.putExtra(FILENAME_EXTRA, filename);
            i.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
            broadcastManager.sendBroadcast(i);
        }
    }

    private void sendPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            final Intent i = new Intent();
            i.setAction(ACTION_PLAYLIST_EXPANDED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before the broadcast, as in sendPlaylistLoaded, so receivers read the expanded
            // playlist.
            currentPlaylist = playlist;
            i.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
            broadcastManager.sendBroadcast(i);
        }
    }

    /**
     * Sends the current status name, so each caller sets the specific error status first; the
     * filename and old id extras are added only when non-null.
     */
    private void sendErrorBroadcast(String filename, String oldPlaylistId) {
        final Intent i = new Intent();
        i.setAction(ACTION_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(STATUS_EXTRA, status.name());
        if(filename != null) {
            i.putExtra(FILENAME_EXTRA, filename);
        }
        if(oldPlaylistId != null) {
            i.putExtra(PLAYLIST_ID_EXTRA, oldPlaylistId);
        }
        broadcastManager.sendBroadcast(i);
    }
}
