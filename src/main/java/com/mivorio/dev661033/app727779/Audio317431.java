/*
 * Shows a fixed playlist, built from resource arrays, as a RecyclerView with play, pause,
 * previous, next, shuffle and repeat controls, and drives playback by sending intents to
 * AudioService while reading its state through a bound connection. onStart binds AudioService and
 * AudioCacheService and registers three local broadcast receivers, and onStop releases them again.
 * Playback state, position and now-playing text reach the screen through those receivers and
 * updateControls. When some tracks are expandable, Audio317431_PlaylistManager loads or expands
 * the playlist and hands it back through a static cached playlist plus a broadcast; otherwise
 * onCreate builds it directly. Shuffle and repeat choices persist in shared preferences and are
 * mirrored into both the activity's playlist and the service's playlist.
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
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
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
 * This activity displays a playlist and controls to playback the playlist.
 */
public class Audio317431 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Dialog ids for showDialog and removeDialog, dispatched in onCreateDialog and
     * onPrepareDialog. The progress dialog (DIALOG_GETTING_TRACK_INFO) starts the info load when
     * prepared and is removed when the load ends, after which DIALOG_TRACK_INFO shows the result.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request codes for the three sound types. Each one is passed to
     * ActivityCompat.requestPermissions and also kept in pendingRequestCode, so
     * onRequestPermissionsResult and onActivityResult can map it back to a RingtoneManager type.
     */
    private static final int RINGTONE_PERMISSION_REQUEST = 1;
    private static final int NOTIFICATION_PERMISSION_REQUEST = 2;
    private static final int ALARM_PERMISSION_REQUEST = 3;

    /**
     * Group ids of the items in the track context menu.
     */
    private static final class MenuGroup {
        /**
         * Used as the group id of context menu items, while the item id carries the track
         * position; onContextItemSelected switches on the group id and reads the position from the
         * item id.
         */
        static final int RINGTONE = 1;
        static final int NOTIFICATION_SOUND = 2;
        static final int ALARM_SOUND = 3;
        static final int SHARE = 4;
        static final int INFO = 6;
        static final int QUEUE_BEFORE_PLAY = 11;
        static final int DOWNLOAD = 12;
        static final int CANCEL_DOWNLOAD = 13;
        static final int GOTO_TRACK = 14;
        static final int PLAY_TRACK = 15;
        static final int PAUSE_TRACK = 16;
        static final int STOP_TRACK = 17;
        static final int REPLAY_TRACK = 18;
        static final int DELETE_CACHED_FILE = 19;
    }

    private static boolean defaultFlag = true;
    /**
     * Static and shared by every instance of this activity; isParentReachable asks it whether the
     * "material" parent can be reached from here.
     */
    private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();
    /**
     * Color of elements in playback controls
     */
    private int controlsColor;
    // Text to display in status area
    private String statusText;
    // Reference to AudioService
    private AudioService audioService;
    /**
     * Holds the PlaylistAdapter. Several handlers call getAdapter().notifyDataSetChanged() on it
     * after playback or cache state changes so the rows redraw.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set only in onCreateOptionsMenu when needRefreshAction is true. While it is null,
     * startRefreshAnimation records the request in startProgressWhenReady instead of animating.
     */
    private MenuItem refreshItem;
    /**
     * A pending request to show the refresh spinner. It is saved in the instance state and
     * replayed by onCreateOptionsMenu once refreshItem exists.
     */
    private boolean startProgressWhenReady;
    /**
     * True when the playlist has expandable tracks; onCreateOptionsMenu keeps the refresh menu
     * item only while this is set.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog should be visible. The dialog's OK and cancel handlers
     * clear it, it is saved across recreation, and in onCreate it forces a zero max age for the
     * playlist load.
     */
    boolean showingTrackInfo;
    /**
     * Set from Playlist.hasExpandableTracks. It gates the reload in onRestart and the save in
     * onStop.
     */
    private boolean playlistIsExpandable;
    /**
     * The activity's playlist. It can be replaced by the service's own instance in
     * onServiceConnected when the two are the same playlist, or by the manager's cached playlist
     * after a load or expand broadcast.
     */
    private Playlist playlist;
    private MetadataLoader metadataLoader;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Passed to ShareUtils.getShareLabel to build the fallback share text when no track text is
     * available.
     */
    int shareId = -1;
    /**
     * Carry a sound request across the rationale dialog, the system write-settings screen and the
     * permission callback. A value of -1 means nothing is pending, and the end paths of that flow
     * reset both fields.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackPosition = -1;

    /**
     * Tint for enabled controls and for shuffle or repeat when on; applyToolbarColors replaces it
     * with a theme or swatch color.
     */
    private int activeColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators when off. applyToolbarColors dims it from
     * activeColor when the toolbar theme attribute resolves.
     */
    private int inactiveColor = -536870913;

    /**
     * These flags gate both the entries added in onCreateItemContextMenu and their handling in
     * onContextItemSelected, so a disabled entry does nothing even if its group id arrives.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the share action stays in the toolbar or is removed
     * from the menu.
     */
    private boolean isShareActionEnabled = true;

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * This subclass allows us to monitor broadcasts from AudioService
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Reacts to AudioService broadcasts by updating the controls and redrawing the list.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are dropped while the service holds a different playlist, so playback
            // started from another screen does not change these controls.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            // Maps each playback state to a control layout. Preparing and Playing show the pause
            // button, Stopped and Paused show the play button, and only Paused makes the current
            // time blink.
            if ("com.mivorio.dev661033.app727779.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra(
                        "com.mivorio.dev661033.app727779.extra.STATE");
                intent.getIntExtra("com.mivorio.dev661033.app727779.extra.PLAYER_TYPE", 0);
                // Enum valueOf throws if the extra is missing or names no constant of
                // PlaybackState.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTitle());
                        }
                        setPlayButtonsVisible(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // onStop nulls seekBar, so it is looked up again here before the reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        setPlayButtonsVisible(false);
                        stopBlinking();
                        // The title is cleared unless it is null or already shows the no-track
                        // text, which is left in place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // updateControls re-reads duration and position from the service and
                        // starts the one-second position updater while playing.
                        updateControls();
                        setPlayButtonsVisible(true);
                        stopBlinking();
                        break;
                    case Paused:
                        setPlayButtonsVisible(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Redraws the rows so per-track playback markers follow the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev661033.app727779.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek position extra is applied directly as progress, so it must use the same
                // units as getDuration, which sets the bar's maximum in updateControls.
                if (seekBar != null) {
                    int position = intent.getIntExtra(
                            "com.mivorio.dev661033.app727779.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev661033.app727779.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra(
                        "com.mivorio.dev661033.app727779.extra.NOW_PLAYING_TEXT");
                // Empty or missing text becomes the no-track string. While the service is stopped,
                // real text is blanked unless the title already shows the no-track text; for
                // example, stopped with title "A" and incoming text "B" yields an empty title.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev661033.app727779.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev661033.app727779.broadcast.ERROR".equals(action)) {
                // Shows the service's error message in the title area; a broadcast without a
                // message changes nothing.
                String errorMessage = intent.getStringExtra(
                        "com.mivorio.dev661033.app727779.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * This subclass allows us to monitor broadcasts from SetRingtoneService
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Neither broadcast needs any handling here
            if (!"com.mivorio.dev661033.app727779.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev661033.app727779.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * This subclass allows us to monitor broadcasts from the Playlist Manager
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // isSamePlaylist is worked out before playlist is replaced, comparing the service's
            // playlist with the old activity playlist. A null service counts as different, while a
            // bound service holding no playlist counts as the same, so it receives the loaded list
            // below.
            if ("com.mivorio.dev661033.app727779.Audio317431.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean isSamePlaylist = true;
                if (audioService == null ||
                        audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSameAs(playlist)) {
                    isSamePlaylist = false;
                }
                // Modes are read before the swap so the saved preferences, or the old playlist's
                // values, carry over to the loaded playlist instead of whatever the file held.
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.PlayMode playMode = currentPlayMode();
                // The manager hands its result over through this static cache rather than through
                // the broadcast; a null result leaves the current playlist untouched.
                Playlist pl = Audio317431_PlaylistManager.getCachedPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.playMode = playMode;
                    syncPlaylistWithService(playlist);
                    updateAdapter();
                    updateShuffleIndicator(currentPlayMode());
                    updateRepeatIndicator(currentRepeatMode());
                    // Writes the freshly loaded list back through the manager's SAVE action, which
                    // reads it from the same static cache.
                    savePlaylistToFile();
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updateControls();
                    // The state broadcast that started blinking may have arrived before this
                    // playlist matched the service's, so blinking is resumed here for a paused
                    // service.
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev661033.app727779.Audio317431.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the saved file could not be loaded, the playlist is rebuilt from the
                // resource arrays instead.
                expandPlaylist();
            } else if ("com.mivorio.dev661033.app727779.Audio317431.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handoff as PLAYLIST_LOADED, except that no save is started here, because
                // expandPlaylist asks the manager to save after expanding.
                boolean isSamePlaylist = true;
                if (audioService == null ||
                        audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSameAs(playlist)) {
                    isSamePlaylist = false;
                }
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.PlayMode playMode = currentPlayMode();
                Playlist pl = Audio317431_PlaylistManager.getCachedPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.playMode = playMode;
                    syncPlaylistWithService(playlist);
                    updateAdapter();
                    updateShuffleIndicator(currentPlayMode());
                    updateRepeatIndicator(currentRepeatMode());
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // The spinner stops even when no cached playlist arrived, so a failed handoff does
                // not leave it running.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev661033.app727779.Audio317431.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev661033.app727779.Audio317431.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra(
                        "com.mivorio.dev661033.app727779.PlaylistManager.extra.STATUS");
                // Only an expansion error stops the spinner, since the other operations do not
                // start it; valueOf throws on a status name that PlaylistStatus does not define.
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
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
     * The private instance of our AudioServiceReceiver
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /** Used to register and unregister for/from local broadcasts. */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * This subclass syncs the cache state of the playlist items with AudioCacheService in a background thread.
     */
    final class CacheSyncTask extends AsyncTask<Object, Integer, Object> {
        /**
         * Must be set before execute. The task reads the playlist and both services through it
         * without checking it for null.
         */
        Audio317431 activity;

        /**
         * Walks the playlist on a worker thread and reconciles each track's cache record with the
         * files on disk and with what the service plays. It returns whether anything changed so
         * onPostExecute redraws only then, and it stops early once cancelled.
         */
        @Override
        protected Object doInBackground(Object[] objects) {
            Playlist currentPlaylist = activity.playlist;
            boolean refresh = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Read once per run, so a settings change made mid-run takes effect on the next
                // sync.
                boolean keepCached = CacheSettings.isEnabled();
                boolean downloadQueued = CacheSettings.isResumeQueuedEnabled();
                if (activity.audioService != null) {
                    // Tracks of another playlist are compared against an empty item, so none of
                    // them count as current.
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem curItem = isCurrentPlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.itemAt(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameTrack(curItem);
                            if (activity.audioCacheService.isItemPresent(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A cached flag survives only when caching is kept and the file
                                // still exists. For example, with caching disabled the flag is
                                // cleared and a redraw is requested.
                                if (cacheItem.cached) {
                                    // Clear the flag unless we are keeping an existing cached file
                                    if (!(keepCached && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        refresh = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepCached && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    refresh = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued downloads are restarted only when resuming is enabled and
                                // the track is cacheable and not live.
                                if (downloadQueued && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLive()) {
                                        activity.audioCacheService.download(audioItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrent)) {
                                    // A PLAYING or STREAMING mark on a track the service is not
                                    // playing is stale, so it is turned into STOPPED.
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    refresh = true;
                                }
                            }
                            // The current track's state is set from the service even when it has
                            // no cache record yet; it becomes STREAMING or PLAYING while playing
                            // and PAUSED while paused.
                            if (isCurrentPlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    refresh = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                    refresh = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no playback service, only the cached-flag and DOWNLOADED reconciliation
                    // runs. The continue statements skip the refresh flag for records that need no
                    // change.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.itemAt(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.isItemPresent(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (keepCached && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepCached && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }
                                refresh = true;
                            }
                        }
                    }
                }
            }
            // Boxed because the AsyncTask result type is Object; onPostExecute unboxes it again.
            return Boolean.valueOf(refresh);
        }

        @Override
        protected void onPostExecute(Object result) {
            // A cancelled task or a run with no changes skips the redraw.
            boolean refresh = ((Boolean)result).booleanValue();
            if (!isCancelled() && refresh && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Background task that syncs the cache state with the playlist.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Set when the info dialog is created; onPrepareDialog fills it and onSaveInstanceState reads
     * its scroll offset.
     */
    private View trackInfoView;
    /**
     * These fields hold the info dialog's content and scroll offset, and they are saved in the
     * instance state so the dialog can be rebuilt after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is saved as "GettingTrackInfo", and in onCreate a
     * restored value makes the playlist load use a zero max age.
     */
    AudioItem trackInfoItem;
    /**
     * The running info load. The progress dialog's cancel handler and onDestroy cancel it.
     */
    InfoLoadTask infoTask;
    /**
     * isNewUrl compares live-stream URIs against this value, and a match skips the stream info
     * fetch. It is saved and restored with the instance state.
     */
    volatile String lastBadHtmlUrl;

    /**
     * True while the activity is retained across a configuration change.
     */
    private boolean retaining;

    /**
     * Set when the cache connection is made. Menu actions fall back to starting AudioCacheService
     * with intents while it is null.
     */
    private AudioCacheService audioCacheService;

    /**
     * True when the cache service is bound.
     */
    private boolean cacheServiceBound;

    /**
     * Binding to AudioCacheService, created in onStart and released in onStop.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is expected to be a ServiceBinder; the service instance is taken from its
            // serviceRef.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            // Points the service at the shared data file first, then merges this activity's own
            // file into it and deletes it.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio317431_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag and metadataLoader are cleared; audioCacheService keeps its last
            // reference.
            cacheServiceBound = false;
            metadataLoader = null;
        }
    };

    /**
     * Delegates to the shared checker, passing this activity and the name "material".
     */
    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    /**
     * Reads the parent activity class names from a resource array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio317431_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets up the controls and the list, restores saved dialog and status state, then either
     * builds the playlist directly or starts the manager loading or expanding it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio317431_activity_title);
        // The playback controls come from a ViewStub. setInflatedId(View.NO_ID) keeps the inflated
        // layout's own id, and if inflation returns null the stub is hidden.
        ViewStub vs = (ViewStub) findViewById(R.id.music_controls);
        if (vs != null) {
            vs.setLayoutResource(R.layout.music_controls);
            vs.setInflatedId(View.NO_ID);
            if (vs.inflate() == null) {
                vs.setVisibility(View.GONE);
            }
        }

        // Initialize our reused controls
        if (playButton == null) {
            // Play and pause are cached in fields because setPlayButtonsVisible toggles them
            // often; the other buttons only need their click listener.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler, because later code dereferences recyclerView
        // without a null check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Becomes true when a track info fetch was in progress at save time; together with
        // showingTrackInfo it sets the load timeout below.
        boolean gettingInfo = false;
        // Restores dialog, status and refresh state saved in onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtmlUrl = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                gettingInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Passing the status through setTrackTitle shows it in the title view right away and
            // keeps statusText in step.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Process intent info
        Intent intent = getIntent();
        // Only a fresh launch reads the autoplay index from the intent. onServiceConnected or
        // updateAdapter consumes it later, whichever finds both the playlist and the service ready
        // first.
        if (savedInstanceState == null && intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Start loading playlist settings and info
        autoPlayFirst = false;
        // An idle manager means nothing is in flight, so this activity starts the work itself;
        // otherwise it waits for the manager's broadcasts.
        if (!Audio317431_PlaylistManager.isLoadingOrExpanding(this)) {
            // Playlist manager is idle. Load playlist or expand it.
            boolean hasTracksToExpand = Playlist.hasExpandableTracks(this,
                    R.array.Audio317431_track_types,
                    R.array.Audio317431_track_files);
            playlistIsExpandable = hasTracksToExpand;
            if (playlistIsExpandable) {
                needRefreshAction = true;
                // A zero max age is passed while a track info dialog is showing or pending, and
                // the commented default otherwise; it goes to the manager as MAX_AGE_MILLISECS.
                long timeout = showingTrackInfo || gettingInfo ? 0 : 86400000L;    // 24 hours
                loadPlaylist(timeout);
            } else {
                // Without expandable tracks, the playlist is built synchronously from the resource
                // arrays and shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The id, create mode and activityClassName are kept identical to those set in
                // expandPlaylist, so both paths describe the same playlist.
                builder.id = "Audio317431/playlist_" + String.valueOf(11);
                // The modes and class name are set on the builder that addTracks returns, which is
                // the one that gets built.
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, R.array.Audio317431_track_files,
                        R.array.Audio317431_track_titles, R.array.Audio317431_track_descriptions,
                        R.array.Audio317431_track_types);
                trackBuilder.createMode = Playlist.PlaylistCreateMode.AUTOMATIC;
                trackBuilder.playMode = currentPlayMode();
                trackBuilder.repeatMode = currentRepeatMode();
                trackBuilder.activityClassName = getClass().getName();
                playlist = trackBuilder.build();
                updateAdapter();
            }
        } else {
            // Expanding or loading playlist
            if (savedInstanceState == null) {
                // A fresh launch recomputes the flags while the manager is busy; after recreation
                // the restored values are kept.
                boolean hasTracksToExpand = Playlist.hasExpandableTracks(this,
                        R.array.Audio317431_track_types,
                        R.array.Audio317431_track_files);
                playlistIsExpandable = hasTracksToExpand;
                needRefreshAction = hasTracksToExpand;
            }
            // Do we need to animate the refresh action?
            boolean expanding = Audio317431_PlaylistManager.isExpanding(this);
            // The spinner may be deferred through startProgressWhenReady if the options menu does
            // not exist yet.
            if (expanding) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.showBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // The current display rotation is recorded when the default display is available.
        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // WHITE selects the theme-derived colors until onToolbarSwatchReady supplies real ones.
        applyToolbarColors(Color.WHITE);
    }

    /**
     * Works out activeColor and inactiveColor and tints the controls with them. WHITE means the
     * colors come from the toolbar theme; any other value becomes activeColor as is. If the theme
     * attribute does not resolve, activeColor keeps its previous value.
     */
    private void applyToolbarColors(int toolbarColor) {
        if (toolbarColor == Color.WHITE) {
            int toolbarTheme = ThemeUtils.resolveThemeAttr(this,
                    R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.getControlColor(ThemeUtils.getThemeStyle(this, toolbarTheme));
            }
        } else {
            activeColor = toolbarColor;
        }
        // inactiveColor falls back to activeColor and is dimmed from it only when the toolbar
        // theme resolves.
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.resolveThemeAttr(this,
                R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getDimmedControlColor(
                    ThemeUtils.getThemeStyle(this, toolbarTheme), activeColor);
        }

        // Tint the playback controls
        ImageView view = (ImageView) findViewById(R.id.play);
        // Transport buttons and time texts take activeColor, while the shuffle and repeat
        // indicators take inactiveColor here.
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        view = (ImageView) findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * The controls background takes the toolbar swatch color unless it is WHITE. The control tint
     * then comes from titleTextColor, so a WHITE title color falls back to the theme colors.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int titleTextColor) {
        if (toolbarColor != Color.WHITE) {
            controlsColor = toolbarColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(controlsColor);
            }
        }
        // Recomputes both colors and re-tints every control with the title text color.
        applyToolbarColors(titleTextColor);
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * bindRequested stops onStart from calling bindService again while a connection is still
     * pending; onStop resets both flags when it unbinds.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Binding to AudioService. On connect it syncs the playlist in both directions, runs pending
     * autoplay and refreshes the controls.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // We've bound to AudioService. Cast the IBinder and get AudioService instance.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            // updateControls runs before the playlist transfer below; the later indicator updates
            // pick up modes read at the end.
            serviceBound = true;
            updateControls();
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }
            }
            // Reconciles playlists once both sides exist; without an activity playlist, only the
            // controls and indicators are refreshed.
            if (playlist != null && audioService != null) {
                // Transfer playlist from Activity to playing service, if service has no playlist.
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with an empty or missing playlist receives ours, with autoplay turned
                // off so it does not start by itself.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // If service has playlist and it is the same as the activity's
                    // playlist, then adopt the service playlist.
                    if (playlist.isSameAs(servicePlaylist)) {
                        // The service's instance is adopted so the activity and the service share
                        // the current index and state; the adapter is pointed at it as well.
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // Autoplay runs at most once per request: an explicit track index wins over
                // autoPlayFirst, and both are reset so a later reconnect does not replay.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
            // Indicators are refreshed after the service is known, since currentPlayMode and
            // currentRepeatMode can fall back to its values.
            updateShuffleIndicator(currentPlayMode());
            updateRepeatIndicator(currentRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference, which
            // isPlayingThisPlaylist and other checks still use.
            serviceBound = false;
        }
    };

    /**
     * Binds both services and registers the receivers that onStop removes.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Read on each start, so a preference change made elsewhere is picked up when returning
        // here.
        playerType = PodcastPreferences.getPlayerType(this);
        // The bind intent carries the START action and player type 0; BIND_AUTO_CREATE creates the
        // service if it is not running.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent dummyIntent = new Intent("com.mivorio.dev661033.app727779.audio.action.START", null, this,
                    AudioService.class);
            dummyIntent.putExtra("com.mivorio.dev661033.app727779.extra.PLAYER_TYPE", 0);
            bindService(dummyIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // Bound again on each start while not bound, because onStop unbinds it.
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only while its field is null, and onStop unregisters it and
        // nulls the field, so every start registers it once.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app727779.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev661033.app727779.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev661033.app727779.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev661033.app727779.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev661033.app727779.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(
                        audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app727779.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev661033.app727779.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(
                        setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app727779.Audio317431.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev661033.app727779.Audio317431.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev661033.app727779.Audio317431.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev661033.app727779.Audio317431.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev661033.app727779.Audio317431.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(
                        playlistManagerReceiver, filter);
            }
        }
        // Refreshes the controls from the service state, if already bound, and resets them
        // otherwise.
        updateControls();
    }

    /**
     * displayRotation holds the display rotation read in onCreate, or -1 if no display was found.
     */
    private int displayRotation = -1;
    /**
     * -1 means no pending autoplay request; a non-negative value is the track index to play once
     * the service and playlist are ready.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayFirst;
    /**
     * Created with the activity, so it posts to the main thread; the info callbacks use it for UI
     * work and dialog removal.
     */
    private final Handler handler = new Handler();

    /**
     * Called when the current activity resumes after being stopped.
     */
    @Override
    protected void onRestart() {
        // Only expandable playlists are refreshed on return: an EXPANDED status re-runs the
        // expansion, and a SAVED status reloads the file with the commented max age; other
        // statuses do nothing here.
        super.onRestart();
        if (playlistIsExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio317431_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);    // 24 hours
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Saves the scroll position and current track before the activity may be destroyed, and marks
     * that no retain is in progress.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScrollPosition();
        retaining = false;
    }

    /**
     * Re-attaches the banner once the base class signals a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.showBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Undoes what onStart set up and saves expandable playlists.
     */
    @Override
    public void onStop() {
        super.onStop();
        // The save is skipped while the manager is already saving or expanding, so two writes of
        // the same file are not started.
        if (playlistIsExpandable) {
            if (!Audio317431_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistToFile();
            }
        }
        // The sync task is cancelled because it reads services that are unbound just below.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Both bind flags are reset so the next onStart binds again.
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        // Receivers are nulled after unregistering so onStart's null checks register them anew.
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(
                    audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(
                    setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(
                    playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Dropping cached views makes them be looked up again; a null trackTitleView also lets
        // updateControls rewrite the title from the service on the next start.
        trackTitleView = null;
        seekBar = null;
        // A running expansion keeps going in the manager; onCreateOptionsMenu can restart the
        // spinner later through startProgressWhenReady.
        stopRefreshAnimation();
    }

    /**
     * Cancels a running info load so its callback does not show a dialog on a destroyed activity.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Marks that the instance is being retained across a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the info dialog and status fields that onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Present only while a fetch is pending; its presence is what onCreate uses to detect a
        // fetch in progress.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtmlUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is stored only while the dialog shows, so a later restore without it
        // reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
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
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays and save it afterwards,
     * and shows the refresh spinner meanwhile.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev661033.app727779.Audio317431.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio317431_PlaylistManager.class);
        // The seeded playlist uses the same id, create mode and class name as the one built in
        // onCreate, so the result counts as the same playlist.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio317431/playlist_" + String.valueOf(11);
        builder.createMode = Playlist.PlaylistCreateMode.AUTOMATIC;
        builder.playMode = currentPlayMode();
        builder.repeatMode = currentRepeatMode();
        builder.activityClassName = getClass().getName();
        // Seeds the static cache with a playlist built from the id, modes and class name alone;
        // the manager receives the track data as resource ids in the extras.
        Audio317431_PlaylistManager.setCachedPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev661033.app727779.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio317431_track_files);
        intent.putExtra("com.mivorio.dev661033.app727779.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio317431_track_titles);
        intent.putExtra("com.mivorio.dev661033.app727779.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio317431_track_descriptions);
        intent.putExtra("com.mivorio.dev661033.app727779.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio317431_track_types);
        intent.putExtra("com.mivorio.dev661033.app727779.PlaylistManager.extra.FILENAME", "Audio317431_playlist.json");
        // Asks the manager to write the result to the named file itself, so the EXPANDED handler
        // does not start a save.
        intent.putExtra("com.mivorio.dev661033.app727779.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Refreshes the list view with the contents of the current playlist.
     */
    private void updateAdapter() {
        // Runs before onCreate has set up the list only if called early; without a RecyclerView
        // nothing is done.
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once and later only given the new playlist, which keeps the
        // RecyclerView attached to the same adapter.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio317431));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Scroll is restored from the activity preferences written by saveScrollPosition.
        restoreScrollPosition();
        // Call autoplay logic only if view services are ready
        if (playlist == null || audioService == null) {
            return;
        }
        // Autoplay starts only when the service is active, or paused on another playlist. For
        // example, with autoPlayTrack 2 and the service paused on this same playlist, nothing
        // plays but the request is still dropped.
        if (autoPlayTrack >= 0) {
            boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isActive() || (audioService.isPaused() && !isSamePlaylist)) {
                playTrack(autoPlayTrack);
            }
            // The explicit index is cleared whether or not it played.
            autoPlayTrack = -1;
        } else if (autoPlayFirst) {
            boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isActive() || (audioService.isPaused() && !isSamePlaylist)) {
                playTrack(0);
            }
        } else {
            return;
        }
        // Reached only from the two autoplay branches, so autoPlayFirst is cleared once either has
        // been considered.
        autoPlayFirst = false;
    }

    // Implement the PlaylistAdapter.ItemClickListener interface
    @Override
    public final void onItemSelected(int position) {
        // Negative positions, such as a RecyclerView NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the playlist to the position even without a service, then asks the service to play
     * that track.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        // Play is sent only when the adapter has an item at the position and the service reference
        // exists.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The service gets this playlist first, so the index in the play intent refers to it.
        if ((adapter != null ? (AudioItem) adapter.getItem(position) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev661033.app727779.extra.TRACK_INDEX", position);
            startService(intent);
            // Nulling the cached title view makes updateControls replace the title with the new
            // track's.
            trackTitleView = null;
            // If the connection is gone, the same intent is used to bind again and the controls
            // are refreshed when it connects.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateControls();
        }
    }

    // Implement the PlaylistAdapter.ContextMenuListener interface
    @Override
    public final void onCreateItemContextMenu(ContextMenu context, int position) {
        // Builds the per-track menu; each item's id is the track position, which
        // onContextItemSelected reads back. Positions outside the playlist get no menu items.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.itemAt(position);
            if (item != null) {
                context.setHeaderTitle(item.title);
                // The info entry is offered only for a real item, whose title also becomes the
                // header.
                context.add(MenuGroup.INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                context.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires a device with a phone radio, as judged by
            // isPhoneDevice.
            if (ringtoneEnabled && isPhoneDevice()) {
                context.add(MenuGroup.RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                context.add(MenuGroup.NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                context.add(MenuGroup.ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                context.add(MenuGroup.SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Runs the action for a track context menu item.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id holds the position of the track that supplied the menu.
        int position = item.getItemId();
        // A NO_POSITION id cannot come from the track menu, so the base class handles it.
        if (position == RecyclerView.NO_POSITION) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Remembers the item and shows the progress dialog, whose onPrepareDialog step starts
            // the actual info load.
            case MenuGroup.INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.itemAt(position);
                    if (audioItem != null) {
                        trackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            // Sound requests first need permission to write system settings. If it is granted, the
            // flow continues with the storage permission; otherwise a dialog leads to the system
            // settings screen, and onActivityResult resumes from there.
            case MenuGroup.RINGTONE:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(RINGTONE_PERMISSION_REQUEST, position);
                    } else {
                        requestWriteSettingsPermission(RINGTONE_PERMISSION_REQUEST, position);
                    }
                }
                break;
            case MenuGroup.NOTIFICATION_SOUND:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(NOTIFICATION_PERMISSION_REQUEST, position);
                    } else {
                        requestWriteSettingsPermission(NOTIFICATION_PERMISSION_REQUEST, position);
                    }
                }
                break;
            case MenuGroup.ALARM_SOUND:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(ALARM_PERMISSION_REQUEST, position);
                    } else {
                        requestWriteSettingsPermission(ALARM_PERMISSION_REQUEST, position);
                    }
                }
                break;
            // Shares a plain-text description of the track through the system chooser.
            case MenuGroup.SHARE:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.itemAt(position);
                        if (audioItem != null) {
                            String text = buildShareText(audioItem);
                            // A fallback text built from the share label is used when the built
                            // text is empty.
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                        ShareUtils.getShareLabel(this, shareId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Queues a download of the track and asks for playback to start when it finishes. Only
            // cacheable, non-live items qualify.
            case MenuGroup.QUEUE_BEFORE_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.itemAt(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
                        // Each PendingIntent gets its own request code from IdGenerator, so
                        // separate requests do not resolve to the same PendingIntent.
                        int requestId = IdGenerator.next();
                        Playlist pl = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev661033.app727779.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev661033.app727779.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev661033.app727779.extra.PLAYER_TYPE", 0);
                        if (pl != null) {
                            playIntent.putExtra("com.mivorio.dev661033.app727779.extra.PLAYLIST_ID", pl.id);
                        }
                        playIntent.putExtra("com.mivorio.dev661033.app727779.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio317431_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev661033.app727779.extra.TITLE", title);
                        }
                        // The play intent also carries a PendingIntent that reloads the saved
                        // playlist file, so the service can load it when the download completes.
                        Intent loadIntent = Audio317431_PlaylistManager.createLoadIntent(this,
                                "Audio317431_playlist.json");
                        playIntent.putExtra("com.mivorio.dev661033.app727779.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        // Flags 0 create the PendingIntent; a null result is reported with a toast
                        // and no download is queued.
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestId, playIntent, 0);
                        if (pendingIntent != null) {
                            // A bound cache service takes the request directly; otherwise a
                            // DOWNLOAD intent with autoplay and the PendingIntent starts the
                            // service.
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev661033.app727779.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev661033.app727779.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev661033.app727779.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev661033.app727779.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Starts a download without autoplay, directly when bound or through a DOWNLOAD intent
            // with AUTOPLAY false.
            case MenuGroup.DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.itemAt(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev661033.app727779.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev661033.app727779.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev661033.app727779.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it the request is ignored.
            case MenuGroup.CANCEL_DOWNLOAD:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.itemAt(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case MenuGroup.GOTO_TRACK:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case MenuGroup.PLAY_TRACK:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the service plays this playlist and the chosen row is
            // its current track; on other rows they do nothing.
            case MenuGroup.PAUSE_TRACK:
                if (audioService != null) {
                    if (playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(position)) {
                                audioService.retryCount = 0;
                                audioService.setAutoPlay(false);
                                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                            }
                        }
                    }
                }
                break;
            case MenuGroup.STOP_TRACK:
                if (audioService != null) {
                    if (playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(position)) {
                                audioService.retryCount = 0;
                                audioService.setAutoPlay(false);
                                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                            }
                        }
                    }
                }
                break;
            // On the current track of the service's playlist, playback seeks to 0 and the saved
            // progress is reset; on other rows only the saved progress is reset, and only when the
            // cache service is bound.
            case MenuGroup.REPLAY_TRACK:
                if (audioService != null) {
                    boolean truncated = false;
                    if (playlist != null) {
                        // The seek happens even without the cache service, and still counts as a
                        // change that needs a redraw.
                        if (playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position)) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getItemKey(position), 0);
                            }
                            truncated = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getItemKey(position), 0);
                                truncated = true;
                            }
                        }
                        if (truncated) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;
            // Deletes the track's cached file, directly when bound or through a DELETE intent.
            case MenuGroup.DELETE_CACHED_FILE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.itemAt(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev661033.app727779.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev661033.app727779.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Records the pending request first so the dialog and permission callbacks can find it. With
     * storage permission already granted, the sound is set at once and the pending values are
     * cleared.
     */
    private void requestStoragePermission(int requestType, int position) {
        pendingRequestCode = requestType;
        pendingTrackPosition = position;
        // Without permission, a rationale dialog is shown when the system suggests one; otherwise
        // the permission is requested directly and the answer arrives in
        // onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // OK starts the system request with pendingRequestCode; cancel, back or the negative
            // button drop the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio317431.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackPosition = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[] {
                        Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestType);
            }
        } else {
            // Maps each request code to its RingtoneManager type; unknown codes set nothing.
            switch (requestType) {
                case RINGTONE_PERMISSION_REQUEST:
                    setSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_PERMISSION_REQUEST:
                    setSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_PERMISSION_REQUEST:
                    setSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackPosition = -1;
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; the cancel
     * listener covers back and outside taps.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener onCancelListener) {
        (new android.support.v7.app.AlertDialog.Builder(this)).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(onCancelListener)
                .create().show();
    }

    /**
     * Uses the position saved before the request. A denial or an empty result sets nothing, and
     * the pending values are cleared in every case, including codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_PERMISSION_REQUEST:
                // An empty grantResults array, which Android delivers for an interrupted request,
                // counts as not granted.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_PERMISSION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_PERMISSION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingTrackPosition = -1;
    }

    /**
     * Shows a dialog whose OK opens the system screen for changing this package's write-settings
     * permission; the pending request survives until onActivityResult.
     */
    private void requestWriteSettingsPermission(int requestType, int position) {
        pendingRequestCode = requestType;
        pendingTrackPosition = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev661033.app727779"));
                        // Request code 50 is the value onActivityResult checks to resume the sound
                        // request.
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackPosition = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackPosition = -1;
            }
        });
    }

    /**
     * Before Android M the write-settings permission is granted at install, so the check passes.
     */
    private boolean canWriteSettings() {
        boolean ok = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this)) {
                ok = false;
            }
        }
        return ok;
    }

    /**
     * Called from the info task callback or directly; it clears the task references at once and
     * posts the dialog work to the main thread.
     */
    private void showTrackInfo(final AudioItem audioItem, final Download download) {
        infoTask = null;
        trackInfoItem = null;
        Handler handler = this.handler;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed before the info dialog is shown, so only one
                    // of the two is visible.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // Both null and `Download.empty()` mean there are no stream statistics. The
                    // info then shows only the item's title and no stream section.
                    if (download == null || download == Download.empty()) {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    } else {
                        // With stream statistics, the title gains the song title after a blank
                        // line; for example, item title "A" and song title "B" give "A", an empty
                        // line, then "B".
                        String newline = System.getProperty("line.separator");
                        if (download.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + newline + newline + download.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        // The stream section lists online or offline status (a nonzero
                        // streamStatus counts as online) followed by current, peak and maximum
                        // listeners and the bitrate, one per line.
                        trackInfoShoutcast = getString(download.streamStatus != 0 ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline
                        ) + newline +
                                getString(R.string.metadata_current_listeners,
                                        download.currentListeners,
                                        download.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners,
                                        download.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners,
                                        download.maxListeners) + newline +
                                getString(R.string.metadata_bitrate,
                                        download.bitrate);
                    }
                    // Live streams have no artist, album or year, so those sections are emptied
                    // and hidden by onPrepareDialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewUrl(audioItem.uri);
                }
            });
        }
    }

    /**
     * A null URL is never new, and with no recorded bad URL every non-null URL counts as new.
     */
    private boolean isNewUrl(String url) {
        boolean isNewUrl = false;
        if (url != null) {
            if (!url.equals(lastBadHtmlUrl)) {
                isNewUrl = true;
            }
        }
        return isNewUrl;
    }

    /**
     * Dialogs are created once per id until removeDialog, so onPrepareDialog fills in their
     * content on each show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its fields and scroll view.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title)
                       .setView(trackInfoView)
                       .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling the progress dialog stops a running load and forgets its item; with
                // no task running it does nothing.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Fills the info dialog from the trackInfo fields, or starts the info load when the progress
     * dialog is shown.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Content is filled only while showingTrackInfo is set. Each section's heading,
                // divider and text are hidden together when its value is null or empty.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
                            tv.setText(getString(R.string.track_has_no_title));
                        } else {
                            tv.setText(trackInfoTitle);
                        }
                    }
                    // The artist, album, year, stream and description sections repeat one pattern:
                    // hide all three views when empty, otherwise set the text and show them.
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear == null || trackInfoYear.length() == 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The saved scroll offset is applied in a posted runnable, after
                                // the new description text has been laid out.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // A null item, for example after recreation with no fetch pending, removes the
                // progress dialog in a posted runnable rather than inside this callback.
                final AudioItem audioItem = trackInfoItem;
                if (audioItem == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                    break;
                }
                // Live streams fetch stream statistics unless the URL matches lastBadHtmlUrl, in
                // which case the dialog shows at once without them.
                if (audioItem.type.isLive()) {
                    if (isNewUrl(audioItem.uri)) {
                        trackInfoItem = audioItem;
                        StreamInfoTask.Listener onComplete = new StreamInfoTask.Listener() {
                            @Override
                            public void onStreamInfoLoaded(Download download) {
                                showTrackInfo(audioItem, download);
                            }
                        };
                        StreamInfoTask streamTask = new StreamInfoTask(onComplete);
                        infoTask = streamTask;
                        streamTask.execute(new String[] { audioItem.uri });
                    } else {
                        // Download.empty() makes showTrackInfo show only the item title and
                        // description.
                        showTrackInfo(audioItem, Download.empty());
                    }
                } else {
                    // Non-live tracks load title, artist, album and year, either from an asset or
                    // from the remote file.
                    trackInfoItem = audioItem;
                    InfoLoadTask.TrackInfoListener onComplete = new InfoLoadTask.TrackInfoListener() {
                        @Override
                        public void onTrackInfoLoaded(final String title, final String artist,
                                                      final String album, final String year) {
                            infoTask = null;
                            trackInfoItem = null;
                            // The callback may run off the main thread, so the dialog work is
                            // posted to the handler.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    // An empty or null loaded title falls back to the item's own
                                    // title.
                                    trackInfoTitle = title != null && title.length() > 0 ? title : audioItem.title;
                                    trackInfoArtist = artist;
                                    trackInfoAlbum = album;
                                    trackInfoYear = year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = audioItem.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                    };
                    // Asset tracks are opened by name inside the playlist folder when one is set;
                    // for example, folder "f" and uri "t.mp3" open "f/t.mp3".
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(onComplete);
                        infoTask = assetTask;
                        try {
                            String filename = audioItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(filename);
                            assetTask.execute(new AssetFileDescriptor[] { afd });
                        } catch (IOException e) {
                            // If the asset cannot be opened, the load is abandoned and the
                            // progress dialog removed, so no info dialog appears.
                            e.printStackTrace();
                            infoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        // Other tracks have their tags read from the URI by RemoteInfoTask.
                        RemoteInfoTask remoteTask = new RemoteInfoTask(onComplete);
                        infoTask = remoteTask;
                        remoteTask.execute(new String[] { audioItem.uri });
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * When using startActivityForResult(), you must handle returned requestCode().
     *
     * @param requestCode The ID passed to startActivityForResult().
     * @param resultCode The status code returned. RESULT_OK or RESULT_CANCELED.
     * @param data The Intent the caller received.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write-settings screen, a granted permission continues to the storage
        // step with the saved request; otherwise the request is dropped. The base class still sees
        // every result.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackPosition != -1) {
                    requestStoragePermission(pendingRequestCode, pendingTrackPosition);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A missing TelephonyManager counts as a phone; otherwise any phone type other than NONE does.
     */
    private boolean isPhoneDevice() {
        boolean isPhone;
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (tm == null) {
            isPhone = true;
        } else {
            isPhone = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return isPhone;
    }

    /**
     * Checks the conditions for using a track as a sound, then hands the item, the playlist folder
     * and the type to SetRingtoneService. Each failed check shows a toast and starts nothing.
     */
    private void setSound(int position, int type) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(position)) {
                    audioItem  = playlist.itemAt(position);
                }
                if (audioItem != null) {
                    // Live streams are rejected with a toast, and ringtones are rejected on
                    // devices without a phone radio.
                    if (audioItem.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    } else if (!isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Results come back as SetRingtoneService broadcasts, which
                    // SetRingtoneReceiver listens for.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev661033.app727779.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivorio.dev661033.app727779.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev661033.app727779.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns the display name used in the failure toasts for the three sound types.
     */
    private String getSoundTypeName(int type) {
        String name = "";
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                // Any other type throws; setSound receives only the three types mapped from the
                // request codes.
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return name;
    }

    // Checks whether external storage is mounted.
    private static boolean isStorageMounted() {
        // Setting a sound requires external storage in the MEDIA_MOUNTED state.
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Builds the share text from the title plus artist, album and year in parentheses. For
     * example, title "T", artist "A" and year "Y" give "T (A, Y)", and album "B" alone gives "T
     * (B)".
     */
    private String buildShareText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String contributor = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasContributor = contributor != null && contributor.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parenthesis is added only when at least one detail exists; details are
                // joined with ", " in artist, album, year order.
                if (hasContributor || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasContributor) {
                        details += contributor;
                        if (hasAlbum) {
                            details += ", " + album;
                        }
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasAlbum) {
                        details += album;
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasYear) {
                        details += year;
                    }
                    title = details + ")";
                }
                // Items that carry a link get their URI appended after a space.
                if (audioItem.hasLink()) {
                    text = (title.length() > 0 ? title + " " : title) + audioItem.uri;
                } else {
                    text = title;
                }
            } else {
                // Without a title, the URI alone is used, or empty text if there is none.
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        // The result is always wrapped in the listening_to string, even when the text is empty.
        return getString(R.string.listening_to, text);
    }

    /**
     * Dispatches clicks on the playback controls and the shuffle and repeat indicators.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands the service this playlist and its current index, falling back to index 0
            // without a playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent intent = new Intent(
                            audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev661033.app727779.extra.TRACK_INDEX",
                            playlist != null ? playlist.currentIndex() : 0);
                    intent.putExtra("com.mivorio.dev661033.app727779.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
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
                // While the service plays this playlist, previous and next go to the service;
                // otherwise only the local current index moves and the rows redraw.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new
                // state.
                if (currentPlayMode() == Playlist.PlayMode.SEQUENTIAL) {
                    setPlayMode(Playlist.PlayMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlayMode(Playlist.PlayMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, each step
                // with a toast.
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Flipped on every tick; the current time is shown when it is true and hidden when it is
     * false.
     */
    private boolean blinkOn = false;
    // Toggles the current time display on every tick
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Does nothing until currentTimeView has been looked up by setCurrentTime.
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Shows a progress action view on the refresh item, or defers the request until the menu is
     * created.
     */
    private void startRefreshAnimation() {
        // Check whether this menu is prepared
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears any deferred request, so a later menu creation does not start the spinner.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Refreshes the seek bar, times, title and buttons from the service when it plays this
     * playlist, and resets them otherwise.
     */
    private void updateControls() {
        // Looked up on every call, because onStop nulls the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when the view is not cached, no status is known,
                    // or the no-track text is shown, so error or stream text stays.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTitle());
                    }
                    int currentPosition = audioService.getPosition();
                    // The service reports -1 for an unknown position or duration, which is shown
                    // as "0:00".
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    // If AudioService is playing, then start seekbar's position updater
                    if (audioService.isPlaying()) {
                        // Starts the one-second updater, which keeps reposting itself while the
                        // service plays.
                        seekBar.postDelayed(positionUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A user drag seeks the service only while it plays this playlist, but the time
                // text follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // Play or pause is chosen from the service's playing flag.
                setPlayButtonsVisible(audioService.isPlaying());
            } else {
                // Without a matching service, the bar is disabled and every control is reset to
                // the no-track state.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayButtonsVisible(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Copies the service position into the bar and time text once a second.
     */
    private Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                // A -1 position is shown as "0:00".
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                // Post an update in one second if still playing
                if (audioService.isPlaying()) {
                    // Reposts itself only while playing, so pausing or stopping ends the loop.
                    seekBar.postDelayed(positionUpdater, 1000L);
                }
            }
        }
    };

    /**
     * True whenever the service holds a playlist that is the same as this one, whether or not it
     * is playing.
     */
    private boolean isPlayingThisPlaylist() {
        boolean isThisPlaylist = false;
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            isThisPlaylist = playlist.isSameAs(servicePlaylist);
        }
        return isThisPlaylist;
    }

    /**
     * Hands the given playlist to the service, keeping the service's current track if it plays
     * the same playlist.
     */
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // Does nothing without a service or a new playlist, and simply hands the playlist over
        // when the service holds none.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Called before the service playlist is compared.
                Playlist.checkState();
                // The comparison uses the playlist field, which the broadcast handlers have
                // already set to newPlaylist.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // A service playing a different playlist keeps it; the method returns without
                    // handing anything over.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only if its item matches the service's
                    // current item; otherwise the current item is searched for in the new
                    // playlist, first as an item and then by URI.
                    int index = servicePlaylist.currentIndex();
                    // For example, if the service is at index 3 with a matching item, newPlaylist
                    // moves to index 3; an unmatched item not found in the new list leaves its
                    // index as it was.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.itemAt(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // Index -1, or one out of range, leaves the new playlist's current index as it
                    // was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes over the service's playback state, so the rows draw it
                // correctly.
                newPlaylist.state = audioService.getState();
            }
            // Reached in every case except the different-playlist return above.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * False when the cache service is not bound or the path is empty; otherwise the path is
     * resolved through the service's getItemPath.
     */
    private boolean isCachedFilePresent(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getItemPath(path)).exists();
    }

    /**
     * Asks the manager to load the saved file, accepting it only if it is younger than the given
     * age in milliseconds.
     */
    private void loadPlaylist(long timeout) {
        Intent intent = new Intent("com.mivorio.dev661033.app727779.Audio317431.PlaylistManager.action.LOAD", null,
                this, Audio317431_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev661033.app727779.PlaylistManager.extra.FILENAME", "Audio317431_playlist.json");
        intent.putExtra("com.mivorio.dev661033.app727779.PlaylistManager.extra.MAX_AGE_MILLISECS", timeout);
        startService(intent);
    }

    /**
     * Asks the manager to save the playlist to the named file.
     */
    private void savePlaylistToFile() {
        Intent manager = new Intent("com.mivorio.dev661033.app727779.Audio317431.PlaylistManager.action.SAVE", null,
                this, Audio317431_PlaylistManager.class);
        manager.putExtra("com.mivorio.dev661033.app727779.PlaylistManager.extra.FILENAME", "Audio317431_playlist.json");
        // The intent carries only the file name, so the playlist reaches the manager through the
        // static cache.
        Audio317431_PlaylistManager.setCachedPlaylist(playlist);
        startService(manager);
    }

    /**
     * A true argument shows pause and hides play, but only while the service holds this playlist;
     * otherwise play shows, so exactly one of the two is visible.
     */
    private void setPlayButtonsVisible(boolean isPlaying) {
        boolean visible = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (visible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (visible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Applies the repeat mode to the service and the playlist, updates the indicator and stores
     * the mode in the player preferences.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        // commit writes synchronously, so the next currentRepeatMode call reads the new value.
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Applies the play mode to both playlists and stores it; choosing SHUFFLE reshuffles the
     * activity playlist.
     */
    private void setPlayMode(Playlist.PlayMode playMode, String toastText) {
        if (playlist != null) {
            playlist.playMode = playMode;
            if (playMode == Playlist.PlayMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        // The service copy is reshuffled only when hasSameOrder says it differs from the activity
        // copy; a null activity playlist always reshuffles it.
        if (servicePlaylist != null) {
            servicePlaylist.playMode = playMode;
            if (playMode == Playlist.PlayMode.SHUFFLE) {
                if (playlist == null ? true : !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(playMode);
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", playMode.name());
                ed.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Returns the repeat mode, preferring the saved preference.
     */
    private Playlist.RepeatMode currentRepeatMode() {
        Playlist.RepeatMode repeatMode = savedRepeatMode();
        // savedRepeatMode returns OFF when the key is missing, so these fallbacks run only when
        // getSharedPreferences returns null.
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.PlayMode currentPlayMode() {
        Playlist.PlayMode playMode = savedPlayMode();
        if (playMode == null) {
            if (playlist != null) {
                playMode = playlist.playMode;
            } else if (audioService != null) {
                playMode = audioService.getPlayMode();
            } else {
                playMode = Playlist.PlayMode.SEQUENTIAL;
            }
        }
        return playMode;
    }

    /**
     * Defaults to OFF when nothing is stored; valueOf throws if the stored name is not a
     * RepeatMode constant.
     */
    private Playlist.RepeatMode savedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            String repeatString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // Enum valueOf needs the exact constant name, which setRepeatMode stores with name().
            repeatMode = Playlist.RepeatMode.valueOf(repeatString);
        }
        return repeatMode;
    }

    private Playlist.PlayMode savedPlayMode() {
        Playlist.PlayMode playMode = null;
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            String playModeString = prefs.getString("PLAYLIST_MODE", Playlist.PlayMode.SEQUENTIAL.name());
            playMode = Playlist.PlayMode.valueOf(playModeString);
        }
        return playMode;
    }

    /**
     * A named preferences file shared across activities, unlike the activity-private
     * getPreferences file used for the scroll position.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.mivorio.dev661033.app727779.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Restores the shuffle icon with the dimmed tint for SEQUENTIAL, and recolors the icon with
     * activeColor for SHUFFLE.
     */
    private void updateShuffleIndicator(Playlist.PlayMode playMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            // An unexpected mode falls through to the SEQUENTIAL look.
            switch (playMode) {
            default:
            case SEQUENTIAL:
                button.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Chooses the repeat icon and tint: OFF is dimmed, while ONE_TRACK and ALL_TRACKS use
     * activeColor, with ONE_TRACK showing the repeat-one icon.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                default:
                case OFF:
                    imageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                // An unexpected mode falls through to the OFF look.
                case ONE_TRACK:
                    imageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                // The filter applied last decides the final tint, which is activeColor with
                // SRC_IN.
                case ALL_TRACKS:
                    imageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(
                            ThemeUtils.getAttributeColor(this,
                                    R.attr.colorPrimary));
                    imageView.setColorFilter(activeColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Kept so that quick toggles replace the text in one toast instead of queuing several.
     */
    private Toast toast = null;

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // Re-use a single Toast so that quick changes replace the previous text
            if (toast == null) {
                // Created once with empty text; setText later changes what it shows.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Looks up the view lazily and skips the update if the layout has no such view.
     */
    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Also caches the view that the blink timer toggles; blinking has no effect before the first
     * call.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is recorded even when the view is missing, so saved state and the title checks in
     * the receivers still see it.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is, along with the playlist's state and
     * current index, in the activity-private preferences.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            // NO_POSITION occurs when no row is fully visible, for example in an empty list.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", position);
                    // The state and index are written only when a playlist exists.
                    if (playlist != null) {
                        ed.putString("playerState", playlist.state.name());
                        ed.putInt("currentTrack", playlist.currentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * Set the adapter top item to be displayed in the list view.
     */
    private void restoreScrollPosition() {
        // Scrolls to the saved row, or to the top when nothing was saved.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Starts toggling the current time display through blinkTimer.
     */
    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Stops blinking and makes the time visible, so it is not left hidden mid-blink; nothing
     * happens before currentTimeView is known.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Inflates the options menu, keeping share and refresh according to the flags.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share action is pinned to the toolbar with its icon when enabled, and removed from
        // the menu otherwise.
        if ( isShareActionEnabled ) {
            MenuItem item = menu.findItem(R.id.share);
            if ( item != null ) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable playlists, and a deferred spinner request
        // is replayed now that the item exists.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Passes the inflater and menu to the base class's own onCreateOptionsMenu overload.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes each time the
     * menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu (Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.PlayMode shuffleState = currentPlayMode();
                // SEQUENTIAL checks the off entry; any other mode checks the on entry.
                int id = shuffleState == Playlist.PlayMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                // OFF is the default, and ONE_TRACK and ALL_TRACKS select their own entries.
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Menu actions.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        int id = item.getItemId();
        // Shuffle entries change the mode without a toast and still report unhandled, so the base
        // class also sees them.
        if (id == R.id.shuffle_mode_off) {
            setPlayMode(Playlist.PlayMode.SEQUENTIAL, null);
            handled = false;
        } else if (id == R.id.shuffle_mode_on) {
            setPlayMode(Playlist.PlayMode.SHUFFLE, null);
            handled = false;
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            } else {
                handled = false;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            } else {
                handled = false;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            } else {
                handled = false;
            }
        } else if (id == R.id.goto_current_track) {
            // Reports that there is no current track to go to.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass()));
            }
        } else if (id == R.id.share) {
            // Shares the service's current title and link when it has a track, otherwise the
            // playlist's current item, and otherwise the fallback label text.
            String text = "";
            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getTitle();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    text = getString(R.string.listening_to, title);
                }
                AudioItem item2 = audioService.getCurrentItem();
                if (item2 != null && item2.hasLink()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item2.uri;
                }
            } else if (playlist != null && playlist.currentIndex() != -1) {
                text = buildShareText(playlist.getCurrentItem());
            }
            if (text.length() == 0) {
                text = getString(R.string.listening_to,
                        ShareUtils.getShareLabel(this, shareId));
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(shareIntent);
        } else if (id == R.id.refresh) {
            // The scroll position is saved before expanding, so updateAdapter restores it after
            // the new list arrives.
            saveScrollPosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
        } else {
            handled = false;
        }
        // Anything not handled here goes to the base class.
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

}
