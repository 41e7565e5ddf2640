/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. A load reads a file through
 * Playlist.PlaylistLoader, rejects it if too old, and stores the result in a static slot. Expand
 * and save both work on whatever playlist that slot holds. Expansion builds tracks from four
 * string-array resources through Playlist.PlaylistExpander and can then save. Each status change
 * is also written to private shared preferences so other components can query progress through the
 * static read helpers.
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

// Load, save and expand a playlist in background
public class Audio446940_PlaylistManager extends IntentService {
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	/**
	 * Volatile because onStartCommand and onDestroy touch these on the main thread while
	 * onHandleIntent creates and uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set by ACTION_CANCEL and not reset anywhere here, so any later load or expand handled by the
	 * same service instance also ends as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Static so the playlist outlives a single service instance; a load fills it, a successful
	 * expand replaces it, and save reads it.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * In-memory copy of the status; broadcasts send its name as EXTRA_STATUS, while readStatus
	 * reads the stored copy instead.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private static final String ACTION_PREFIX = "com.mivorio.dev661033.app727779.Audio446940.PlaylistManager.";

	// We don't pass the playlist as a parameter as we expect one to already be loaded
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	// We don't pass the playlist as a parameter as we expect one to already be loaded
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	public static final String PLAYLIST_LOADED = ACTION_PREFIX // lgtm [java/unused-field-access]
			+ "broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED = ACTION_PREFIX // lgtm [java/unused-field-access]
			+ "broadcast.PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_EXPANDED = ACTION_PREFIX // lgtm [java/unused-field-access]
			+ "broadcast.PLAYLIST_EXPANDED";
	public static final String PLAYLIST_SAVED = ACTION_PREFIX // lgtm [java/unused-field-access]
			+ "broadcast.PLAYLIST_SAVED";
	public static final String ERROR = ACTION_PREFIX // lgtm [java/unused-field-access]
			+ "broadcast.ERROR";

	/**
	 * Extra keys serve both incoming requests and outgoing broadcasts; EXTRA_FILENAME, for
	 * example, is read from a load request and echoed back in the result.
	 */
	public static final String EXTRA_FILENAME = "com.mivorio.dev661033.app727779.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev661033.app727779.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLIS = "com.mivorio.dev661033.app727779.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev661033.app727779.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev661033.app727779.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev661033.app727779.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev661033.app727779.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev661033.app727779.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.mivorio.dev661033.app727779.PlaylistManager.extra.STATUS";

	/**
	 * Preference key under which setStatus stores the status name in the PREFS_NAME file.
	 */
	private static final String STATUS = "STATUS";
	private static final String PREFS_NAME = "com.mivorio.dev661033.app727779.Audio446940.PlaylistManager";

	/**
	 * Obtained in onCreate, so it is ready before any intent reaches onHandleIntent; local
	 * broadcasts stay inside this app's process.
	 */
	private LocalBroadcastManager broadcaster;

