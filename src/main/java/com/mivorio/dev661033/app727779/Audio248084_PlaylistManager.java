/*
 * An IntentService that loads, expands and saves playlists on its worker thread, reports each
 * outcome as a local broadcast, and writes its status to shared preferences so the static helpers
 * can read it from elsewhere. LOAD reads a file through a PlaylistFile, rejects it if too old, and
 * makes the result the shared current playlist. EXPAND takes that current playlist as a template
 * and builds a full track list from four string-array resources with a PlaylistBuilder. It then
 * hands the result to AudioService, makes it current and can save it. SAVE writes the current
 * playlist. CANCEL is acted on in onStartCommand, on the main thread, by flagging the service and
 * cancelling whatever loader or expander is active.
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

public class Audio248084_PlaylistManager extends IntentService {

    /**
     * Shared by every instance: LOAD and EXPAND replace it on success, EXPAND reads it as its
     * template, and SAVE writes it out.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread; it mirrors the last value passed to setStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent; checked after a load and before an expansion starts.
     */
    private volatile boolean cancelled;
    /**
     * Holds the PlaylistFile of the latest read or write, so the main thread can mark it
     * CANCELLED.
     */
    private volatile Playlist.PlaylistFile loader;
    /**
     * Holds the builder of the latest expansion, so a CANCEL can call cancel() on it while it
     * runs.
     */
    private volatile Playlist.PlaylistBuilder expander;

    private LocalBroadcastManager broadcaster;

    static void setCurrentPlaylist(Playlist list) {
        currentPlaylist = list;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Every action and broadcast string in this class begins with this prefix; the extra keys use
     * a different one.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev661033.app727779.Audio248084.PlaylistManager.";
    }

    public Audio248084_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio248084_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While status is SAVING the loader is writing, so it is left alone; otherwise a pending
        // or running read is marked CANCELLED.
        if (this.status != PlaylistStatus.SAVING) {
            if ((this.loader != null) && (this.loader.isPending() || this.loader.isRunning())) {
                this.loader.state = Playlist.PlaylistFile.State.CANCELLED;
            }
        }
        if ((this.expander != null) && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a CANCEL reaches a load or
        // expansion that is still running on the worker. The intent still goes to super and later
        // reaches onHandleIntent, where CANCEL does nothing.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev661033.app727779.Audio248084.PlaylistManager.action.CANCEL".equals(action)) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistFile.State.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev661033.app727779.Audio248084.PlaylistManager.action.LOAD".equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev661033.app727779.PlaylistManager.extra.FILENAME");
                // If the extra is absent, the default of 86400000 ms (24 hours) applies.
                // createLoadIntent passes 0, which turns off the age check in loadPlaylist.
                final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev661033.app727779.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // A null or empty name gives ERROR_LOADING. The error broadcast carries an empty
                // name but leaves out a null one.
                if ((filename == null) || ("".equals(filename))) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.sendErrorBroadcast(filename, null);
                }
                else {
                    final Playlist loadedPlaylist = this.loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked first, so a cancelled load reports CANCELLED_LOADING
                    // even if a playlist came back.
                    if ((this.cancelled)
                    || ((this.loader != null) && this.loader.isCancelled())
                    || ((this.expander != null) && this.expander.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.sendErrorBroadcast(filename, null);
                    }
                    else if (loadedPlaylist == null) {
                        // The broadcast carries the status that loadPlaylist left, such as STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        final Intent msgIntent = new Intent();
                        msgIntent.setAction("com.mivorio.dev661033.app727779.Audio248084.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        msgIntent.putExtra("com.mivorio.dev661033.app727779.PlaylistManager.extra.STATUS", this.status.name());
                        msgIntent.putExtra("com.mivorio.dev661033.app727779.PlaylistManager.extra.FILENAME", (String) filename);
                        this.broadcaster.sendBroadcast(msgIntent);
                    }
                    else if (loadedPlaylist != null) {
                        final Intent msgIntent = new Intent();
                        msgIntent.setAction("com.mivorio.dev661033.app727779.Audio248084.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist becomes current before the broadcast is sent, so receivers
                        // that call getCurrentPlaylist see it.
                        Audio248084_PlaylistManager.setCurrentPlaylist(loadedPlaylist);
                        msgIntent.putExtra("com.mivorio.dev661033.app727779.PlaylistManager.extra.FILENAME", (String) filename);
                        msgIntent.putExtra("com.mivorio.dev661033.app727779.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                        this.broadcaster.sendBroadcast(msgIntent);
                    }
                }
            }
            else if ("com.mivorio.dev661033.app727779.Audio248084.PlaylistManager.action.EXPAND".equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // EXPAND needs a current playlist, set by an earlier LOAD or by
                // setCurrentPlaylist; without one it fails with no filename or id in the error.
                final Playlist template = Audio248084_PlaylistManager.getCurrentPlaylist();
                if (template == null) {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.sendErrorBroadcast(null, null);
                    return;
                }
                final String playlistId = template.id;
                // Callers must supply all four ids. The default 0 is not a valid resource id, so
                // getStringArray would throw Resources.NotFoundException.
                final int filesResId = intent.getIntExtra("com.mivorio.dev661033.app727779.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra("com.mivorio.dev661033.app727779.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId = intent.getIntExtra("com.mivorio.dev661033.app727779.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent.getIntExtra("com.mivorio.dev661033.app727779.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String savePlaylistFilename = intent.getStringExtra("com.mivorio.dev661033.app727779.PlaylistManager.extra.FILENAME");
                // Saving happens only when the flag is set and the name is not empty. A null name
                // gets past this check, and savePlaylist then reports ERROR_SAVING.
                final boolean savePlaylist = (("".equals(savePlaylistFilename)) ? false :
                        intent.getBooleanExtra("com.mivorio.dev661033.app727779.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                final Playlist loadedPlaylist;
                if (this.cancelled) {
                    loadedPlaylist = null;
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.sendErrorBroadcast(null, playlistId);
                } else if (template != null) {
                    Resources r = this.getResources();
                    if (r != null) {
                        // The builder goes into the field before building, so a CANCEL on the main
                        // thread can reach it while withTracks or build runs.
                        this.expander = new Playlist.PlaylistBuilder(template.id, template.title);
                        if (this.expander == null) {
                            loadedPlaylist = null;
                        }
                        else {
                            final String[] files = r.getStringArray(filesResId);
                            final String[] titles = r.getStringArray(titlesResId);
                            final String[] descriptions = r.getStringArray(descriptionsResId);
                            final String[] trackTypes = r.getStringArray(trackTypesResId);
                            // The expanded list inherits the template's author, image, description
                            // and link.
                            this.expander.author = template.author;
                            this.expander.imageUrl = template.imageUrl;
                            this.expander.description = template.description;
                            this.expander.link = template.link;
                            loadedPlaylist = this.expander.withTracks(files, titles, descriptions,
                                    trackTypes).build();
                        }
                    }
                    else loadedPlaylist = null;
                }
                else loadedPlaylist = null;
                // A cancelled builder takes priority over any result it produced.
                if ((this.expander != null) && this.expander.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.sendErrorBroadcast(null, playlistId);
                }
                else if (loadedPlaylist != null) {
                    this.setStatus(PlaylistStatus.EXPANDED);
                    // The service is passed the expanded playlist, before the current playlist is replaced.
                    AudioService.onPlaylistExpanded(loadedPlaylist);
                    if (loadedPlaylist != null) {
                        final Intent msgIntent = new Intent();
                        msgIntent.setAction("com.mivorio.dev661033.app727779.Audio248084.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist is replaced only after AudioService has seen the
                        // expanded one.
                        Audio248084_PlaylistManager.setCurrentPlaylist(loadedPlaylist);
                        msgIntent.putExtra("com.mivorio.dev661033.app727779.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                        this.broadcaster.sendBroadcast(msgIntent);
                    }
                    // Status then moves from EXPANDED to SAVING and ends as SAVED or ERROR_SAVING.
                    if (savePlaylist) {
                        this.savePlaylist(loadedPlaylist, savePlaylistFilename);
                    }
                }
                else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.sendErrorBroadcast(null, playlistId);
                }
            }
            else if ("com.mivorio.dev661033.app727779.Audio248084.PlaylistManager.action.SAVE".equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current; a null playlist or missing name gives
                // ERROR_SAVING.
                this.savePlaylist(Audio248084_PlaylistManager.getCurrentPlaylist(), intent.getStringExtra("com.mivorio.dev661033.app727779.PlaylistManager.extra.FILENAME"));
            }
            else if ("com.mivorio.dev661033.app727779.Audio248084.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand()
            }
        }
    }

    /**
     * Returns a playlist only if the read was neither cancelled nor failed and the file is fresh
     * enough; otherwise it returns null and sets the status. Example: maxAgeMillis 86400000 and a
     * timestamp 90000000 ms before now give an age of 90000000, which is over the limit, so the
     * status is STALE and the result null. A timestamp in the future gives a negative age and is
     * also STALE; a maxAgeMillis of 0 or less skips the check.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist loadedPlaylist = null;
        this.loader = new Playlist.PlaylistFile();
        if (this.loader != null) {
            try {
                // The time is taken before the read, so the time spent reading does not count
                // toward the age.
                final long currentTimeMillis = System.currentTimeMillis();
                this.loader.read(this, filename);
                // A cancelled read leaves the status at LOADING and returns null; a failed one sets
                // ERROR_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long age = currentTimeMillis - loader.timestamp;
                    if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        loadedPlaylist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told while status is FRESH, before onHandleIntent makes
                        // this playlist current.
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    /**
     * The loader field is replaced with a PlaylistFile wrapping the playlist. Because status is
     * already SAVING, onDestroy will not mark this write cancelled.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.sendErrorBroadcast(filename, null);
        }
        else {
            this.setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistFile(playlist);
            if (this.loader == null) {
                return;
            }
            else {
                try {
                    this.loader.write(this, filename);
                    this.setStatus(PlaylistStatus.SAVED);
                    this.sendSavedBroadcast(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    this.setStatus(PlaylistStatus.ERROR_SAVING);
                    this.sendErrorBroadcast(filename, null);
                }
            }
        }
    }

    /**
     * The status is stored under the key STATUS, so getStatus can read it through any Context in
     * the app, including from outside this service.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        this.saveStatus("STATUS", status);
    }

    private void saveStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev661033.app727779.Audio248084.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes at once on the calling thread, here the worker, so the stored
                // status matches the field before the next step.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN if there are no preferences or no STATUS key. Enum.valueOf throws
     * IllegalArgumentException if the stored name matches no constant.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        final PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev661033.app727779.Audio248084.PlaylistManager", Context.MODE_PRIVATE);
        return ((prefs == null) || !prefs.contains("STATUS") ?
                defaultStatus : PlaylistStatus.valueOf(prefs.getString(
                    "STATUS", defaultStatus.name())));
    }

    static boolean isExpanding(final ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * True during either a LOAD or an EXPAND, the two actions that replace the current playlist.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * True during either a SAVE or an EXPAND.
     */
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent("com.mivorio.dev661033.app727779.Audio248084.PlaylistManager.action.LOAD",
                null, context, Audio248084_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev661033.app727779.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 turns off the age check, so any file that reads without error is accepted
        // whatever its timestamp.
        intent.putExtra("com.mivorio.dev661033.app727779.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    private void sendSavedBroadcast(final String filename) {
        final Intent msgIntent = new Intent();
        msgIntent.setAction("com.mivorio.dev661033.app727779.Audio248084.PlaylistManager.broadcast.PLAYLIST_SAVED");
        msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
        msgIntent.putExtra("com.mivorio.dev661033.app727779.PlaylistManager.extra.FILENAME", filename);
        this.broadcaster.sendBroadcast(msgIntent);
    }

    /**
     * The STATUS extra is read from the field, so callers set the failure status before calling.
     * The filename and id extras are left out when null.
     */
    private void sendErrorBroadcast(final String filename, final String playlistId) {
        final Intent msgIntent = new Intent();
        msgIntent.setAction("com.mivorio.dev661033.app727779.Audio248084.PlaylistManager.broadcast.ERROR");
        msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
        msgIntent.putExtra("com.mivorio.dev661033.app727779.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            msgIntent.putExtra("com.mivorio.dev661033.app727779.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            msgIntent.putExtra("com.mivorio.dev661033.app727779.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcaster.sendBroadcast(msgIntent);
    }

}
