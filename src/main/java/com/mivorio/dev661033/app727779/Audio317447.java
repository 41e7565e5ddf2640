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
 * Acts as the click listener for the control buttons and as PlaylistAdapter's row-tap and
 * context-menu listener, so the adapter is created with this activity in all three roles in
 * refreshPlaylist.
 */
public class Audio317447 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Managed dialog ids: the progress dialog starts a metadata fetch in onPrepareDialog, and the
     * fetch callback swaps it for the details dialog through showTrackInfo.
     */
    private static final int TRACK_INFO_DETAILS_DIALOG = 2;
    private static final int TRACK_INFO_PROGRESS_DIALOG = 3;

    /**
     * Null means not registered; onStart registers a new one only when null and onStop unregisters
     * it and sets it back to null.
     */
    private Audio317447.PlaylistManagerReceiver playlistManagerReceiver;

    private static boolean sFlag = true;
    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string array resource rather than code, so they can
        // change without touching this class.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Cached in onCreate; playTrack, the receivers and the cache task call getAdapter on it
     * without a null check, so onCreate must find R.id.recycler in the layout.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Passed to ShareUtils.getAppTitle when a share has no track text to fall back on.
     */
    int selectedIndex = -1;

    /**
     * The list the adapter shows; it is replaced by the manager's loaded or expanded list, and by
     * the service's own list object when onServiceConnected finds both are the same playlist.
     */
    private Playlist playlist;

    /**
     * Hold the context menu group (1, 2 or 3) and the row index while the permission dialogs and
     * the write-settings screen are open; -1 in either means nothing is pending, and each outcome
     * resets both to -1.
     */
    private int pendingAction = -1;
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Background colour applied to the music controls once the toolbar swatch is known.
     */
    private int swatchColor;
    /**
     * When true, refreshPlaylist or onServiceConnected start track 0; onCreate sets it to false
     * and both consumers set it back to false after acting.
     */
    private boolean startPlayback;
    /**
     * Inflated by onCreateDialog for the details dialog; onPrepareDialog fills its fields and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    /**
     * Text and scroll offset of the details dialog, saved and restored with the instance state so
     * the dialog can be refilled after the activity is recreated.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /*
     trackInfoItem != null means we are in the process of getting
     info for the item
      */
    boolean trackInfoShowing;
    /**
     * Saved as a Parcelable only when non-null; a restored non-null value sets firstRun in
     * onCreate, which makes the playlist load with a maximum age of 0.
     */
    AudioItem trackInfoItem;
    /**
     * The running metadata fetch; cancelled when the progress dialog is cancelled and in
     * onDestroy, and cleared by showTrackInfo once a result arrives.
     */
    InfoLoadTask metadataTask;
    /**
     * Uri of the last live stream whose info fetch failed; hasNewHtml compares against it so that
     * stream is not queried again, and it is kept across recreation through the saved state.
     */
    volatile String lastBadHtml;

    /**
     * One Toast is created lazily and reused, so a new message replaces the text of the last one
     * instead of queuing another toast.
     */
    private Toast toast = null;

    /**
     * Non-null only while the options menu holds a refresh item, that is when refreshPending was
     * true at menu creation; the spinner methods work through it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Defaults until applyThemeColors derives the real colours from the toolbar theme or the
     * swatch.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * Last text passed to setTrackTitle, even when no title view exists; several checks compare it
     * with the no_track string, and it is saved so onCreate can show it again.
     */
    private String statusText;
    /**
     * True when Playlist.isExpandable reports that the track arrays need the playlist manager;
     * onRestart and onStop only talk to the manager when it is set.
     */
    private boolean playlistExpandable;
    /**
     * Records that the refresh spinner was requested before the menu item existed;
     * onCreateOptionsMenu starts the spinner then.
     */
    private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set whenever the playlist
     * is expandable.
     */
    private boolean refreshPending;
    /**
     * Set true when the framework asks for a retained instance during a configuration change and
     * reset to false in every onPause.
     */
    private boolean retainingInstance;

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio317447_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the controls and the list, restores saved dialog and playlist flags, then either
     * builds the playlist directly or asks the manager for it; the restore must run first because
     * trackInfoShowing and firstRun choose the load age.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed before onStart, which registers all three receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio317447_activity_title);

        // Inflates the controls layout into the stub; if inflation yields nothing the stub is
        // hidden so no empty space is left.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With -1 (View.NO_ID) the inflated root keeps the id given in its own layout instead
            // of taking a new one.
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The buttons may already be cached from an earlier lookup; they are looked up only when
        // still null, and a layout without them is tolerated.
        if (playButton == null) {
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

        ImageButton Prev;
        ImageButton Next;
        ImageButton IndicatorShuffle;
        ImageButton IndicatorRepeat;
        // Each of the other four buttons is optional in the layout; a missing one simply gets no
        // listener.
        Prev = (ImageButton) findViewById(R.id.prev);
        if (Prev != null) {
            Prev.setOnClickListener(this);
        }
        Next = (ImageButton) findViewById(R.id.next);
        if (Next != null) {
            Next.setOnClickListener(this);
        }

        IndicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (IndicatorShuffle != null) {
            IndicatorShuffle.setOnClickListener(this);
        }

        IndicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (IndicatorRepeat != null) {
            IndicatorRepeat.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // improve performance - content changes do not affect the layout
        recyclerView.setHasFixedSize(true);

        // A vertical LinearLayoutManager; it is also kept in a field for saving and restoring the
        // first visible row.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Becomes true when a track info fetch was in progress at save time, so the reload below
        // uses a zero maximum age.
        boolean firstRun = false;

        // Only a recreated activity restores state; a fresh start keeps the field defaults.
        if (savedInstanceState != null) {
            trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // The parcelable is present only if onSaveInstanceState found a fetch in progress;
            // otherwise this is null.
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                firstRun = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            // Defaults to 0, the top of the details text, when no offset was saved because the
            // dialog was not showing.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the last title back on screen right away, before the service connects and
            // updatePlayerUi runs.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The intent extra is read only on a fresh start, so a recreation does not replay the
        // requested track; -1 means no track was asked for.
        if (savedInstanceState == null && intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Playback of track 0 is only started when something sets this later; a new activity never
        // starts playing on its own.
        startPlayback = false;

        // When the manager is already busy its broadcast will deliver the playlist, so a second
        // load or a direct build is skipped.
        if (!Audio317447_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandability is decided from the track type and file arrays together.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio317447_track_types,
                    R.array.Audio317447_track_files);
            if (playlistExpandable) {
                refreshPending = true;
                // The maximum age is 0 when track info was showing or being fetched, otherwise
                // 86,400,000 ms, which is 24 × 60 × 60 × 1000, one day.
                loadPlaylist((trackInfoShowing || firstRun) ? 0L : 86400000L);
            } else {
                // A list that does not need expanding is built in place from the four parallel
                // string arrays: files, titles, descriptions and types.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The same id is used by expandPlaylist, which is how both paths describe one and
                // the same playlist.
                builder.id = "Audio317447/playlist_12";
                builder = builder.addTracks(this, R.array.Audio317447_track_files, R.array.Audio317447_track_titles,
                        R.array.Audio317447_track_descriptions, R.array.Audio317447_track_types);
                // Shuffle and repeat come from the saved preferences, so a new list starts in the
                // modes the user last picked.
                builder.createMode = Playlist.PlaylistCreateMode.AUTOMATIC;
                builder.playMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.activityClassName = getClass().getName();

                this.playlist = builder.build();

                // Creates the adapter now; with no service bound yet, refreshPlaylist returns
                // right after restoring the scroll position.
                refreshPlaylist();
            }
        } else {
            // On a fresh start while the manager is busy, the flags are computed here because no
            // saved state supplied them.
            if (savedInstanceState == null) {
                refreshPending = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio317447_track_types,
                        R.array.Audio317447_track_files);
            }
            // Starts the spinner; before the menu exists this only sets progressPending, and
            // onCreateOptionsMenu starts it later.
            if (Audio317447_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.
                contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);

        // Records the display rotation at creation time.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).
                getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 asks applyThemeColors to derive the active colour from the toolbar theme instead of
        // taking a given colour.
        applyThemeColors(-1);
    }

    /**
     * Computes the active colour (from the theme when passed -1, otherwise the given colour) and a
     * dimmed inactive colour, then tints the controls: transport buttons and time texts get the
     * active colour, the shuffle and repeat indicators the inactive one until their update methods
     * recolour them.
     */
    private void applyThemeColors(int toolbarColor) {
        if (toolbarColor == -1) {
            int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                activeColor = ThemeUtils.getControlColor(ThemeUtils.getThemedContext(this, resId));
            }
        } else {
            activeColor = toolbarColor;
        }

        // If the theme attribute does not resolve, the inactive colour stays equal to the active
        // one and the indicators show no dimming.
        inactiveColor = activeColor;

        int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            inactiveColor = ThemeUtils.getDimmedControlColor(ThemeUtils.getThemedContext(this, resId), activeColor);
        }

        ImageView iv;
        iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv;
        tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }

        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }


        iv = (ImageView) findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // The indicators start dimmed here; updateShuffleIndicator and updateRepeatIndicator
        // switch them to the active colour when a mode is on.
        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int themeColor, int titleColor) {
        if (themeColor != -1) {
            swatchColor = themeColor;

            LinearLayout Controls = (LinearLayout) findViewById(R.id.music_controls);
            if (Controls != null) {
                Controls.setBackgroundColor(swatchColor);
            }
        }
        applyThemeColors(titleColor);
    }

    /**
     * Yields "audio_event" by lowercasing the activity type and appending the suffix.
     */
    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binds the audio and cache services and registers the three local receivers. onStop undoes
     * all of it, and a null receiver field means not registered.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Read on every start so a preference change made elsewhere takes effect when the screen
        // returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // bindingPending stops a second bind while the first is still connecting; onStop clears it
        // only together with serviceBound.
        if (!serviceBound && !bindingPending) {
            bindingPending = true;
            Intent intent = new Intent("com.mivorio.dev661033.app727779.audio.action.START", null,
                    this, AudioService.class);
            // Player type 0 is sent here and in the play intents built by onClick and context
            // group 11.
            intent.putExtra("com.mivorio.dev661033.app727779.extra.PLAYER_TYPE", 0);

            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // cacheBound turns true only when the connection callback runs.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver listens only to its own broadcast actions; the null check keeps a second
        // onStart from registering a duplicate.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app727779.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev661033.app727779.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev661033.app727779.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev661033.app727779.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev661033.app727779.broadcast.ERROR");

            // Adds the default category to each filter, alongside the actions.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app727779.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev661033.app727779.SetRingtoneService.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Listens for the manager's load, not-loaded, saved, expanded and error results, which
        // arrive only after loadPlaylist, savePlaylist or expandPlaylist start the manager.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app727779.Audio317447.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev661033.app727779.Audio317447.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev661033.app727779.Audio317447.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev661033.app727779.Audio317447.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev661033.app727779.Audio317447.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Draws the idle state when audioService is still null; onServiceConnected calls
        // updatePlayerUi again once the service is known.
        updatePlayerUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists go through the manager, so fixed lists need no reload.
        if (playlistExpandable) {
            AdManager.resetAds();
            PlaylistStatus status = Audio317447_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else {
                if (status == PlaylistStatus.SAVED) {
                    loadPlaylist(86400000L);
                }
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
        saveListState();

        // A configuration change calls onRetainCustomNonConfigurationInstance after this point, so
        // the flag is true only for the pause that leads to recreation.
        retainingInstance = false;

    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
    }

    /**
     * Undoes onStart: unbinds the services, unregisters the receivers and drops cached views so
     * they are looked up again.
     */
    @Override
    public void onStop() {
        super.onStop();
        // Saving starts the manager with the current playlist; it is skipped while the manager is
        // saving or expanding so that work is not overwritten.
        if (playlistExpandable) {
            // do not save if expansion pending
            if (!Audio317447_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // Any cache reconciliation still running is cancelled with interruption and forgotten, so
        // its onPostExecute skips the redraw.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds only what is bound; clearing bindingPending lets the next onStart bind again.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindingPending = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        // Unregistering and nulling each receiver is what lets onStart register fresh ones on the
        // next start.
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        titleView = null;
        seekBar = null;

        // Also clears progressPending, so a spinner request does not survive the stop.
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        trackInfoItem = null;

        // The service reference is dropped here only; onStop unbinds but leaves it set.
        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Flags that this pause is part of a configuration change before handing on to the base
        // class.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Leaving the key out when no fetch is running makes onCreate read null and skip the
        // zero-age reload.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
        // The offset is read from the live ScrollView only when the details dialog is showing;
        // otherwise the key is absent and onCreate uses 0.
        if (trackInfoShowing && (trackInfoView != null)) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // The spinner and refresh flags are saved so the recreated menu shows the same state.
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshPending);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Starts the manager's expansion of the resource arrays into a playlist saved as
     * Audio317447_playlist.json; the result comes back as a PLAYLIST_EXPANDED or ERROR broadcast,
     * and the spinner started here is stopped by either.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev661033.app727779.Audio317447.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio317447_PlaylistManager.class);
        // The builder carries no tracks, only the id, modes and owner class the manager needs to
        // fill in.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio317447/playlist_12";
        builder.createMode = Playlist.PlaylistCreateMode.AUTOMATIC;
        builder.playMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        // The manager reads the playlist from this static slot, so it must be set before the
        // service is started.
        Audio317447_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev661033.app727779.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio317447_track_files);
        intent.putExtra("com.mivorio.dev661033.app727779.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio317447_track_titles);
        intent.putExtra("com.mivorio.dev661033.app727779.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio317447_track_descriptions);
        intent.putExtra("com.mivorio.dev661033.app727779.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio317447_track_types);
        intent.putExtra("com.mivorio.dev661033.app727779.PlaylistManager.extra.FILENAME", "Audio317447_playlist.json");
        // Asks the manager to write the expanded list to the file itself, which is why the
        // EXPANDED branch of the receiver does not save.
        intent.putExtra("com.mivorio.dev661033.app727779.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Shows the spinner now, or marks it pending until the options menu exists.
        startRefreshAnimation();

    }

    /**
     * Gives the adapter the current playlist, restores the scroll position, and once a service is
     * connected starts any requested track: autoPlayTrack first (consumed and reset to -1),
     * otherwise track 0 when startPlayback is set. A track is started only if the service is
     * stopped, or paused on a different playlist; for example, with autoPlayTrack 3 and the
     * service paused on this same list, nothing plays and autoPlayTrack still becomes -1.
     */
    private void refreshPlaylist() {
        if (recyclerView == null) {
            return;
        }

        // A null adapter tells us to create it
        if (recyclerView.getAdapter() == null) {
            // The adapter is created once with this activity as its click and context-menu
            // listener; later calls only swap the playlist inside it.
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_audio317447));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Reapplied after every list change so a reload does not jump back to the top.
        restoreListPosition();

        // Without a playlist or a connected service there is nothing to play yet;
        // onServiceConnected handles the pending requests later.
        if ((playlist == null) || (audioService == null)) {
            return;
        }

        if (autoPlayTrack >= 0) {
            // Compares the activity's list with the one the service holds, so a paused session of
            // another playlist can be replaced but a paused session of this one is left to resume.
            boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
            // If playing, forget about switching
            if (audioService.isStopped() || (audioService.isPaused() && !playing)) {
                playTrack(autoPlayTrack);
            }
            // A requested track is tried once only, whether or not it actually started.
            autoPlayTrack = -1;
        } else {
            // Reached only when no track was requested; without startPlayback the method ends
            // here.
            if (startPlayback) {
                boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
                // If playing, forget about switching
                if (audioService.isStopped() || (audioService.isPaused() && !playing)) {
                    playTrack(0);
                }
            } else {
                return;
            }
        }
        // Clears the request after a startPlayback attempt so later refreshes do not start track 0
        // again.
        startPlayback = false;
    }

    /**
     * True only when both the service and the playlist exist and the service holds the same
     * playlist; the receivers, the seek bar and the transport buttons all gate on this.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) && (playlist != null)
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    public final void onItemSelected(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventKey();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the playlist's current index, looks the item up through the adapter, then sends the
     * service a play intent for that index; if the item or the service is missing it returns after
     * the index change without playing.
     */
    private void playTrack(int trackIndex) {

        if (playlist != null) {
            // The index is set first so the row highlight and a later play start from the chosen
            // track even when playback cannot start now.
            playlist.setCurrentIndex(trackIndex);
        }

        AudioItem item = null;

        // The item is read through the adapter, which holds the same playlist that refreshPlaylist
        // or onServiceConnected gave it.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(trackIndex);
        }

        if ((item == null) || (audioService == null)) {
            return;
        }

        // The service is handed this playlist and its retry count and auto-resume are reset, so an
        // earlier failure or pause does not affect the new track.
        audioService.setPlaylist(playlist);
        audioService.retryCount = 0;
        audioService.setAutoResume(false);

        // The play action comes from the service itself and the intent targets its class, so the
        // same code works whatever player subclass is bound.
        Intent intent = new Intent(audioService.getPlayAction(),
                null, this, audioService.getClass());
        intent.putExtra("com.mivorio.dev661033.app727779.extra.TRACK_INDEX", trackIndex);
        startService(intent);

        // Forces setTrackTitle to look the title view up again on its next call.
        titleView = null;

        // If the connection was lost the same play intent is used to bind again; otherwise the
        // controls are redrawn straight away.
        if (!serviceBound) {
            bindingPending = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            updatePlayerUi();
        }
    }

    /**
     * One private preferences file holds both REPEAT_MODE and PLAYLIST_MODE.
     */
    private SharedPreferences getActivityPreferences() {
        return getSharedPreferences("com.mivorio.dev661033.app727779.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode to the service, the playlist and the indicator, stores it, and shows
     * the message only when it is non-empty; menu choices pass null and so show no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The service copy is set too, so a track already playing follows the new mode without a
        // new playlist.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = getActivityPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        // An empty or null message skips the toast; onClick passes text such as "repeating current
        // song".
        if ((message != null) && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the play mode on the activity list and on the service's list, shuffling each when the
     * mode is SHUFFLE, then updates the indicator and stores the choice.
     */
    private void setShuffleMode(Playlist.PlayMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.playMode = shuffleMode;
            // Only SHUFFLE reorders here; switching to SEQUENTIAL changes the mode field and
            // leaves the track order to Playlist.
            if (shuffleMode == Playlist.PlayMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        // The service list can be the very object shuffled above, after onServiceConnected adopts
        // it. hasSameOrder keeps it from being shuffled a second time.
        if (servicePlaylist != null) {
            servicePlaylist.playMode = shuffleMode;
            if (shuffleMode == Playlist.PlayMode.SHUFFLE) {
                // If the playlists are the same, do not
                // change track order
                if ((playlist == null) || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        // The indicator always reflects the mode just chosen, even when there is no playlist or
        // service.
        updateShuffleIndicator(shuffleMode);
        SharedPreferences preferences = getActivityPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if ((message != null) && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Returns the stored repeat mode; because getSavedRepeatMode falls back to OFF when the key is
     * absent, the playlist and service values are consulted only when the preferences object is
     * null, and with neither the result is OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // Enum.valueOf in getSavedRepeatMode throws IllegalArgumentException if a stored name
        // matches no RepeatMode constant.
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return repeatMode;
    }

    /**
     * Mirrors getRepeatMode: a stored mode or SEQUENTIAL from the preferences wins, and the
     * playlist, service and SEQUENTIAL fallbacks apply only when the preferences object is null.
     */
    private Playlist.PlayMode getShuffleMode() {
        Playlist.PlayMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.playMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getPlayMode();
                } else {
                    shuffleMode = Playlist.PlayMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    /**
     * Returns OFF when nothing was stored and null only when no preferences object is available.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getActivityPreferences();
        if (preferences != null) {
            String name = preferences.
                    getString("REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name());
            // The stored string is the enum constant's name, as written by setRepeatMode through
            // name().
            repeatMode = Playlist.RepeatMode.valueOf(name);
        }
        return repeatMode;
    }

    private Playlist.PlayMode getSavedShuffleMode() {
        Playlist.PlayMode shuffleMode = null;
        SharedPreferences preferences = getActivityPreferences();
        if (preferences != null) {
            String name = preferences.
                    getString("PLAYLIST_MODE",
                            Playlist.PlayMode.SEQUENTIAL.name());
            shuffleMode = Playlist.PlayMode.valueOf(name);
        }
        return shuffleMode;
    }

    /**
     * Reads listIndex from this activity's own preferences, which are separate from the file used
     * for the modes; 0 scrolls to the top.
     */
    private void restoreListPosition() {
        // getPreferences uses a file tied to this activity class, the same one saveListState
        // writes.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row plus the playlist state and current index into this
     * activity's preferences.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstVisibleItem =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            // The layout manager reports -1 (RecyclerView.NO_POSITION) when no row is fully
            // visible; View.NO_ID is also -1, so that case is stored as row 0.
            if (firstVisibleItem == View.NO_ID) {
                firstVisibleItem = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
                    if (playlist != null) {
                        // Written only when a playlist exists; state is stored by enum name.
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

        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The item is kept for the spinner methods; a spinner requested before the menu existed is
        // started now.
        if (refreshPending) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            // startRefreshAnimation clears progressPending once the item holds the spinner.
            if (progressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem parent = menu.findItem(R.id.shuffle_mode);
        if (parent != null) {
            SubMenu submenu = parent.getSubMenu();
            if (submenu != null) {
                int id = R.id.shuffle_mode_off;
                // Any play mode other than SEQUENTIAL ticks the "on" entry.
                if (getShuffleMode() != Playlist.PlayMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_on;
                }
                MenuItem item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        parent = menu.findItem(R.id.repeat_mode);
        if (parent != null) {
            SubMenu submenu = parent.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                // ONE_TRACK and ALL_TRACKS pick their entries; OFF and anything else fall back to
                // the off entry.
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
                MenuItem item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean requestProcessed = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This item only reports that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                requestProcessed = true;
                break;

            case R.id.refresh:
                // Saves the scroll position first so refreshPlaylist can put the list back after
                // the expanded playlist arrives.
                saveListState();
                expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                requestProcessed = true;
                break;

            // The repeat choices count as handled only when a playlist exists; otherwise the base
            // class sees the item.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    requestProcessed = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    requestProcessed = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    requestProcessed = true;
                }
                break;

            // Builds share text from the service when a track is loaded: the now-playing text
            // unless it is the no_track string, plus the uri of a remote item after a space. For
            // text T and remote uri U the shared text is the listening_to string with T, then a
            // space and U.
            case R.id.share:
            {

                String shareText = "";

                // When no track is loaded, the playlist's current item supplies the text through
                // buildListeningText instead.
                if (audioService != null && audioService.isTrackLoaded()) {
                    String text = audioService.getNowPlayingText();
                    if (text != null && text.length() > 0) {
                        if (!text.equals(getString(R.string.no_track))) {
                            shareText = getString(R.string.listening_to, text);
                        }
                    }
                    AudioItem audioItem = audioService.getCurrentItem();

                    if (audioItem != null) {
                        // Only remote items have their uri appended.
                        if (audioItem.isRemote()) {
                            if (shareText.length() > 0) {
                                shareText += " ";
                            }
                            shareText += audioItem.uri;
                        }

                    }
                } else {
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        shareText = buildListeningText(audioItem);
                    }
                }
                // With no text from either source, the share falls back to the listening_to string
                // with the app title.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, ShareUtils.getAppTitle(this, selectedIndex));
                }
                Intent msg = new Intent(Intent.ACTION_SEND);
                msg.setType("text/plain");
                msg.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(msg);
                requestProcessed = true;
                break;
            }

            // The shuffle cases leave requestProcessed false, so the base class still receives
            // these items after the mode is set.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlayMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlayMode.SHUFFLE, null);
                break;

            // Stop goes to the service through its own stop action; nothing happens before the
            // service is bound.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                requestProcessed = true;
                break;

            default:
                break;
        }
        if (!requestProcessed) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // No menu entries are added for a missing playlist or an out-of-range position.
        if ((playlist == null) || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            // Group 6, track info, is offered only when the row has an item.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry needs both the flag and a phone; notification and alarm entries need
        // only their flags.
        if (ringtoneEnabled) {
            if (hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
        }
        if (notificationEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The position was stored as the item id when the menu was built.
        int position = item.getItemId();
        Intent intent = null;
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Storing the item and showing the progress dialog is enough; onPrepareDialog starts
            // the matching metadata fetch.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        trackInfoItem = audioItem;
                        showDialog(TRACK_INFO_PROGRESS_DIALOG);
                    }
                }
                break;

            // Groups 1 to 3 first need write-settings access; if it is missing the user is sent to
            // the system screen and the chain resumes in onActivityResult.
            case 1:
                if (ringtoneEnabled) {
                    // With write-settings access the storage permission check follows, carrying
                    // the group id as the request code.
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, position);
                    } else {
                        requestWriteSettings(1, position);
                    }
                }
                break;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, position);
                    } else {
                        requestWriteSettings(2, position);
                    }
                }
                break;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, position);
                    } else {
                        requestWriteSettings(3, position);
                    }
                }
                break;

            // Sharing one row builds its text from that item alone and falls back to the app title
            // when it is empty.
            case 4:
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String shareText;
                            shareText = buildListeningText(audioItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, ShareUtils.getAppTitle(this, selectedIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).
                                show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // For a remote, non-live track, queues a download that starts playback when done: the
            // play intent and a reload of the saved playlist file are wrapped in PendingIntents
            // for the cache service to fire.
            case 11:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        if (track.isRemote()) {
                            if (!track.type.isLiveStream()) {
                                // Fresh request codes keep these PendingIntents from being matched
                                // with earlier ones that have equal intents, which would reuse
                                // those instead.
                                int requestCode = IdGenerator.nextId();
                                Playlist current = playlist;
                                String itemTitle = track.title;
                                Intent queueIntent = new Intent("com.mivorio.dev661033.app727779.audio.action.PLAY", null,
                                        this, AudioService.class);
                                queueIntent.putExtra("com.mivorio.dev661033.app727779.extra.TRACK_INDEX", position);
                                queueIntent.putExtra("com.mivorio.dev661033.app727779.extra.PLAYER_TYPE", 0);
                                if (current != null) {
                                    queueIntent.putExtra("com.mivorio.dev661033.app727779.extra.PLAYLIST_ID",
                                            current.activityClassName);
                                }
                                queueIntent.putExtra("com.mivorio.dev661033.app727779.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio317447_PlaylistManager.getActionPrefix());

                                if ((itemTitle != null) && !itemTitle.isEmpty()) {
                                    queueIntent.putExtra("com.mivorio.dev661033.app727779.extra.TITLE", itemTitle);
                                }
                                // The load intent lets the playlist be reloaded from
                                // Audio317447_playlist.json when the download finishes, even if
                                // this activity is gone.
                                Intent loadIntent = Audio317447_PlaylistManager.createLoadIntent(this,
                                        "Audio317447_playlist.json");

                                queueIntent.putExtra("com.mivorio.dev661033.app727779.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.nextId(),
                                                loadIntent, 0));

                                // getService with flags 0 returns an existing matching
                                // PendingIntent or a new one.
                                PendingIntent pi = PendingIntent.getService(this, requestCode, queueIntent, 0);
                                if (pi != null) {

                                    // A bound cache service takes the request directly; otherwise
                                    // the same request goes out as a DOWNLOAD intent with autoplay
                                    // set.
                                    if (audioCacheService != null) {
                                        audioCacheService.enqueueDownload(track.uri,
                                                false, true, pi);
                                    } else {
                                        Intent downloadIntent = new Intent("com.mivorio.dev661033.app727779.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.mivorio.dev661033.app727779.extra.FROM_URI", track.uri);
                                        downloadIntent.putExtra("com.mivorio.dev661033.app727779.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.mivorio.dev661033.app727779.extra.AUTOPLAY_INTENT", pi);
                                        startService(downloadIntent);
                                    }
                                    getEventKey();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                }
                break;

            // Downloads a remote, non-live track without starting playback, through the bound
            // service or a DOWNLOAD intent.
            case 12:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        if (track.isRemote()) {
                            if (!track.type.isLiveStream()) {
                                // The two paths carry the same uri; the intent path sets AUTOPLAY
                                // false explicitly.
                                if (audioCacheService != null) {
                                    audioCacheService.download(track.uri);
                                } else {
                                    Intent serviceIntent = new Intent("com.mivorio.dev661033.app727779.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.mivorio.dev661033.app727779.extra.FROM_URI", track.uri);
                                    serviceIntent.putExtra("com.mivorio.dev661033.app727779.extra.AUTOPLAY", false);
                                    startService(serviceIntent);
                                }
                            }
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service; without it the choice does nothing.
            case 13:
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        audioCacheService.cancelDownload(track.uri);
                    }
                }
                break;

            // Groups 14 and 15 both start the chosen track the same way a row tap does.
            case 14:
                playTrack(position);
                getEventKey();
                getActivityTitleForAnalytics();
                break;

            case 15:
                playTrack(position);
                getEventKey();
                getActivityTitleForAnalytics();
                break;

            // Pauses only when this row is the service's current track in this playlist; other
            // rows do nothing.
            case 16:
                if ((audioService != null) && (playlist != null)) {
                    boolean serviceRefresh = false;
                    // Checks both that the service plays this playlist and that this row is its
                    // current index.
                    if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(position)) {
                            serviceRefresh = true;
                        }
                    }
                    if (serviceRefresh) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                }
                break;

            // Same test as the pause case, but sends the stop action.
            case 17:
                if ((audioService != null) && (playlist != null)) {
                    boolean serviceRefresh = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(position)) {
                            serviceRefresh = true;
                        }
                    }
                    if (serviceRefresh) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                }
                break;

            // Restarts a track's progress: the playing row seeks to 0 and its stored progress is
            // reset; any other row has only its stored progress reset, and only when the cache
            // service is bound.
            case 18:
                if ((audioService != null) && (playlist != null)) {
                    boolean adapterRefresh = false;

                    // Both conditions must hold before seeking, so a different playlist's track is
                    // never moved.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemKey(position), 0);
                        }
                        adapterRefresh = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getItemKey(position), 0);
                        adapterRefresh = true;
                    }

                    // The list is redrawn so the reset progress shows in the rows.
                    if (adapterRefresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the cached copy of the row's file, through the bound cache service or a
            // DELETE intent.
            case 19:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(track.uri);
                        } else {
                            Intent serviceIntent = new Intent("com.mivorio.dev661033.app727779.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev661033.app727779.extra.FROM_URI", track.uri);
                            startService(serviceIntent);
                        }
                    }
                }
                break;

            // Groups not listed here are left to the base class.
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Records the pending action, checks the storage write permission, and either asks for it
     * (with an explanation dialog first when the platform suggests one) or, if granted, sets the
     * sound straight away and clears the pending state.
     */
    private void requestRingtonePermission(int requestCode, int index) {
        // Kept so onRequestPermissionsResult and the dialog listeners know which sound type and
        // row the request is for.
        pendingAction = requestCode;
        pendingTrackIndex = index;

        int permissionCheck;
        // WRITE_EXTERNAL_STORAGE is the only permission checked before the sound is set.
        permissionCheck = ContextCompat.
                checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // When an explanation is due, the system request is sent only after the user confirms
            // the dialog.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String msg = getString(R.string.file_save_permission_request);

                // One listener serves both dialog buttons; the switch on which tells them apart.
                DialogInterface.OnClickListener click = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is pendingAction, the context group id 1 to 3,
                                // matching the cases in onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(Audio317447.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingAction);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining clears the pending state so a later onActivityResult
                                // does not resume it.
                                pendingAction = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                // Back press or tapping outside counts as declining and clears the pending state
                // too.
                DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingAction = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(msg, click, cancel);
                return;
            }

            // No explanation needed: the system request goes out with the group id as the request
            // code, and the pending state stays set for the result.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            return;
        }
        // Maps context group to sound type: 1 to 1 (ringtone), 2 to 2 (notification sound), 3 to 4
        // (alarm sound), matching getTypeName.
        switch (requestCode) {
            case 1:
                setAsRingtone(index, 1);
                break;
            case 2:
                setAsRingtone(index, 2);
                break;
            case 3:
                setAsRingtone(index, 4);
                break;
            default:
                break;
        }
        // Cleared after a direct set so no stale action lingers.
        pendingAction = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Shows an OK/Cancel dialog; both buttons call the same listener with different which values,
     * and cancelling calls onCancel.
     */
    private void showConfirmDialog(String msg,
                                   DialogInterface.OnClickListener onConfirm, DialogInterface.OnCancelListener onCancel) {
        // The support AlertDialog is built and shown at once and is not managed by showDialog, so
        // it is not recreated after rotation.
        new android.support.v7.app.AlertDialog.Builder(this).
                setMessage(msg).
                setPositiveButton(android.R.string.ok, onConfirm).
                setNegativeButton(android.R.string.cancel, onConfirm).
                setOnCancelListener(onCancel).create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
            case 2:
            case 3:
                // An empty result array, as after an interrupted request, is treated like a
                // denial.
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // The same 1, 2, 3 to 1, 2, 4 mapping as in requestRingtonePermission.
                    switch (requestCode) {
                        case 1:
                            setAsRingtone(pendingTrackIndex, 1);
                            break;
                        case 2:
                            setAsRingtone(pendingTrackIndex, 2);
                            break;
                        case 3:
                            setAsRingtone(pendingTrackIndex, 4);
                            break;
                    }
                }
                break;

            // Codes other than 1 to 3 belong to the base class.
            default:
                super.onRequestPermissionsResult(requestCode,
                        permissions, grantResults);
                break;
        }
        // Runs for every request code, so a stray result also clears any pending ringtone action.
        pendingAction = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Request code for the write-settings screen, kept apart from the context group codes 1 to 3.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Stores the pending action, then asks in a dialog whether to open the system write-settings
     * screen; its return is handled in onActivityResult.
     */
    private void requestWriteSettings(int requestCode, int index) {
        pendingAction = requestCode;
        pendingTrackIndex = index;
        // Explains why the system screen is about to open.
        String msg = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener click = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // ACTION_MANAGE_WRITE_SETTINGS opens the system page where the user grants
                        // this permission by hand.
                        Intent intent = new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri names this app, so the screen opens on its entry.
                        intent.setData(Uri.parse("package:com.mivorio.dev661033.app727779"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingAction = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        // Dismissing the dialog drops the pending action just as Cancel does.
        DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingAction = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(msg, click, cancel);
    }

    /**
     * Before Android M the permission is granted at install, so true is returned; from M on
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                // The check is made afresh with canWriteSettings rather than by reading
                // resultCode.
                if (canWriteSettings()) {
                    // Both values must be set; a pending state already cleared by a dialog means
                    // there is nothing to resume.
                    if ((pendingAction != -1) && (pendingTrackIndex != -1)) {
                        requestRingtonePermission(pendingAction, pendingTrackIndex);
                    }
                } else {
                    pendingAction = -1;
                    pendingTrackIndex = -1;
                }
        }
        // The single case has no break, so control falls to this line for every request code.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Takes a metadata fetch result, builds the texts for the details dialog on the main thread,
     * replaces the progress dialog with the details dialog, and marks the dialog as showing.
     */
    void showTrackInfo(final AudioItem item, final Download download) {
        // Clearing both marks the fetch as finished, so a save no longer records it as in progress
        // and a cancel of the progress dialog does nothing.
        metadataTask = null;
        trackInfoItem = null;

        // Without a handler nothing can be posted and the result is dropped.
        if (handler == null) {
            return;
        }
        // Posting runs the dialog work on the main thread, whichever thread delivered the result.
        handler.post(new Runnable() {
            @Override
            public void run() {
                String title;
                String shoutcast;
                String artist;
                String album;
                String year;
                String description;

                // The progress dialog is removed rather than dismissed, so the next showDialog
                // builds it anew and runs onPrepareDialog.
                removeDialog(TRACK_INFO_PROGRESS_DIALOG);

                // Uses the platform line separator between all stream lines.
                String newLine = System.getProperty("line.separator");

                // A null result or the shared empty Download yields only the item title and no
                // stream section; the empty case is matched by reference.
                if ((download != null) && (download != Download.empty())) {
                    String headline = download.getSongTitle();
                    // A non-empty song title is added below the item title: for item title R and
                    // song title S the title reads R, two line separators, then S.
                    if (headline.length() > 0) {
                        title = item.title + newLine + newLine + headline;
                    } else {
                        title = item.title;
                    }

                    // The stream section has five lines: online or offline (online when
                    // streamStatus is non-zero), current and unique listeners, peak listeners,
                    // maximum listeners and bitrate, with no separator after the last.
                    shoutcast = getString(download.streamStatus != 0 ?
                            R.string.metadata_status_online : R.string.metadata_status_offline);
                    shoutcast += newLine;

                    shoutcast += getString(R.string.metadata_current_listeners,
                            download.currentListeners, download.uniqueListeners);
                    shoutcast += newLine;

                    shoutcast += getString(R.string.metadata_peak_listeners,
                            download.peakListeners);
                    shoutcast += newLine;

                    shoutcast += getString(R.string.metadata_max_listeners,
                            download.maxListeners);
                    shoutcast += newLine;

                    shoutcast += getString(R.string.metadata_bitrate,
                            download.bitrate);
                } else {
                    title = item.title;
                    shoutcast = "";
                }

                // Artist, album and year are always blank here, so onPrepareDialog hides those
                // three sections.
                artist = "";
                album = "";
                year = "";
                // The description comes from the playlist item, not from the fetched metadata.
                description = item.description;

                trackInfoTitle = title;
                trackInfoShoutcast = shoutcast;
                trackInfoArtist = artist;
                trackInfoAlbum = album;
                trackInfoYear = year;
                trackInfoDescription = description;
                // A new result always opens at the top of the scroll view.
                trackInfoScrollY = 0;
                trackInfoShowing = true;

                // onPrepareDialog copies the fields set above into the details view.
                showDialog(TRACK_INFO_DETAILS_DIALOG);
                hasNewHtml(item.uri);
            }
        });
    }


    /**
     * True when the uri is non-null and differs from the last failed live stream, which is the
     * condition for fetching again; for example, after a failure on uri U, asking for U returns
     * false and the empty info is shown without a new fetch.
     */
    private boolean hasNewHtml(String html) {
        boolean newHtml;
        if (html == null) {
            newHtml = false;
        } else {
            newHtml = !html.equals(lastBadHtml);
        }
        return newHtml;
    }


    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog = null;

        switch (id) {
            // The details dialog is a support AlertDialog around the inflated track info layout.
            case TRACK_INFO_DETAILS_DIALOG:
                // Kept in a field because onPrepareDialog and onSaveInstanceState both read views
                // inside it.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).
                        setTitle(R.string.track_info_dialog_title).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton) {
                                // Both OK and cancel clear the flag, so a later save does not
                                // reopen the dialog.
                                trackInfoShowing = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                trackInfoShowing = false;
                            }
                        }).create();
                break;

            // An indeterminate spinner shown while metadata loads.
            case TRACK_INFO_PROGRESS_DIALOG:
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling the spinner stops the fetch and drops the dialog so it is rebuilt
                // next time.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // When the fetch has already finished, metadataTask is null and the cancel
                        // does nothing more.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            trackInfoItem = null;
                            // Removing the dialog makes the next showDialog call onCreateDialog
                            // again.
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                        }
                    }
                });
                break;

            default:
                // Other ids are handed to the base class.
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            // Every showDialog of the progress dialog reaches here, so a fetch starts each time it
            // is shown with a pending item.
            case TRACK_INFO_PROGRESS_DIALOG:
                if ((trackInfoItem != null)) {
                    final AudioItem item = trackInfoItem;

                    // Live streams use StreamInfoTask; a stream that failed last time skips the
                    // network and shows an empty result.
                    if (item.type.isLiveStream()) {
                        // hasNewHtml returns false for the stream recorded in lastBadHtml.
                        if (hasNewHtml(item.uri)) {
                            trackInfoItem = item;
                            // A failed stream is recorded before the empty result is shown, so the
                            // next request for it is answered without a fetch.
                            InfoLoadTask.Callback streamCallback = new InfoLoadTask.Callback() {
                                @Override
                                public void onInfoLoaded(Download download) {
                                    showTrackInfo(item, download);
                                }

                                @Override
                                public void onInfoFailed() {
                                    lastBadHtml = item.uri;
                                    showTrackInfo(item, Download.empty());
                                }
                            };
                            // The task is stored before it runs so a cancel of the dialog can
                            // reach it.
                            StreamInfoTask task = new StreamInfoTask(streamCallback);
                            metadataTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            // The empty Download makes showTrackInfo show only the title and
                            // description.
                            showTrackInfo(item, Download.empty());
                        }
                        return;
                    }

                    // Assets and remote files share one callback; a failure passes null, which
                    // showTrackInfo treats like an empty result.
                    trackInfoItem = item;
                    InfoLoadTask.Callback callback = new InfoLoadTask.Callback() {
                        @Override
                        public void onInfoLoaded(Download download) {
                            showTrackInfo(item, download);
                        }

                        @Override
                        public void onInfoFailed() {
                            showTrackInfo(item, null);
                        }
                    };
                    // Asset files are opened here and their descriptor is handed to AssetInfoTask;
                    // everything else goes to RemoteInfoTask by uri.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        metadataTask = task;
                        try {
                            // The asset name is prefixed with the playlist folder when one is set:
                            // folder music and uri a.mp3 give music/a.mp3, while a null or empty
                            // folder leaves a.mp3.
                            String filename = item.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }
                            // openFd throws IOException for a missing asset, which the catch below
                            // turns into a title-only result.
                            AssetFileDescriptor afd = getAssets().openFd(filename);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                // Posting defers the removal and the details dialog until this
                                // prepare call has returned.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                                        showTrackInfo(item, null);
                                    }
                                });
                            }
                        }
                    } else {
                        // Remote items are fetched by their uri string.
                        RemoteInfoTask task = new RemoteInfoTask(callback);
                        metadataTask = task;
                        task.execute(new String[]{item.uri});
                    }
                } else {
                    // Nothing to fetch, as when the dialog is shown again without a pending item:
                    // the empty spinner is removed once this call returns.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                            }
                        });
                    }
                }
                break;

            // Fills the details view only while trackInfoShowing is set and the view exists.
            case TRACK_INFO_DETAILS_DIALOG:
                // Each optional section below has a heading, a divider and a text view, all shown
                // for non-empty text and all hidden for empty or null text.
                if (trackInfoShowing && (trackInfoView != null)) {
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        // A missing or empty title shows the track_has_no_title string instead.
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                            tv.setText(trackInfoTitle);
                        } else {
                            tv.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // Artist section; showTrackInfo always sets an empty artist, so it is hidden
                    // unless a restored value is non-empty.
                    View arl = trackInfoView.findViewById(R.id.artist_heading);
                    View arl2 = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Empty and null strings both hide the section, so no empty heading is left on
                    // screen.
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (arl != null) {
                            arl.setVisibility(View.VISIBLE);
                        }
                        if (arl2 != null) {
                            arl2.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (arl != null) {
                            arl.setVisibility(View.GONE);
                        }
                        if (arl2 != null) {
                            arl2.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View abl = trackInfoView.findViewById(R.id.album_heading);
                    View abl2 = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (abl != null) {
                            abl.setVisibility(View.VISIBLE);
                        }
                        if (abl2 != null) {
                            abl2.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (abl != null) {
                            abl.setVisibility(View.GONE);
                        }
                        if (abl2 != null) {
                            abl2.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yrl = trackInfoView.findViewById(R.id.year_heading);
                    View yrl2 = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yrl != null) {
                            yrl.setVisibility(View.VISIBLE);
                        }
                        if (yrl2 != null) {
                            yrl2.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yrl != null) {
                            yrl.setVisibility(View.GONE);
                        }
                        if (yrl2 != null) {
                            yrl2.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    // The stream section shows the listener and bitrate lines built in
                    // showTrackInfo.
                    View pvl = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View pvl2 = trackInfoView.findViewById(R.id.shoutcast_line);

                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (pvl != null) {
                            pvl.setVisibility(View.VISIBLE);
                        }
                        if (pvl2 != null) {
                            pvl2.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (pvl != null) {
                            pvl.setVisibility(View.GONE);
                        }
                        if (pvl2 != null) {
                            pvl2.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    // Only the description section restores the saved scroll offset.
                    final View dvl = trackInfoView.findViewById(R.id.description_heading);
                    View dvl2 = trackInfoView.findViewById(R.id.description_line);

                    final TextView descriptionText =
                            (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (dvl != null) {
                            dvl.setVisibility(View.VISIBLE);
                        }
                        if (dvl2 != null) {
                            dvl2.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // A is the scroll view holding every section.
                            final ScrollView a = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (a != null) {
                                // Posted so it runs after layout; before layout the content has no
                                // height and ScrollView would clamp the offset to 0.
                                a.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        a.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (dvl != null) {
                            dvl.setVisibility(View.GONE);
                        }
                        if (dvl2 != null) {
                            dvl2.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
        }
    }

    /**
     * Reports a phone unless the TelephonyManager says PHONE_TYPE_NONE; a missing manager also
     * counts as having a phone.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(
                Context.TELEPHONY_SERVICE);
        boolean hasPhone = true;
        // Only an explicit PHONE_TYPE_NONE answer turns the result false.
        if ((tm != null) && (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)) {
            hasPhone = false;
        }
        return hasPhone;
    }

    /**
     * Checks storage, the index and the track kind, then hands the item, the playlist folder and
     * the sound type to SetRingtoneService; each refusal shows a toast naming the sound type.
     */
    private void setAsRingtone(final int index, int type) {
        // Only the fully mounted state passes; a read-only mount is a different state and fails
        // this check.
        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getTypeName(type)),
                    Toast.LENGTH_LONG).show();
        } else {
            if (playlist != null) {
                AudioItem audioItem = null;
                // An out-of-range index leaves the item null, which ends in the error toast below.
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }
                if (audioItem != null) {
                    // Live streams have no file to use as a sound, so they are refused.
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Type 1 (ringtone) needs a phone; notification and alarm sounds do not.
                        if (hasPhoneService() ||
                                (type != 1)) {
                            // The service reports back through the RINGTONE_SET or ERROR
                            // broadcasts that SetRingtoneReceiver listens for.
                            Intent intent = new Intent(this,
                                    SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev661033.app727779.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.mivorio.dev661033.app727779.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev661033.app727779.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Names a sound type for messages: 1 ringtone, 2 notification sound, 4 alarm sound.
     */
    private String getTypeName(int type) {
        String typeName;

        switch (type) {
            case 1:
                typeName = getString(R.string.ringtone);
                break;
            case 2:
                typeName = getString(R.string.notification_sound);
                break;
            case 4:
                typeName = getString(R.string.alarm_sound);
                break;
            // Any other value throws IllegalArgumentException; the callers here pass only 1, 2 or
            // 4.
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }


    /**
     * Compares the storage state with MEDIA_MOUNTED, so removed, shared or read-only storage all
     * return false.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Builds the "listening to" share text for one item: the title with any artist, album and year
     * in parentheses, then the uri after a space for remote items, or the uri alone when there is
     * no title.
     */
    private String buildListeningText(AudioItem audioItem) {
        String text;
        String title;
        String artist;
        String album;
        String year;
        String trackPath;
        // Starts empty, so a null item yields the listening_to string with an empty path.
        String path = "";
        boolean hasArtist;
        boolean hasAlbum;
        boolean hasYear;

        if (audioItem != null) {
            title = audioItem.title;
            if ((title != null) && (title.length() > 0)) {
                artist = audioItem.artist;
                album = audioItem.album;
                year = audioItem.year;

                hasArtist = ((artist != null) && (artist.length() > 0));
                hasAlbum = ((album != null) && (album.length() > 0));
                hasYear = ((year != null) && (year.length() > 0));

                // The parenthesis appears only when at least one of artist, album or year is
                // present.
                if (hasArtist || hasAlbum || hasYear) {
                    path += title;
                    path += " (";
                    // Artist first, then album and year each after a comma: title T, artist A,
                    // year Y and no album give T (A, Y).
                    if (hasArtist) {
                        path += artist;
                        if (hasAlbum) {
                            path += ", ";
                            path += album;
                        }
                        if (hasYear) {
                            path += ", ";
                            path += year;
                        }
                    } else {
                        // With no artist the album leads: album B and year Y give T (B, Y), and
                        // year Y alone gives T (Y).
                        if (hasAlbum) {
                            path += album;
                            if (hasYear) {
                                path += ", ";
                                path += year;
                            }
                        } else {
                            if (hasYear) {
                                path += year;
                            }
                        }
                    }
                    path += ")";
                } else {
                    // No extra fields: the title alone.
                    path += title;
                }

                // Remote items get their uri after a space, as the options share does.
                if (audioItem.isRemote()) {
                    if (path.length() > 0) {
                        path += " ";
                    }
                    path += audioItem.uri;
                }
            } else {
                // Without a title the uri stands alone when it is non-empty.
                trackPath = audioItem.uri;
                if ((trackPath != null) && (trackPath.length() > 0)) {
                    path += audioItem.uri;
                }
            }
        }
        // The path is wrapped in the localised listening_to format.
        text = getString(R.string.listening_to, path);

        return text;
    }

    @Override
    public void onClick(View v) {

        if (v == null) {
            return;
        }
        int id = v.getId();
        // Play hands this playlist to the service and starts it at the playlist's current index,
        // or 0 without a playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;

                // The current index may have been moved by prev and next while the service played
                // something else.
                int selected = (playlist != null) ? playlist.getCurrentIndex() : 0;

                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev661033.app727779.extra.TRACK_INDEX", selected);
                intent.putExtra("com.mivorio.dev661033.app727779.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventKey();
                getActivityTitleForAnalytics();
            }
        } else {
            // Pause and stop only send the service's own actions; with no service bound they do
            // nothing.
            if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass()));
                }
            } else {
                if (id == R.id.stop) {
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass()));
                    }
                } else {
                    // Prev and next drive the service only when it plays this playlist; otherwise
                    // they move this list's current index and redraw, without starting playback.
                    if (id == R.id.prev) {
                        // Sending the service's own previous action keeps its shuffle and repeat
                        // rules in charge.
                        if (isPlayingThisPlaylist()) {
                            startService(new Intent(audioService.getPreviousAction(),
                                    null, this, audioService.getClass()));
                        } else {
                            // Without the service playing this list, only the highlighted row
                            // moves.
                            if (playlist != null) {
                                playlist.moveToPrevious();
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    } else {
                        // Same split as prev: the service's next action, or a manual move of this
                        // list's index.
                        if (id == R.id.next) {
                            if (isPlayingThisPlaylist()) {
                                startService(new Intent(audioService.getNextAction(),
                                        null, this, audioService.getClass()));
                            } else {
                                if (playlist != null) {
                                    playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                } else {
                                    Toast.makeText(this, R.string.error_no_playlist,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        } else {
                            // Toggles shuffle: SEQUENTIAL becomes SHUFFLE, and any other mode
                            // becomes SEQUENTIAL.
                            if (id == R.id.indicator_shuffle) {
                                if (getShuffleMode() == Playlist.PlayMode.SEQUENTIAL) {
                                    setShuffleMode(Playlist.PlayMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                                } else {
                                    setShuffleMode(Playlist.PlayMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                                }
                            } else {
                                // Cycles repeat OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
                                // with a toast for each step.
                                if (id == R.id.indicator_repeat) {
                                    Playlist.RepeatMode repeatMode = getRepeatMode();
                                    // A mode outside the three cases is left unchanged.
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
                    }
                }
            }
        }
    }

    /**
     * Puts the progress layout into the refresh item, or, before the menu exists, records the
     * request in progressPending for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            // The action view replaces the refresh icon with the spinner layout.
            MenuItem item = refreshMenuItem;
            android.support.v4.view.MenuItemCompat.setActionView(item, R.layout.refresh_progress);
            progressPending = false;
        } else {
            // No menu item yet: the spinner is started when the menu is created.
            progressPending = true;
        }
    }

    /**
     * Restores the refresh icon and clears any pending spinner request.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItem item = refreshMenuItem;
            android.support.v4.view.MenuItemCompat.setActionView(item, null);
        }
        // Cleared in both cases so a later menu creation does not restart the spinner.
        progressPending = false;
    }

    /**
     * Updates the view of the UI.
     */
    private void updatePlayerUi() {
        // Looked up on every call because onStop nulls the field; a layout without a seek bar ends
        // the update here.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        // Idle state whenever the service is absent or plays another playlist: seek bar off at 0,
        // play button shown, both times 0:00, no_track title and no blinking.
        if ((audioService == null) || !isPlayingThisPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            setPlayButtonVisible(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTitleBlink();

            // The rows are redrawn so no row keeps a playing highlight.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }

            return;
        }

        // From here the service exists and plays this playlist.
        seekBar.setEnabled(true);

        // Progress and times come from the service only when a track is loaded; otherwise only the
        // progress is reset.
        if (audioService.isTrackLoaded()) {
            seekBar.setMax(audioService.getDuration());

            // The title is replaced only when no title view is cached or the status is unset or
            // no_track, so an error or stream text already shown is kept.
            if ((titleView == null) || (statusText == null)
                    || statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            int seekPosition = audioService.getCurrentPosition();
            // A position of -1 shows as 0 and 0:00.
            if (seekPosition != -1) {
                seekBar.setProgress(seekPosition);
                setCurrentTimeText(TimeFormatter.format(seekPosition));
            } else {
                seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }

            int duration = audioService.getDuration();
            // A duration of -1 shows 0:00 as the total.
            if (duration != -1) {
                setTotalTimeText(TimeFormatter.format(duration));
            } else {
                setTotalTimeText("0:00");
            }
            // Starts the one-second ticks only while playing; progressUpdater posts itself again
            // for as long as the service plays.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            seekBar.setProgress(0);
        }

        // Replaces the listener on each call, so only one seek listener is active.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public final void onProgressChanged(SeekBar seekBar,
                                                int progress, boolean fromUser) {
                // Only user drags seek, and only while this playlist plays; progress set from code
                // is ignored.
                if (fromUser && (audioService != null)) {
                    if (isPlayingThisPlaylist()) {
                        audioService.seekTo(progress);
                    }
                    // The current time follows the drag even when no seek is sent.
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            }

            @Override
            public final void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public final void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // Shows pause while playing and play otherwise.
        setPlayButtonVisible(audioService.isPlaying());
    }

    /**
     * Asks the manager to load Audio317447_playlist.json if it is no older than maxAgeMillis; the
     * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter starts an
     * expansion.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev661033.app727779.Audio317447.PlaylistManager.action.LOAD", null,
                this, Audio317447_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev661033.app727779.PlaylistManager.extra.FILENAME", "Audio317447_playlist.json");
        // 0 from onCreate when track info is involved, otherwise 86,400,000 ms (one day).
        intent.putExtra("com.mivorio.dev661033.app727779.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Asks the manager to write the current playlist to Audio317447_playlist.json; the intent
     * carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev661033.app727779.Audio317447.PlaylistManager.action.SAVE", null,
                this, Audio317447_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev661033.app727779.PlaylistManager.extra.FILENAME", "Audio317447_playlist.json");
        // The manager reads the list from this static slot, so it must be set before the service
        // starts.
        Audio317447_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * True only when the cache service is bound, the name is non-empty and a file exists at the
     * cache service's path for that name.
     */
    private boolean hasCachedFile(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    // Carries the service's current track and player state over to a newly loaded playlist
    private void adoptServiceState(Playlist newPlaylist) {
        // Does nothing unless both the service and the new list exist; otherwise the service
        // always ends up holding the new list, except on the early return below.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            // A service with no list of its own just receives the new one without any state
            // copied.
            if (servicePlaylist != null) {
                Playlist.checkState();
                // When isEqualTo reports that the service still holds the list this activity
                // was showing, the index search is skipped and only the player state is copied.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // A service playing a different playlist keeps it: the method returns before
                    // the state copy and before setPlaylist.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only if its item matches the service's
                    // current item.
                    int index = servicePlaylist.getCurrentIndex();
                    // Otherwise the current item is searched in the new list, first as an item and
                    // then by uri; for example a track at index 4 of the old order found at index
                    // 2 of the new list sets index 2.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            // indexOf matches by item, indexOfUri only by uri, so a track whose
                            // other fields changed is still found.
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied so the rows show the right playing or
                // paused state.
                newPlaylist.state = audioService.getState();
            }
            // The service takes the new list and a reset retry count.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Applies the playlist manager's results: a loaded or expanded playlist replaces the current
     * one with the stored modes and the service's position, a missing file starts an expansion,
     * and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String statusName;
            Playlist loadedPlaylist;
            boolean serviceUpdate;

            Playlist.RepeatMode repeatMode;
            Playlist.PlayMode shuffleMode;

            if ("com.mivorio.dev661033.app727779.Audio317447.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist is replaced: the service should take the new list
                // when it holds none or holds the old one.
                serviceUpdate = ((audioService != null)
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

                // The stored modes are read before the list changes, and they override whatever
                // modes the file contained.
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                // The manager publishes its result through the same static slot used for saving.
                loadedPlaylist = Audio317447_PlaylistManager.getCurrentPlaylist();

                // A null result leaves the current playlist in place and changes nothing.
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playMode = shuffleMode;
                    // Carries the service's current track and state into the new list before the
                    // adapter shows it.
                    adoptServiceState(playlist);
                    refreshPlaylist();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the list back through the manager, now with the applied modes and
                    // adopted index.
                    savePlaylist();

                    // serviceUpdate was decided against the old list, so a service playing another
                    // playlist is not switched.
                    if (serviceUpdate) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updatePlayerUi();

                    // A paused session of this list resumes the blinking time display.
                    if ((audioService != null) && isPlayingThisPlaylist()
                            && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            } else {
                // No usable saved file: the list is rebuilt from the resource arrays.
                if ("com.mivorio.dev661033.app727779.Audio317447.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                    expandPlaylist();
                } else {
                    // Same steps as a load but without saving, because the manager was told to
                    // save after expanding; the spinner stops either way.
                    if ("com.mivorio.dev661033.app727779.Audio317447.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                        serviceUpdate = ((audioService != null)
                                && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

                        repeatMode = getRepeatMode();
                        shuffleMode = getShuffleMode();
                        loadedPlaylist = Audio317447_PlaylistManager.getCurrentPlaylist();

                        if (loadedPlaylist != null) {
                            playlist = loadedPlaylist;
                            playlist.repeatMode = repeatMode;
                            playlist.playMode = shuffleMode;
                            adoptServiceState(playlist);
                            refreshPlaylist();
                            updateShuffleIndicator(getShuffleMode());
                            updateRepeatIndicator(getRepeatMode());

                            // The service is switched only if it held no list or the old one.
                            if (serviceUpdate) {
                                audioService.setPlaylist(playlist);
                                audioService.retryCount = 0;
                            }
                        }
                        // Stops even when no list came back, so the spinner does not run forever.
                        stopRefreshAnimation();
                    } else {
                        // Nothing needs updating after a save.
                        if ("com.mivorio.dev661033.app727779.Audio317447.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                        } else {
                            if ("com.mivorio.dev661033.app727779.Audio317447.PlaylistManager.broadcast.ERROR".equals(action)) {
                                // The error kind arrives as a PlaylistStatus constant name.
                                statusName = intent.getStringExtra("com.mivorio.dev661033.app727779.PlaylistManager.extra.STATUS");
                                if (statusName != null) {
                                    // PlaylistStatus.valueOf throws IllegalArgumentException if
                                    // the name matches no constant.
                                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                                    switch (status) {
                                        case ERROR_SAVING:
                                            // UI simply continues with current playlist
                                            break;
                                        case ERROR_LOADING:
                                            break;

                                        // Only a failed expansion has a spinner running that must
                                        // be stopped.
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
                }
            }
        }
    }

    /**
     * Mirrors playback broadcasts onto the controls: state changes, seek positions, now-playing
     * text and error messages; all of them are ignored unless the service plays this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts about another playlist must not change this screen's controls.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            RecyclerView.Adapter adapter;
            if ("com.mivorio.dev661033.app727779.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev661033.app727779.extra.STATE");
                intent.getIntExtra("com.mivorio.dev661033.app727779.extra.PLAYER_TYPE", 0);

                // The state arrives as the PlaybackState constant name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    // Stopped resets the seek bar and time, shows play, stops the blinking and
                    // blanks any title other than no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        setPlayButtonVisible(false);
                        stopTitleBlink();
                        // The no_track title is kept; any other title is cleared.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Playing redraws everything from the service, then shows pause.
                    case Playing:
                        updatePlayerUi();
                        setPlayButtonVisible(true);
                        stopTitleBlink();
                        break;

                    // Paused shows play and starts blinking the current time.
                    case Paused:
                        setPlayButtonVisible(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;

                    // Preparing shows the new track's text and pause, with the position back at 0.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayButtonVisible(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    default:
                        break;
                }
                // Every state change redraws the rows so their playing markers follow the service.
                adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev661033.app727779.broadcast.POSITION_CHANGED".equals(action)) {
                // After onStop the seek bar is null and position updates are dropped.
                if (seekBar == null) {
                    return;
                }
                int position = intent.getIntExtra("com.mivorio.dev661033.app727779.extra.SEEK_POSITION", 0);
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            } else if ("com.mivorio.dev661033.app727779.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newTitle;
                String text = intent.getStringExtra("com.mivorio.dev661033.app727779.extra.NOW_PLAYING_TEXT");
                // Empty or missing text shows no_track.
                if ((text == null) || (text.length() == 0)) {
                    newTitle = getString(R.string.no_track);
                } else {
                    newTitle = text;
                    // While stopped, new text blanks the title unless it currently shows no_track.
                    if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            newTitle = "";
                        }
                    }
                }
                setTrackTitle(newTitle);
            } else if ("com.mivorio.dev661033.app727779.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev661033.app727779.broadcast.ERROR".equals(action)) {
                // A service error message replaces the title; a missing message changes nothing.
                String message = intent.getStringExtra("com.mivorio.dev661033.app727779.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Shows a short toast through one reused Toast; empty or null messages are ignored.
     */
    private void showToast(String message) {
        if ((message != null) && message.length() > 0) {
            // Created with empty text once; later calls only change the text.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The time views are looked up lazily and cached; a layout without them is tolerated.
     */
    private void setTotalTimeText(String value) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(value);
        }
    }

    private void setCurrentTimeText(String value) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(value);
        }
    }

    /**
     * Records the title in statusText before touching the view, so the saved state and the
     * no_track checks see it even when no view exists.
     */
    private void setTrackTitle(String value) {
        // onStop and playTrack null titleView, so the next call looks it up again.
        statusText = value;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(value);
        }
    }

    /**
     * Exactly one of play and pause is shown: pause only when playing is true and the service
     * plays this playlist, play in every other case.
     */
    private void setPlayButtonVisible(boolean playing) {
        boolean visible = false;
        // A playing flag for another playlist still shows play here.
        if (playing && isPlayingThisPlaylist()) {
            visible = true;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            // GONE rather than INVISIBLE, so the visible button takes the space.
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
     * Stops the blinking and makes the current time visible again, since a tick may have hidden
     * it; both are skipped until the time view is known.
     */
    private void stopTitleBlink() {
        if ((titleBlinker != null) && (currentTimeView != null)) {
            titleBlinker.stop();
            // Without this the time could stay hidden after a pause ends on an off tick.
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Chooses the repeat icon and tint: ALL_TRACKS and ONE_TRACK are tinted with the active
     * colour, OFF and anything else use the plain icon dimmed.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            switch (repeatMode) {
                case ALL_TRACKS:
                    // The same icon serves ALL_TRACKS and OFF; only the tint tells them apart.
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    // This SRC_IN filter replaces the primary-colour filter set just before, so
                    // the icon ends up in the active colour.
                    iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * SHUFFLE only tints the current icon with the active colour; SEQUENTIAL and anything else
     * reset the shuffle icon and dim it.
     */
    private void updateShuffleIndicator(Playlist.PlayMode shuffle) {
        ImageButton ib = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (ib != null) {
            switch (shuffle) {
                // No drawable is set here, so the icon last set (the shuffle one from the
                // SEQUENTIAL case, or the layout's) is kept.
                case SHUFFLE:
                    ib.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    // Resetting the drawable makes the indicator look the same whatever was shown
                    // before.
                    ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    ib.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    // Toggles the current time view while playback is paused
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // Each tick applies the current flag and then flips it, so visibility alternates
                // tick by tick.
                if (titleBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // Ticks before the time view is found leave the flag unchanged.
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });
    /**
     * Starts false so the first tick hides the time.
     */
    private boolean titleBlinkVisible = false;

    /**
     * Reconciles each playlist item's cache record with the files on disk and with the service's
     * playback, returning true when any record changed so onPostExecute redraws the list.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Read without a null check in doInBackground and onPostExecute, so it must be set before
         * execute is called.
         */
        Audio317447 owner;

        @Override
        protected final Object doInBackground(final Object[] params) {
            boolean retVal = false;

            // Needs both a playlist and a bound cache service; otherwise nothing is checked and
            // false is returned.
            if ((owner.playlist != null) && (owner.audioCacheService != null)) {
                // With cache sync off, every cached or downloaded record is treated as having no
                // file.
                boolean isSync = CacheSettings.isEnabled();
                // When on, items still queued are downloaded again.
                boolean isRedownload = CacheSettings.isResumeQueuedEnabled();
                String filepath;
                AudioItem audioItem, serviceItem;
                boolean isServiceItem;
                CacheItem cacheItem;
                CacheItem.CacheState state;
                int count;

                if (owner.audioService != null) {
                    boolean isPlayingThisPlaylist = owner.playlist.isSamePlaylist(
                            owner.audioService.getPlaylist());

                    // While another playlist plays, an empty item is used so no row here matches
                    // the service's item.
                    serviceItem = isPlayingThisPlaylist ?
                            owner.audioService.getCurrentItem() :
                            AudioItem.empty();

                    count = owner.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        audioItem = owner.playlist.getItem(i);
                        if (audioItem != null) {
                            filepath = audioItem.uri;
                            // Marks whether this row is the track the service is on.
                            isServiceItem = audioItem.isSameItem(serviceItem);

                            // Items with no cache record skip the cache checks but can still get a
                            // playback state below.
                            if (owner.audioCacheService.isItemPresent(filepath)) {
                                cacheItem = owner.audioCacheService.getCacheItem(filepath);

                                // A cached flag survives only when sync is on and the file exists;
                                // otherwise it is cleared.
                                if (cacheItem.cached) {
                                    // The cached flag is kept when sync is on and the file exists,
                                    // and cleared in all other cases.
                                    if (!(isSync && owner.hasCachedFile(cacheItem.fileName))) {
                                        owner.audioCacheService.setItemFlag(filepath, false);
                                        retVal = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (isSync && owner.hasCachedFile(cacheItem.fileName)) {
                                        owner.audioCacheService.setItemFlag(filepath, true);
                                    } else {
                                        owner.audioCacheService.setItemState(filepath, CacheItem.CacheState.NONE);
                                    }
                                    retVal = true;
                                }

                                state = cacheItem.state;
                                // A queued remote track that is not a live stream is downloaded
                                // again when resume is on.
                                if (isRedownload && (state == CacheItem.CacheState.QUEUED)) {
                                    if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                        owner.audioCacheService.download(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isPlayingThisPlaylist || !isServiceItem)) {
                                    // A record still marked playing or streaming that is not the
                                    // service's current track is set to STOPPED.
                                    owner.audioCacheService.setItemState(filepath, CacheItem.CacheState.STOPPED);
                                    retVal = true;
                                }
                            }

                            // The service's current track gets STREAMING or PLAYING while it plays
                            // and PAUSED while paused; in other states the row is left as it is.
                            if (isPlayingThisPlaylist && isServiceItem) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setItemState(filepath, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.audioCacheService.setItemState(filepath, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    // Neither playing nor paused: the row's state is left
                                    // untouched and the loop goes on.
                                    if (!owner.audioService.isPaused()) {
                                        continue;
                                    }
                                    owner.audioCacheService.setItemState(filepath, CacheItem.CacheState.PAUSED);
                                }
                                retVal = true;
                            }
                        }
                    }
                } else {
                    // With no service bound only the file checks run; playback states are left as
                    // they are.
                    count = owner.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        audioItem = owner.playlist.getItem(i);
                        if (audioItem != null) {
                            filepath = audioItem.uri;

                            if (owner.audioCacheService.isItemPresent(filepath)) {
                                cacheItem = owner.audioCacheService.getCacheItem(filepath);

                                // A valid cached file needs no change, so the loop moves on.
                                if (cacheItem.cached) {
                                    if (isSync && owner.hasCachedFile(cacheItem.fileName)) {
                                        continue;
                                    }
                                    owner.audioCacheService.setItemFlag(filepath, false);
                                } else {
                                    // Records that are neither cached nor DOWNLOADED are left
                                    // alone.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (isSync && owner.hasCachedFile(cacheItem.fileName)) {
                                        owner.audioCacheService.setItemFlag(filepath, true);
                                    } else {
                                        owner.audioCacheService.setItemState(filepath, CacheItem.CacheState.NONE);
                                    }
                                }
                                retVal = true;
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService debug = owner.audioCacheService;
            }

            return retVal;
        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(final Object result) {
            // doInBackground returns a boolean, auto-boxed to Boolean.
            boolean bResult = (Boolean) result;
            // A cancelled task skips the redraw.
            if (!isCancelled()) {
                if (bResult && (owner.recyclerView != null)) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    // non-negative if we are skipping to a given track after getting playlist
    private int autoPlayTrack = -1;
    /**
     * The display rotation read in onCreate; -1 until then.
     */
    private int rotation = -1;
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Recognises the ringtone service's success and error broadcasts; neither changes the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev661033.app727779.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else {
                if ("com.mivorio.dev661033.app727779.SetRingtoneService.ERROR".equals(action)) {
                }
            }
        }
    }

    /**
     * Set in onCreate before onStart registers the receivers through it.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * True between onServiceConnected and onStop or a disconnect.
     */
    private boolean serviceBound = false;
    /**
     * True from a bind request until onStop clears it after an unbind; it keeps onStart from
     * binding twice.
     */
    private boolean bindingPending = false;

    private AudioServiceReceiver audioServiceReceiver;
    private ImageButton playButton;
    /**
     * Off by default, so the context menu offers no ringtone, notification or alarm entries unless
     * these are set.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    /**
     * Sharing a row is offered by default.
     */
    private boolean shareEnabled = true;
    private CacheSyncTask cacheSyncTask;
    /**
     * Puts share on the toolbar as an action; when false the item is removed from the menu.
     */
    private boolean shareActionEnabled = true;

    /**
     * Built during construction on the main thread, so posted work runs on the main thread.
     */
    private final Handler handler = new Handler();

    /**
     * On connect, takes the service from the binder, redraws the controls, shares one playlist
     * with the service, then plays any requested track.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // Called when the connection with the service is established
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through serviceRef; get() may return null, which the
            // checks below allow for.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Redraws before the playlist exchange, using whichever list the service already
            // holds.
            updatePlayerUi();

            // A paused session of this playlist restarts the blinking time.
            if (audioService != null) {
                if (isPlayingThisPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist serviceList = audioService.getPlaylist();

                // A service list that is missing or empty counts as no list, and the service takes
                // this one.
                if ((serviceList != null) && (serviceList.size() != 0)) {
                    // When both describe the same playlist, the service's object becomes the
                    // activity's, so shuffle and index changes on either side are seen by both.
                    if (playlist.isSamePlaylist(serviceList)) {
                        // Adopt the service playlist
                        playlist = serviceList;
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter =
                                (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    // The service had no tracks, so it receives this activity's list with its
                    // retry count and auto-resume reset.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                }

                // A requested track plays here without the stopped or paused check that
                // refreshPlaylist makes, and is consumed either way.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlayback = false;
                } else {
                    // Otherwise track 0 plays only if startPlayback was set.
                    if (startPlayback) {
                        playTrack(0);
                        startPlayback = false;
                    }
                }
            }
            // The indicators are redrawn from the stored modes once the service is known.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }


        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected, say because it has crashed.
            serviceBound = false;
        }
    };

    /**
     * On connect, takes the cache service, points it at the shared cache file and merges this
     * activity's own cache file into it.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Read from the binder the same way as the audio service.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // Both calls need the service reference just read; they run once per connection.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio317447_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheListener = null;
        }
    };

    /**
     * Has no effect when it receives a broadcast.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Set in onServiceConnected and cleared only in onDestroy; many methods check it for null
     * before use.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheListener cacheListener;

    /**
     * True while the cache service is bound; onStop unbinds only when it is set.
     */
    private boolean cacheBound;
    private TextView currentTimeView;

    private SeekBar seekBar;
    private ImageButton pauseButton;

    private TextView titleView;
    private TextView totalTimeView;

    /**
     * Updates the seek bar and current time from the service once a second while it plays; it
     * stops reposting when the service is gone, the seek bar is null after onStop, or playback is
     * no longer playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // Despite its name the variable holds the current position, not the track
                    // length.
                    int duration = audioService.getCurrentPosition();
                    // For -1 the progress is set to -1, which the SeekBar clamps to its minimum,
                    // and the time shows 0:00.
                    if (duration != -1) {
                        seekBar.setProgress(duration);
                        setCurrentTimeText(TimeFormatter.format(duration));
                    } else {
                        seekBar.setProgress(duration);
                        setCurrentTimeText("0:00");
                    }
                    // Reposts itself 1000 ms later only while the service still plays, so pausing
                    // ends the loop.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                    return;
                }
            }
        }
    };
}
