/*
 * Runs playlist jobs one intent at a time on the IntentService worker thread: it loads a playlist
 * file, expands the cached playlist with tracks from string-array resources, and saves the cached
 * playlist. Results go out as local broadcasts. Each step also writes its status to private shared
 * preferences, so the static is...() helpers can report progress to other components. The loaded
 * or expanded playlist is held in a static field that the save and expand actions read, so a load
 * must succeed before either of them can work. A cancel request reaches the service through
 * onStartCommand on the main thread, and the worker sees it through volatile fields.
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

/**
 * An {@link IntentService} that loads, expands and saves playlists.
 */
public class Audio248054_PlaylistManager extends IntentService {

	/**
	 * Shared by all instances and by callers in the package; it is replaced after a successful
	 * load or expand and read by the expand and save actions.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Written on the worker thread by loadPlaylist and savePlaylist and read from the main thread
	 * in onStartCommand and onDestroy, hence volatile; a save replaces the loader that a load
	 * used.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * In-memory copy of the last status, mirrored into preferences by updateStatus; its name goes
	 * into error and not-loaded broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only ever set to true, so later load and expand requests handled by the same instance report
	 * cancellation.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Must stay equal to the literal returned by getActionPrefix.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev661033.app727779.Audio248054.PlaylistManager.";
    
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    
    private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    
    /**
     * Extras use their own prefix, which differs from ACTION_PREFIX, so receivers need these
     * constants rather than names built from getActionPrefix.
     */
    private static final String EXTRA_ = "com.mivorio.dev661033.app727779.PlaylistManager.extra.";
    
    private static final String EXTRA_FILENAME = EXTRA_ + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_ + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_ + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_ + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_ + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_ + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_ + "PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_ + "STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_ + "SAVE_AFTER_EXPANDING";

    /**
     * Set in onCreate; broadcasts reach only receivers registered with the same in-process
     * LocalBroadcastManager.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    public Audio248054_PlaylistManager() {
        // The name is used for the worker thread.
        super("Audio248054_PlaylistManager");
    }
    
    /**
     * Sets the current playlist, maintaining an easy-access cache of it
     */
    
    static void setCurrentPlaylist(Playlist currentPlaylist) {
    	Audio248054_PlaylistManager.currentPlaylist = currentPlaylist;
    }
    
    /**
     * Gets the current playlist
     */
    
    static Playlist getCurrentPlaylist() {
    	return Audio248054_PlaylistManager.currentPlaylist;
    }
	
