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
import android.text.format.DateUtils;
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
 * Main activity that manages AudioService, AudioCacheService, and PlaylistManager services
 * and their display. Shows the list of playable tracks in a RecyclerView.
 */
@SuppressWarnings({"CanBeFinal", "TryFinallyCanBeTryWithResources"})
public class Audio247292
        extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    private static boolean sFirstRun = true;
    // Static, so one checker serves every instance of this screen; isParentReachable is the only
    // code here that uses it.
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    // Views
    private int swatchColor;

    // Last text passed to setTrackTitle. It is kept even while titleView is null, so
    // onSaveInstanceState can store it and the receivers can compare it with the no_track string
    // to decide whether a real title is showing.
    private String statusText;
    // Audio Service

    private AudioService audioService;
    // Non-null exactly while registered: onStart creates and registers it only when it is null,
    // and onStop unregisters it and sets it back to null, so repeated starts never register it
    // twice.
    private AudioServiceReceiver audioServiceReceiver;

    // Cache Service

    private boolean cacheBound;
    // Set by cacheServiceConnection once the cache service binds and null before that; callers
    // either skip their action or start AudioCacheService with an intent while it is null.
    private AudioCacheService audioCacheService;

    // Services and Receivers

    private SetRingtoneReceiver setRingtoneReceiver;
    // Same lifecycle as audioServiceReceiver: created and registered in onStart only when null,
    // unregistered and nulled in onStop. setRingtoneReceiver follows the same pattern.
    private PlaylistManagerReceiver playlistManagerReceiver;
    // Obtained in onCreate, before onStart registers receivers with it, so every receiver here
    // only hears broadcasts sent through the app-local manager.
    private LocalBroadcastManager localBroadcastManager;

    // Cancelled with interruption and cleared in onStop when set.
    private PlaylistCacheTask playlistCacheTask;

    // Playlist

    private boolean playlistExpandable;
    // When true, refreshList or the audio service connection starts track 0 once both playlist and
    // service exist; onCreate resets it to false on every creation.
    private boolean autoPlayPending;
    // Set when the activity retains a non-configuration instance during a configuration change and
    // cleared again in onPause.
    private boolean configChanging;

    protected RecyclerView listView;
    protected LinearLayoutManager layoutManager;
    // Non-null only while the options menu contains the refresh item; while it is null,
    // showRefreshSpinner stores its request in startProgressWhenReady instead.
    private MenuItem refreshMenuItem;
    // Remembers a spinner request made before the menu existed; onCreateOptionsMenu replays it,
    // and it is saved in the instance state so a recreated activity still shows the spinner.
    private boolean startProgressWhenReady;
    // Decides whether onCreateOptionsMenu keeps the refresh item; it is true for expandable
    // playlists and saved across recreation.
    private boolean needRefreshAction;

    // The playlist shown in the list. It can be replaced wholesale by a playlist manager
    // broadcast, or by the service's own instance when both describe the same playlist, so code
    // must read the field again rather than keep an older reference.
    private Playlist playlist;
    private MetadataLoader loadTask;

    // Player controls

    private SeekBar seekBar;

    // Starts at -1 and is only read as the index handed to TrackTitles.getDefaultTitle when share
    // text falls back to a default title.
    int currentTrackIndex = -1;

    private TextView currentTimeView;
    private TextView totalTimeView;

    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    // Display rotation captured in onCreate; stays -1 when no default display was available.
    private int rotation = -1;
    // Request code and track index carried across the asynchronous permission dialog, the system
    // settings screen and the permission result callback. Both return to -1 when the flow
    // finishes, is declined or is cancelled, and onActivityResult only resumes when neither is -1.
    private int pendingPermissionCode = -1;
    private int pendingPermissionTrack = -1;

    // Preferences

    private PlayerType playerType = PlayerType.STREAM;
    // One Toast is reused by showToast so that quick shuffle and repeat taps replace the visible
    // message instead of queueing several toasts.
    private Toast toast = null;
    // Placeholder colours until applyToolbarColors derives the real accent from the toolbar theme
    // or a palette swatch; dimColor is the muted variant used for inactive shuffle and repeat
    // indicators.
    private int accentColor = 0xDFFFFFFF;
    private int dimColor = 0xDFFFFFFF;

    // Service binding

    private boolean serviceBound = false;
    // serviceBinding is raised when bindService is issued and serviceBound when the connection
    // callback arrives; onStart binds only when both are false, so a pending bind is not issued
    // again, and onStop clears both after unbinding.
    private boolean serviceBinding = false;

    // Context menu options

    private boolean ringtoneEnabled = false;
    // Only shareEnabled starts true, so the ringtone, notification and alarm entries are left out
    // of the item context menu, and their handlers in onContextItemSelected do nothing while these
    // flags stay false.
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    // Controls whether onCreateOptionsMenu pins the share item to the toolbar with its icon or
    // removes the item from the menu.
    private boolean showShareAction = true;
    // Toggled by blinker on each tick; the visibility applied is the value before the toggle, so
    // successive ticks alternate between shown and hidden.
    private boolean blinkVisible = false;

    // Handler/Runnables
    private final Handler handler = new Handler();
    // Track requested by the starting intent's AutoPlayTrack extra, -1 for none. Whichever of
    // refreshList and the service connection first has both a playlist and a service consumes it
    // and sets it back to -1, so it is acted on at most once.
    private int autoPlayIndex = -1;
    // Scroll offset and texts of the track info dialog. fillTrackInfo fills the texts,
    // onPrepareDialog copies them into the view, and all of them are written to and read back from
    // the saved instance state so the dialog reappears with the same contents.
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    // Item whose info is being fetched; non-null while the progress dialog's fetch is pending, and
    // saved in the instance state so a recreated activity can resume the fetch when that dialog is
    // prepared again.
    AudioItem pendingItem;
    // The running info task; cancelled in onDestroy and when the user cancels the progress dialog,
    // and cleared in onMetadataLoaded.
    InfoLoadTask metadataTask;
    // Compared with an item URI in needsMetadata: a live stream whose URI equals it skips the
    // stream info task. Volatile, so a read sees the latest write from any thread.
    volatile String lastBadHtml;
    // Content view of the track info dialog, inflated in onCreateDialog; onPrepareDialog fills it
    // and onSaveInstanceState reads its scroll offset from it.
    View trackInfoView;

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
        return getString(R.string.Audio247292_activity_title);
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
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // Wires the inflated control bar, restores dialog, title and menu state from the saved bundle,
    // then either builds a static playlist right away or asks the playlist manager for an
    // expandable one; the manager path completes later in PlaylistManagerReceiver, and the service
    // path in onStart.
    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set here, before onStart registers the receivers with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio247292_activity_title);
        // Bottom section

        ViewStub controls;

        // The stub is replaced by the music_controls layout. With NO_ID as the inflated id the
        // inflated root keeps whatever id its own layout gives it instead of taking the stub's id.
        controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            controls.setInflatedId(View.NO_ID);

            View musicControls = controls.inflate();
            if (musicControls == null) {
                controls.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached in fields because updatePlayPauseButtons toggles their
        // visibility again and again; the other control buttons only need this activity as their
        // click listener.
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

        ImageButton prevButton;
        prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton;
        nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton;
        shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton;
        repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Playlist

        listView = (RecyclerView) findViewById(R.id.recycler);
        // Lets the RecyclerView skip measuring itself again when the adapter contents change.
        listView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        listView.setLayoutManager(layoutManager);

        // Local flag, true when the info dialog was showing or an info fetch was pending. It
        // decides below whether the playlist load is requested with a maximum age of 0 or of one
        // day.
        boolean showingTrackInfo = false;
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = this.showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // When present, the interrupted fetch is started again from this item once the
            // restored progress dialog is prepared by onPrepareDialog.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Reapplies the saved title at once; setTrackTitle looks the title view up itself.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent startingIntent = getIntent();
        // Only a fresh launch reads AutoPlayTrack, so recreating the activity never replays the
        // request.
        if (savedInstanceState == null && startingIntent != null) {
            autoPlayIndex = startingIntent.getIntExtra("AutoPlayTrack", -1);
            startingIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is idle, this screen decides how the playlist is obtained; otherwise it
        // waits for the manager's broadcast instead of starting a second request.
        if (!Audio247292_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio247292_track_types, R.array.Audio247292_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. The maximum age
                // is one day (DateUtils.DAY_IN_MILLIS, 86,400,000 ms), or 0 when track info was
                // showing.
                loadPlaylist(showingTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS);
            } else {
                // if the playlist has no runtime features, just build it here
                Playlist.PlaylistBuilder builder;
                // Static playlists are built synchronously from the resource arrays; the id is the
                // same string that expandPlaylist gives its builder.
                builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio247292/playlist_9";
                builder = builder.addTracks(this,
                        R.array.Audio247292_track_files,
                        R.array.Audio247292_track_titles,
                        R.array.Audio247292_track_descriptions,
                        R.array.Audio247292_track_types);
                builder.createMode = Playlist.PlaylistCreateMode.AUTOMATIC;
                // playlist is still null at this point, so both modes come from the saved
                // preferences, or from their defaults when nothing was saved.
                builder.playMode = getEffectiveShuffleMode();
                builder.repeatMode = getEffectiveRepeatMode();
                builder.activityClassName = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        } else {
            // The playlist manager is already working on the playlist
            if (savedInstanceState == null) {
                // Only on a fresh launch; after recreation these two flags are already restored
                // from the bundle.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio247292_track_types, R.array.Audio247292_track_files);
                needRefreshAction = playlistExpandable;
            }
            // The menu may not exist yet, in which case showRefreshSpinner only records the
            // request for onCreateOptionsMenu.
            if (Audio247292_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Ads

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Rotation

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 selects theme-derived colours; a real swatch arrives later through
        // onToolbarSwatchReady.
        applyToolbarColors(-1);
    }

    // Interface - initial placeholder colors

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int accentColor) {
        // A background of -1 means no swatch colour, so the control bar keeps its background while
        // the accent colours are still updated.
        if (backgroundColor != -1) {
            swatchColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(swatchColor);
            }
        }
        applyToolbarColors(accentColor);
    }

    // A colorSwatch of -1 takes the accent from the toolbar theme's control colour, keeping the
    // previous accent when the theme attribute is missing; any other value becomes the accent
    // directly. An opaque white swatch equals -1 and is therefore treated as no swatch. dimColor
    // is derived from the accent through the theme, or equals the accent without it. Play, pause,
    // prev, next and the texts get the accent; shuffle and repeat get the dim colour until
    // updateShuffleButton and updateRepeatButton recolour them by mode.
    private void applyToolbarColors(int colorSwatch) {
        // Theme

        if (colorSwatch == -1) {
            int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                accentColor = ThemeUtils.getControlColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            accentColor = colorSwatch;
        }
        dimColor = accentColor;
        int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            dimColor = ThemeUtils.getDimmedControlColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
        }

        ImageView ic = null;

        ic = (ImageView) findViewById(R.id.play);
        if (ic != null) {
            ic.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ic = (ImageView) findViewById(R.id.pause);
        if (ic != null) {
            ic.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = null;
        text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(accentColor);
        }

        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(accentColor);
        }

        ic = (ImageView) findViewById(R.id.prev);
        if (ic != null) {
            ic.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ic = (ImageView) findViewById(R.id.next);
        if (ic != null) {
            ic.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ic = (ImageView) findViewById(R.id.indicator_shuffle);
        if (ic != null) {
            ic.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }

        ic = (ImageView) findViewById(R.id.indicator_repeat);
        if (ic != null) {
            ic.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }

        text = (TextView) findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(accentColor);
        }
    }

    // Lower-casing "Audio" and appending the suffix yields "audio_event".
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    // Binds both services and registers the three receivers each time the activity becomes
    // visible; onStop undoes every step, so each bind or register here needs its counterpart
    // there.
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Start and bind AudioService

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent service;
            // The bind intent carries the START action and player type 0; BIND_AUTO_CREATE creates
            // the service if it is not already running.
            service = new Intent("com.mivorio.dev661033.app727779.audio.action.START", null, this, AudioService.class);
            service.putExtra("com.mivorio.dev661033.app727779.extra.PLAYER_TYPE", 0);
            bindService(service, audioServiceConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        }

        // Playback state, position, title, track change and error broadcasts; AudioServiceReceiver
        // ignores all of them unless the service is playing this playlist.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app727779.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev661033.app727779.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev661033.app727779.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev661033.app727779.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev661033.app727779.broadcast.ERROR");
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

        // Completion and failure broadcasts for the LOAD, EXPAND and SAVE requests sent by
        // loadPlaylist, expandPlaylist and savePlaylist.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app727779.Audio247292.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev661033.app727779.Audio247292.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev661033.app727779.Audio247292.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev661033.app727779.Audio247292.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev661033.app727779.Audio247292.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Without a bound service this shows the idle state; onServiceConnected refreshes the
        // controls again once the binding completes.
        updatePlayerUi();
    }

    // When the activity returns from the stopped state, the manager's stored status decides the
    // next step for an expandable playlist: EXPANDED triggers a new expand request, SAVED a reload
    // with a one-day maximum age, and any other status keeps the current playlist.
    @Override
    protected void onRestart() {
        super.onRestart();

        // Ask the playlist manager whether the playlist has to be expanded or reloaded
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio247292_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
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

        // Stores the scroll position and playback state before leaving the foreground; refreshList
        // restores the position later.
        saveListPosition();
        configChanging = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, layout);
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is written back unless the manager is already saving or expanding
        // it, so no second request is queued behind a pending one.
        if (playlistExpandable && !Audio247292_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (playlistCacheTask != null) {
            playlistCacheTask.cancel(true);
            playlistCacheTask = null;
        }

        // Unbinding leaves audioService pointing at the last instance; only onDestroy sets it to
        // null.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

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

        // Dropping these references makes setTrackTitle and updatePlayerUi look the views up again
        // after the next start.
        titleView = null;
        seekBar = null;

        // Also drops any deferred spinner request.
        hideRefreshSpinner();
    }

    @Override
    public void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        // Clearing pendingItem here does not affect a bundle already written by
        // onSaveInstanceState.
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change in progress; onPause clears the flag again.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    // Every key that onCreate reads back is written here, so a key renamed in one place must be
    // renamed in the other.
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // Only written while a fetch is pending, so getParcelable in onCreate returns null
        // otherwise.
        if (pendingItem != null) {
            state.putParcelable("GettingTrackInfo", pendingItem);
        }
        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is only captured while the dialog is showing; otherwise the key is not
        // written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);

        state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    // Playlist

    private void expandPlaylist() {
        // Hands the manager a playlist built without tracks but carrying the id, modes and
        // activity class through its static setter, together with the resource ids to fill it from
        // and the file to save it to. The manager is asked to save after expanding, and the
        // outcome arrives as PLAYLIST_EXPANDED or ERROR, either of which hides the spinner shown
        // here.
        Intent service;
        service = new Intent("com.mivorio.dev661033.app727779.Audio247292.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio247292_PlaylistManager.class);
        Playlist.PlaylistBuilder builder;
        builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio247292/playlist_9";
        builder.createMode = Playlist.PlaylistCreateMode.AUTOMATIC;
        builder.playMode = getEffectiveShuffleMode();
        builder.repeatMode = getEffectiveRepeatMode();
        builder.activityClassName = getClass().getName();
        Audio247292_PlaylistManager.setCurrentPlaylist(builder.build());
        service.putExtra("com.mivorio.dev661033.app727779.PlaylistManager.extra.FILES_RES_ID", R.array.Audio247292_track_files);
        service.putExtra("com.mivorio.dev661033.app727779.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio247292_track_titles);
        service.putExtra("com.mivorio.dev661033.app727779.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio247292_track_descriptions);
        service.putExtra("com.mivorio.dev661033.app727779.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio247292_track_types);
        service.putExtra("com.mivorio.dev661033.app727779.PlaylistManager.extra.FILENAME", "Audio247292_playlist.json");
        service.putExtra("com.mivorio.dev661033.app727779.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(service);

        showRefreshSpinner();
    }

    // Creates the adapter on first use and otherwise swaps in the current playlist, then scrolls
    // to the saved position. With both playlist and service present, a pending auto-play starts
    // only when the service is stopped, or paused on a different playlist, so a running or paused
    // session of this same playlist is not restarted.
    private void refreshList() {
        if (listView == null) {
            return;
        }

        if (listView.getAdapter() == null) {
            listView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio247292));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) listView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        // Auto-play a requested track once both the playlist and the service are available
        if (playlist != null && audioService != null) {
            // Example: launched with AutoPlayTrack 3 while the service is stopped, track 3 plays
            // and autoPlayIndex returns to -1; if the service is paused on this same playlist,
            // nothing plays but the request is still consumed.
            if (autoPlayIndex >= 0) {
                boolean playlistIsSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistIsSame)) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
            } else {
                // Without a pending request the method returns here, leaving autoPlayPending
                // untouched.
                if (!autoPlayPending) {
                    return;
                }
                boolean playlistIsSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistIsSame)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    // Interface - list item listener

    @Override
    public final void onItemSelected(int index) {
        // Negative indexes are ignored, so no track is selected and nothing is sent to the
        // service.
        if (index < 0)
            return;
        playTrack(index);

        // Analytics

        String event = getEventName();
        String parameter = getActivityTitleForAnalytics();
    }

    // Action

    private void playTrack(int index) {
        // Moves the playlist's current index first, then hands the whole playlist to the service
        // and asks it to play through a start intent carrying the index. When the adapter has no
        // item there or the service is not bound, only the index change remains. If the binding is
        // gone it binds again with the same intent; otherwise the controls refresh right away.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) listView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            // Start playing it
            audioService.setPlaylist(playlist);
            // The retry counter and auto-stop are reset before every user-started play, as the
            // other play, pause and stop paths here also do.
            audioService.retryCount = 0;
            audioService.setAutoStop(false);

            Intent service;
            service = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            service.putExtra("com.mivorio.dev661033.app727779.extra.TRACK_INDEX", index);
            startService(service);

            // Clearing titleView makes the next setTrackTitle look the view up again.
            titleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(service, audioServiceConnection, BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    // Playback settings changes

    private SharedPreferences getPrefs() {
        // One private preferences file holds the REPEAT_MODE and PLAYLIST_MODE choices; the list
        // position lives separately in the activity's own getPreferences file.
        return getSharedPreferences("com.mivorio.dev661033.app727779.AudioActivity", MODE_PRIVATE);
    }

    // Applies the mode to the service and the local playlist, updates the indicator, and persists
    // the enum name with a synchronous commit so a getEffectiveRepeatMode call right afterwards
    // already reads it. A non-empty message is shown as a toast.
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String messageText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatButton(repeatMode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());//save the value
                editor.commit();
            }
        }

        if (messageText != null && messageText.length() > 0) {
            showToast(messageText);
        }
    }

    // Sets the mode on the local playlist and on the service's playlist, reshuffling each when
    // shuffle is turned on, then updates the indicator and persists the enum name with a
    // synchronous commit. The service's copy is reshuffled only when its order differs from the
    // local playlist's or there is no local playlist.
    private void setShuffleMode(Playlist.PlayMode playMode, String messageText) {
        if (playlist != null) {
            playlist.playMode = playMode;
            if (playMode == Playlist.PlayMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.playMode = playMode;
            if (playMode == Playlist.PlayMode.SHUFFLE) {
                // With playlist null, shuffleNeeded is true and the service's copy is always
                // reshuffled.
                boolean shuffleNeeded = playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true;
                if (shuffleNeeded) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleButton(playMode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playMode.name());//save the value
                editor.commit();
            }
        }

        if (messageText != null && messageText.length() > 0) {
            showToast(messageText);
        }
    }

    // The saved preference wins. getSavedRepeatMode only returns null when no preferences object
    // is available, and only then do the playlist, the service and finally OFF supply the mode, in
    // that order.
    private Playlist.RepeatMode getEffectiveRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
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

    private Playlist.PlayMode getEffectiveShuffleMode() {
        Playlist.PlayMode playMode = getSavedShuffleMode();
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

    // A missing key yields OFF. valueOf throws IllegalArgumentException when the stored name
    // matches no constant, for example after a constant is renamed.
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String repeatModeString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            return Playlist.RepeatMode.valueOf(repeatModeString);
        } else {
            return null;
        }
    }

    // A missing key yields SEQUENTIAL; the stored name follows the same valueOf rule as the repeat
    // mode.
    private Playlist.PlayMode getSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String playModeString = prefs.getString("PLAYLIST_MODE", Playlist.PlayMode.SEQUENTIAL.name());
            return Playlist.PlayMode.valueOf(playModeString);
        } else {
            return null;
        }
    }

    // Reads the index written by saveListPosition, 0 when nothing was saved. Scrolling only
    // positions the list; it does not select a track.
    private void restoreListPosition() {
        int listIndex;

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            listIndex = preferences.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    // Stores the first fully visible row together with the playlist's state name and current index
    // when a playlist exists; the state and index keys are not read back anywhere in this
    // activity.
    private void saveListPosition() {
        if (layoutManager == null) {
            return;
        }

        int displayedPosition;

        // Example: if row 4 is cut off at the top and row 5 is the first complete one, 5 is
        // stored; when no row is fully visible, NO_POSITION becomes 0.
        displayedPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (displayedPosition == RecyclerView.NO_POSITION) {
            displayedPosition = 0;
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putInt("listIndex", displayedPosition);
                if (playlist != null) {
                    editor.putString("playerState", playlist.state.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    // Options menu

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share item is pinned when showShareAction holds and removed otherwise; the refresh
        // item exists only when needRefreshAction is set, and creating the menu is where a
        // deferred spinner request is finally honoured.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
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

        // refreshMenuItem must be assigned before showRefreshSpinner runs, which otherwise would
        // only defer the request once more.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Finishes through the base class overload that also takes the inflater.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    // Checks the submenu entries matching the effective modes each time the menu opens, so changes
    // made with the indicator buttons show up here too.
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Shuffle mode
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.PlayMode playMode = getEffectiveShuffleMode();
                // Any mode other than SEQUENTIAL checks the shuffle-on entry.
                int id = playMode == Playlist.PlayMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem playingMenuItem = submenu.findItem(id);
                if (playingMenuItem != null) {
                    playingMenuItem.setChecked(true);
                }
            }
        }

        // Repeat mode
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                int id;
                switch (repeatMode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    // Any unexpected mode checks the OFF entry.
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                MenuItem playingMenuItem = submenu.findItem(id);
                if (playingMenuItem != null) {
                    playingMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    // Handles toolbar and overflow actions; consumed decides whether the superclass is also asked,
    // and its result is returned when consumed is false.
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = true;

        switch (item.getItemId()) {

            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();

                // Analytics

                String event = getEventName();
                String parameter = getActivityTitleForAnalytics();
                break;
            }

            // Repeat choices are ignored without a playlist and passed on to the superclass
            // instead.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    consumed = false;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    consumed = false;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    consumed = false;
                }
                break;
            }

            // Shuffle changes are applied and still report not consumed, so the superclass also
            // receives the item.
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.PlayMode.SEQUENTIAL, null);
                consumed = false;
                break;
            }

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.PlayMode.SHUFFLE, null);
                consumed = false;
                break;
            }

            // Share text prefers the service's now-playing text followed by the remote URI, then
            // the local current item, then a default title. Example: now playing "Song" from a
            // remote item at URI U gives the listening_to text for "Song", a space, and U.
            case R.id.share: {
                String sharedText = "";
                if (audioService != null && audioService.isTrackLoaded()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        sharedText = getString(R.string.listening_to, title);
                    }
                    AudioItem nowPlayingItem = audioService.getCurrentItem();
                    if (nowPlayingItem != null && nowPlayingItem.isRemote()) {
                        if (sharedText.length() > 0) {
                            sharedText = sharedText + " ";
                        }
                        sharedText = sharedText + nowPlayingItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    sharedText = getNowPlayingText(playlist.getCurrentItem());
                }
                // Fallback when neither source produced any text: the default title for
                // currentTrackIndex is wrapped in listening_to.
                if (sharedText.length() == 0) {
                    String title = "";
                    title = TrackTitles.getDefaultTitle(this, currentTrackIndex);
                    sharedText = getString(R.string.listening_to, title);
                }
                Intent share = new Intent(android.content.Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, sharedText);
                startActivity(share);
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }

            default: {
                consumed = false;
            }
        }

        return consumed || super.onOptionsItemSelected(item);
    }

    // False whenever the service is unbound or there is no local playlist; AudioServiceReceiver,
    // the prev and next buttons, the seek listener and the play or pause button state all depend
    // on it.
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    // Interface - context menu listener

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Group ids encode the action and item ids carry the track index, which
        // onContextItemSelected reads back: group 6 is track info and groups 1 to 4 are ringtone,
        // notification sound, alarm sound and share. Invalid indexes produce an empty menu.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The info entry is only offered when the item itself exists.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone; hasPhone counts a missing TelephonyManager as
            // a phone.
            if (ringtoneEnabled && hasPhone()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    // The item id is the track index and the group id the action; groups 11 to 19 cover download
    // and play, download, cancel download, play, pause, stop, reset and deleting the cached file.
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        // -1 marks an entry without a track index, which the superclass handles.
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {

            // Setting a sound needs write-settings access first: when granted, the storage
            // permission step follows directly; otherwise the settings screen is requested and
            // onActivityResult resumes the flow with the stored index.
            case 1: { // Ringtone

                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(PERMISSION_REQUEST_SET_RINGTONE, index);
                    } else {
                        requestWriteSettings(PERMISSION_REQUEST_SET_RINGTONE, index);
                    }
                }
                break;
            }

            case 2: { // Notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(PERMISSION_REQUEST_SET_NOTIFICATION, index);
                    } else {
                        requestWriteSettings(PERMISSION_REQUEST_SET_NOTIFICATION, index);
                    }
                }
                break;
            }

            case 3: { // Alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(PERMISSION_REQUEST_SET_ALARM, index);
                    } else {
                        requestWriteSettings(PERMISSION_REQUEST_SET_ALARM, index);
                    }
                }
                break;
            }

            case 4: { // Share
                if (shareEnabled) {
                    Intent share = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String shareText = getNowPlayingText(audioItem);
                            if (shareText.length() == 0) {
                                String title = "";
                                title = TrackTitles.getDefaultTitle(this, currentTrackIndex);
                                shareText = getString(R.string.listening_to, title);
                            }
                            share = new Intent(android.content.Intent.ACTION_SEND);
                            share.setType("text/plain");
                            share.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (share != null) {
                        startActivity(share);
                    }
                }
                break;
            }

            // Stores the item and shows the progress dialog; onPrepareDialog for that dialog
            // starts the actual fetch.
            case 6: {
                // Metadata
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(DIALOG_GET_STREAM_INFO);
                    }
                }
                break;
            }

            // For cacheable, non-live items, builds a PLAY intent for AudioService carrying the
            // index, player type, playlist id, manager prefix, title and a PendingIntent that
            // reloads the saved playlist, wraps it in a PendingIntent, and passes that as the
            // autoplay intent with the download. Without a bound cache service the same request is
            // sent as a DOWNLOAD start intent.
            case 11: { // Download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isCacheable()) {
                        if (!audioItem.type.isLiveStream()) {
                            // Request codes come from IdGenerator.nextId; with flags 0, an equal
                            // request code and matching intent would hand back an existing
                            // PendingIntent with its old extras.
                            int requestCode = IdGenerator.nextId();
                            Playlist queuedPlaylist = playlist;
                            String queuedTitle = audioItem.title;
                            Intent service = new Intent("com.mivorio.dev661033.app727779.audio.action.PLAY", null, this, AudioService.class);
                            service.putExtra("com.mivorio.dev661033.app727779.extra.TRACK_INDEX", index);
                            service.putExtra("com.mivorio.dev661033.app727779.extra.PLAYER_TYPE", 0);
                            if (queuedPlaylist != null) {
                                service.putExtra("com.mivorio.dev661033.app727779.extra.PLAYLIST_ID", queuedPlaylist.id);
                            }
                            service.putExtra("com.mivorio.dev661033.app727779.extra.PLAYLIST_MANAGER_PREFIX", Audio247292_PlaylistManager.getActionPrefix());
                            if (queuedTitle != null && !queuedTitle.isEmpty()) {
                                service.putExtra("com.mivorio.dev661033.app727779.extra.TITLE", queuedTitle);
                            }
                            Intent load = Audio247292_PlaylistManager.createLoadIntent(this, "Audio247292_playlist.json");
                            service.putExtra("com.mivorio.dev661033.app727779.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), load, 0));
                            PendingIntent intent = PendingIntent.getService(this, requestCode, service, 0);
                            if (intent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.enqueueDownload(audioItem.uri, false, true, intent);
                                } else {
                                    Intent cacheServiceStartIntent = new Intent("com.mivorio.dev661033.app727779.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheServiceStartIntent.putExtra("com.mivorio.dev661033.app727779.extra.FROM_URI", audioItem.uri);
                                    cacheServiceStartIntent.putExtra("com.mivorio.dev661033.app727779.extra.AUTOPLAY", true);
                                    cacheServiceStartIntent.putExtra("com.mivorio.dev661033.app727779.extra.AUTOPLAY_INTENT", intent);
                                    startService(cacheServiceStartIntent);
                                }
                                // Analytics
                                String event = getEventName();
                                String parameter = getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            }

            // Plain download without autoplay; live streams and items that are not cacheable are
            // skipped.
            case 12: { // Download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isCacheable()) {
                        if (!audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri);
                            } else {
                                Intent service = new Intent("com.mivorio.dev661033.app727779.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                service.putExtra("com.mivorio.dev661033.app727779.extra.FROM_URI", audioItem.uri);
                                service.putExtra("com.mivorio.dev661033.app727779.extra.AUTOPLAY", false);
                                startService(service);
                            }
                        }
                    }
                }
                break;
            }

            // Cancelling needs the bound cache service; without it nothing happens.
            case 13: { // Cancel download
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }

            case 14: { // Play
                playTrack(index);
                String event = getEventName();
                String parameter = getActivityTitleForAnalytics();
                break;
            }

            case 15: { // Play
                playTrack(index);
                String event = getEventName();
                String parameter = getActivityTitleForAnalytics();
                break;
            }

            // Pause and stop act only when the service holds this playlist and the chosen row is
            // its current track.
            case 16: { // Pause
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(index)) {
                            audioService.retryCount = 0;
                            audioService.setAutoStop(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                }
                break;
            }

            case 17: { // Stop
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(index)) {
                            audioService.retryCount = 0;
                            audioService.setAutoStop(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                }
                break;
            }

            // Resets progress to 0: the current track of a playing playlist is also seeked to the
            // start in the service, while any other track only has its stored cache progress
            // cleared, which needs the cache service. The list redraws whenever something changed.
            case 18: { // Reset
                if (audioService != null && playlist != null) {
                    boolean playlistIsSame = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean adapterIsCurrent = playlistIsSame && playlist.isCurrentIndex(index);
                    boolean metadataChanged = false;
                    if (adapterIsCurrent) {
                        audioService.retryCount = 0;
                        audioService.setAutoStop(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemKey(index), 0);
                        }
                        metadataChanged = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemKey(index), 0);
                            metadataChanged = true;
                        }
                    }
                    if (metadataChanged) {
                        RecyclerView.Adapter adapter = listView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            // Deletes through the bound service, or by starting AudioCacheService with a DELETE
            // intent when it is not bound.
            case 19: { // Delete cached file
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent service = new Intent("com.mivorio.dev661033.app727779.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            service.putExtra("com.mivorio.dev661033.app727779.extra.FROM_URI", audioItem.uri);
                            startService(service);
                        }
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group reports consumed, even when its guard skipped the action.
        return true;
    }

    // Records the request, then acts at once when storage write permission is held, shows a
    // rationale dialog whose OK button requests it, or requests it directly.
    // onRequestPermissionsResult finishes the flow with the stored track, and both pending fields
    // are reset once the action runs or the dialog is declined or cancelled.
    private void requestStoragePermission(int requestCode, int trackIndex) {
        pendingPermissionCode = requestCode;
        pendingPermissionTrack = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Reads pendingPermissionCode because the listener runs later,
                                // after this method has returned.
                                ActivityCompat.requestPermissions(Audio247292.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionCode = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionCode = -1;
                        pendingPermissionTrack = -1;
                    }
                };
                showPermissionDialog(message, listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Example: with permission already granted, PERMISSION_REQUEST_SET_ALARM and track 2
            // call setAsRingtone(2, TYPE_ALARM) immediately.
            switch (requestCode) {
                case PERMISSION_REQUEST_SET_RINGTONE: {
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case PERMISSION_REQUEST_SET_NOTIFICATION: {
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case PERMISSION_REQUEST_SET_ALARM: {
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default: {
                    break;
                }
            }
            pendingPermissionCode = -1;
            pendingPermissionTrack = -1;
        }
    }
    // Request codes shared by the storage permission request and onRequestPermissionsResult; the
    // same value is kept in pendingPermissionCode to remember the pending action.
    private static final int PERMISSION_REQUEST_SET_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_SET_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_SET_ALARM = 3;

    // OK and Cancel share one listener, which tells them apart by the button argument; dismissing
    // the dialog without a button goes to cancelListener.
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder;
        builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        builder.create().show();
    }

    // Only the first grant result is checked, matching the single permission requested. The
    // pending fields are cleared for every request code, including codes passed on to the
    // superclass.
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_SET_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case PERMISSION_REQUEST_SET_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case PERMISSION_REQUEST_SET_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingPermissionCode = -1;
        pendingPermissionTrack = -1;
    }

    // Explains the need, then opens the system write-settings screen for this package. The answer
    // comes back in onActivityResult under PERMISSION_CODE_CAN_WRITE_SETTINGS, which checks
    // canWriteSettings again because that screen returns no grant result.
    private void requestWriteSettings(int requestCode, int trackIndex) {
        pendingPermissionCode = requestCode;
        pendingPermissionTrack = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int button) {
                switch (button) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev661033.app727779"));
                        startActivityForResult(intent, PERMISSION_CODE_CAN_WRITE_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionCode = -1;
                        pendingPermissionTrack = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionCode = -1;
                pendingPermissionTrack = -1;
            }
        };
        showPermissionDialog(message, listener, cancelListener);
    }
    private static final int PERMISSION_CODE_CAN_WRITE_SETTINGS = 50;

    // Before Android M, write-settings access is granted at install time, so true is returned.
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    // Broadcast receivers

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles the playlist manager's broadcasts. LOADED and EXPANDED both adopt the manager's
         * static current playlist, reapply the saved modes, sync the current track with the
         * service and refresh the list; LOADED also saves the playlist and restarts the pause
         * blink. NOT_LOADED, covering both a missing and an expired copy, falls back to expanding.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev661033.app727779.Audio247292.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before playlist is replaced: the service receives the new playlist only
                // if it had none or held the same playlist as before. With no bound service this
                // is false.
                boolean playlistIsSame = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // Keep user preferences which may have been changed before the playlist arrived
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                // Read before the swap, since the effective modes can fall back to the old
                // playlist's modes when no preferences object is available.
                Playlist.PlayMode shuffleMode = getEffectiveShuffleMode();

                Playlist tempPlaylist = Audio247292_PlaylistManager.getCurrentPlaylist();
                if (tempPlaylist != null) {
                    playlist = tempPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playMode = shuffleMode;

                    syncPlaylistWithService(playlist);

                    refreshList();

                    updateShuffleButton(getEffectiveShuffleMode());
                    updateRepeatButton(getEffectiveRepeatMode());

                    // LOADED writes the adopted playlist back through the manager; EXPANDED does
                    // not, because expandPlaylist already asked the manager to save after
                    // expanding.
                    savePlaylist();

                    if (playlistIsSame) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updatePlayerUi();
                    // A paused session of this playlist resumes blinking the elapsed time.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev661033.app727779.Audio247292.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // Either not loaded or expired

                expandPlaylist();
            } else if ("com.mivorio.dev661033.app727779.Audio247292.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean playlistIsSame = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // Keep user preferences which may have been changed before the playlist arrived
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.PlayMode shuffleMode = getEffectiveShuffleMode();

                Playlist tempPlaylist = Audio247292_PlaylistManager.getCurrentPlaylist();
                if (tempPlaylist != null) {
                    playlist = tempPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playMode = shuffleMode;

                    syncPlaylistWithService(playlist);

                    refreshList();

                    updateShuffleButton(getEffectiveShuffleMode());
                    updateRepeatButton(getEffectiveRepeatMode());

                    if (playlistIsSame) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                hideRefreshSpinner();
            } else if ("com.mivorio.dev661033.app727779.Audio247292.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev661033.app727779.Audio247292.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING needs UI work, hiding the spinner an expand request showed;
                // other failures leave the current playlist as it is.
                String statusString = intent.getStringExtra("com.mivorio.dev661033.app727779.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws if the status string names no PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Receives the outcome of SetRingtoneService requests; both outcomes are received without
         * any UI change.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev661033.app727779.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Ringtone succeeded
            } else if ("com.mivorio.dev661033.app727779.SetRingtoneService.ERROR".equals(action)) {
                // Ringtone failed
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Ignores every broadcast unless the service is playing this playlist, so another
         * playlist's session never changes these controls. State changes update the buttons, the
         * blink and the title, then redraw every row of the list.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev661033.app727779.broadcast.STATE_CHANGED".equals(action)) {
                String stateString;
                stateString = intent.getStringExtra("com.mivorio.dev661033.app727779.extra.STATE");
                int typeOrdinal;
                typeOrdinal = intent.getIntExtra("com.mivorio.dev661033.app727779.extra.PLAYER_TYPE", 0);
                // valueOf throws NullPointerException when the STATE extra is absent.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {

                    // Preparing shows the pause button and resets the position display to zero
                    // while the new track loads.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }

                    case Playing: {
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    }

                    // Paused flashes the elapsed time through blinker until a Preparing, Playing
                    // or Stopped state stops it.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    }

                    // seekBar may have been cleared by onStop, so it is looked up again before
                    // being reset.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();
                        // Clear the track name once the player stops
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            // The title is only cleared when it shows a real track name; the
                            // no_track placeholder stays.
                            setTrackTitle("");
                        }
                        break;
                    }

                    default: {
                        break;
                    }
                }
                RecyclerView.Adapter adapter = listView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev661033.app727779.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are dropped while seekBar is null, as after onStop until
                // updatePlayerUi looks it up again.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev661033.app727779.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev661033.app727779.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes no_track. Non-empty text is blanked while the service is
                // stopped and a real title was showing, matching the Stopped case that clears the
                // title.
                String text = intent.getStringExtra("com.mivorio.dev661033.app727779.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Stopped && (statusText != null && !statusText.equals(getString(R.string.no_track)))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev661033.app727779.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev661033.app727779.broadcast.ERROR".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev661033.app727779.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

    // Routes control bar taps. Play hands the local playlist to the service and starts its current
    // index, or 0 without a playlist; prev and next move the service when it plays this playlist,
    // otherwise only the local current index moves and the list redraws. Shuffle toggles between
    // its two modes, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a
    // toast.
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent service;
                    service = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    service.putExtra("com.mivorio.dev661033.app727779.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    service.putExtra("com.mivorio.dev661033.app727779.extra.PLAYER_TYPE", 0);
                    startService(service);

                    // Analytics
                    String event = getEventName();
                    String parameter = getActivityTitleForAnalytics();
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
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = listView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio247292.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = listView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio247292.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.PlayMode shuffleMode = getEffectiveShuffleMode();
                if (shuffleMode == Playlist.PlayMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlayMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.PlayMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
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

    // When the menu exists, the refresh item's icon is replaced by the progress layout; otherwise
    // the request is stored for onCreateOptionsMenu.
    private void showRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    // Also drops a deferred request, so a menu created later does not show a spinner for work that
    // has ended.
    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    // On connect, takes the service from the binder's reference, refreshes the controls and
    // reconciles playlists: a non-empty service copy of the same playlist is adopted so the screen
    // and the service share one object, while a missing or empty service playlist is replaced by
    // ours. A pending auto-play request is then served and the indicators are set from the
    // effective modes.
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @SuppressWarnings("unchecked")
        @Override
        public void onServiceConnected(ComponentName arg0, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            updatePlayerUi();
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            // Check playlist
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service playlist for a different list is left alone, so that session
                // keeps playing its own playlist.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Both playlists are populated but may be different ones (check)
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoStop(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) listView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    // The service has no playlist yet, give it ours
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoStop(false);
                }
                // Play right away if requested
                if (autoPlayIndex >= 0) {
                    // Unlike refreshList, this path plays the requested track regardless of the
                    // service's current state.
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            updateShuffleButton(getEffectiveShuffleMode());
            updateRepeatButton(getEffectiveRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag changes; audioService keeps its last value.
            serviceBound = false;
        }
    };

    // On connect, sets audio_cache.dat as the cache service's current file, then calls
    // mergeAndDelete with this screen's own cache file name.
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName arg0, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio247292_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            loadTask = null;
        }
    };

    // Prepares a newly arrived playlist before the service receives it. When the service holds a
    // different version of the same playlist, its current track is carried over, found by item and
    // then by URI when the service's index no longer points at what is playing, and the service's
    // playback state is copied. A service playlist for a different list ends the method before
    // setPlaylist, leaving the service untouched.
    private void syncPlaylistWithService(Playlist restoredPlaylist) {
        if (audioService != null && restoredPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                if (!servicePlaylist.isEqualTo(playlist)) {

                    if (!servicePlaylist.isSamePlaylist(restoredPlaylist)) {
                        return;
                    }

                    // Use the service's current track unless it is not at a valid index or doesn't match
                    int index = servicePlaylist.getCurrentIndex();
                    // Example: the service is on index 5 but its item there differs from the
                    // playing item; the playing item's index in the restored list is used, then
                    // its URI's index, and -1 leaves the restored current index unchanged.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        // Look the playing item up by item, then by URI
                        AudioItem playingItem = audioService.getCurrentItem();
                        if (playingItem != null) {
                            index = restoredPlaylist.indexOf(playingItem);
                            if (index == -1) {
                                index = restoredPlaylist.indexOfUri(playingItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (restoredPlaylist.isValidIndex(index)) {
                        restoredPlaylist.setCurrentIndex(index);
                    }
                }

                restoredPlaylist.state = audioService.getState();
            }

            audioService.setPlaylist(restoredPlaylist);
            audioService.retryCount = 0;
        }
    }

    // UI

    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // Each tick flips the elapsed-time view; nothing happens until setCurrentTimeText has
        // found that view.
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Redraws all controls from the service. When it is unbound or playing another playlist,
    // everything resets to an idle, disabled state; otherwise the seekbar range, position, times
    // and title come from the service, a new seek listener is attached, and a one-second progress
    // poll starts while the service is playing.
    private void updatePlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopBlink();

                RecyclerView.Adapter adapter = listView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);

                if (audioService.isTrackLoaded()) {

                    // Set total and current time for initial display

                    seekBar.setMax(audioService.getDuration());
                    // The service's title is only pulled in when the view was dropped or no real
                    // title is showing, so a title already set by a broadcast is not overwritten.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // -1 from the service means no known position and is shown as 0:00.
                    int currentTime = audioService.getCurrentPosition();
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        setCurrentTimeText(TimeFormatter.format(currentTime));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTimeText(TimeFormatter.format(totalTime));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // Starts the one-second poll; progressUpdater posts itself again for as long
                    // as the service keeps playing.
                    if (audioService.isPlaying()) {
                        // Start updating if player not paused
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, since progress set by the updater reaches this
                        // listener with fromUser false; the service is only seeked when it plays
                        // this playlist, but the elapsed text follows the thumb either way.
                        if (fromUser && audioService != null) {
                            // Player is playing/paused from this seekbar?
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Fix up playback button states which may be out of sync
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    // Polls the position once a second. It stops rescheduling when the service reports not playing
    // or when seekBar was cleared by onStop, and the next updatePlayerUi starts it again.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int currentPosition = audioService.getCurrentPosition();
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                } else {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText("0:00");
                }

                // Keep updating if the player is playing
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    // PlaylistManager

    private void loadPlaylist(long mostMilliseconds) {
        // mostMilliseconds is sent as MAX_AGE_MILLISECS along with the saved file name; the
        // manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED which makes the receiver
        // call expandPlaylist.
        Intent service;
        service = new Intent("com.mivorio.dev661033.app727779.Audio247292.PlaylistManager.action.LOAD", null, this, Audio247292_PlaylistManager.class);
        service.putExtra("com.mivorio.dev661033.app727779.PlaylistManager.extra.FILENAME", "Audio247292_playlist.json");
        service.putExtra("com.mivorio.dev661033.app727779.PlaylistManager.extra.MAX_AGE_MILLISECS", mostMilliseconds);
        startService(service);
    }

    // The playlist travels through the manager's static setter rather than the intent, so
    // setCurrentPlaylist must run before startService; the intent only names the file.
    private void savePlaylist() {
        Intent service;
        service = new Intent("com.mivorio.dev661033.app727779.Audio247292.PlaylistManager.action.SAVE", null, this, Audio247292_PlaylistManager.class);
        service.putExtra("com.mivorio.dev661033.app727779.PlaylistManager.extra.FILENAME", "Audio247292_playlist.json");
        Audio247292_PlaylistManager.setCurrentPlaylist(playlist);
        startService(service);
    }

    // View updaters

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Exactly one of the two buttons is visible: pause only when playing and the service holds
        // this playlist, play otherwise. Example: isPlaying true while another playlist is playing
        // still shows play.
        boolean visible = (isPlaying && isPlayingThisPlaylist());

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

    // SHUFFLE keeps the current drawable and only switches to the accent colour; every other mode
    // restores the shuffle icon in the dim colour.
    private void updateShuffleButton(Playlist.PlayMode playMode) {
        ImageButton shuffleButton;
        shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (playMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    // ONE_TRACK swaps in the repeat-one icon; OFF and ALL_TRACKS both use the plain repeat icon,
    // told apart by the dim versus the accent colour.
    private void updateRepeatButton(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton;
        repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    // Null or empty messages show nothing; otherwise the shared Toast gets the new text and is
    // shown again.
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Audio247292.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTotalTimeText(String s) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(s);
        }
    }

    // The view is cached on first use; blinker and stopBlink only act once this has found it.
    private void setCurrentTimeText(String s) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }

    // statusText is updated even when the view is missing, so the saved state and the title
    // comparisons still see the latest text.
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    // Does nothing until the time view is known; otherwise it stops the blinker and leaves the
    // time visible, whichever phase the blink stopped in.
    private void stopBlink() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    // False without a bound cache service or for an empty name; otherwise the service maps the
    // cached file name to a path whose existence is checked on disk.
    private boolean isCacheFileOnDisk(String filePath) {
        if (audioCacheService != null) {
            return (filePath != null && filePath.length() > 0 && new File(
                    audioCacheService.getItemPath(filePath)).exists());
        } else {
            return false;
        }
    }

    // Track info dialog
    private static final int DIALOG_METADATA = 2;

    // Progress dialog while track info is loading
    private static final int DIALOG_GET_STREAM_INFO = 3;

    // Builds each managed dialog once per id: the track info view is inflated here and kept in
    // trackInfoView for onPrepareDialog to fill, and OK or cancel clear showingTrackInfo so the
    // saved state no longer records it as showing. The progress dialog is indeterminate and its
    // cancel stops the running fetch.
    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {

            case DIALOG_METADATA: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder;
                builder = new android.support.v7.app.AlertDialog.Builder(this);

                builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });

                dialog = builder.create();
                break;
            }

            case DIALOG_GET_STREAM_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                String message = getString(R.string.getting_track_info);
                progressDialog.setMessage(message);
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @SuppressWarnings("deprecation")
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Only acts while a task exists; removeDialog discards the managed dialog
                        // so the next showDialog builds a fresh one.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GET_STREAM_INFO);
                        }
                    }
                });
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    // Runs before each showing of a managed dialog. For track info it copies the stored strings
    // into the view, hiding the heading, divider and text of each empty field. For the progress
    // dialog it starts the fetch for pendingItem: stream info for live streams, asset info read
    // from the playlist folder, or remote info; each started fetch hands its result to
    // onMetadataLoaded.
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_METADATA) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView;
                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View heading;
                View line;
                TextView text;

                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the saved offset is applied after the new description has
                            // been laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GET_STREAM_INFO) {
            // A null pendingItem, as after a cancelled fetch, removes the progress dialog instead
            // of fetching anything.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (needsMetadata(item.uri)) {
                        pendingItem = item;
                        MetadataLoaderCallback callback = new MetadataLoaderCallback() {
                            @Override
                            public void onCompleted(Download download) {
                                onMetadataLoaded(item, download);
                            }
                        };
                        StreamInfoTask task;
                        task = new StreamInfoTask(callback);
                        metadataTask = task;
                        task.execute(item.uri);
                    } else {
                        // A live stream whose URI equals lastBadHtml skips the stream query and
                        // shows only the item's own fields.
                        onMetadataLoaded(item, Download.empty());
                    }
                } else {
                    pendingItem = item;
                    MetadataLoaderCallback callback = new MetadataLoaderCallback() {
                        @Override
                        public void onCompleted(Download download) {
                            onMetadataLoaded(item, download);
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask task;
                        task = new AssetInfoTask(callback);
                        metadataTask = task;
                        try {
                            String assetPath = item.uri;
                            // Asset paths are relative to the playlist's folder when it has one.
                            // Example: folder "audio" and uri "a.mp3" open "audio/a.mp3".
                            String subFolder = playlist != null ? playlist.folder : null;
                            if (subFolder != null && !"".equals(subFolder)) {
                                assetPath = subFolder + '/' + assetPath;
                            }
                            task.execute(getAssets().openFd(assetPath));
                        } catch (IOException iox) {
                            iox.printStackTrace();
                            metadataTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        onMetadataLoaded(item, Download.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask task;
                        task = new RemoteInfoTask(callback);
                        metadataTask = task;
                        task.execute(item.uri);
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @SuppressWarnings("deprecation")
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GET_STREAM_INFO);
                        }
                    });
                }
            }
        }
    }

    // Clears the fetch state at once, then on the handler's looper replaces the progress dialog
    // with the info dialog, filled from item and download and scrolled back to the top.
    private void onMetadataLoaded(final AudioItem item, final Download download) {
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @SuppressWarnings("deprecation")
                @Override
                public void run() {
                    removeDialog(DIALOG_GET_STREAM_INFO);
                    fillTrackInfo(item, download);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_METADATA);
                    needsMetadata(item.uri);
                }
            });
        }
    }

    // True for any non-null URI except the one recorded in lastBadHtml; a null URI never needs
    // metadata.
    private boolean needsMetadata(String metadataUri) {
        if (metadataUri != null && !metadataUri.equals(lastBadHtml)) {
            return true;
        }
        return false;
    }

    // With real stream data, the song title is added after a blank line and the shoutcast section
    // lists status, listeners, peak, maximum and bitrate; otherwise only the item title is used.
    // Example: item "Radio" with song "Tune" gives "Radio", a blank line, then "Tune". Artist,
    // album and year are always emptied so their rows are hidden, and the description comes from
    // the item.
    private void fillTrackInfo(AudioItem item, Download download) {
        if (download != null && download != Download.empty()) {
            String newLine = System.getProperty("line.separator");
            if (download.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + newLine + newLine + download.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // A streamStatus of 0 reads as offline, any other value as online.
            trackInfoShoutcast = getString(download.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
                    getString(R.string.metadata_current_listeners, download.currentListeners, download.uniqueListeners) + newLine +
                    getString(R.string.metadata_peak_listeners, download.peakListeners) + newLine +
                    getString(R.string.metadata_max_listeners, download.maxListeners) + newLine +
                    getString(R.string.metadata_bitrate, download.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    // True while the info dialog is meant to be visible; saved across recreation, and onCreate
    // reads it to request the playlist with a maximum age of 0.
    boolean showingTrackInfo;

    // Returning from the write-settings screen resumes the stored request with the storage
    // permission step only when access was granted and both pending values are still set;
    // otherwise the request is dropped.
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case PERMISSION_CODE_CAN_WRITE_SETTINGS: {
                if (canWriteSettings()) {
                    if (pendingPermissionCode != -1 && pendingPermissionTrack != -1) {
                        requestStoragePermission(pendingPermissionCode, pendingPermissionTrack);
                    }
                } else {
                    pendingPermissionCode = -1;
                    pendingPermissionTrack = -1;
                }
                break;
            }
            default: {
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    // A device reporting PHONE_TYPE_NONE has no phone; a null manager counts as a phone.
    private boolean hasPhone() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    // Checks external storage, the playlist, the index and the item type in that order, toasting
    // the first failure. Live streams are refused, and the ringtone type also needs a phone while
    // notification and alarm sounds do not; the work itself is delegated to SetRingtoneService
    // with the item, the playlist folder and the type.
    private void setAsRingtone(int index, int bitmask) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(bitmask));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if (hasPhone() || bitmask != RingtoneManager.TYPE_RINGTONE) {
                        Intent service;
                        service = new Intent(this, SetRingtoneService.class);
                        service.putExtra("com.mivorio.dev661033.app727779.SetRingtoneService.AUDIO_ITEM", audioItem);
                        service.putExtra("com.mivorio.dev661033.app727779.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        service.putExtra("com.mivorio.dev661033.app727779.SetRingtoneService.RINGTONE_TYPE", bitmask);
                        startService(service);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(bitmask));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    // Maps the three RingtoneManager types to display names; any other value throws, so callers
    // must pass one of those three.
    private String getRingtoneTypeName(int bitmask) {
        switch (bitmask) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            default:
                throw new IllegalArgumentException("Invalid type: " + bitmask);
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // Builds "title (artist, album, year)" from whichever of the three parts are non-empty,
    // appends the URI for remote items, and falls back to the URI alone when there is no title;
    // the result is wrapped in listening_to. Example: title "T", empty artist, album "A" and year
    // "1999" give "T (A, 1999)".
    private String getNowPlayingText(AudioItem audioItem) {
        String nowPlayingText = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String extra1 = audioItem.artist;
                String extra2 = audioItem.album;
                String extra3 = audioItem.year;
                boolean hasExtra1 = (extra1 != null && extra1.length() > 0);
                boolean hasExtra2 = (extra2 != null && extra2.length() > 0);
                boolean hasExtra3 = (extra3 != null && extra3.length() > 0);
                if (hasExtra1 || hasExtra2 || hasExtra3) {
                    title += " (";
                    if (hasExtra1) {
                        title += extra1;
                        if (hasExtra2) {
                            title += ", " + extra2;
                        }
                        if (hasExtra3) {
                            title += ", " + extra3;
                        }
                    } else if (hasExtra2) {
                        title += extra2;
                        if (hasExtra3) {
                            title += ", " + extra3;
                        }
                    } else if (hasExtra3) {
                        title += extra3;
                    }
                    title += ')';
                }
                if (audioItem.isRemote()) {
                    // title is non-empty in this branch, so the URI always follows a space.
                    nowPlayingText = (title.length() > 0 ? title + " " : title) + audioItem.uri;
                } else {
                    nowPlayingText = title;
                }
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlayingText = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    // Background pass that reconciles the cache service's per-item records with the files on disk
    // and the service's playback state: cached flags are cleared when the file is gone or caching
    // is off, downloaded items are flagged or reset, queued downloads resume when enabled, and
    // PLAYING or STREAMING records on items not being played become STOPPED. It reads the
    // activity's fields from the worker thread and returns whether any record changed, so
    // onPostExecute knows to redraw the list.
    final class PlaylistCacheTask extends AsyncTask<Object, Object, Boolean> {
        /**
         * Must be set before execute; doInBackground and onPostExecute reach the playlist and
         * services only through it.
         */
        Audio247292 activity;

        @Override
        protected Boolean doInBackground(Object... objects) {
            boolean metadataChanged = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isEnabled();
                boolean cacheOnRestart = CacheSettings.isResumeQueuedEnabled();

                if (activity.audioService != null) {
                    boolean playlistIsSame = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, rows are compared against
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem playingItem = playlistIsSame ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int numAudioItems = activity.playlist.size();
                    for (int i = 0; i < numAudioItems; i++) {
                        // Checked before each item so cancel(true) from onStop ends the loop
                        // early.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String filePath = audioItem.uri;
                            boolean isPlayingItem = audioItem.isSameTrack(playingItem);
                            if (activity.audioCacheService.isItemPresent(filePath)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(filePath);
                                // A cached item keeps its flag only when caching is enabled and
                                // its file still exists on disk.
                                if (cacheItem.cached) {
                                    if (cacheEnabled && activity.isCacheFileOnDisk(cacheItem.fileName)) {
                                        // nothing
                                    } else {
                                        activity.audioCacheService.setItemFlag(filePath, false);
                                        metadataChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED item is flagged cached when its file is
                                    // present, or reset to NONE otherwise; either way its row
                                    // changes.
                                    if (cacheEnabled && activity.isCacheFileOnDisk(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(filePath, true);
                                    } else {
                                        activity.audioCacheService.setItemState(filePath, CacheItem.CacheState.NONE);
                                    }
                                    metadataChanged = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads restart only when resuming is enabled and the
                                // item is cacheable and not a live stream.
                                if (cacheOnRestart && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(audioItem.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING record for anything other than the
                                    // item the service is on becomes STOPPED.
                                    if (!playlistIsSame || !isPlayingItem) {
                                        activity.audioCacheService.setItemState(filePath, CacheItem.CacheState.STOPPED);
                                        metadataChanged = true;
                                    }
                                }
                            }
                            // The playing item's record is then set to STREAMING, PLAYING or
                            // PAUSED from the live service state; a stopped service leaves the
                            // record unchanged.
                            if (playlistIsSame) {
                                if (isPlayingItem) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.audioCacheService.setItemState(filePath, CacheItem.CacheState.STREAMING);
                                        } else {
                                            activity.audioCacheService.setItemState(filePath, CacheItem.CacheState.PLAYING);
                                        }
                                        metadataChanged = true;
                                    } else if (activity.audioService.isPaused()) {
                                        activity.audioCacheService.setItemState(filePath, CacheItem.CacheState.PAUSED);
                                        metadataChanged = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound playback service only the cached flags and downloaded states
                    // are reconciled; playback states are left alone.
                    final int numAudioItems = activity.playlist.size();
                    for (int i = 0; i < numAudioItems; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String filePath = audioItem.uri;
                            if (activity.audioCacheService.isItemPresent(filePath)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(filePath);
                                if (cacheItem.cached) {
                                    if (cacheEnabled && activity.isCacheFileOnDisk(cacheItem.fileName)) {
                                        // not an error
                                    } else {
                                        activity.audioCacheService.setItemFlag(filePath, false);
                                        metadataChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCacheFileOnDisk(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(filePath, true);
                                    } else {
                                        activity.audioCacheService.setItemState(filePath, CacheItem.CacheState.NONE);
                                    }
                                    metadataChanged = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return metadataChanged;
        }

        @Override
        protected void onPostExecute(Boolean metadataChanged) {
            if (isCancelled()) {
                return;
            }
            // A true result redraws every row, since records at any position may have changed.
            if (metadataChanged) {
                if (activity.listView != null) {
                    RecyclerView.Adapter adapter = activity.listView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
}
