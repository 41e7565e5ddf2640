/*
 * Asks Audio446940_PlaylistManager, a started service, to load the saved playlist and listens for
 * its local broadcasts, so the list adapter gets whichever playlist the manager ends up holding. A
 * context menu choice stores the track in pendingItem and shows progress dialog 3; preparing that
 * dialog starts the matching lookup task, kept in metadataTask. showTrackInfo and
 * Audio446940ShowTrackInfoRunnable close dialog 3, clear metadataTask and pendingItem, fill the
 * six info fields, set trackInfoShown and show dialog 2, whose view updateInfoViews fills.
 * Cancelling dialog 3 or destroying the screen cancels the running task.
 */
package com.mivorio.dev661033.app727779;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;

/**
 * Lists the tracks of its playlist, which Audio446940_PlaylistManager loads (or builds from the
 * track arrays when no fresh copy is saved), and shows a track's info from its context menu.
 * Dialog 3 is shown while the info is looked up, dialog 2 shows it. The lookup reports to
 * Audio446940TrackInfoCallback (files), Audio446940TrackDownloadCallback (live streams), Audio446940ShowTrackInfoRunnable (an asset that can't be
 * opened) and Audio446940TrackInfoErrorRunnable (a failed stream lookup, or no track to look up).
 */
public class Audio446940 extends MivorioActivity
        implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * One checker shared by every instance; isParentReachable asks it about the "material" parent.
     */
    private static final MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Id given to the skeleton playlist that expandPlaylist builds.
     */
    private static final String PLAYLIST_ID = "Audio446940/playlist_1";
    /**
     * Both the load and the expand requests name this file, so the manager reads from and saves to
     * the same place.
     */
    private static final String PLAYLIST_FILE = "Audio446940_playlist.json";

    // Track info dialog
    private static final int DIALOG_METADATA = 2;

    // Progress dialog while track info is loading
    private static final int DIALOG_GET_STREAM_INFO = 3;

    /**
     * Created with the activity on its thread's Looper, so runnables posted here run where dialogs
     * and toasts may be touched.
     */
    private final Handler handler = new Handler();
    private LocalBroadcastManager localBroadcastManager;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private RecyclerView listView;
    /**
     * Null until the manager reports a playlist; the menu, context item and asset path code all
     * check for that.
     */
    private Playlist playlist;

    /**
     * The six info fields read by updateInfoViews; showTrackInfo and
     * Audio446940ShowTrackInfoRunnable set all of them before opening dialog 2.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoDescription;
    /**
     * True while dialog 2 is meant to be up; OK or cancel clears it, and onPrepareDialog refills
     * the views only while it is set.
     */
    boolean trackInfoShown;
    // The live stream whose status lookup failed; it is not fetched again.
    volatile String statusMessage;
    /**
     * Track chosen from the context menu, read when dialog 3 is prepared; null once the request is
     * answered or cancelled.
     */
    private AudioItem pendingItem;
    /**
     * The lookup in flight, kept so cancelling dialog 3 or destroying the screen can cancel it.
     */
    private InfoLoadTask metadataTask;
    /**
     * View of dialog 2, made in onCreateDialog; updateInfoViews does nothing while it is still
     * null.
     */
    private View trackInfoView;

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio446940_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio446940_activity_title);

        listView = (RecyclerView) findViewById(R.id.recycler);
        listView.setLayoutManager(new LinearLayoutManager(this));

        // Registered before the load is asked for, so no answer of the manager is missed.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter filter = new IntentFilter(Audio446940_PlaylistManager.PLAYLIST_LOADED);
        filter.addAction(Audio446940_PlaylistManager.PLAYLIST_NOT_LOADED);
        filter.addAction(Audio446940_PlaylistManager.PLAYLIST_EXPANDED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        playlistManagerReceiver = new PlaylistManagerReceiver();
        localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);

        // DateUtils.DAY_IN_MILLIS is 86,400,000 ms, so a saved file up to one day old is accepted.
        loadPlaylist(DateUtils.DAY_IN_MILLIS);
    }

    @Override
    public void onDestroy() {
        // Unregistered first so no later broadcast reaches this activity once it is being
        // destroyed.
        localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
        // A lookup still running would report to a screen that is gone.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        super.onDestroy();
    }

    // Playlist

    // mostMilliseconds is the greatest accepted age of the saved file.
    private void loadPlaylist(long mostMilliseconds) {
        Intent service = new Intent(Audio446940_PlaylistManager.ACTION_LOAD, null, this, Audio446940_PlaylistManager.class);
        service.putExtra(Audio446940_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
        service.putExtra(Audio446940_PlaylistManager.EXTRA_MAX_AGE_MILLIS, mostMilliseconds);
        startService(service);
    }

    // The manager fills a skeleton playlist from the track arrays and saves it for the next load.
    private void expandPlaylist() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = PLAYLIST_ID;
        builder.activityClassName = getClass().getName();
        // The skeleton is handed to the manager before the expand request is sent.
        Audio446940_PlaylistManager.setLoadedPlaylist(builder.build());
        Intent service = new Intent(Audio446940_PlaylistManager.ACTION_EXPAND, null, this, Audio446940_PlaylistManager.class);
        // The four array resources describe the tracks: their files, titles, descriptions and
        // types.
        service.putExtra(Audio446940_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio446940_track_files);
        service.putExtra(Audio446940_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio446940_track_titles);
        service.putExtra(Audio446940_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio446940_track_descriptions);
        service.putExtra(Audio446940_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audio446940_track_types);
        service.putExtra(Audio446940_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
        service.putExtra(Audio446940_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(service);
    }

    private void refreshList() {
        // The adapter is made once; later broadcasts, such as EXPANDED after LOADED, only swap its
        // playlist.
        if (listView.getAdapter() == null) {
            listView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio446940));
        } else {
            ((PlaylistAdapter) listView.getAdapter()).setPlaylist(playlist);
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        // LOADED and EXPANDED hand over the manager's playlist; NOT_LOADED (no fresh saved copy)
        // has it built from the track arrays.
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio446940_PlaylistManager.PLAYLIST_NOT_LOADED.equals(action)) {
                expandPlaylist();
            } else if (Audio446940_PlaylistManager.getLoadedPlaylist() != null) {
                playlist = Audio446940_PlaylistManager.getLoadedPlaylist();
                refreshList();
            }
        }
    }

    // Interface - list item listener

    @Override
    public final void onItemSelected(int index) {
        // This screen plays nothing: a track offers its info through its context menu.
    }

    // Interface - context menu listener

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        // The item carries the track index as its id and the action (6, track info) as its group.
        if (playlist != null && playlist.isValidIndex(index)) {
            menu.setHeaderTitle(playlist.getItem(index).title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Menu items from other groups, or a selection before any playlist exists, fall through to
        // the superclass.
        AudioItem audioItem = item.getGroupId() == 6 && playlist != null ? playlist.getItem(item.getItemId()) : null;
        if (audioItem != null) {
            // Set before showDialog, because preparing dialog 3 reads it to choose the lookup.
            pendingItem = audioItem;
            showDialog(DIALOG_GET_STREAM_INFO);
            return true;
        }
        return super.onContextItemSelected(item);
    }

    // Track info

    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_METADATA: {
                // Kept in trackInfoView so updateInfoViews can fill it; the dialog is made once
                // and reused until it is removed, so this view stays the same.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear the flag, so a later prepare does not
                                // refill the views with old info.
                                trackInfoShown = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                trackInfoShown = false;
                            }
                        })
                        .create();
            }
            case DIALOG_GET_STREAM_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the lookup and drops the dialog, so the next request starts
                // afresh.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                        }
                        pendingItem = null;
                        removeDialog(DIALOG_GET_STREAM_INFO);
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    // Preparing the progress dialog starts the lookup of the pending track: a live stream's status
    // (unless its lookup failed before), an asset's or a remote file's tags. Whatever must drop
    // the progress dialog from here is posted, as it can't be removed inside its own prepare call.
    @SuppressWarnings("deprecation")
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each time dialog 2 is shown its views are refilled from the info fields, but only while
        // trackInfoShown is set.
        if (id == DIALOG_METADATA) {
            if (trackInfoShown) {
                updateInfoViews(this);
            }
        } else if (id == DIALOG_GET_STREAM_INFO) {
            // Copied to a final local so the anonymous classes below capture this exact item.
            final AudioItem item = pendingItem;
            if (item == null) {
                // The request did not survive (the screen was made anew meanwhile).
                handler.post(new Audio446940TrackInfoErrorRunnable(this));
            } else if (item.type.isLiveStream()) {
                // A stream with no uri, or whose uri equals statusMessage, gets no lookup; the
                // posted runnable shows the item with Download.empty() instead.
                if (item.uri != null && !item.uri.equals(statusMessage)) {
                    StreamInfoTask task = new StreamInfoTask(new Audio446940TrackDownloadCallback(this, item)) {
                        // The callback remembers a stream whose lookup failed; the progress
                        // dialog then gives way to the toast.
                        @Override
                        protected void onPostExecute(Download result) {
                            super.onPostExecute(result);
                            // A null result runs the error runnable at once, removing dialog 3 and
                            // showing the toast.
                            if (result == null) {
                                new Audio446940TrackInfoErrorRunnable(Audio446940.this).run();
                            }
                        }
                    };
                    // Stored before execute so cancelling dialog 3 can reach the task.
                    metadataTask = task;
                    task.execute(item.uri);
                } else {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            showTrackInfo(Audio446940.this, item, Download.empty());
                        }
                    });
                }
            } else if (item.isAsset()) {
                AssetInfoTask task = new AssetInfoTask(new Audio446940TrackInfoCallback(this, item));
                metadataTask = task;
                try {
                    // Asset paths are relative to the playlist's folder.
                    String assetPath = item.uri;
                    // Example: folder "music" and uri "a.mp3" give "music/a.mp3"; a null or empty
                    // folder leaves the uri as it is.
                    String folder = playlist != null ? playlist.folder : null;
                    if (folder != null && !"".equals(folder)) {
                        assetPath = folder + '/' + assetPath;
                    }
                    // An asset that can't be opened lands in the catch, where the item is shown
                    // without tags.
                    task.execute(getAssets().openFd(assetPath));
                } catch (IOException iox) {
                    iox.printStackTrace();
                    // metadataTask still holds the unstarted task here; the posted runnable clears
                    // it through resetInfoState.
                    handler.post(new Audio446940ShowTrackInfoRunnable(this, item));
                }
            } else {
                // Any item that is neither a live stream nor an asset is looked up by its uri as a
                // remote file.
                RemoteInfoTask task = new RemoteInfoTask(new Audio446940TrackInfoCallback(this, item));
                metadataTask = task;
                task.execute(item.uri);
            }
        }
    }

    // The lookup is over.
    static void resetInfoState(Audio446940 audio) {
        audio.metadataTask = null;
    }

    // The request is answered.
    static void refreshTrackInfoMenu(Audio446940 audio) {
        audio.pendingItem = null;
    }

    // Shows the info fields in the info dialog's view (once it exists), scrolled to the top. A
    // section whose text is empty is hidden; the title always shows.
    static void updateInfoViews(Audio446940 audio) {
        View view = audio.trackInfoView;
        if (view == null) {
            return;
        }
        TextView title = (TextView) view.findViewById(R.id.title_text);
        // A null or empty title shows the track_has_no_title text instead.
        title.setText(audio.infoTitle != null && audio.infoTitle.length() > 0 ? audio.infoTitle : audio.getString(R.string.track_has_no_title));
        showSection(view, R.id.artist_heading, R.id.artist_line, R.id.artist_text, audio.infoArtist);
        showSection(view, R.id.album_heading, R.id.album_line, R.id.album_text, audio.infoAlbum);
        showSection(view, R.id.year_heading, R.id.year_line, R.id.year_text, audio.infoYear);
        showSection(view, R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, audio.infoComment);
        showSection(view, R.id.description_heading, R.id.description_line, R.id.description_text, audio.infoDescription);
        // Scrolled back so a long earlier entry doesn't leave the new one partly out of view.
        view.scrollTo(0, 0);
    }

    private static void showSection(View view, int headingId, int lineId, int textId, String text) {
        // Example: an empty year hides its heading, line and text, while "1999" shows all three.
        int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
        view.findViewById(headingId).setVisibility(visibility);
        view.findViewById(lineId).setVisibility(visibility);
        TextView textView = (TextView) view.findViewById(textId);
        // The text is set even when hidden, so the view never keeps an earlier track's value.
        textView.setText(text);
        textView.setVisibility(visibility);
    }

    // A live stream's status: its current song follows the track's title, and its figures make
    // the stream section. Download.empty() (no status) leaves the title alone and the section
    // empty.
    @SuppressWarnings("deprecation")
    static void showTrackInfo(Audio446940 audio, AudioItem item, Download download) {
        // Removed rather than dismissed, so the next request creates dialog 3 anew.
        audio.removeDialog(DIALOG_GET_STREAM_INFO);
        resetInfoState(audio);
        refreshTrackInfoMenu(audio);
        // Download.empty() is compared by reference, so only that shared instance or null counts
        // as no status.
        if (download != null && download != Download.empty()) {
            String newLine = System.getProperty("line.separator");
            // Example: title "Radio" and song "Tune" give "Radio", a blank line, then "Tune"; an
            // empty song title leaves just "Radio".
            audio.infoTitle = download.getSongTitle().length() > 0 ? item.title + newLine + newLine + download.getSongTitle() : item.title;
            // A streamStatus of 0 reads as offline and any other value as online; current and
            // unique listeners, peak, maximum and bitrate follow, one per line.
            audio.infoComment = audio.getString(download.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
                    audio.getString(R.string.metadata_current_listeners, download.currentListeners, download.uniqueListeners) + newLine +
                    audio.getString(R.string.metadata_peak_listeners, download.peakListeners) + newLine +
                    audio.getString(R.string.metadata_max_listeners, download.maxListeners) + newLine +
                    audio.getString(R.string.metadata_bitrate, download.bitrate);
        } else {
            audio.infoTitle = item.title;
            audio.infoComment = "";
        }
        // Artist, album and year are always blank on this path, so their sections stay hidden.
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoYear = "";
        audio.infoDescription = item.description;
        // Filled now in case dialog 2 already exists; trackInfoShown is set before showDialog so
        // onPrepareDialog fills the views again when it appears.
        updateInfoViews(audio);
        audio.trackInfoShown = true;
        audio.showDialog(DIALOG_METADATA);
    }
}
