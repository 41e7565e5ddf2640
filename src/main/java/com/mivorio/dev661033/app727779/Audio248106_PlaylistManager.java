/*
 * Loads, expands and saves one playlist on the IntentService worker thread, keeping the latest
 * result in a static slot that other components read. onHandleIntent runs LOAD through
 * loadPlaylist, EXPAND through a Playlist.PlaylistBuilder fed by four string-array resources, and
 * SAVE (or EXPAND with the save flag) through savePlaylist. Each step records its PlaylistStatus
 * in the volatile field and in private shared preferences, so readStatus and the static is*
 * helpers can report progress to other contexts. Results go out as local broadcasts. CANCEL is
 * caught in onStartCommand on the main thread, because onHandleIntent takes queued intents only
 * after the current one finishes.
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

public class Audio248106_PlaylistManager extends IntentService
{
	/**
	 * Shared by all instances. It is replaced only after a successful load or expansion, and
	 * EXPAND and SAVE read it as their input, so a SAVE before any load passes null and ends in
	 * ERROR_SAVING.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
	 * Nothing in this class sets it back to false.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Both hold the work in progress so the main thread can cancel it from onStartCommand or
	 * onDestroy. Each load or save replaces playlistFile with a new object.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistBuilder playlistExpander;

	// Status of asynchronous tasks
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Obtained in onCreate. Every broadcast helper uses it, so none may run before onCreate.
	 */
	private LocalBroadcastManager broadcastManager;
    
    public Audio248106_PlaylistManager()
    {
        super("Audio248106_PlaylistManager");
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
	public void onCreate()
	{
		super.onCreate();
		
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// A file is not cancelled while status is SAVING, so teardown does not interrupt a save in
		// progress.
		if ((status != PlaylistStatus.SAVING) && (playlistFile != null)
				&& (playlistFile.isReading() || playlistFile.isRunning()))
		{
			// Stop the file from loading any further
			playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
		}
		if ((playlistExpander != null) && (playlistExpander.isRunning() || playlistExpander.isPending()))
		{
			// Tell expander to stop
			playlistExpander.cancel();
		}
		
		// Called after the cancel requests so they reach the running work before the superclass
		// finishes tearing down the service.
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			// This check runs on the main thread as soon as the intent arrives. In onHandleIntent
			// it would wait behind the load or expand it is meant to stop.
			if ("com.mivorio.dev661033.app727779.Audio248106.PlaylistManager.action.CANCEL".equals(intent.getAction()))
			{
				// Set cancelled flag
				this.cancelled = true;
				
				if (playlistFile != null)
				{
					// Stop the file from loading any further
					playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
				}
				
				if (playlistExpander != null)
				{
					// Tell expander to stop
					playlistExpander.cancel();
				}
				
				// Stop the service as well
				stopSelf();
			}
		}
		
		// Every intent, CANCEL included, is still queued to the superclass, which is why
		// onHandleIntent has an empty CANCEL branch.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("com.mivorio.dev661033.app727779.Audio248106.PlaylistManager.action.LOAD".equals(action))
			{
				// Set before any work, so isBusy reports true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.mivorio.dev661033.app727779.PlaylistManager.extra.FILENAME");
				// Without the extra, the maximum age is 86400000 ms (24 hours). createLoadIntent
				// passes 0, which turns off the staleness test in loadPlaylist.
				long maxAgeLocal = intent.getLongExtra("com.mivorio.dev661033.app727779.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if ((filename != null) && !"".equals(filename))
				{
					// loadPlaylist leaves the status at STALE, FRESH, NOT_FOUND or ERROR_LOADING,
					// or at LOADING if the file read was cancelled.
					Playlist playlist = loadPlaylist(filename, maxAgeLocal);
					// If we were cancelled, don't broadcast we're done loading
					if (this.cancelled
							|| ((playlistFile != null) && playlistFile.isCancelled())
							|| ((playlistExpander != null) && playlistExpander.isCancelled()))
					{
						// Cancellation wins even if a playlist was read. currentPlaylist is then
						// left unchanged, although loadPlaylist may already have passed the
						// playlist to AudioService.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(filename, null);
						return;
					}
					else
					{
						// If the playlist loaded the data successfully, broadcast message!
						if (playlist != null)
						{
							if (playlist != null)
							{
								// Let clients know we just loaded this playlist!
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.mivorio.dev661033.app727779.Audio248106.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The current playlist is replaced before the broadcast is sent,
								// so a receiver calling getCurrentPlaylist sees the new playlist.
								setCurrentPlaylist(playlist);
								broadcastIntent.putExtra("com.mivorio.dev661033.app727779.PlaylistManager.extra.FILENAME", filename);
								broadcastIntent.putExtra("com.mivorio.dev661033.app727779.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
							return;
						}
						else
						{
							// The playlist could not be loaded
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev661033.app727779.Audio248106.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
							broadcastIntent.putExtra("com.mivorio.dev661033.app727779.PlaylistManager.extra.STATUS", status.name());
							broadcastIntent.putExtra("com.mivorio.dev661033.app727779.PlaylistManager.extra.FILENAME", filename);
							broadcastManager.sendBroadcast(broadcastIntent);
							return;
						}
					}
				}
				else
				{
					// Reached for a null or empty filename. The error broadcast then carries the
					// status and, if it is non-null, the filename.
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
					return;
				}
			}
			else if ("com.mivorio.dev661033.app727779.Audio248106.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// If nothing has been loaded, this is null and control drops to the
				// ERROR_EXPANDING broadcast at the end of this branch, which carries no filename
				// or id.
				Playlist playlistToExpand = Audio248106_PlaylistManager.getCurrentPlaylist();
				if (playlistToExpand != null)
				{
					Playlist playlist = null;
					String playlistId = playlistToExpand.id;
					// Each of the four extras must name a string-array resource. A missing extra
					// gives 0, which getStringArray cannot resolve, so it throws
					// Resources.NotFoundException.
					int filesResourceId = intent.getIntExtra("com.mivorio.dev661033.app727779.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResourceId = intent.getIntExtra("com.mivorio.dev661033.app727779.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResourceId = intent.getIntExtra("com.mivorio.dev661033.app727779.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResourceId = intent.getIntExtra("com.mivorio.dev661033.app727779.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.mivorio.dev661033.app727779.PlaylistManager.extra.FILENAME");
					// Saving needs both a non-empty filename and the flag. A null filename passes
					// this test, but savePlaylist then rejects it with ERROR_SAVING.
					boolean savePlaylist = (!"".equals(filename)
							&& intent.getBooleanExtra("com.mivorio.dev661033.app727779.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					// The flag is checked only before building. A cancel that arrives during
					// addTracks or build is caught by the isCancelled test on the expander below.
					if (!this.cancelled)
					{
						if (playlistToExpand != null)
						{
							Resources r = getResources();
							if (r != null)
							{
								// Use PlaylistBuilder to expand the current playlist
								playlistExpander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.title);
								if (playlistExpander != null)
								{
									String[] files = r.getStringArray(filesResourceId);
									String[] titles = r.getStringArray(titlesResourceId);
									String[] descriptions = r.getStringArray(descriptionsResourceId);
									String[] trackTypes = r.getStringArray(trackTypesResourceId);
									// Copy any attributes relating to the expanded playlist
									playlistExpander.description = playlistToExpand.description;
									playlistExpander.link = playlistToExpand.link;
									playlistExpander.author = playlistToExpand.author;
									playlistExpander.imageUrl = playlistToExpand.imageUrl;
									// The new playlist keeps the original id and title from the
									// builder constructor and the description, link, author and
									// image URL copied above. Its tracks come from the four
									// arrays.
									playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlistToExpand.id);
						return;
					}
					if (playlistExpander != null && playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlistId);
						return;
					}
					// Null when getResources returned null, and then the status becomes
					// ERROR_EXPANDING.
					if (playlist != null)
					{
						// The order is: status, then AudioService, then the current playlist and
						// broadcast, and the save last. A failed save therefore sets ERROR_SAVING
						// after EXPANDED has already been broadcast.
						setStatus(PlaylistStatus.EXPANDED);
						// Let the audio service know about the expanded playlist
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null)
						{
							// Let other modules know the playlist has been expanded
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev661033.app727779.Audio248106.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							broadcastIntent.putExtra("com.mivorio.dev661033.app727779.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						if (savePlaylist)
						{
							// This moves the persisted status on to SAVING and then SAVED or
							// ERROR_SAVING, so readers no longer see EXPANDED.
							savePlaylist(playlist, filename);
						}
						return;
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendErrorBroadcast(null, playlistId);
						return;
					}
				}
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				sendErrorBroadcast(null, null);
				return;
			}
			else if ("com.mivorio.dev661033.app727779.Audio248106.PlaylistManager.action.SAVE".equals(action))
			{
				Playlist playlistToSave = Audio248106_PlaylistManager.getCurrentPlaylist();
				// SAVING also stops onDestroy from cancelling the playlistFile that savePlaylist
				// creates.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.mivorio.dev661033.app727779.PlaylistManager.extra.FILENAME");
				savePlaylist(playlistToSave, filename);
			}
			else if ("com.mivorio.dev661033.app727779.Audio248106.PlaylistManager.action.CANCEL".equals(action))
			{
				// Handled in onStartCommand
			}
		}
	}

	/**
	 * Returns a playlist only when the file loads, is not cancelled, has not failed and is fresh.
	 * Otherwise it returns null with the reason left in status. Example: with maxAgeLocal 86400000
	 * and a file written 25 hours ago, age is 90000000, which exceeds the limit, so the status is
	 * STALE and null is returned. A timestamp in the future gives a negative age and is also
	 * stale. A maxAgeLocal of zero or less accepts any age.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeLocal)
	{
		// Read the file from local storage
		playlistFile = new Playlist.PlaylistFile();
		Playlist playlist = null;
		if (playlistFile != null)
		{
			try
			{
				// Taken before reading, so time spent loading the file does not count toward its
				// age.
				long now = System.currentTimeMillis();
				playlistFile.load(this, filename);

				// If loading wasn't cancelled and had no errors,
				// decide whether the file is still fresh
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed())
				{
					long age = now - playlistFile.timestamp;
					// A file older than the maximum age is stale
					if ((maxAgeLocal > 0) && ((age < 0) || (age > maxAgeLocal)))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						// Read entities from file and create playlist
						playlist = playlistFile.createPlaylist(this);
						// If the load was cancelled without failing, neither branch runs, so the
						// status stays LOADING and null is returned for the caller's cancel check.
						setStatus(PlaylistStatus.FRESH);
						
						// Let the audio service know about the loaded playlist
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (playlistFile.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException fnfe)
			{
				// That's to be expected, just set status
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe)
			{
				// Covers I/O failures other than FileNotFoundException. That subclass is caught by
				// the earlier clause, so it must stay listed first.
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * A null playlist or a null or empty filename goes straight to ERROR_SAVING and an error
	 * broadcast. A successful save sets SAVED and sends PLAYLIST_SAVED. An IOException falls
	 * through to the same error path.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if ((playlist != null) && (filename != null) && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistFile(playlist);
			if (playlistFile != null)
			{
				try
				{
					playlistFile.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					sendSavedBroadcast(filename);
					// Returning here skips the error status and broadcast below.
					return;
				}
				catch (IOException ioe)
				{
					ioe.printStackTrace();
					// Continue on by setting error state below
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendErrorBroadcast(filename, null);
	}

	/**
	 * The field is what sendErrorBroadcast and onDestroy read. The preference lets readStatus
	 * report the status from other contexts.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		writeStatusPref("STATUS", status);
	}
	
	private void writeStatusPref(String key, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev661033.app727779.Audio248106.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				// commit writes synchronously. Every setStatus call comes from the onHandleIntent
				// path on the worker thread, so the wait does not block the main thread.
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when no status has been written yet. valueOf throws IllegalArgumentException
	 * if the stored name is not a PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		// Default to unknown status
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev661033.app727779.Audio248106.PlaylistManager", Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains("STATUS"))
		{
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		return (Audio248106_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * SAVING does not count as busy here, but isSavingOrExpanding does count it.
	 */
	static boolean isBusy(ContextWrapper context)
	{
		// True while loading or expanding
		PlaylistStatus status = Audio248106_PlaylistManager.readStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = Audio248106_PlaylistManager.readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent("com.mivorio.dev661033.app727779.Audio248106.PlaylistManager.action.LOAD", null,
				context, Audio248106_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev661033.app727779.PlaylistManager.extra.FILENAME", filename);
		// Zero disables the staleness test, so a playlist loaded through this intent is accepted
		// whatever its age.
		intent.putExtra("com.mivorio.dev661033.app727779.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	private void sendSavedBroadcast(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev661033.app727779.Audio248106.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev661033.app727779.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * The STATUS extra comes from the status field, so each caller calls setStatus first. The
	 * filename and playlist id are added only when they are non-null.
	 */
	private void sendErrorBroadcast(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev661033.app727779.Audio248106.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev661033.app727779.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
		{
			intent.putExtra("com.mivorio.dev661033.app727779.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null)
		{
			intent.putExtra("com.mivorio.dev661033.app727779.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Every action and broadcast name in this class starts with this string. The extra keys use a
	 * different prefix.
	 */
	public static String getActionPrefix()
	{
		return "com.mivorio.dev661033.app727779.Audio248106.PlaylistManager.";
	}
	
}
