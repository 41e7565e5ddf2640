/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome to in-process listeners through local broadcasts. The last playlist
 * that loaded or expanded is kept in a static field, which expand reads as its input and save
 * writes out. Each status change is also committed to private shared preferences, so other
 * components can poll it through readStatus and the is... helpers without binding to the service.
 * A cancel is acted on in onStartCommand, before queuing, by setting a flag and marking the
 * current loader and expander cancelled, which the running job checks when its step ends.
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

public class Audio248094_PlaylistManager extends IntentService {
	/**
	 * Mirrors the last value written by setStatus; volatile because onDestroy reads it on the main
	 * thread while onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced by every load and every save, and reached from the main thread by cancel and
	 * onDestroy to mark the in-flight read as cancelled.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Never reset in this class, so once a cancel arrives every later load or expand handled by
	 * this instance reports cancellation.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives any one service instance while the process lives; expand and save
	 * both depend on it holding a playlist.
	 */
	private static Playlist loadedPlaylist = null;
	
	// returns the prefix shared by the action and broadcast IDs
	public static String getActionPrefix() {
		// The same prefix without its trailing dot also names the shared preferences file used for
		// the status.
		return "com.mivorio.dev661033.app727779.Audio248094.PlaylistManager.";
	}
	
	// action IDs
	private static final String ACTION_LOAD = "com.mivorio.dev661033.app727779.Audio248094.PlaylistManager.action.LOAD";
	private static final String ACTION_CANCEL = "com.mivorio.dev661033.app727779.Audio248094.PlaylistManager.action.CANCEL";
	private static final String ACTION_EXPAND = "com.mivorio.dev661033.app727779.Audio248094.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev661033.app727779.Audio248094.PlaylistManager.action.SAVE";

	// extra IDs
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev661033.app727779.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILENAME = "com.mivorio.dev661033.app727779.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev661033.app727779.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev661033.app727779.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev661033.app727779.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev661033.app727779.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev661033.app727779.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev661033.app727779.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.mivorio.dev661033.app727779.PlaylistManager.extra.STATUS";

	// broadcasts intents
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev661033.app727779.Audio248094.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev661033.app727779.Audio248094.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev661033.app727779.Audio248094.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev661033.app727779.Audio248094.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev661033.app727779.Audio248094.PlaylistManager.broadcast.ERROR";

	public Audio248094_PlaylistManager() {
		super("Audio248094_PlaylistManager");
	}

	/*
	 * Sets the last playlist that was loaded or expanded.
	 */
	static void setLoadedPlaylist(Playlist loadedPlaylist) { Audio248094_PlaylistManager.loadedPlaylist = loadedPlaylist; }

