/*
 * Runs playlist work on the IntentService worker thread, one intent at a time. A load intent reads
 * a playlist file and checks its age. An expand intent builds a new playlist from the shared
 * playlist plus four string-array resources and can save the result. A save intent writes the
 * shared playlist to a file. The static sharedPlaylist links these steps: a successful load or
 * expand stores its result there, and expand and save read from it. Each step records a
 * PlaylistStatus in a field and in private SharedPreferences, which the static helpers read, and
 * reports its result through local broadcasts.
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

/**
 * A service which loads, expands and saves playlists in the background
 * and reports the results through local broadcasts.
 */

public class Audio248110_PlaylistManager extends IntentService {
    /**
     * Starts as UNKNOWN and is put into every error and not-loaded broadcast; it is volatile
     * because onDestroy reads it on the main thread while the worker thread writes it.
     */
    private volatile PlaylistStatus status;

    /**
     * Replaced by each load and each save; onStartCommand and onDestroy mark it CANCELLED from the
     * main thread while the worker may be using it.
     */
    private volatile Playlist.PlaylistFile loader;
    /**
     * Builder of the most recent expand; it is not cleared afterwards, so cancel checks in later
     * intents also look at it.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Assigned in onCreate, so every broadcast helper depends on onCreate having run.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Set only by a cancel intent; load checks it after reading and expand checks it before
     * building.
     */
    private volatile boolean cancelled;