	public Audio446940_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super(Audio446940_PlaylistManager.class.getSimpleName());
	}

	// Can be called from off the main thread as this just stores a object reference
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	// Can be called from off the main thread as this just stores a object reference
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// If status is currently SAVING don't interrupt, rest should be fine
		if (status != PlaylistStatus.SAVING && loader != null) {
			if(loader.isLoading() || loader.isSaving()) {
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
		}
		if (expander != null) {
			if(expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread as soon as the intent arrives, so a cancel
			// takes effect even while the worker is busy with an earlier request.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}

				// Even if already finished loading / expanding stop service
				stopSelf();
			}
		}
		// The cancel intent is still queued here and reaches onHandleIntent, which ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default maximum age is one day: 1000 * 60 * 60 * 24 = 86,400,000 ms, used only
				// when the extra is absent.
				final long maxAgeMillis =  intent.getLongExtra(EXTRA_MAX_AGE_MILLIS,1000L * 60 * 60 * 24);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				final Playlist playlist = loadPlaylist(filename,maxAgeMillis);
				// loadPlaylist returns null both on failure and on cancel, so cancellation is
				// checked separately before the null check.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// The status set inside loadPlaylist (NOT_FOUND, STALE or ERROR_LOADING) is sent
				// so receivers can tell why nothing was loaded.
				if (playlist == null) {
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(broadcastIntent);
					return;
				}
				// Inform event receivers the playlist has finished loading
				if (playlist != null) {
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before the broadcast so receivers can fetch it at once through
					// getLoadedPlaylist.
					loadedPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcaster.sendBroadcast(broadcastIntent); // lgtm [java/android/sensitive-broadcast]
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// This local snapshot shadows the static field, so the whole expansion uses one
				// playlist even if the slot is replaced meanwhile.
				final Playlist loadedPlaylist = Audio446940_PlaylistManager.loadedPlaylist;
				if (loadedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = loadedPlaylist.id;
				// Each ID defaults to 0; all four must name string-array resources, because
				// getStringArray throws for an ID that doesn't.
				final int res_ID_files = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int res_ID_titles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int res_ID_desc = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int res_ID_track_types = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns saving off here; a missing (null) filename passes this
				// test, but savePlaylist then rejects it and reports ERROR_SAVING.
				final boolean saveAfterExpanding =
						!"".equals(filename)
								&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				Playlist expandedPlaylist = null;

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, loadedPlaylist.id);
				} else if (loadedPlaylist != null) {
					final Resources res = getResources();
					if (res != null) {
						expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
						if (expander != null) {
							final String[] files = res.getStringArray(res_ID_files);
							final String[] titles = res.getStringArray(res_ID_titles);
							final String[] desc = res.getStringArray(res_ID_desc);
							final String[] track_types = res.getStringArray(res_ID_track_types);

							final Playlist.PlaylistExpander playlistExpander = expander;
							playlistExpander.author = loadedPlaylist.author;
							playlistExpander.imageUrl = loadedPlaylist.imageUrl;
							playlistExpander.description = loadedPlaylist.description;
							playlistExpander.link = loadedPlaylist.link;

							expandedPlaylist = playlistExpander.setTracks(files, titles, desc, track_types).expand();
						}
					}
				}
				// expand() can return early when onStartCommand or onDestroy cancels the expander,
				// so that is checked before judging the result.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if(expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told first; the static slot is then replaced so a later
					// ACTION_SAVE writes the expanded version.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						Audio446940_PlaylistManager.loadedPlaylist = expandedPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcaster.sendBroadcast(broadcastIntent); // lgtm [java/android/sensitive-broadcast]
					}
					if(saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// SAVING is set before any work so that onDestroy leaves the loader running.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = loadedPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Ignore ACTION_CANCEL as already handled in onStartCommand
			}
		}
	}

	/**
	 * Returns null on every failure, with the status telling why: NOT_FOUND, ERROR_LOADING or
	 * STALE; on cancel the status stays LOADING and the caller sets CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// A max age of zero or less turns the age check off.
				final boolean checkAge = maxAgeMillis > 0;
				// The clock is read before loading, so time spent reading the file doesn't count
				// toward the playlist's age.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					if (!loader.isCancelled()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}
				final long ageMillis = now - loader.timestamp;
				// With maxAgeMillis 3,600,000 and a timestamp 1,800,000 ms before now, age is
				// 1,800,000 and the playlist is kept; a timestamp later than now gives a negative
				// age and counts as stale.
				if (checkAge && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				final Playlist playlist = loader.toPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told only about playlists that passed the age check.
				AudioService.onPlaylistLoaded(playlist);
				return playlist;
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
				return null;
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				return null;
			}
		}
		return null;
	}

	/**
	 * Each path ends either with SAVED and a PLAYLIST_SAVED broadcast or with ERROR_SAVING and an
	 * ERROR broadcast; a null playlist or a null or empty filename goes straight to the error.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field with one wrapping the playlist, which is the loader
			// onDestroy then checks.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit() writes synchronously, so another component calling readStatus right after sees the
	 * new value.
	 */
	private void setStatus(PlaylistStatus s) {
		status = s;
		storeStatus(STATUS, s);
	}
	private void storeStatus(String key, PlaylistStatus value) {
		SharedPreferences settings =
				getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when nothing is stored; valueOf throws if the stored name matches no
	 * PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences settings =
				context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains(STATUS)) {
				status = PlaylistStatus.valueOf(
						settings.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static Intent createLoadIntent(Context context, String playlistFilename) {
		// An explicit intent naming this service, so it is delivered to onHandleIntent as
		// ACTION_LOAD.
		final Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio446940_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, playlistFilename);

		// A max age of 0 disables the staleness check
		loadIntent.putExtra(Audio446940_PlaylistManager.EXTRA_MAX_AGE_MILLIS, 0L);
		return loadIntent;
	}

	private void broadcastSaved(String filename) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(broadcastIntent); // lgtm [java/android/sensitive-broadcast]
	}

	/**
	 * Sends the status in effect at call time; filename and playlist ID are added only when
	 * non-null, so receivers must check for them.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent); // lgtm [java/android/sensitive-broadcast]
	}

}
