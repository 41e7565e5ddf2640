/*
 * Runs playlist loading, expansion and saving as queued background jobs and reports each outcome
 * as a local broadcast. Each job sets a status that is kept in a field and in private shared
 * preferences, so other components can poll it through readStatus and the is* helpers. Loading
 * reads a playlist file and accepts it only if it is fresh enough; expansion builds a fuller
 * playlist from string-array resources and can then save it. A successful load or expansion
 * replaces the static currentPlaylist before its broadcast goes out. A CANCEL intent is caught in
 * onStartCommand and flags whichever job is running.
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

public class Audio247292_PlaylistManager extends IntentService {
    /**
     * Static, so it is shared with callers outside the service and outlives any one service
     * instance. It is the input to EXPAND and SAVE, and finishLoad and finishExpand replace it.
     */
    private static Playlist currentPlaylist;
	/**
	 * Written on the worker thread and read in onDestroy, which runs on the main thread, hence
	 * volatile; this also applies to loader, expander and cancelled.
	 */
	private volatile PlaylistStatus status;
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set once a CANCEL arrives and never cleared, so every later job on the same instance reports
     * itself cancelled.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcaster;


    public Audio247292_PlaylistManager() {
        super("Audio247292_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
    }

    static void setCurrentPlaylist (Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here rather than in the constructor because the service has no usable context
        // until onCreate.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
		// A SAVING status means loader is the writer created by savePlaylist, so it is left alone
		// and the write can finish.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistFile.State.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // CANCEL is handled here on the main thread because onHandleIntent runs queued intents one
        // at a time; waiting there would make it run only after the current job had ended.
        if ((intent != null) && ("com.mivorio.dev661033.app727779.Audio247292.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
            cancelled = true;

            if (loader != null) {
                loader.state = Playlist.PlaylistFile.State.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            stopSelf();
        }

        // The CANCEL intent is still queued by the superclass, but onHandleIntent does nothing
        // with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();

            if ("com.mivorio.dev661033.app727779.Audio247292.PlaylistManager.action.LOAD".equals(action)) {
				updateStatus(PlaylistStatus.LOADING);
				
                String fileName = intent.getStringExtra("com.mivorio.dev661033.app727779.PlaylistManager.extra.FILENAME");
                // Zero or a negative value here disables the age check in loadPlaylist;
                // createLoadIntent always passes 0.
                long maxAgeMilliseconds = intent.getLongExtra("com.mivorio.dev661033.app727779.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);  // 1 day

                if ((fileName == null) || ("".equals(fileName))) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, (String)null);					
					return;
				}

                // Returns null when the file is missing, stale, failed or cancelled; loadPlaylist
                // has already set the matching status.
                Playlist playlist = loadPlaylist(fileName, maxAgeMilliseconds);
				
                // Cancellation is checked before the result so a playlist read just before a
                // cancel is dropped rather than published.
                if (cancelled  || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled()))) {
					updateStatus(PlaylistStatus.CANCELLED_LOADING);					
					broadcastError(fileName, (String)null);
                } else {
					if (playlist != null) {
						finishLoad(playlist, fileName);
					} else {
						// Gets here for NOT_FOUND, STALE and ERROR_LOADING; the broadcast carries
						// that status so receivers can tell them apart.
						broadcastNotLoaded(fileName);
					}
				}
            } else if ("com.mivorio.dev661033.app727779.Audio247292.PlaylistManager.action.EXPAND".equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				
                Playlist expanded = null;
                // Read once so the whole job works on one playlist even if setCurrentPlaylist is
                // called meanwhile.
                Playlist unexpanded = currentPlaylist;

                if (unexpanded == null) {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String)null, (String)null);
					return;
                }

				// Kept apart so the error broadcasts at the end can name the playlist whichever
				// branch ran.
				String playlistId = unexpanded.id;

                int filesResId = intent.getIntExtra("com.mivorio.dev661033.app727779.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.mivorio.dev661033.app727779.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.mivorio.dev661033.app727779.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.mivorio.dev661033.app727779.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String fileName = intent.getStringExtra("com.mivorio.dev661033.app727779.PlaylistManager.extra.FILENAME");
                // Saving happens only when the SAVE_AFTER_EXPANDING extra is true and the name is
                // not empty; savePlaylist rejects a null name with ERROR_SAVING.
                boolean saveAfterExpanding = ( ! "".equals(fileName) && intent.getBooleanExtra("com.mivorio.dev661033.app727779.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                if (cancelled) {
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);					
					broadcastError((String)null, unexpanded.id);
                } else if (unexpanded != null) {
                    Resources resources = getResources();

                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(unexpanded.id, unexpanded.title);

                        if (expander != null) {
                            // The four arrays are read from whatever resource ids the caller
                            // supplied, with 0 as the default when an extra is missing.
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            expander.author = unexpanded.author;
                            expander.imageUrl = unexpanded.imageUrl;
                            expander.description = unexpanded.description;
                            expander.category = unexpanded.category;

                            // The expander is stored in a field before this long step so a CANCEL
                            // arriving now can reach it.
                            expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Cancelled takes precedence over a built result, so a playlist built just as the
                // cancel arrived is discarded.
                if ((expander != null) && (expander.isCancelled())) {
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);					
					broadcastError((String)null, playlistId);
                } else if (expanded != null) {
					updateStatus(PlaylistStatus.EXPANDED);					
					// Called with the expanded playlist, before finishExpand replaces
					// currentPlaylist.
					AudioService.onPlaylistExpanded(expanded);
					
					finishExpand(expanded);
					if (saveAfterExpanding) {
						savePlaylist(expanded, fileName);
					}
                } else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String)null, playlistId);					
                }
            } else if ("com.mivorio.dev661033.app727779.Audio247292.PlaylistManager.action.SAVE".equals(action)) {
				updateStatus(PlaylistStatus.SAVING);
				
				String fileName = intent.getStringExtra("com.mivorio.dev661033.app727779.PlaylistManager.extra.FILENAME");

				// Saves whatever is current at the time this intent is handled, which may differ
				// from when it was sent.
				savePlaylist(currentPlaylist, fileName);				
            } else if ("com.mivorio.dev661033.app727779.Audio247292.PlaylistManager.action.CANCEL".equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    /**
     * The reader is put in the loader field before reading so onDestroy and CANCEL can flag it
     * mid-read.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMilliseconds) {
        loader = new Playlist.PlaylistFile();
		
		Playlist playlist = null;

        if (loader != null) {
            try {
                // Taken before the read so the age is measured from when the load started.
                long now = System.currentTimeMillis();
                loader.read(this, fileName);
				
                if (( ! loader.isCancelled()) && ( ! loader.hasFailed())) {
                    long ageMilliseconds = now - loader.timestamp;

                    // Example: a file stamped two days ago with the default limit gives age
                    // 172800000 ms, above 86400000, so STALE and null. A timestamp in the future
                    // gives a negative age and is also stale unless the limit is zero or less.
                    if ((maxAgeMilliseconds <= 0L) || ((ageMilliseconds >= 0L) && (ageMilliseconds <= maxAgeMilliseconds))) {
						playlist = loader.toPlaylist(this);
						updateStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
                    } else {
						updateStatus(PlaylistStatus.STALE);
					}
                } else if (loader.hasFailed()) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
				// Caught before IOException because it is a subclass; this keeps a missing file
				// apart from a read error.
				updateStatus(PlaylistStatus.NOT_FOUND);					
            } catch (IOException e) {
                e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);					
            }
        }

        return playlist;
    }
	
	/**
	 * Shared by SAVE and by EXPAND with saving; it sends its own SAVED or ERROR broadcast.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if ((playlist == null) || (fileName == null) || ("".equals(fileName))) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, (String)null);
			return;
		}

		updateStatus(PlaylistStatus.SAVING);
		
		// Reuses the loader field so onDestroy can see, through the SAVING status, that this
		// writer must not be cancelled.
		loader = new Playlist.PlaylistFile(playlist);

		if (loader != null) {
			try {
				loader.write(this, fileName);

				updateStatus(PlaylistStatus.SAVED);
				broadcastSaved(fileName);
			} catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(fileName, (String)null);
			}
		}
	}	

    private void finishLoad(Playlist playlist, String playlistFileName) {
        if (playlist != null) {
            Intent broadcastIntent = new Intent();				

            broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

            // Set before the broadcast is sent, so a receiver calling getCurrentPlaylist gets the
            // new playlist; finishExpand does the same.
            currentPlaylist = playlist;

            broadcastIntent.putExtra("com.mivorio.dev661033.app727779.PlaylistManager.extra.FILENAME", playlistFileName);
            broadcastIntent.putExtra("com.mivorio.dev661033.app727779.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcaster.sendBroadcast(broadcastIntent);
        }
	}		

    private void finishExpand(Playlist playlist) {
        if (playlist != null) {
            Intent broadcastIntent = new Intent();				

            broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

            currentPlaylist = playlist;

            broadcastIntent.putExtra("com.mivorio.dev661033.app727779.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcaster.sendBroadcast(broadcastIntent);
		}			
		
		}

    /**
     * The action is the prefix plus action.LOAD, so it matches the LOAD branch of onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent result = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio247292_PlaylistManager.class);
        result.putExtra("com.mivorio.dev661033.app727779.PlaylistManager.extra.FILENAME", fileName);
		// Zero turns off the freshness check, so a file of any age is accepted.
		result.putExtra("com.mivorio.dev661033.app727779.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return result;
    }

    /**
     * The field feeds the broadcast extras; the preference lets other components read the status
     * through readStatus.
     */
    private void updateStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		writeStatusPref("STATUS", newStatus);
	}

	private void writeStatusPref(String key, PlaylistStatus value) {
		SharedPreferences appPrefs = getSharedPreferences("com.mivorio.dev661033.app727779.Audio247292.PlaylistManager", Context.MODE_PRIVATE);
		
		if (appPrefs != null) {
			SharedPreferences.Editor prefEdit = appPrefs.edit();
			
			if (prefEdit != null) {
				prefEdit.putString(key, value.name());
				// commit writes synchronously, so the stored status is updated before this job
				// moves on and readStatus sees the latest step.
				prefEdit.commit();
			}
		}				
	}
    	
	/**
	 * Returns UNKNOWN when no job has ever stored a status; otherwise the last status any job
	 * stored, even after the service has stopped.
	 */
	static PlaylistStatus readStatus (ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences appPrefs = context.getSharedPreferences("com.mivorio.dev661033.app727779.Audio247292.PlaylistManager", Context.MODE_PRIVATE);
		
		if (appPrefs != null) {
			if (appPrefs.contains("STATUS")) {															
					result = PlaylistStatus.valueOf(appPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}															
		}
		
		return result;		
	}
	 
    static boolean isExpanding (ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
    /**
     * Reads the stored status, so it reports LOADING or EXPANDING left behind by a job that never
     * reached a final status.
     */
    static boolean isLoadingOrExpanding (ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
    static boolean isSavingOrExpanding (ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}	
	
    private void broadcastSaved(String playlistFileName) {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev661033.app727779.PlaylistManager.extra.FILENAME", playlistFileName);
		
        broadcaster.sendBroadcast(broadcastIntent);
    }	
	
	private void broadcastNotLoaded (String playlistFileName) {
		Intent broadcastIntent = new Intent();

		broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status set by loadPlaylist, such as STALE or NOT_FOUND, so the receiver
		// knows why nothing was loaded.
		broadcastIntent.putExtra("com.mivorio.dev661033.app727779.PlaylistManager.extra.STATUS", status.name());
		broadcastIntent.putExtra("com.mivorio.dev661033.app727779.PlaylistManager.extra.FILENAME", playlistFileName);

		broadcaster.sendBroadcast(broadcastIntent);
    }
	
	/**
	 * Extras that are null are left out, so receivers must check for FILENAME and PLAYLIST_ID
	 * before use; STATUS is always present.
	 */
	private void broadcastError (String playlistFileName, String playlistId) {
		Intent broadcastIntent = new Intent();
        String errorBroadcastAction = getActionPrefix() + "broadcast.ERROR";

        broadcastIntent.setAction(errorBroadcastAction);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev661033.app727779.PlaylistManager.extra.STATUS", status.name());
		if (playlistFileName != null) {
			broadcastIntent.putExtra("com.mivorio.dev661033.app727779.PlaylistManager.extra.FILENAME", playlistFileName);
		}
		if (playlistId != null) {			
			broadcastIntent.putExtra("com.mivorio.dev661033.app727779.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		
		broadcaster.sendBroadcast(broadcastIntent);
	}

    /**
     * Used to build every broadcast action and the intent from createLoadIntent; it matches the
     * start of the literal action strings checked in onStartCommand and onHandleIntent.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev661033.app727779.Audio247292.PlaylistManager.";
    }
}