	/*
	 * Gets the last playlist that was loaded or expanded.
	 */
	static Playlist getLoadedPlaylist() { return loadedPlaylist; }
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast helper uses this manager, so it must be set before any intent is
		// handled; onCreate runs before onHandleIntent.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// mark the current load as cancelled if not saving
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isStarted() || loader.isRunning())) { // loader running
				loader.state = Playlist.PlaylistFile.State.CANCELLED;
			}
		}
		// cancel a running expansion
		if (expander != null && (expander.isStarted() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (action != null) {
				// cancel actions need to be dealt with immediately, before the
				// extending intent service queues it.
				if (ACTION_CANCEL.equals(action)) {
					// cancel all loading and expanding
					cancelled = true;
					if (loader != null) {
						loader.state = Playlist.PlaylistFile.State.CANCELLED;
					}
					if (expander != null) {
						expander.cancel();
					}
					// stop ourselves from running
					stopSelf();
				}
			}
		}
		
		// call our parent to process the intent after we have canceled our loading or expanding
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			Intent newIntent = null;
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With no extra the limit is 86400000 ms, which is 24 hours; createLoadIntent
				// sends 0, which turns the staleness check off.
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// defensive code to make sure we don't try to load a blank filename
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMilliSecs);
					// Cancellation is checked before the result, so a playlist read just as a
					// cancel arrived is dropped and reported as CANCELLED_LOADING. The && terms
					// bind tighter than the || terms.
					if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
						//
						// HANDLE CANCELLED
						//
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					} else if (loadedPlaylist != null) {
						// successfully loaded from existing file
						// now broadcast the playlist to whoever is listening for it
						if (loadedPlaylist != null) {
							newIntent = new Intent();
							newIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							newIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static field is updated before the broadcast so a receiver
							// calling getLoadedPlaylist sees the new playlist.
							Audio248094_PlaylistManager.setLoadedPlaylist(loadedPlaylist);
							newIntent.putExtra(EXTRA_FILENAME, filename);
							newIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
							broadcastManager.sendBroadcast(newIntent);
						}
					} else {
						// Error loading or not found
						newIntent = new Intent();
						newIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						newIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is the one loadPlaylist left behind, such as STALE,
						// NOT_FOUND or ERROR_LOADING.
						newIntent.putExtra(EXTRA_STATUS, status.name());
						newIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(newIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// remember the last playlist
				Playlist unexpandedPlaylist = loadedPlaylist;
				if (unexpandedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String loadedPlaylistID = unexpandedPlaylist.id;
				// The four array resource IDs come from the intent and default to 0 when absent;
				// all four arrays are handed to addTracks together.
				int filesRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int typesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns saving off; a null filename passes through and
				// savePlaylist then reports ERROR_SAVING.
				boolean saveTheExport = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist expandedPlaylist = null;
				if (cancelled) {
					//
					// CANCEL EXPAND
					//
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, unexpandedPlaylist.id);
				} else if (unexpandedPlaylist != null) {
					Resources resources = this.getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistBuilder(unexpandedPlaylist.id, unexpandedPlaylist.title);
						if (expander != null) {
							String[] files = resources.getStringArray(filesRes);
							String[] titles = resources.getStringArray(titlesRes);
							String[] descriptions = resources.getStringArray(descriptionsRes);
							String[] types = resources.getStringArray(typesRes);
							// copy the build options
							expander.author = unexpandedPlaylist.author;
							expander.imageUrl = unexpandedPlaylist.imageUrl;
							expander.description = unexpandedPlaylist.description;
							expander.link = unexpandedPlaylist.link;
							// now build the expanded playlist
							expandedPlaylist = expander.addTracks(files, titles, descriptions, types).build();
						}
					}
				}
				// Checked after building, so a cancel that lands during addTracks or build
				// discards the result instead of publishing it.
				if ((expander != null && expander.isCancelled())) {
					// HANDLE CANCELLED
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, loadedPlaylistID);
				} else if (expandedPlaylist != null) {
					// set our status to expanded
					setStatus(PlaylistStatus.EXPANDED);
					// hand the expanded playlist to the audio service
					AudioService.onPlaylistExpanded(expandedPlaylist);
					// broadcast the expanded playlist
					if (expandedPlaylist != null) {
						newIntent = new Intent();
						newIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						newIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// As with a load, the static field changes before the broadcast, so a
						// later save or expand works on the expanded playlist.
						Audio248094_PlaylistManager.setLoadedPlaylist(expandedPlaylist);
						newIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(newIntent);
					}
					// now save the result if requested
					if (saveTheExport) {
						// This replaces the loader field with a writer and moves the status
						// through SAVING to SAVED or ERROR_SAVING.
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, loadedPlaylistID);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// save the last loaded or expanded playlist
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever the static field holds; if nothing has loaded or expanded yet,
				// savePlaylist reports ERROR_SAVING.
				savePlaylist(loadedPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancel is handled in onStartCommand
			}
		}
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist loadedPlaylist = null;
		// Stored in the field before read starts so a cancel on the main thread can mark this
		// loader while the read is running.
		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			try {
				// The clock is read before the file, so the time spent reading is not counted in
				// the playlist's age.
				long nowTimestamp = System.currentTimeMillis();
				loader.read(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// check to see if the playlist is stale
					long playlistAge = nowTimestamp - loader.timestamp;
					// Example: with a limit of 86400000 and a file stamped 30 hours ago the age is
					// 108000000, above the limit, so the status becomes STALE and null is
					// returned; a future timestamp gives a negative age and is stale too, and a
					// limit of 0 or less skips the check.
					if (maxAgeMillisecs > 0 && (playlistAge < 0 || playlistAge > maxAgeMillisecs)) {
						// show we didn't load the file
						setStatus(PlaylistStatus.STALE);
					} else {
						loadedPlaylist = loader.createPlaylist(this);
						// publish it to the audio service
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(loadedPlaylist);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			try {
				// create the file manager to save a new file
				loader = new Playlist.PlaylistFile(playlist);
				if (loader != null) {
					loader.write(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
				}
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	/**
	 * For example, a prefix ending in "PlaylistManager." gives a file name ending in
	 * "PlaylistManager".
	 */
	private static final String PLAYLIST_STATUS_SETTINGS = getActionPrefix().substring(0, getActionPrefix().length()-1);
	private static final String STATUS_KEY = "STATUS";
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus(STATUS_KEY, newStatus);
	}
	
	private void saveStatus(String key, PlaylistStatus value) {
		// commit writes synchronously, so the new status is stored before the worker moves to its
		// next step.
		SharedPreferences settings = getSharedPreferences(PLAYLIST_STATUS_SETTINGS, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}	

	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus storedStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PLAYLIST_STATUS_SETTINGS, Context.MODE_PRIVATE);
		if (settings != null && settings.contains(STATUS_KEY)) {
			// The stored string must be a PlaylistStatus name, since valueOf rejects any other
			// text.
			storedStatus = PlaylistStatus.valueOf(settings.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return storedStatus;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING; 
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * The intent targets this service explicitly and must be passed to startService to run.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio248094_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// zero disables the staleness check
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}	
		
	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * The STATUS extra carries the current status, so callers set the status before calling this,
	 * as each error path does.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		broadcastManager.sendBroadcast(intent);
	}
}
