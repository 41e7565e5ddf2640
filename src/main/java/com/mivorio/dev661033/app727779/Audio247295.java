/*
 * An Android activity that lists a playlist of audio tracks, drives a bound playback service and a
 * bound cache service, and mirrors their state in a seek bar, time labels, a title line and the
 * play, pause, shuffle and repeat controls. The playlist is built directly from resource arrays,
 * or, when it is expandable, comes from a playlist-manager service that loads, expands and saves
 * it and answers with local broadcasts. onStart binds both services and registers three local
 * receivers, and onStop saves the playlist, unbinds and unregisters them, so the service and
 * receiver fields are meant to be used between those two callbacks. Shuffle and repeat modes are
 * stored in SharedPreferences and applied to both the activity's playlist and the service's
 * playlist. Track context menus open a track-info dialog fed by background metadata tasks, share a
 * track, manage cached downloads, or set a track as ringtone after a two-step permission flow.
 */
package com.mivorio.dev661033.app727779;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons, and refreshPlaylistAdapter
 * passes it to the PlaylistAdapter as both the item-click listener and the context-menu listener.
 */
public class Audio247295 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * One static checker is shared by every instance of this activity, and isParentReachable
     * queries it with the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Receives the playlist manager's local broadcasts while registered between onStart and
     * onStop. LOADED and EXPANDED adopt the manager's current playlist but keep the activity's own
     * shuffle and repeat modes. NOT_LOADED falls back to expanding from resources, and ERROR is
     * only acted on for expansion failures.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev661033.app727779.Audio247295.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service was playing the old playlist is decided before the playlist
                // field is replaced, because the check compares against the old object.
                boolean playingPlaylist = true;
                // The flag ends false when there is no service, or when the service holds a
                // different playlist. It stays true when the service holds no playlist at all, so
                // a bound service without a playlist also receives the new one.
                if (audioService == null ||
                        audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    playingPlaylist = false;
                }
                // The modes are read before the swap so the incoming playlist takes the modes
                // currently in effect, not the ones it was saved with.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlayMode shuffleMode = getPlaylistMode();
                // The manager hands its result over through a static slot, and a null there means
                // nothing is adopted and the UI is left untouched.
                Playlist managerPlaylist = Audio247295_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playMode = shuffleMode;
                    // Lets the service keep its current track position in the new list before the
                    // adapter is refreshed from it.
                    mergeServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());
                    // After a load, the adopted playlist is written back through the manager's
                    // SAVE action. The EXPANDED branch below skips this because expandPlaylist
                    // already asks the manager to save after expanding.
                    savePlaylistToService();
                    if (playingPlaylist) {
                        // Only a service that was playing this activity's playlist, or had none,
                        // is switched to the new object.
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    // Redraws seek bar, times and title now that the playlist, and possibly the
                    // service's playlist, changed.
                    refreshPlaybackUi();
                    // A paused session resumes the blinking time display, which refreshPlaybackUi
                    // does not start on its own.
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) blinker.start();
                    }
                }
            } else if ("com.mivorio.dev661033.app727779.Audio247295.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved playlist could be loaded, the playlist is rebuilt by expansion,
                // which shows the refresh spinner and later answers with PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.mivorio.dev661033.app727779.Audio247295.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption steps as the LOADED branch, minus the save and the playback UI
                // refresh.
                boolean playingPlaylist = true;
                if (audioService == null ||
                        audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    playingPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlayMode shuffleMode = getPlaylistMode();
                Playlist managerPlaylist = Audio247295_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playMode = shuffleMode;
                    mergeServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (playingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // The spinner started by expandPlaylist is hidden whether or not the manager
                // produced a playlist.
                hideRefreshAction();
            } else if ("com.mivorio.dev661033.app727779.Audio247295.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev661033.app727779.Audio247295.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The extra must name a PlaylistStatus constant; valueOf throws
                // IllegalArgumentException for any other string.
                String statusName = intent.getStringExtra(
                        "com.mivorio.dev661033.app727779.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        // Loading and saving errors leave the UI as it is; only an expansion error
                        // clears the spinner, because only expansion shows one.
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reacts to the playback service's broadcasts. Every action is ignored unless the service is
     * currently playing this activity's playlist, so another activity's playback never changes
     * these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.mivorio.dev661033.app727779.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev661033.app727779.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev661033.app727779.extra.PLAYER_TYPE", 0);
                    // The broadcast must carry a STATE extra naming a PlaybackState constant; a
                    // missing or unknown name makes valueOf throw.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        // Preparing shows the pause button, stops any blinking, and resets
                        // progress to zero while the title takes the service's now-playing text.
                        case Preparing: {
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            showBlinkingIndicator();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        }
                        case Stopped: {
                            // onStop clears seekBar, so it is looked up again before being reset.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            showBlinkingIndicator();
                            // The title is cleared only when it shows real text. Example: title
                            // "Track A" becomes empty, but a title already equal to the no-track
                            // string is left as it is.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        }
                        case Playing: {
                            // refreshPlaybackUi re-reads duration and position and, since the
                            // service is playing, schedules progressUpdater.
                            refreshPlaybackUi();
                            updatePlayPauseButtons(true);
                            showBlinkingIndicator();
                            break;
                        }
                        case Paused:
                            updatePlayPauseButtons(false);
                            // While paused, the blinker toggles the current-time label until a
                            // later state calls showBlinkingIndicator.
                            if (blinker != null) blinker.start();
                            break;
                        default:
                            break;
                    }
                    // Row indicators depend on playback state, so every state change redraws all
                    // rows. recyclerView is set in onCreate before any receiver is registered.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev661033.app727779.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // Positions are milliseconds, the same unit refreshPlaybackUi uses for the
                        // seek bar maximum; a missing extra counts as 0.
                        int progressMsec = intent.getIntExtra(
                                "com.mivorio.dev661033.app727779.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(progressMsec);
                        setCurrentTime(TimeFormatter.format(progressMsec));
                    }
                } else if ("com.mivorio.dev661033.app727779.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Display the "now playing" text received from the service.
                    String nowPlayingText = intent.getStringExtra(
                            "com.mivorio.dev661033.app727779.extra.NOW_PLAYING_TEXT");
                    // Null or empty text shows the no-track string. Non-empty text from a stopped
                    // service blanks the title unless the title already shows the no-track string,
                    // in which case the new text is shown.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if (audioService != null) {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }
                    setTrackTitle(nowPlayingText);
                } else if ("com.mivorio.dev661033.app727779.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev661033.app727779.broadcast.ERROR".equals(action)) {
                    // Going through setTrackTitle also stores the message in statusText, so it
                    // survives recreation through onSaveInstanceState.
                    String errorMsg = intent.getStringExtra("com.mivorio.dev661033.app727779.extra.ERROR_MESSAGE");
                    if (errorMsg != null) {
                        setTrackTitle(errorMsg);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev661033.app727779.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev661033.app727779.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    private static boolean sFirstRun = true;

    @Override
    protected String getActivityTitleForAnalytics() {
        // Used both as the analytics title and as the toolbar title set in onCreate.
        return getString(R.string.Audio247295_activity_title);
    }

    @Override
    protected void setContentView() {
        // The layout must contain the views this class looks up; recycler in particular is used in
        // onCreate without a null check.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        // Returning false opts out of the base class's custom window coloring.
        return false;
    }

    /**
     * Overridden without calling super, so the base class's version of this callback does not run
     * for this activity.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Passed to TrackTitles.getDefaultTitle when a share text falls back to a default title; this
     * class keeps it at -1.
     */
    int listPosition = -1;
    /**
     * Last text given to setTrackTitle. Several branches compare it with the no-track string to
     * decide whether to overwrite the title, and it is saved and restored with the instance state.
     */
    private String statusText;
    /**
     * Each receiver field is non-null exactly while its receiver is registered, which lets onStart
     * and onStop register and unregister once.
     */
    private AudioServiceReceiver stateReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Set in playbackConnection when the service connects. onStop unbinds but leaves this field
     * set, and onDestroy clears it.
     */
    private AudioService audioService;
    /**
     * serviceBound turns true on connection; bindingRequested is set when a bind is issued so
     * onStart does not bind a second time while the first is still pending.
     */
    private boolean serviceBound;
    private boolean bindingRequested;
    private AudioCacheService audioCacheService;
    /**
     * Set true only when the cache service connects and false on disconnect or in onStop.
     */
    private boolean cacheBound;
    /**
     * All receivers go through the in-process LocalBroadcastManager, so only broadcasts sent
     * inside this app reach them.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled with interruption and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The class names come from the activity_000_classes string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Reconciles the cache service's records for every track with the files on storage and, when
     * the playback service is bound, with its playback state. doInBackground reads the outer
     * activity's fields from a worker thread and returns a Boolean that tells whether any record
     * changed; onPostExecute then redraws the list on the UI thread. The activity field must be
     * set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio247295 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // Nothing is checked without both a playlist and a bound cache service, and false is
            // then returned.
            Playlist currentList = activity.playlist;
            boolean dataChanged = false;
            if (currentList != null && activity.audioCacheService != null) {
                // Both cache settings are read once per run, so a change during the loop does not
                // affect this pass.
                boolean storageReadable = CacheSettings.isEnabled();
                boolean autoDownload = CacheSettings.isResumeQueuedEnabled();
                if (activity.audioService != null) {
                    // Playback states are only applied to items when the service is playing this
                    // same playlist.
                    boolean playCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem current;
                    if (playCurrentPlaylist) {
                        current = activity.audioService.getCurrentItem();
                    } else {
                        // An empty item matches no track, so every item compares as not current.
                        current = AudioItem.empty();
                    }
                    // Bring the cache records in line with the files and the playback state.
                    final int trackCount = activity.playlist.size();
                    // The count is taken once, and each iteration also checks isCancelled so
                    // onStop's cancel ends the pass early.
                    for (int index = 0; index < trackCount && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            boolean currentItem = item.isSameTrack(current);
                            if (activity.audioCacheService.isItemPresent(uri)) {
                                CacheItem cacheInfo = activity.audioCacheService.getCacheItem(uri);
                                // A record marked cached whose file is gone is demoted; one whose
                                // file exists is left unchanged and does not set dataChanged.
                                if (cacheInfo.cached) {
                                    // Verify that the cached file exists on the storage.
                                    boolean fileExists = false;
                                    // With caching disabled in CacheSettings every file counts as
                                    // absent, so all cached records get demoted.
                                    if (storageReadable && Audio247295.isCachedFile(
                                            activity, cacheInfo.fileName)) {
                                        fileExists = true;
                                    }
                                    if (!fileExists) {
                                        // The record says the item is cached, but the
                                        // actual file does not exist in storage.
                                        activity.audioCacheService.setCached(uri, false);
                                        dataChanged = true;
                                    }
                                } else if (cacheInfo.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Verify that the downloaded file exists on the storage.
                                    boolean fileExists = false;
                                    if (storageReadable && Audio247295.isCachedFile(
                                            activity, cacheInfo.fileName)) {
                                        fileExists = true;
                                    }
                                    if (fileExists) {
                                        activity.audioCacheService.setCached(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    dataChanged = true;
                                }
                                CacheItem.CacheState state = cacheInfo.state;
                                // Queued items resume downloading only when auto-resume is on and
                                // the item is cacheable and not a live stream.
                                if (autoDownload && (state == CacheItem.CacheState.QUEUED)) {
                                    // The item is queued for download.
                                    if (item.isCacheable()) {
                                        if (!item.type.isLiveStream()) {
                                            activity.audioCacheService.download(item.uri);
                                        }
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING) ||
                                        (state == CacheItem.CacheState.STREAMING)) {
                                    // Example: an item left in PLAYING from an earlier session,
                                    // while the service plays another track or another playlist,
                                    // is set to STOPPED.
                                    if (!playCurrentPlaylist || !currentItem) {
                                        // The item is marked as playing, but is not the current item.
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                        dataChanged = true;
                                    }
                                }
                            }
                            // The current item's state comes from the service whether or not it
                            // already had a cache record, so playing beats streaming only when
                            // isStreaming is false, and a stopped service changes nothing.
                            if (playCurrentPlaylist && currentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    dataChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                    dataChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // No playback service: only check the cache records against the files.
                    final int trackCount = activity.playlist.size();
                    // Same file checks as above, with no playing, streaming or queued handling
                    // since there is no service to compare against.
                    for (int index = 0; index < trackCount && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isItemPresent(uri)) {
                                CacheItem cacheInfo = activity.audioCacheService.getCacheItem(uri);
                                if (cacheInfo.cached) {
                                    // Verify that the cached file exists on the storage.
                                    boolean fileExists = false;
                                    if (storageReadable && Audio247295.isCachedFile(
                                            activity, cacheInfo.fileName)) {
                                        fileExists = true;
                                    }
                                    if (!fileExists) {
                                        // The record says the item is cached, but the
                                        // actual file does not exist in storage.
                                        activity.audioCacheService.setCached(uri, false);
                                        dataChanged = true;
                                    }
                                } else if (cacheInfo.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Verify that the downloaded file exists on the storage.
                                    boolean fileExists = false;
                                    if (storageReadable && Audio247295.isCachedFile(
                                            activity, cacheInfo.fileName)) {
                                        fileExists = true;
                                    }
                                    if (fileExists) {
                                        activity.audioCacheService.setCached(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    dataChanged = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheSvc = activity.audioCacheService;
            }
            // The boolean is autoboxed into the Object result that onPostExecute unboxes.
            return dataChanged;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the UI thread; the cast relies on doInBackground always returning a Boolean.
            boolean dataChanged = ((Boolean) result).booleanValue();
            // A cancelled task skips the redraw, which matters because onStop cancels it while the
            // views are going away.
            if (!isCancelled()) {
                if (dataChanged) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds the controls and list, restores saved fields, then picks the playlist source: the
     * playlist manager when the playlist is expandable, or the resource arrays directly otherwise.
     * While the manager is already loading or expanding, no playlist is built here and the
     * receiver adopts the manager's result later.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio247295_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // Attach the music controls.
            stub.setLayoutResource(R.layout.music_controls);
            int headerViewId = -1;
            stub.setInflatedId(headerViewId);
            View headerView = stub.inflate();
            if (headerView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because updatePlayPauseButtons toggles their
        // visibility repeatedly; the other buttons only need a listener.
        if (playButton == null) {
            ImageButton button = (ImageButton) findViewById(R.id.play);
            playButton = button;
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            ImageButton button = (ImageButton) findViewById(R.id.pause);
            pauseButton = button;
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        RecyclerView list = (RecyclerView) findViewById(R.id.recycler);
        recyclerView = list;
        // The list's size does not depend on its content, which lets RecyclerView skip relayout of
        // the list itself when items change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean savedTitle = false;
        if (savedInstanceState != null) {
            // Read data from the bundle.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastErrorHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A non-null item means the track-info progress dialog was open, which later makes the
            // playlist load request use a maximum age of 0.
            if (pendingTrackItem != null) {
                // Track info is still being fetched.
                savedTitle = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Restoring the title through setTrackTitle also keeps statusText in step with the
                // view.
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Check whether we were asked to play a particular track.
        Intent startIntent = getIntent();
        // The auto-play request is only read on a fresh launch, so a recreated activity does not
        // restart playback. -1 means no request.
        if (savedInstanceState == null && startIntent != null) {
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }
        // Starts false here, so only autoPlayTrack can start playback from this launch.
        needsPlayRefresh = false;

        if (!Audio247295_PlaylistManager.isLoadingOrExpanding(this)) {
            // Whether the playlist is expandable depends on the track types and files resource
            // arrays.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio247295_track_types, R.array.Audio247295_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // While track info is showing or pending, the load request passes 0 instead of the
                // one-day maximum age of 24 × 60 × 60 × 1000 = 86,400,000 ms.
                requestPlaylistLoad((showingTrackInfo || savedTitle) ? 0 : 24 * 60 * 60 * 1000);
            } else {
                // Build the playlist straight from the resources.
                Playlist.Builder builder = new Playlist.Builder(this);
                // expandPlaylist gives its playlist the same id.
                builder.id = "Audio247295/playlist_1";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Audio247295_track_files,
                        R.array.Audio247295_track_titles, R.array.Audio247295_track_descriptions,
                        R.array.Audio247295_track_types);
                resourceBuilder.createMode = Playlist.PlaylistCreateMode.AUTOMATIC;
                // The new playlist starts with the modes stored in preferences.
                resourceBuilder.playMode = getPlaylistMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.activityClassName = getClass().getName();
                playlist = resourceBuilder.build();
                // Installs the adapter and may start the auto-play track if the service is already
                // bound.
                refreshPlaylistAdapter();
            }
        } else {
            // A fresh start recomputes the flags; after recreation they already came from the
            // bundle.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio247295_track_types, R.array.Audio247295_track_files);
            }
            // An expansion in progress gets the spinner back, or a pending request that
            // onCreateOptionsMenu honours.
            if (Audio247295_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // The volume keys change the media volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads the content ad into the contentAdLayout container.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The default display's rotation at creation is kept in defaultRotation.
        WindowManager windowService = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowService.getDefaultDisplay();
        if (display != null) {
            defaultRotation = display.getRotation();
        }

        // -1 selects colors from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Sets the active icon color and a dimmed inactive color, then paints the transport controls
     * and time labels active and the shuffle and repeat indicators dimmed. updateShuffleIndicator
     * and updateRepeatIndicator later repaint those two per mode with the colors set here.
     */
    private void applyThemeColors(int iconColor) {
        // -1 means the icon color is taken from the toolbar theme.
        if (iconColor == -1) {
            int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            // When the theme has no toolbar_theme attribute, activeIconColor keeps its previous
            // value, which at first is the field's initial value.
            if (toolbarTheme != 0) {
                activeIconColor = ThemeUtils.getControlColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            activeIconColor = iconColor;
        }
        // Without a toolbar theme the inactive color stays equal to the active one, so the
        // indicators look the same on and off.
        inactiveIconColor = activeIconColor;
        int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveIconColor = ThemeUtils.getDimmedControlColor(
                    ThemeUtils.getThemedContext(this, toolbarTheme), activeIconColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(activeIconColor);
        }

        TextView current = (TextView) findViewById(R.id.time_current);
        if (current != null) {
            current.setTextColor(activeIconColor);
        }

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView total = (TextView) findViewById(R.id.time_total);
        if (total != null) {
            total.setTextColor(activeIconColor);
        }
    }

    /**
     * Called when the toolbar colors are ready.
     * @param toolbarColor The color applied to the toolbar, or -1.
     * @param textColor The color for the toolbar's text and icons.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
        // The controls background is only repainted for a real toolbar color; the text color is
        // applied in either case.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;

            // Paint the music controls with the toolbar color.
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    /**
     * The last toolbar color given to onToolbarSwatchReady, used as the music controls'
     * background.
     */
    private int toolbarColor;

    /**
     * Example: "Audio".toLowerCase() gives "audio", so the result is "audio_event".
     */
    private static String buildEventName() {
        return ("Audio").toLowerCase() + "_event";
    }

    /**
     * When true and no autoPlayTrack is pending, the first track is played once the service is
     * bound and the adapter is refreshed or the service connects.
     */
    private boolean needsPlayRefresh;
    private int defaultRotation = -1;
    /**
     * Index of a track to start once playback is possible; reset to -1 after use in
     * onServiceConnected or refreshPlaylistAdapter.
     */
    private int autoPlayTrack = -1;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and reset to false in onPause.
     */
    private boolean retainingInstance;

    /**
     * recyclerView and layoutManager are created in onCreate and read by the list-state and
     * adapter methods.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Non-null only while the options menu contains the refresh item; showRefreshAction and
     * hideRefreshAction need it to change the action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the menu existed; onCreateOptionsMenu applies it,
     * and it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is up; saved across recreation and used in onCreate to
     * choose the playlist load age.
     */
    boolean showingTrackInfo;
    /**
     * The activity's playlist. It is null until built or loaded, and can be replaced by the
     * service's instance on connection or by the manager's after a broadcast.
     */
    private Playlist playlist;
    private MetadataLoader metadataLoader;
    /**
     * seekBar, titleView and the time views are looked up lazily; onStop clears seekBar and
     * titleView so they are found again later.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * True when the playlist comes from the playlist manager; gates saving in onStop and resyncing
     * in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * The pending ringtone request: code 1, 2 or 3 for ringtone, notification or alarm, plus the
     * track index, both -1 when none. They survive the permission dialog and the settings screen
     * and are reset when the request ends.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;

    /**
     * Bound to the looper of the thread that constructs the activity; used to move dialog work
     * onto that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * One Toast is reused so a rapid second message replaces the first rather than queuing.
     */
    private Toast toast = null;
    /**
     * Initial icon colors, replaced by applyThemeColors in onCreate.
     */
    private int activeIconColor = -536870913;
    private int inactiveIconColor = -536870913;
    /**
     * These flags decide which share and context-menu options appear; this class never changes
     * them.
     */
    private boolean shareOptionEnabled = true;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Current phase of the time-label blink, flipped on each blinker tick.
     */
    private boolean blinkState = false;
    /**
     * On connection the activity and the service settle on one shared playlist, the auto-play
     * request is carried out, and the controls are redrawn.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through its serviceRef field.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) blinker.start();
                }
            }
            // If the service already has a non-empty playlist that is the same as ours, its object
            // is adopted so both sides share one instance. A different playlist in the service is
            // left alone, and an empty or missing one is replaced with ours.
            if (playlist != null && audioService != null) {
                // Merge our playlist with the service's playlist, if it has one.
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.isSamePlaylist(serviceList)) {
                        playlist = serviceList;
                        audioService.retryCount = 0;
                        // Auto-play is turned off whenever this activity hands or adopts a
                        // playlist, so the service does not start playing on its own.
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }
                // The auto-play request is carried out once and cleared, and any pending
                // play-first-track refresh is dropped with it.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    needsPlayRefresh = false;
                } else if (needsPlayRefresh) {
                    playTrackAt(0);
                    needsPlayRefresh = false;
                }
            }
            // Indicators are redrawn after a possible swap to the service's playlist, whose modes
            // may differ.
            updateShuffleIndicator(getPlaylistMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };
    /**
     * On connection the cache service is switched to the shared audio_cache.dat file and asked to
     * merge in and delete this activity's own Audio247295_cache.dat. The current file is set
     * before the merge on every connect.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio247295_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // metadataLoader is dropped together with the cache connection.
            metadataLoader = null;
        }
    };
    /**
     * Each tick flips the current-time label between visible and invisible. It is started when
     * playback pauses and stopped by showBlinkingIndicator, which leaves the label visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkState) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkState = !blinkState;
            }
        }
    });
    /**
     * Reads the service position on each run and reposts itself after 1000 ms while the service is
     * playing. The chain stops once playback stops or seekBar is cleared.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // Update the seek bar and the current time.
                    int position = audioService.getCurrentPosition();
                    // -1 means the service has no position; the label then shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Keep looping to update the progress bar.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        // Read on every start so preference changes made elsewhere take effect on return.
        playerMode = PodcastPreferences.getPlayerType(this);
        // Binding with BIND_AUTO_CREATE creates the service if needed; the START action and player
        // type 0 travel in the bind intent.
        if (!serviceBound && !bindingRequested) {
            bindingRequested = true;
            Intent startIntent = new Intent("com.mivorio.dev661033.app727779.audio.action.START",
                    null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev661033.app727779.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound separately, and audioCacheService stays null until it
        // connects.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Filters list every action the receiver's onReceive handles and add CATEGORY_DEFAULT.
        if (stateReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app727779.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev661033.app727779.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev661033.app727779.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev661033.app727779.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev661033.app727779.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            stateReceiver = new AudioServiceReceiver();
            if (stateReceiver != null) {
                broadcastManager.registerReceiver(stateReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app727779.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev661033.app727779.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev661033.app727779.Audio247295.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev661033.app727779.Audio247295.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev661033.app727779.Audio247295.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev661033.app727779.Audio247295.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev661033.app727779.Audio247295.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Before the service connects this shows the no-track state; onServiceConnected calls it
        // again with real data.
        refreshPlaybackUi();
    }

    @Override
    protected void onRestart() {
        // Returning from the background resyncs an expandable playlist with the manager's stored
        // status.
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Audio247295_PlaylistManager.getStatus(this);
            // EXPANDED triggers a fresh expansion, and SAVED triggers a load with the same one-day
            // age limit used in onCreate (86,400,000 ms).
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position and player state are saved on every pause so refreshPlaylistAdapter
        // can restore them.
        saveListState();
        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStop() {
        super.onStop();
        // The playlist is saved through the manager unless it is already saving or expanding.
        if (playlistExpandable) {
            if (!Audio247295_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistToService();
            }
        }
        // The sync task reads the services from a worker thread, so it is cancelled before the
        // services are unbound.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            // bindingRequested is reset with the bind so the next onStart binds again.
            unbindService(playbackConnection);
            serviceBound = false;
            bindingRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        // Each receiver is unregistered and its field cleared, which lets onStart register it
        // again.
        if (stateReceiver != null) {
            broadcastManager.unregisterReceiver(stateReceiver);
            stateReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Clearing the cached views forces setTrackTitle and refreshPlaybackUi to look them up
        // again after a restart.
        titleView = null;
        seekBar = null;
        // Hides the spinner and drops any pending spinner request.
        hideRefreshAction();
    }

    @Override
    public void onDestroy() {
        // A running metadata fetch is cancelled with interruption, and the pending item is cleared
        // so no callback targets this instance.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The base class supplies the retained object; this activity only records that retention
        // happened.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The item whose info is still being fetched is saved, so onCreate knows the progress
        // dialog was up.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastErrorHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is only read from a track-info dialog that is showing; otherwise no
        // offset is written and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            // Remember how far the track info is scrolled.
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    private void expandPlaylist() {
        // Hands the manager an EXPAND request built from the four track resource arrays, with
        // SAVE_AFTER_EXPANDING set so the expanded playlist is written to
        // Audio247295_playlist.json. The manager's reply arrives as a PLAYLIST_EXPANDED or ERROR
        // broadcast.
        Intent loadIntent =
                new Intent("com.mivorio.dev661033.app727779.Audio247295.PlaylistManager.action.EXPAND",
                        null, getApplicationContext(), Audio247295_PlaylistManager.class);
        // Hand the manager an empty playlist with the current settings.
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.id = "Audio247295/playlist_1";
        builder.createMode = Playlist.PlaylistCreateMode.AUTOMATIC;
        builder.playMode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        // The static slot must hold the playlist before the service starts, since the manager
        // reads its current playlist from there.
        Audio247295_PlaylistManager.setCurrentPlaylist(builder.build());

        loadIntent.putExtra(
                "com.mivorio.dev661033.app727779.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio247295_track_files);
        loadIntent.putExtra(
                "com.mivorio.dev661033.app727779.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio247295_track_titles);
        loadIntent.putExtra(
                "com.mivorio.dev661033.app727779.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio247295_track_descriptions);
        loadIntent.putExtra(
                "com.mivorio.dev661033.app727779.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio247295_track_types);
        loadIntent.putExtra(
                "com.mivorio.dev661033.app727779.PlaylistManager.extra.FILENAME",
                "Audio247295_playlist.json");
        loadIntent.putExtra(
                "com.mivorio.dev661033.app727779.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(loadIntent);
        // The spinner stays until the EXPANDED or ERROR broadcast, or onStop, hides it.
        showRefreshAction();
    }

    /**
     * Installs a new adapter or gives the existing one the current playlist, restores the saved
     * scroll position, and, when the service is bound, may start playback. Playback starts only
     * when the service is stopped, or paused on a different playlist.
     */
    private void refreshPlaylistAdapter() {
        PlaylistAdapter adapter;
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // Make a new adapter.
            adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio247295);
            recyclerView.setAdapter(adapter);
        } else {
            // Use the existing adapter.
            adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Get the saved position from the last onPause().
        restoreListScroll();
        if (playlist != null && audioService != null) {
            boolean playService;
            // Example: with autoPlayTrack 3 and the service paused on this same playlist, nothing
            // plays, but autoPlayTrack is still reset to -1.
            if (autoPlayTrack >= 0) {
                playService = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playService)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (needsPlayRefresh) {
                playService = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playService)) {
                    playTrackAt(0);
                }
            } else {
                // Without a pending request the method returns here, leaving needsPlayRefresh
                // untouched.
                return;
            }
            // Reached only after a request was handled, so the play-first-track refresh fires at
            // most once.
            needsPlayRefresh = false;
        }
    }

    @Override
    public final void onItemSelected(int index) {
        // A negative index from the adapter means no valid row and is ignored.
        if (index < 0) {
            return;
        }
        playTrackAt(index);
        buildEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Plays the track at the given index.
     * @param track The 0-based track index.
     */
    private void playTrackAt(int track) {
        // Sets the playlist index, takes the item from the adapter, hands the whole playlist to
        // the service and sends its play action with the index. Nothing happens without an adapter
        // item or a service reference.
        if (playlist != null) {
            playlist.setCurrentIndex(track);
        }
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(track);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setAutoPlay(false);
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev661033.app727779.extra.TRACK_INDEX", track);
                startService(playIntent);
                // Clearing titleView makes refreshPlaybackUi treat the title as unset and take the
                // service's now-playing text.
                titleView = null;

                // If the connection has dropped, the play intent is also used to bind again, and
                // onServiceConnected then refreshes the UI.
                if (!serviceBound) {
                    bindingRequested = true;
                    bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * A named private preference file that holds the shuffle and repeat modes; scroll state lives
     * in the activity's own preferences instead.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev661033.app727779.AudioActivity",
                Context.MODE_PRIVATE);
        return prefs;
    }

    /**
     * Applies a repeat mode to the service, the playlist, the indicator and the stored preference,
     * then shows the optional message. commit writes synchronously, so a following getRepeatMode
     * already reads the new value.
     */
    private void applyRepeatMode(Playlist.RepeatMode mode, final String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Sets the play mode on both playlists and shuffles them when switching to SHUFFLE; switching
     * back to SEQUENTIAL only changes the mode and reorders nothing here. The mode is then stored
     * and the indicator redrawn.
     */
    private void applyShuffleMode(Playlist.PlayMode mode, final String msg) {
        if (playlist != null) {
            playlist.playMode = mode;
            if (mode == Playlist.PlayMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist listToShuffle = null;
        if (audioService != null) {
            listToShuffle = audioService.getPlaylist();
        }
        if (listToShuffle != null) {
            listToShuffle.playMode = mode;
            // Shuffle the service's playlist too, unless it is shared with ours.
            if ((mode == Playlist.PlayMode.SHUFFLE) &&
                    ((playlist != null) ? !listToShuffle.hasSameOrder(playlist) : true)) {
                listToShuffle.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        // The stored preference wins. Because loadRepeatModePref defaults to OFF, the fallbacks
        // below only apply when no preferences object is returned.
        Playlist.RepeatMode mode = loadRepeatModePref();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.PlayMode getPlaylistMode() {
        // Example: with nothing stored the result is SEQUENTIAL, even if the playlist's own
        // playMode is SHUFFLE.
        Playlist.PlayMode mode = loadPlaylistModePref();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.playMode;
            } else if (audioService != null) {
                mode = audioService.getPlayMode();
            } else {
                mode = Playlist.PlayMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode loadRepeatModePref() {
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            // valueOf throws IllegalArgumentException for a stored name that is not a RepeatMode
            // constant.
            Playlist.RepeatMode mode = Playlist.RepeatMode.valueOf(
                    settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
            return mode;
        }
        return null;
    }

    private Playlist.PlayMode loadPlaylistModePref() {
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            // A stored name that is not a PlayMode constant makes valueOf throw
            // IllegalArgumentException. SEQUENTIAL is the default when nothing is stored.
            Playlist.PlayMode mode = Playlist.PlayMode.valueOf(
                    settings.getString("PLAYLIST_MODE", Playlist.PlayMode.SEQUENTIAL.name()));
            return mode;
        }
        return null;
    }

    private void restoreListScroll() {
        // Reads the list index from the activity's own preferences, written by saveListState; 0
        // when nothing was saved.
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            int index = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                // Restore the saved scrolling position.
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListState() {
        if (layoutManager != null) {
            // Save the list position and the player state.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        // The player state name and current index are saved next to the scroll
                        // index whenever there is a playlist.
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share and refresh items are kept or removed from the inflated menu according to the
        // activity's flags.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareOptionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // The share option is not enabled.
            menu.removeItem(R.id.share);
        }
        // Keeping a reference lets the spinner be shown or hidden later; a spinner requested
        // before the menu existed is shown now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            // A refresh option is not present.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the current modes; any play mode other than
        // SEQUENTIAL checks "on".
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int index =
                        (getPlaylistMode() == Playlist.PlayMode.SEQUENTIAL) ?
                                R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem selectedItem = subMenu.findItem(index);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int index;
                Playlist.RepeatMode mode = getRepeatMode();
                // Any repeat mode other than ONE_TRACK or ALL_TRACKS checks "off".
                switch (mode) {
                    case ONE_TRACK:
                        index = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        index = R.id.repeat_mode_all;
                        break;
                    default:
                        index = R.id.repeat_mode_off;
                        break;
                }
                MenuItem selectedItem = subMenu.findItem(index);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A false result lets the base class handle the item as well, as happens for the two
        // shuffle items and for the repeat items when there is no playlist.
        boolean success;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // The go-to-current-track item only shows this message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                success = true;
                break;
            case R.id.share: {
                String shareMsg = "";
                // The share text is built from the service's track, else from the playlist's
                // current item, else from TrackTitles. The no-track text is never shared as a
                // title.
                if (audioService != null && audioService.isTrackLoaded()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        shareMsg = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasLink()) {
                        // The space is added only when a title text is already present. Example:
                        // title text T followed by the current item's uri gives the listening_to
                        // text for T, a space, then the uri.
                        if (shareMsg.length() > 0) shareMsg += " ";
                        shareMsg += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Used when the service has no loaded track but the playlist has a current
                    // index.
                    shareMsg = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (shareMsg.length() == 0) {
                    shareMsg = getString(R.string.listening_to,
                            TrackTitles.getDefaultTitle(this, listPosition));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareMsg);
                startActivity(sendIntent);
                success = true;
                break;
            }
            case R.id.refresh:
                // The scroll position is saved before the playlist is rebuilt, so the refresh can
                // restore it.
                saveListState();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                success = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    // Stop is sent as an action to the service's class rather than called
                    // directly.
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                success = true;
                break;
            case R.id.shuffle_mode_off:
                applyShuffleMode(Playlist.PlayMode.SEQUENTIAL, null);
                success = false;
                break;
            case R.id.shuffle_mode_on:
                applyShuffleMode(Playlist.PlayMode.SHUFFLE, null);
                success = false;
                break;
            case R.id.repeat_mode_off:
                // Repeat changes need a playlist; without one the item goes to the base class.
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    success = true;
                } else {
                    success = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    success = true;
                } else {
                    success = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    success = true;
                } else {
                    success = false;
                }
                break;
            default:
                success = false;
                break;
        }
        return success || super.onOptionsItemSelected(item);
    }

    private boolean isPlayingCurrentPlaylist() {
        // True only when the service is bound, a playlist exists, and the service holds the same
        // playlist.
        return (audioService != null) && (playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        // Every item's id is the track index and its group is the action code that
        // onContextItemSelected switches on: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The track-info entry is only offered when the item exists.
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony, matching the check in setAsMedia.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id holds the track index.
        int index = menuItem.getItemId();
        // An id of -1 carries no track index and goes to the base class.
        if (index == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        if (groupId == 6) {
            // Track info.
            if (playlist != null) {
                AudioItem item = playlist.getItem(index);
                if (item != null) {
                    // The item must be stored before showDialog, because onPrepareDialog for id 3
                    // starts the fetch from pendingTrackItem.
                    pendingTrackItem = item;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            case 1:
                if (ringtoneEnabled) {
                    // Without the write-settings grant the user is first sent to the settings
                    // screen; onActivityResult with code 50 then resumes with the storage
                    // permission step.
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, index);
                    } else {
                        requestSettingsPermission(1, index);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, index);
                    } else {
                        requestSettingsPermission(2, index);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, index);
                    } else {
                        requestSettingsPermission(3, index);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    // The share intent is only sent when an item was found; otherwise a toast
                    // explains the failure.
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            String shareMsg = buildNowPlayingText(item);
                            // Fallback to the default title text when the built message is empty.
                            if (shareMsg.length() == 0) {
                                shareMsg = getString(R.string.listening_to,
                                        TrackTitles.getDefaultTitle(this, listPosition));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, shareMsg);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            case 11:
                // Download the selected track and play it afterwards.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        if (item.isCacheable()) {
                            if (!item.type.isLiveStream()) {
                                // Each PendingIntent gets its own request code from IdGenerator,
                                // since PendingIntents with equal intents and the same request
                                // code would be one shared object.
                                int pendingIntentId = IdGenerator.nextId();
                                Playlist itemPlaylist = playlist;
                                String itemTitle = item.title;
                                // The play intent carries everything needed to restart playback
                                // after the download: track index, player type 0, playlist id, the
                                // manager's action prefix and the title.
                                Intent playIntent = new Intent(
                                        "com.mivorio.dev661033.app727779.audio.action.PLAY", null,
                                        this, AudioService.class);
                                playIntent.putExtra(
                                        "com.mivorio.dev661033.app727779.extra.TRACK_INDEX", index);
                                playIntent.putExtra(
                                        "com.mivorio.dev661033.app727779.extra.PLAYER_TYPE", 0);
                                if (itemPlaylist != null) {
                                    playIntent.putExtra(
                                            "com.mivorio.dev661033.app727779.extra.PLAYLIST_ID",
                                            itemPlaylist.id);
                                }
                                playIntent.putExtra("com.mivorio.dev661033.app727779.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio247295_PlaylistManager.getActionPrefix());
                                if (itemTitle != null && !itemTitle.isEmpty()) {
                                    playIntent.putExtra(
                                            "com.mivorio.dev661033.app727779.extra.TITLE", itemTitle);
                                }
                                // The manager's load intent for the saved playlist goes along as a
                                // PendingIntent, so the playlist can be reloaded before playing.
                                Intent playlistIntent =
                                        Audio247295_PlaylistManager.createLoadIntent(this,
                                                "Audio247295_playlist.json");
                                playIntent.putExtra(
                                        "com.mivorio.dev661033.app727779.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.nextId(), playlistIntent, 0));
                                PendingIntent pendingIntent = PendingIntent.getService(
                                        this, pendingIntentId, playIntent, 0);
                                if (pendingIntent != null) {
                                    // A bound cache service gets the request directly; otherwise a
                                    // DOWNLOAD intent with AUTOPLAY set starts the service.
                                    if (audioCacheService != null) {
                                        audioCacheService.enqueueDownload(item.uri, false,
                                                true, pendingIntent);
                                    } else {
                                        Intent downloadIntent =
                                                new Intent(
                                                        "com.mivorio.dev661033.app727779.AudioCache.action.DOWNLOAD", null,
                                                        getApplicationContext(),
                                                        AudioCacheService.class);
                                        downloadIntent.putExtra(
                                                "com.mivorio.dev661033.app727779.extra.FROM_URI", item.uri);
                                        downloadIntent.putExtra(
                                                "com.mivorio.dev661033.app727779.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra(
                                                "com.mivorio.dev661033.app727779.extra.AUTOPLAY_INTENT", pendingIntent);
                                        startService(downloadIntent);
                                    }
                                    buildEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this,
                                            R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                }
                break;
            case 12:
                // Download the selected track.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        if (item.isCacheable()) {
                            if (!item.type.isLiveStream()) {
                                // Same routing as above, without a play intent and with AUTOPLAY
                                // false.
                                if (audioCacheService != null) {
                                    audioCacheService.download(item.uri);
                                } else {
                                    Intent downloadIntent =
                                            new Intent(
                                                    "com.mivorio.dev661033.app727779.AudioCache.action.DOWNLOAD", null,
                                                    getApplicationContext(),
                                                    AudioCacheService.class);
                                    downloadIntent.putExtra(
                                            "com.mivorio.dev661033.app727779.extra.FROM_URI", item.uri);
                                    downloadIntent.putExtra(
                                            "com.mivorio.dev661033.app727779.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                }
                            }
                        }
                    }
                }
                break;
            case 13:
                if (playlist != null) {
                    AudioCacheService cacheService = audioCacheService;
                    // Cancelling needs the bound cache service; without it nothing happens.
                    if (cacheService != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            cacheService.cancelDownload(item.uri);
                        }
                    }
                }
                break;
            case 14:
            case 15:
                // Play the selected track.
                playTrackAt(index);
                buildEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause the selected track.
                if ((audioService != null) && (playlist != null) &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                // Stop the selected track.
                if ((audioService != null) && (playlist != null) &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case 18:
                // Move the selected track back to its start.
                if ((audioService != null) && (playlist != null)) {
                    boolean changedTrack = false;
                    // The current track is rewound in the service and its stored progress cleared.
                    // Any other track only has its stored progress cleared, keyed by
                    // playlist.getItemKey.
                    if ((playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemKey(index), 0);
                        }
                        changedTrack = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getItemKey(index), 0);
                        changedTrack = true;
                    }
                    // The rows are redrawn only if something was reset.
                    if (changedTrack) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Delete the cached file of the selected track.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        // Deletion goes to the bound cache service when available, otherwise
                        // through a DELETE intent.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(item.uri);
                        } else {
                            Intent deleteIntent =
                                    new Intent(
                                            "com.mivorio.dev661033.app727779.AudioCache.action.DELETE", null,
                                            getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev661033.app727779.extra.FROM_URI",
                                    item.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        // Every handled group returns true, including ones whose flag disabled the action.
        return true;
    }

    /**
     * Tells whether the device has telephony.
     * @return True if a phone type is present or the telephony service is unavailable.
     */
    private boolean hasTelephony() {
        // Used to hide the ringtone entry and to block ringtone type 1 in setAsMedia.
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Sets a track as ringtone, notification or alarm sound, asking for the storage
     * permission first if needed.
     * @param ringtoneType 1 ringtone, 2 notification sound, 3 alarm sound.
     * @param position The track index.
     */
    private void requestRingtonePermission(int ringtoneType, int position) {
        // The pending request is stored first because the permission answer arrives in a later
        // callback. The request code equals the ringtone type, so onRequestPermissionsResult can
        // map it back.
        permissionRequestCode = ringtoneType;
        permissionTrackIndex = position;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // When Android asks for a rationale, the explanation dialog comes first; OK requests
            // the permission, while Cancel or dismissal drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio247295.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;
                            default:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                };
                showPermissionDialog(message, clickListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // The app already has permission to write to external storage.
            switch (ringtoneType) {
                // Alarm is type 3 in menus and request codes but 4 for setAsMedia and
                // describeRingtoneType. Example: an alarm request for track 5 becomes
                // setAsMedia(5, 4).
                case 1:
                    setAsMedia(permissionTrackIndex, 1);
                    break;
                case 2:
                    setAsMedia(permissionTrackIndex, 2);
                    break;
                case 3:
                    setAsMedia(permissionTrackIndex, 4);
                    break;
                default:
                    break;
            }
            // Granted immediately, so the request is finished and cleared.
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    private void showPermissionDialog(String msg, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(msg)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // An empty grantResults array, as after an interrupted request, counts as denied.
        switch (requestCode) {
            case 1:
                // Ringtone.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsMedia(permissionTrackIndex, 1);
                }
                break;
            case 2:
                // Notification sound.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsMedia(permissionTrackIndex, 2);
                }
                break;
            case 3:
                // Alarm.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsMedia(permissionTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The permission request has completed on all paths.
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    private void requestSettingsPermission(int ringtoneType, int position) {
        // The pending request must survive the settings screen, which returns through
        // onActivityResult with code 50.
        permissionRequestCode = ringtoneType;
        permissionTrackIndex = position;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // Let the user grant the permission in the settings screen.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The data URI limits the settings screen to this app's package.
                        intent.setData(Uri.parse("package:com.mivorio.dev661033.app727779"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                        break;
                    }
                    default: {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                        break;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        };
        showPermissionDialog(message, clickListener, cancelListener);
    }

    private boolean canWriteSettings() {
        // Before API 23 (M) there was no runtime grant for writing system settings, so true is
        // returned.
        boolean writeSettingsGranted =
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ?
                        (Settings.System.canWrite(this)) : true;
        return writeSettingsGranted;
    }

    void showTrackInfo(final AudioItem item, final Download metadata) {
        // Called from the info callbacks. The task fields are cleared at once, and all dialog work
        // is posted to the handler's thread.
        metadataTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // Download.empty() is compared by reference and means no metadata; such items
                    // get their plain title and no stream section.
                    if (metadata != null && metadata != Download.empty()) {
                        // Add the stream's metadata to the track info.
                        String newRow = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            // Example: item title "Station" and song title "Song" give "Station",
                            // a blank line, then "Song".
                            trackInfoTitle = item.title + newRow + newRow + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        int resId;
                        // A non-zero streamStatus selects the online text.
                        if (metadata.streamStatus != 0) {
                            resId = R.string.metadata_status_online;
                        } else {
                            resId = R.string.metadata_status_offline;
                        }
                        trackInfoShoutcast =
                                getString(resId) + newRow +
                                        getString(R.string.metadata_current_listeners,
                                                metadata.currentListeners, metadata.uniqueListeners) + newRow +
                                        getString(R.string.metadata_peak_listeners,
                                                metadata.peakListeners) + newRow +
                                        getString(R.string.metadata_max_listeners,
                                                metadata.maxListeners) + newRow +
                                        getString(R.string.metadata_bitrate,
                                                metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are cleared, so onPrepareDialog hides those sections
                    // for freshly fetched info.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // Fresh info starts scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewStatus(item.uri);
                }
            });
        }
    }

    private boolean hasNewStatus(String uri) {
        boolean hasNewStatus;
        // Example: if lastErrorHtml holds uri U from a failed metadata fetch, asking about U gives
        // false and no new fetch starts; any other non-null uri gives true.
        if (uri != null && !uri.equals(lastErrorHtml)) {
            hasNewStatus = true;
        } else {
            hasNewStatus = false;
        }
        return hasNewStatus;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // OK and back-cancel both clear the flag, so onSaveInstanceState
                                // stops saving the dialog as open.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                String getTitleString = getString(R.string.getting_track_info);
                progressDialog.setMessage(getTitleString);
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog stops the fetch and removes the dialog,
                        // so the next showDialog(3) builds a new one; nothing happens if no task
                        // exists.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Fills the track-info view from the trackInfo fields. Each section's heading, divider
        // line and text are shown only when its text is non-empty and are hidden otherwise.
        if (id == 2) {
            // The track info dialog is being shown.
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv4, tv5;
                View v2, v3;
                TextView tv;
                tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    // An empty or null title shows the no-title text instead of a blank line.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        tv.setText(trackInfoTitle);
                    } else {
                        tv.setText(getString(R.string.track_has_no_title));
                    }
                }

                v2 = trackInfoView.findViewById(R.id.artist_heading);
                v3 = trackInfoView.findViewById(R.id.artist_line);
                tv4 = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (v2 != null) {
                        v2.setVisibility(View.VISIBLE);
                    }
                    if (v3 != null) {
                        v3.setVisibility(View.VISIBLE);
                    }
                    if (tv4 != null) {
                        tv4.setText(trackInfoArtist);
                        tv4.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v2 != null) {
                        v2.setVisibility(View.GONE);
                    }
                    if (v3 != null) {
                        v3.setVisibility(View.GONE);
                    }
                    if (tv4 != null) {
                        tv4.setVisibility(View.GONE);
                    }
                }
                v2 = trackInfoView.findViewById(R.id.album_heading);
                v3 = trackInfoView.findViewById(R.id.album_line);
                tv4 = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (v2 != null) {
                        v2.setVisibility(View.VISIBLE);
                    }
                    if (v3 != null) {
                        v3.setVisibility(View.VISIBLE);
                    }
                    if (tv4 != null) {
                        tv4.setText(trackInfoAlbum);
                        tv4.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v2 != null) {
                        v2.setVisibility(View.GONE);
                    }
                    if (v3 != null) {
                        v3.setVisibility(View.GONE);
                    }
                    if (tv4 != null) {
                        tv4.setVisibility(View.GONE);
                    }
                }
                v2 = trackInfoView.findViewById(R.id.year_heading);
                v3 = trackInfoView.findViewById(R.id.year_line);
                tv4 = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (v2 != null) {
                        v2.setVisibility(View.VISIBLE);
                    }
                    if (v3 != null) {
                        v3.setVisibility(View.VISIBLE);
                    }
                    if (tv4 != null) {
                        tv4.setText(trackInfoYear);
                        tv4.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v2 != null) {
                        v2.setVisibility(View.GONE);
                    }
                    if (v3 != null) {
                        v3.setVisibility(View.GONE);
                    }
                    if (tv4 != null) {
                        tv4.setVisibility(View.GONE);
                    }
                }

                v2 = trackInfoView.findViewById(R.id.shoutcast_heading);
                v3 = trackInfoView.findViewById(R.id.shoutcast_line);
                tv5 = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (v2 != null) {
                        v2.setVisibility(View.VISIBLE);
                    }
                    if (v3 != null) {
                        v3.setVisibility(View.VISIBLE);
                    }
                    if (tv5 != null) {
                        tv5.setText(trackInfoShoutcast);
                        tv5.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v2 != null) {
                        v2.setVisibility(View.GONE);
                    }
                    if (v3 != null) {
                        v3.setVisibility(View.GONE);
                    }
                    if (tv5 != null) {
                        tv5.setVisibility(View.GONE);
                    }
                }

                v2 = trackInfoView.findViewById(R.id.description_heading);
                v3 = trackInfoView.findViewById(R.id.description_line);
                tv5 = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (v2 != null) {
                        v2.setVisibility(View.VISIBLE);
                    }
                    if (v3 != null) {
                        v3.setVisibility(View.VISIBLE);
                    }
                    if (tv5 != null) {
                        tv5.setText(trackInfoDescription);
                        tv5.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(
                                R.id.scrollview);
                        if (scrollView != null) {
                            // Scrolling is posted so it runs after the text is laid out; scrolling
                            // earlier could be clamped to a shorter content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (v2 != null) {
                        v2.setVisibility(View.GONE);
                    }
                    if (v3 != null) {
                        v3.setVisibility(View.GONE);
                    }
                    if (tv5 != null) {
                        tv5.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Track info is being fetched for the context-menu item.
            final AudioItem item = pendingTrackItem;
            // Without an item there is nothing to fetch, and the dialog is removed on a later loop
            // turn rather than during its own preparation.
            if (item == null) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            } else if (item.type.isLiveStream()) {
                // A stream whose last metadata fetch failed is not queried again; its info is
                // shown without stream details.
                if (hasNewStatus(item.uri)) {
                    // Fetch the stream's metadata.
                    pendingTrackItem = item;
                    MetadataCallback callback = new MetadataCallback(this, item);
                    StreamInfoTask task = new StreamInfoTask(callback);
                    metadataTask = task;
                    // The task receives the stream uri; its result arrives through
                    // MetadataCallback.
                    task.execute(new String[]{item.uri});
                } else {
                    // The stream failed last time; show the track info without metadata.
                    showTrackInfo(item, Download.empty());
                }
            } else {
                pendingTrackItem = item;
                AssetInfoCallback callback = new AssetInfoCallback(this, item);
                // Asset and remote tracks share AssetInfoCallback, whose errors do not record the
                // uri.
                if (item.isAsset()) {
                    // Read the info from the asset file.
                    GetAssetInfoTask task = new GetAssetInfoTask(callback);
                    metadataTask = task;
                    try {
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String assetPath = uri;
                        // Example: folder "music" and uri "a.mp3" open "music/a.mp3"; an empty or
                        // missing folder opens the uri as it is.
                        if (folder != null && !"".equals(folder)) {
                            assetPath = folder + "/" + uri;
                        }
                        AssetFileDescriptor fd = getAssets().openFd(assetPath);
                        task.execute(new AssetFileDescriptor[]{fd});
                    } catch (IOException e) {
                        // A missing asset still shows the dialog, with the plain title and no
                        // metadata.
                        e.printStackTrace();
                        metadataTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    showTrackInfo(item, Download.empty());
                                }
                            });
                        }
                    }
                } else {
                    // Read the info from the remote file.
                    RemoteInfoTask task = new RemoteInfoTask(callback);
                    metadataTask = task;
                    task.execute(new String[]{item.uri});
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the settings screen opened by requestSettingsPermission. If the grant was
        // given, the stored request goes on to the storage permission step; otherwise it is
        // dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                    requestRingtonePermission(permissionRequestCode, permissionTrackIndex);
                }
            } else {
                // The user has not granted permission to modify settings.
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Sets the track as ringtone, notification or alarm sound.
     * @param index The zero-based track number.
     * @param ringtoneType 1 ringtone, 2 notification sound, 4 alarm sound.
     */
    private void setAsMedia(int index, int ringtoneType) {
        // Checks in order that storage is mounted, a playlist exists, the index is valid, the item
        // is not a live stream, and for a ringtone that the device has telephony. Then it hands
        // the item, the playlist folder and the type to SetRingtoneService; each failure shows its
        // own toast.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        // Only type 1 needs telephony; notification (2) and alarm (4) sounds are
                        // set without it.
                        if (hasTelephony() || ringtoneType != 1) {
                            Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                            ringtoneIntent.putExtra(
                                    "com.mivorio.dev661033.app727779.SetRingtoneService.AUDIO_ITEM", item);
                            ringtoneIntent.putExtra(
                                    "com.mivorio.dev661033.app727779.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            ringtoneIntent.putExtra(
                                    "com.mivorio.dev661033.app727779.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);
                            startService(ringtoneIntent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        String msg = getString(R.string.unable_to_set_live_stream,
                                describeRingtoneType(ringtoneType));
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String msg = getString(R.string.unable_to_set_no_external_storage,
                    describeRingtoneType(ringtoneType));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    private String describeRingtoneType(int ringtoneType) {
        String ringtoneName;
        // Accepts 1, 2 and 4 only; any other value throws, so callers must map alarm from 3 to 4
        // first.
        switch (ringtoneType) {
            case 1: {
                ringtoneName = getString(R.string.ringtone);
                break;
            }
            case 2: {
                ringtoneName = getString(R.string.notification_sound);
                break;
            }
            case 4: {
                ringtoneName = getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
            }
        }
        return ringtoneName;
    }

    private static boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED counts; a read-only mount does not.
        String externalStorageState = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(externalStorageState);
    }

    /**
     * Builds a "listening to" message for the given track.
     * @param trackItem The track item.
     */
    private String buildNowPlayingText(AudioItem trackItem) {
        // Example: title "T", artist "A", no album, year "Y" gives "T (A, Y)", followed by a space
        // and the uri when the item has a link. An item without a title uses its uri, and the
        // result is always wrapped in the listening_to string.
        String trackName = "";
        if (trackItem != null) {
            String title = trackItem.title;
            if (title != null && title.length() > 0) {
                String trackArtist = trackItem.artist;
                String trackAlbum = trackItem.album;
                String trackYear = trackItem.year;
                boolean hasArtist =
                        (trackArtist != null && trackArtist.length() > 0);
                boolean hasAlbum =
                        (trackAlbum != null && trackAlbum.length() > 0);
                boolean hasYear =
                        (trackYear != null && trackYear.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    // Append the available library info in parentheses.
                    StringBuilder builder = new StringBuilder(title);
                    builder.append(" (");
                    if (hasArtist) {
                        builder.append(trackArtist);
                        if (hasAlbum) {
                            builder.append(", ").append(trackAlbum);
                        }
                        if (hasYear) {
                            builder.append(", ").append(trackYear);
                        }
                    } else if (hasAlbum) {
                        builder.append(trackAlbum);
                        if (hasYear) {
                            builder.append(", ").append(trackYear);
                        }
                    } else if (hasYear) {
                        builder.append(trackYear);
                    }
                    builder.append(")");
                    title = builder.toString();
                }
                if (trackItem.hasLink()) {
                    trackName = (title.length() > 0 ? title + " " : title) + trackItem.uri;
                } else {
                    trackName = title;
                }
            } else {
                String uri = trackItem.uri;
                if (uri != null && uri.length() > 0) {
                    trackName = trackItem.uri;
                }
            }
        }
        String msg = getString(R.string.listening_to, trackName);
        return msg;
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            final int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands the whole playlist to the service and starts at its current
                    // index, or 0 without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev661033.app727779.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra(
                            "com.mivorio.dev661033.app727779.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    buildEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Previous and next go to the service when it plays this playlist; otherwise only
                // the local index moves and the rows are redrawn.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    // The advance is marked MANUAL to tell the playlist it came from the user.
                    playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as on, so the tap switches it back to
                // SEQUENTIAL.
                Playlist.PlayMode mode = getPlaylistMode();
                if (mode == Playlist.PlayMode.SEQUENTIAL) {
                    applyShuffleMode(Playlist.PlayMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    applyShuffleMode(Playlist.PlayMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                // Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
                // each step.
                switch (mode) {
                    case OFF:
                        applyRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        applyRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Shows the progress state of the refresh item, or remembers to do so once the menu exists.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            // The refresh item's action view is replaced by the progress layout, and the pending
            // request is dropped since it is now carried out.
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        // Restores the normal refresh item and also drops any spinner request still waiting for
        // the menu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    private void refreshPlaybackUi() {
        // Finds the seek bar on every call, since onStop clears it. The seek bar and controls come
        // alive only when the service plays this playlist; otherwise the whole panel is reset to
        // the no-track state.
        seekBar = (SeekBar) (findViewById(R.id.seekbar));
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {
                    // The maximum is the duration in milliseconds, matching the position values
                    // used as progress.
                    seekBar.setMax(audioService.getDuration());
                    // The service's text replaces the title only if the title view was never
                    // found, there is no text, or the title shows the no-track string.
                    if (titleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        String trackTitle = audioService.getNowPlayingText();
                        setTrackTitle(trackTitle);
                    }

                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTime(TimeFormatter.format(totalTime));
                    } else {
                        setTotalTime("0:00");
                    }
                    // Starts the progressUpdater chain, which keeps reposting itself while
                    // playback continues.
                    if (audioService.isPlaying()) {
                        // Keep looping to update the progress bar.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is installed again on every refresh. Only user drags seek the
                // service, and only while it still plays this playlist.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // No service yet, or it is not playing our playlist.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                showBlinkingIndicator();
                // Rows are redrawn so no row keeps a playing indicator.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // Asks the playlist manager to load the saved playlist if it is not older than maxAgeMillis.
    private void requestPlaylistLoad(long maxAgeMillis) {
        // The receiver handles the answer, whether LOADED, NOT_LOADED or ERROR.
        Intent loadIntent = new Intent("com.mivorio.dev661033.app727779.Audio247295.PlaylistManager.action.LOAD",
                null, this, Audio247295_PlaylistManager.class);
        loadIntent.putExtra(
                "com.mivorio.dev661033.app727779.PlaylistManager.extra.FILENAME",
                "Audio247295_playlist.json");
        loadIntent.putExtra(
                "com.mivorio.dev661033.app727779.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(loadIntent);
    }

    private void savePlaylistToService() {
        // The playlist is put in the manager's static slot before the SAVE request starts, because
        // the manager saves from there into Audio247295_playlist.json.
        Intent saveIntent = new Intent("com.mivorio.dev661033.app727779.Audio247295.PlaylistManager.action.SAVE",
                null, this, Audio247295_PlaylistManager.class);
        saveIntent.putExtra(
                "com.mivorio.dev661033.app727779.PlaylistManager.extra.FILENAME",
                "Audio247295_playlist.json");
        Audio247295_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void updatePlayPauseButtons(boolean active) {
        // The pause button shows only when active is true and the service plays this playlist; in
        // every other case the play button shows.
        boolean playing = false;
        if (active && isPlayingCurrentPlaylist()) {
            playing = true;
        }
        if (playButton == null) {
            ImageButton button = (ImageButton) findViewById(R.id.play);
            playButton = button;
        }
        if (playButton != null) {
            // Show either the play or the pause button.
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            ImageButton button = (ImageButton) findViewById(R.id.pause);
            pauseButton = button;
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIndicator(Playlist.PlayMode mode) {
        // SHUFFLE tints the icon active; SEQUENTIAL and any other mode reset the icon and tint it
        // dimmed.
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (mode) {
                case SHUFFLE:
                    imageButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        // ONE_TRACK shows the repeat-one icon and ALL_TRACKS the repeat icon, both in the active
        // color; OFF and any other mode show the repeat icon dimmed.
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (mode) {
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int primaryColor = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
                    imageView.setColorFilter(primaryColor);
                    imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    private void showToast(final String msg) {
        // Null or empty messages are skipped, so callers can pass null for a silent change.
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    private void setTotalTime(String time) {
        // Looked up once and kept; these labels are not cleared in onStop.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is recorded even when the view is missing, so saved state and the no-track
        // comparisons still see the latest title.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void showBlinkingIndicator() {
        // Stop the time text blinking and leave it visible.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Inflated in onCreateDialog for id 2 and read in onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * The texts shown in the track-info dialog; all of them, and the scroll offset, are saved with
     * the instance state.
     */
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
            trackInfoShoutcast, trackInfoDescription;
    /**
     * The item whose info is being fetched while dialog 3 is up; null when no fetch is pending.
     */
    AudioItem pendingTrackItem;
    /**
     * The running fetch, kept so the progress dialog's cancel and onDestroy can stop it.
     */
    InfoLoadTask metadataTask;
    /**
     * Holds the uri of the last stream whose metadata fetch failed. volatile makes a write from
     * another thread visible to later reads in hasNewStatus.
     */
    volatile String lastErrorHtml;

    /**
     * Callback for live-stream metadata fetches; it forwards results to showTrackInfo, which moves
     * the UI work onto the handler's thread.
     */
    class MetadataCallback implements InfoLoadTask.InfoLoadCallback<Download> {
        Audio247295 activity;
        AudioItem item;

        public MetadataCallback(Audio247295 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onInfoError(String errorStatus, String errorMsg) {
            // Remember the failing stream so that it is not queried again.
            activity.lastErrorHtml = item.uri;
            activity.showTrackInfo(item, Download.empty());
        }

        @Override
        public void onInfoLoaded(final Download metadata) {
            activity.showTrackInfo(item, metadata);
        }
    }

    /**
     * Callback for asset and remote file info. Errors show the plain track info without recording
     * the uri, so a later request fetches again.
     */
    class AssetInfoCallback implements InfoLoadTask.InfoLoadCallback<Download> {
        Audio247295 activity;
        AudioItem item;

        public AssetInfoCallback(Audio247295 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onInfoError(String errorStatus, String errorMsg) {
            activity.showTrackInfo(item, Download.empty());
        }

        @Override
        public void onInfoLoaded(final Download metadata) {
            activity.showTrackInfo(item, metadata);
        }
    }

    // Tells whether the cache file for the given path exists.
    private static boolean isCachedFile(Audio247295 activity, String path) {
        // False while the cache service is unbound or the name is empty; the full path comes from
        // the cache service.
        return activity.audioCacheService != null && path != null && path.length() > 0
                && new File(activity.audioCacheService.getFilePath(path)).exists();
    }

    // Hands the new playlist to the service, keeping the service's current track where possible.
    private void mergeServicePlaylist(Playlist newPlaylist) {
        // If the service's playlist is neither equal to the activity's playlist nor the same as
        // the new one, the method returns without any hand-over. Otherwise the new list takes the
        // service's current track index and playback state.
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.checkState();
                if (!current.isEqualTo(playlist)) {
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when it still points at the service's current
                    // item; otherwise the item is searched in the new list, first as an item and
                    // then by uri.
                    int currentTrackIndex = current.getCurrentIndex();
                    if (currentTrackIndex == -1 ||
                            !AudioItem.areSame(current.getItem(currentTrackIndex), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            currentTrackIndex = newPlaylist.indexOf(currentTrack);
                            if (currentTrackIndex == -1) {
                                currentTrackIndex = newPlaylist.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            currentTrackIndex = -1;
                        }
                    }
                    // Example: if the playing track moved from index 2 to index 5 in the new list,
                    // index 5 becomes current there; if it is not found, -1 is invalid and the new
                    // list's own index is kept.
                    if (newPlaylist.isValidIndex(currentTrackIndex)) {
                        newPlaylist.setCurrentIndex(currentTrackIndex);
                    }
                }
                // The playback state is copied so the new list reports playing or paused like the
                // service.
                newPlaylist.state = audioService.getState();
            }
            // Every hand-over to the service in this class is followed by retryCount = 0; keep
            // the two together.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }
}