    /**
     * Name of the preferences file whose STATUS_KEY entry holds the name of the latest
     * PlaylistStatus.
     */
    private static final String PLAYLIST_MANAGER_PREFS = "com.mivorio.dev661033.app727779.Audio248110.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    /**
     * Prefix for the action and broadcast names below; the EXTRA keys use their own prefix.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev661033.app727779.Audio248110.PlaylistManager.";
    }

    /** A playlist, if one has been loaded, null by default */
    private static Playlist sharedPlaylist;

    /**
     * Lets other classes in the package seed the playlist that expand and save work on.
     */
    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

	/**
	 * Creates an IntentService.
	 */
    public Audio248110_PlaylistManager() {
    	// IntentService uses this name for its worker thread.
    	super("Audio248110_PlaylistManager");
    	status = PlaylistStatus.UNKNOWN;
    }

    @Override
    public void onCreate() {
    	super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

   @Override
    public void onDestroy() {
        // A read or write still running is marked cancelled, except when the status is SAVING, so
        // a save in progress is left to finish.
        if (status != PlaylistStatus.SAVING
        && loader != null && (loader.isReading() || loader.isWriting())) {
       		loader.state = Playlist.PlaylistFile.State.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isBuilding())) {
        	expander.cancel();
        }
    	super.onDestroy();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// Cancel is handled here on the main thread because onHandleIntent processes queued
    	// intents one at a time and would only see it after the current work ends.
    	if (intent != null) {
    		final String action = intent.getAction();
    		if (ACTION_CANCEL.equals(action)) {
    			cancelled = true;
    			if (loader != null) {
    				loader.state = Playlist.PlaylistFile.State.CANCELLED;
    			}
    			if (expander != null) {
    				expander.cancel();
    			}
    			// Asks the service to stop; onDestroy then repeats the cancellation of any active
    			// loader or builder.
    			stopSelf();
    		}
    	}
    	// Every intent, cancel included, is still queued for onHandleIntent, which ignores cancel.
    	return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
    	if (intent != null) {
    		final String action = intent.getAction();
    		if (ACTION_LOAD.equals(action)) {
    			setStatus(PlaylistStatus.LOADING);
    			final String filename = intent.getStringExtra(EXTRA_LOAD_FILENAME);
    			// With no extra the limit is 24 × 60 × 60 × 1000 = 86,400,000 ms, one day; a value
    			// of 0 turns the age check off in loadPlaylist.
    			final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_LOAD_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                // A null or empty name fails at once with ERROR_LOADING and an error broadcast
                // that carries no file name.
                boolean goodArgs = (filename != null && !"".equals(filename));
                if (!goodArgs) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

    			final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
    			// Any cancel source overrides a playlist that was read, so a cancelled load
    			// broadcasts CANCELLED_LOADING even when the file loaded.
    			final boolean abort = (cancelled ||
                        (loader != null && loader.isCancelled())
                     || (expander != null && expander.isCancelled()));
                if (abort) {
    				setStatus(PlaylistStatus.CANCELLED_LOADING);
    				broadcastError(filename, null);
                }
                else if (playlist != null) {
    				if (playlist != null) {
    					final Intent resultIntent = new Intent();
    					resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
    					resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast so that receivers, and later expand or save
                        // intents, can reach it through getSharedPlaylist; the status is already
                        // FRESH from loadPlaylist.
                        sharedPlaylist = playlist;
    					resultIntent.putExtra(EXTRA_LOAD_FILENAME, filename);
    					resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    					broadcastManager.sendBroadcast(resultIntent);
    				}
    			} else {
					// The status extra gives the reason: STALE, NOT_FOUND, ERROR_LOADING, or
					// LOADING when the read was cancelled.
					final Intent resultIntent = new Intent();
					resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
					resultIntent.putExtra(EXTRA_STATUS, status.name());
					resultIntent.putExtra(EXTRA_LOAD_FILENAME, filename);
    				broadcastManager.sendBroadcast(resultIntent);
    			}
    		} 
    		else if (ACTION_EXPAND.equals(action)) {
    			setStatus(PlaylistStatus.EXPANDING);
    			
    			String playlistId = null;
    			int filesKey = 0;
    			int titlesKey = 0;
    			int descriptionsKey = 0;
    			int trackTypesKey = 0;
    			String outFileName = null;
    			boolean saveFlag = false;
    			// Read once into a local so that every later step of this expand uses the same
    			// playlist.
    			Playlist storedPlaylist = sharedPlaylist;
    			Playlist newPlaylist = null;
    			
    			if (storedPlaylist == null) {
    				setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
    			} else {
    				playlistId = storedPlaylist.id;
    				// Each extra defaults to 0 when absent, and every one of the four must name a
    				// string-array resource for getStringArray to return.
    				filesKey = intent.getIntExtra(EXTRA_FILES_RESOURCE_ID, 0);
    				titlesKey = intent.getIntExtra(EXTRA_TITLES_RESOURCE_ID, 0);
    				descriptionsKey = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESOURCE_ID, 0);
    				trackTypesKey = intent.getIntExtra(EXTRA_TRACKTYPES_RESOURCE_ID, 0);
    				outFileName = intent.getStringExtra(EXTRA_LOAD_FILENAME);
    				// Saving needs the boolean extra and a name that is not empty; a null name
    				// passes this test, but savePlaylist then rejects it with ERROR_SAVING.
    				saveFlag = (!"".equals(outFileName)
    							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPAND, false));

    				if (cancelled) {
    					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, storedPlaylist.id);
    				} else if (storedPlaylist != null) {
    					Resources resources = getResources();
    					if (resources != null) {
    						// The builder takes only the id and title, so description, image URL,
    						// author and link are copied separately below.
    						expander = new Playlist.PlaylistBuilder(storedPlaylist.id, storedPlaylist.title);
    						if (expander != null) {
		    					final String[] files = resources.getStringArray(filesKey);
		    					final String[] titles = resources.getStringArray(titlesKey);
		    					final String[] descriptions = resources.getStringArray(descriptionsKey);
		    					final String[] trackTypes = resources.getStringArray(trackTypesKey);
    	    					expander.description = storedPlaylist.description;
        						expander.imageUrl = storedPlaylist.imageUrl;
        						expander.author = storedPlaylist.author;
        						expander.link = storedPlaylist.link;
		    					// The arrays are passed in the order files, titles, descriptions,
		    					// track types.
		    					newPlaylist = expander
    	    						.addTracks(files, titles, descriptions, trackTypes)
    	    						.build();
    	    				}
    					}
    				}

                    // Cancellation during the build takes precedence over any playlist the build
                    // returned.
                    final boolean bTest =((expander != null) && expander.isCancelled() );
                    if (bTest) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told about the new playlist before the EXPANDED
                        // broadcast is sent.
                        AudioService.onPlaylistExpanded(newPlaylist);
                        if (newPlaylist != null) {
                            final Intent resultIntent = new Intent();
                            resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the shared one, so a later save
                            // intent writes the expanded version.
                            sharedPlaylist = newPlaylist;
                            resultIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(resultIntent);
                        }
                        // The save runs in this same intent after the EXPANDED broadcast, moving
                        // the status to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveFlag) {
                            savePlaylist(newPlaylist, outFileName);
                            // savePlaylist will broadcast the success messages
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
    			}
    		}
    		else if (ACTION_SAVE.equals(action)) {
    			// If no playlist has been shared, or the name is null or empty, savePlaylist ends
    			// with ERROR_SAVING.
    			setStatus(PlaylistStatus.SAVING);
    			Playlist storedPlaylist = sharedPlaylist;
    			final String filename = intent.getStringExtra(EXTRA_LOAD_FILENAME);
    			savePlaylist(storedPlaylist, filename);
    		}
    		else if (ACTION_CANCEL.equals(action)) {
    			// Cancelling is handled in onStartCommand.
    		}
    	}
    }

    /**
     * Returns a playlist only when the read succeeds and the file is fresh enough; otherwise it
     * returns null and leaves a status: NOT_FOUND, ERROR_LOADING for a failure or IOException,
     * STALE for an old file, or LOADING unchanged after a cancel.
     */
    private Playlist loadPlaylist(String fileName, long age) {
        Playlist playlist = null;
        // Assigned to the field before reading so that a cancel intent can reach this reader while
        // the read is in progress.
        loader = new Playlist.PlaylistFile();

        if (loader != null) {
        	try {
                // The clock is read before the read, so the time spent reading does not count
                // toward the file's age.
                long now = System.currentTimeMillis();

                loader.read(this, fileName);
        		if (loader.isCancelled() || loader.hasFailed()) {
                   // Cancelled: leave the status as it is. Failed: ERROR_LOADING.
                   if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
        		} else {
                    long build = loader.timestamp;
                    long elapsed = now - build;
                    // Example: with age = 3,600,000 and a timestamp two hours old, elapsed =
                    // 7,200,000 > age gives STALE. A timestamp in the future (elapsed < 0) is also
                    // STALE, and age ≤ 0 skips the check.
                    if (age > 0 && (elapsed < 0 || elapsed > age)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified only for a fresh, loaded playlist.
                        AudioService.onPlaylistLoaded(playlist);
                    }
        		}
            } catch (FileNotFoundException ex) {
            	setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
            	ex.printStackTrace();
            	setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
    	return playlist;
    }

    /**
     * Either writes the file and broadcasts PLAYLIST_SAVED, or falls through to ERROR_SAVING with
     * an error broadcast carrying the file name.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        boolean worked = (playlist != null && fileName != null && !"".equals(fileName));
        if (worked) {
            setStatus(PlaylistStatus.SAVING);
            // Held in the loader field so that a cancel intent can mark the writer while it runs.
            loader = new Playlist.PlaylistFile(playlist);
            if (loader != null) {
                try {
                    loader.write(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(fileName);
                    // Returning here skips the error status and error broadcast below.
                    return;
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    // The latest status is also persisted so other components can query it.
    private void setStatus(PlaylistStatus status) {
    	// The field is set first so that broadcastError, which reads the field, reports the new
    	// value.
    	this.status = status;
    	persistStatus(STATUS_KEY, status);
    }

    private void persistStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS,
                                                       Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so the new status can be read through getStatus as
                // soon as setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; a stored name that matches no constant
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS,
                                                               Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_KEY)) {
            String name = prefs.getString(STATUS_KEY,
                                          PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(name);
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * True while a load or an expand is in progress, judged only by the persisted status.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING
             || status == PlaylistStatus.EXPANDING);
    }

    /**
     * True while a save or an expand is in progress, judged only by the persisted status.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING
             || status == PlaylistStatus.EXPANDING);
    }

    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio248110_PlaylistManager.class);
        intent.putExtra(EXTRA_LOAD_FILENAME, fileName);
        // A max age of 0 turns off the freshness check, so any readable file loads.
        intent.putExtra(EXTRA_LOAD_MAX_AGE_MILLISECS, (long)0);
        return intent;
    }    

    private void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_LOAD_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status name is always included, while the file name and playlist id are added only when
     * they are non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_LOAD_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
        /**
         * Parameters are provided in the intent's extras which are
         * accessed through the following keys.
         */
	private static final String EXTRA_LOAD_FILENAME = "com.mivorio.dev661033.app727779.PlaylistManager.extra.FILENAME";
	/**
	 * Long extra in milliseconds; when it is absent the load uses one day.
	 */
	private static final String EXTRA_LOAD_MAX_AGE_MILLISECS = "com.mivorio.dev661033.app727779.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
        /**
         * Parameters are provided in the intent's extras which are
         * accessed through the following keys.
         */
	private static final String EXTRA_FILES_RESOURCE_ID = "com.mivorio.dev661033.app727779.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RESOURCE_ID = "com.mivorio.dev661033.app727779.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RESOURCE_ID = "com.mivorio.dev661033.app727779.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACKTYPES_RESOURCE_ID = "com.mivorio.dev661033.app727779.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Boolean extra, false by default; expand saves its result only when this is true.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPAND = "com.mivorio.dev661033.app727779.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    
    private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
            /**
             * Parameters are provided in the intent's extras which are accessed through
             * the following keys.
             */
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev661033.app727779.PlaylistManager.extra.PLAYLIST_ID";

    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    /**
     * Carries PlaylistStatus.name() in PLAYLIST_NOT_LOADED and ERROR broadcasts.
     */
    private static final String EXTRA_STATUS = "com.mivorio.dev661033.app727779.PlaylistManager.extra.STATUS";

    private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

    private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    /**
     * Sent for bad load arguments, cancelled loads or expands, expand failures and save failures.
     */
    private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
}