    @Override
    public void onCreate() {
    	super.onCreate();
    	broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
    	// Stops a pending or running load when the service is torn down, but leaves the loader
    	// alone while the status is SAVING, because savePlaylist reuses the same field for the
    	// save.
    	if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning()))
   			loader.state = Playlist.PlaylistLoader.State.CANCELLED;
    	if ((expander != null) && (expander.isPending() || expander.isRunning()))
    		expander.cancel();
    	
    	super.onDestroy();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// Handled here on the main thread because the worker processes intents in order and would
    	// reach a cancel only after the running job ends; the flags set here are checked by that
    	// job.
    	if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
    		cancelled = true;
        	if (loader != null)
       			loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        	if (expander != null)
        		expander.cancel();
        	
    		stopSelf();
    	}
    	
        // The cancel intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {

    	if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	
            	// Written first, so isLoadingOrExpanding reports true for the whole job.
            	updateStatus(PlaylistStatus.LOADING);
            	
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// Defaults to 86400000 ms, one day, when the extra is absent; createLoadIntent
            	// always passes 0, which turns the age check off.
            	final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            	
            	if ((filename == null) || ("".equals(filename))) {
            		updateStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
            	} else {
                	final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
	            	// Checked after loadPlaylist returns because a cancel may arrive while it
	            	// runs; a cancel takes precedence even when a playlist was returned.
	            	if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
	    				updateStatus(PlaylistStatus.CANCELLED_LOADING);
	    				broadcastError(filename, null);
	    			} else if (playlist != null) {
	    				if (playlist != null) {
	    					final Intent i = new Intent();
	    					i.setAction(ACTION_PLAYLIST_LOADED);
	    					i.addCategory(Intent.CATEGORY_DEFAULT);

                            // The cache is set before the broadcast, so receivers calling
                            // getCurrentPlaylist already get the new playlist.
                            Audio248054_PlaylistManager.currentPlaylist = playlist;
	    					i.putExtra(EXTRA_FILENAME, filename);
	    					i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	    					
	    					broadcastManager.sendBroadcast(i);
	    				}
	    			} else {
	    				// The status extra tells receivers why no playlist was returned, such as
	    				// STALE or NOT_FOUND.
	    				final Intent i = new Intent();
	    				i.setAction(ACTION_PLAYLIST_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra(EXTRA_STATUS, status.name());
	    				i.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(i);
	    			}
            	}
            } else if (ACTION_EXPAND.equals(action)) {
            	updateStatus(PlaylistStatus.EXPANDING);
            	
            	// Expansion builds on the cached playlist, so it fails at once with
            	// ERROR_EXPANDING if nothing was loaded.
            	final Playlist oldPlaylist = Audio248054_PlaylistManager.currentPlaylist;
            	if (oldPlaylist == null) {
            		updateStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            		return;
            	}
            	final String oldPlaylistId = ((oldPlaylist != null) ? oldPlaylist.id : null);
            	// Resource ids of four parallel string arrays, passed to setTracks in the order
            	// files, titles, descriptions, track types.
            	final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            	final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            	final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            	final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// An empty filename turns off the follow-up save even when the flag is true.
            	final boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            	
            	Playlist newPlaylist = null;
            	// A cancel that arrived before the job started skips expansion, so newPlaylist
            	// stays null.
            	if (cancelled) {
            		updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		broadcastError(null, ((oldPlaylist != null) ? oldPlaylist.id : null));
            	} else if (oldPlaylist != null) {
	            	final Resources resources = getResources();
	            	if (resources != null) {
	            		// The expander starts from the old playlist's id and title; the
	            		// assignments below carry over its author, category, image URL and link.
	            		this.expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
	            		if (this.expander != null) {
	            			final String[] files = resources.getStringArray(filesResId);
	            			final String[] titles = resources.getStringArray(titlesResId);
	            			final String[] descriptions = resources.getStringArray(descriptionsResId);
	            			final String[] trackTypes = resources.getStringArray(trackTypesResId);
	            			
	            			this.expander.author = oldPlaylist.author;
	            			this.expander.category = oldPlaylist.category;
	            			this.expander.imageUrl = oldPlaylist.imageUrl;
	            			this.expander.link = oldPlaylist.link;
	            			
	            			newPlaylist = expander.setTracks(files, titles, descriptions, trackTypes).expand();
	            		}
	            	}
            	}
            	
            	
            	// Checked after expansion because a cancel from the main thread can stop the
            	// expander while it runs; the old id tells receivers which playlist was affected.
            	if ((expander != null) && expander.isCancelled()) {
            		updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		broadcastError(null, oldPlaylistId);
            	} else if (newPlaylist != null) {
            		updateStatus(PlaylistStatus.EXPANDED);

                    // Notified with the expanded playlist before the cache is replaced below.
                    AudioService.onPlaylistExpanded(newPlaylist);
            		
		            if (newPlaylist != null) {
		            	final Intent i = new Intent();
		            	i.setAction(ACTION_PLAYLIST_EXPANDED);
		            	i.addCategory(Intent.CATEGORY_DEFAULT);
		            	
		            	// The cache is updated before the broadcast, as in the load path.
		            	Audio248054_PlaylistManager.currentPlaylist = newPlaylist;
		            	i.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
		            	
						broadcastManager.sendBroadcast(i);
		            }
		            
		            // The save runs only after the cache and broadcast are updated; savePlaylist
		            // reports its own SAVED or ERROR_SAVING outcome.
		            if (saveAfterExpanding)
		            	savePlaylist(newPlaylist, filename);
            	} else {
            		// Reached when no resources were available or expand returned null.
            		updateStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, oldPlaylistId);
            	}
            } else if (ACTION_SAVE.equals(action)) {
            	updateStatus(PlaylistStatus.SAVING);

            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// Saves whatever playlist is cached; with no cached playlist the result is
            	// ERROR_SAVING and an error broadcast.
            	savePlaylist(Audio248054_PlaylistManager.currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            	// Do nothing for now, as onStartCommand already caters for this
            }
        }
    }
    
    /**
     * Loads through a new PlaylistLoader kept in the loader field so that a cancel can reach it. A
     * playlist is returned only if loading was not cancelled, did not fail and the data is not too
     * old; otherwise the result is null and the reason is left in status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
    	Playlist result = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
        	try {
	        	// The time is taken before loading, so the load duration does not add to the
	        	// measured age.
	        	final long now = System.currentTimeMillis();
	        	loader.load(this, filename);
	            if (loader.isCancelled() || loader.hasFailed()) {
	            	// go no further
	            	if (loader.hasFailed())
	            		updateStatus(PlaylistStatus.ERROR_LOADING);
	            } else {
	            	// check age, if necessary, to determine if it is stale
	            	long ageMilliSecs = now - loader.timestamp;
	            	// With maxAge 86400000 and a timestamp 90000000 ms before now, the age is over
	            	// the limit and the status becomes STALE; a timestamp after now gives a
	            	// negative age, which is also STALE; a maxAge of 0 or less skips the check.
	            	if ((maxAgeMilliSecs > 0) && (ageMilliSecs < 0 || ageMilliSecs > maxAgeMilliSecs))
	            		updateStatus(PlaylistStatus.STALE);
	            	else {
	            		result = loader.createPlaylist(this);
	            		updateStatus(PlaylistStatus.FRESH);

	            		// AudioService is told before the caller caches the result and broadcasts
	            		// it.
	            		AudioService.onPlaylistLoaded(result);
	            	}
	            }
        	} catch (FileNotFoundException e) {
        		// NOT_FOUND is kept separate from ERROR_LOADING, so receivers can tell a missing
        		// file from a read failure.
        		updateStatus(PlaylistStatus.NOT_FOUND);
        	} catch (IOException e) { // not including FileNotFoundException, as it extends IOException
        		e.printStackTrace();
            	updateStatus(PlaylistStatus.ERROR_LOADING);
			}
        }
        
        return result;
    }
    
    /**
     * Null or empty input, or an IOException while writing, ends in ERROR_SAVING plus an error
     * broadcast; success sets SAVED and sends PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	boolean saved = false;
    	if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
    		updateStatus(PlaylistStatus.SAVING);

    		// The loader wraps the playlist for writing and replaces any loader from a load, which
    		// is why onDestroy checks for SAVING.
    		loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
            	return;
            try {
				loader.save(this, filename);
				updateStatus(PlaylistStatus.SAVED);
				
				broadcastPlaylistSaved(filename);
				saved = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
    	}
    	
    	if (!saved) {
    		updateStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    	}
    }

    /**
     * Every status change goes through here, so the field and the stored preference stay in step.
     */
    private void updateStatus(PlaylistStatus status) {
    	this.status = status;
    	saveStatusPref("STATUS", status);
    }

    private void saveStatusPref(String name, PlaylistStatus status) {
		final SharedPreferences sharedPrefs = getSharedPreferences("com.mivorio.dev661033.app727779.Audio248054.PlaylistManager",
				MODE_PRIVATE);
		if (sharedPrefs != null) {
			final SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString(name, status.name());
				// commit writes synchronously on the worker thread, so a readStatus right after
				// sees the new value.
				editor.commit();
			}
		}
	}

	/**
	 * Returns the last status written by any instance, or UNKNOWN if none is stored; only
	 * status.name() values are written under this key, so valueOf gets a valid constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPrefs = ctx.getSharedPreferences(
				"com.mivorio.dev661033.app727779.Audio248054.PlaylistManager",
				MODE_PRIVATE);
		if (sharedPrefs != null) {
			if (sharedPrefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS",
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper ctx) {
		return (readStatus(ctx) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		final PlaylistStatus status = readStatus(ctx);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		final PlaylistStatus status = readStatus(ctx);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

    /**
     * Used to build a Load Intent to the Playlist Manager
     */
    
    static Intent createLoadIntent(Context ctx, String filename) {
    	// An explicit intent addressed to this service.
    	Intent i = new Intent(ACTION_LOAD, null, ctx, Audio248054_PlaylistManager.class);
    	i.putExtra(EXTRA_FILENAME, filename);
    	// Zero turns off the age check in loadPlaylist, so a file is accepted whatever its
    	// timestamp.
    	i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	return i;
    }
    
    private void broadcastPlaylistSaved(String filename) {
		final Intent i = new Intent();
		i.setAction(ACTION_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);

		i.putExtra(EXTRA_FILENAME, filename);
		
		broadcastManager.sendBroadcast(i);
	}

    /**
     * The status name lets receivers tell a cancel from a failure; filename and playlist id are
     * added only when known.
     */
    private void broadcastError(String filename, String playlistId) {
		final Intent i = new Intent();
		i.setAction(ACTION_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);

		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			i.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * Prefix of this service's intent actions.
	 * <p>
	 * The trailing '.' is included, allowing the method
	 * to be used to append a name.
	 * 
	 * @return intent action prefix
	 */
	
	public static String getActionPrefix() {
		// The same literal as ACTION_PREFIX, so callers can build action names such as the prefix
		// plus "broadcast.PLAYLIST_LOADED".
		return "com.mivorio.dev661033.app727779.Audio248054.PlaylistManager.";
	}

}
