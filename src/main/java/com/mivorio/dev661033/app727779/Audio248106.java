/*
 * Shows a list of audio tracks with transport controls and runs playback through a bound
 * AudioService, while a bound AudioCacheService handles downloads and cached copies. The playlist
 * is either built at once from resource arrays or, when it is expandable, loaded, expanded and
 * saved by Audio248106_PlaylistManager. That manager answers with local broadcasts and hands lists
 * back through its static current playlist. onStart binds both services and registers the
 * receivers, and onStop saves the playlist, unbinds the services and unregisters the receivers.
 * Shuffle and repeat modes are kept in shared preferences and applied to both the local playlist
 * and the service's playlist. Context-menu actions run permission chains before setting a track as
 * a ringtone, notification or alarm sound, share a description of a track, or open a track-info
 * dialog that a background loader fills.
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
import android.content.res.Resources;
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
 * The activity is its own click listener for the control buttons. PlaylistAdapter calls back into
 * it for row taps and to build each row's context menu.
 */
public class Audio248106 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

  /**
   * Managed dialog ids. DIALOG_TRACK_INFO_REMOTE is the indeterminate progress dialog, and
   * preparing it starts the info loader. showTrackInfo then removes it and opens DIALOG_TRACK_INFO
   * with the loaded text.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_TRACK_INFO_REMOTE = 3;
  /**
   * Each of these three values does two jobs. It is the pending permission kind that selects the
   * RingtoneManager type, and it is the request code given to ActivityCompat.requestPermissions,
   * so onRequestPermissionsResult can map the code straight back to a sound type.
   */
  private static final int PERMISSIONS_REQUEST_MODIFY_AUDIO_SETTINGS_FOR_RINGTONE = 1;
  private static final int PERMISSIONS_REQUEST_MODIFY_AUDIO_SETTINGS_FOR_NOTIFICATION = 2;
  private static final int PERMISSIONS_REQUEST_MODIFY_AUDIO_SETTINGS_FOR_ALARM = 3;
  /**
   * Request code for the system write-settings screen. onActivityResult matches it to resume the
   * pending sound request.
   */
  private static final int ACTIVITY_REQUEST_WRITE_SETTINGS = 50;
  /**
   * Delay between progress polls while a track plays. At 1000 ms the seek bar and elapsed time
   * move once per second.
   */
  private static final long PROGRESS_UPDATE_INTERVAL = 1000L;
  /**
   * 86400000 ms is 24 × 60 × 60 × 1000, that is 24 hours. It is the maximum age passed to the
   * playlist manager when loading the saved playlist file.
   */
  private static final long PLAYLIST_EXPIRATION_MILLISECS = 86400000L;

  private static boolean firstRun = true;

  /**
   * Static, so every instance of this activity shares one checker.
   */
  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

  @Override
  protected boolean isParentReachable() {
    // Asks the shared checker with this activity and the fixed key "material".
    return parentChecker.isReachable(this, "material");
  }

  @Override
  public String[] getParentClassNamesArray() {
    final Resources r = getResources();
    // Parent class names come from a string-array resource rather than from code.
    return r.getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    final String activityTitle = getString(R.string.Audio248106_activity_title);
    return activityTitle;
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

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  private static String getEventName() {
    // Always yields "audio_event": the activity type in lower case plus a fixed suffix.
    final String activityType = "Audio".toLowerCase();
    final String eventName = activityType + "_event";
    return eventName;
  }

  /**
   * Manager for in-process broadcasts. The service, ringtone and playlist-manager receivers are
   * registered on it in onStart and removed in onStop.
   */
  private LocalBroadcastManager broadcastManager;

  /**
   * Last vibrant swatch colour, used as the background of the music controls.
   */
  private int toolbarColor;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Must be set before onStart, which registers every receiver through it.
    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio248106_activity_title);

    // Inflates the controls layout in place of the stub. setInflatedId(-1) leaves the inflated
    // root with the id from its own layout. If inflation returns nothing, the stub is hidden.
    ViewStub missingScorecardView = (ViewStub)findViewById(R.id.music_controls);
    if (missingScorecardView != null) {
      missingScorecardView.setLayoutResource(R.layout.music_controls);
      missingScorecardView.setInflatedId(-1);
      View inflated = missingScorecardView.inflate();
      if (inflated == null) {
        missingScorecardView.setVisibility(View.GONE);
      }
    }

    // The play and pause buttons are cached in fields because updatePlayButtons switches their
    // visibility on every state change. The other buttons only need their click listener.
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

    final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }

    final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }

    final ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null) {
      shuffleIndicator.setOnClickListener(this);
    }

    final ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null) {
      repeatIndicator.setOnClickListener(this);
    }

    // The layout must contain the recycler view. It is used without a null check here, in
    // playTrack and in the receivers.
    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // True when the track info dialog was showing or being loaded before recreation.
    boolean restoringTrackInfo;
    // Restores the track-info dialog state and the playlist flags that onSaveInstanceState writes.
    // The keys must match the ones used there.
    if (savedInstanceState != null) {
      restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = restoringTrackInfo;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      // A saved pendingItem means info was still being fetched when the activity went away. That
      // also counts as restoring the dialog.
      pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingItem != null) {
        restoringTrackInfo = true;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      // The saved status is shown at once, so the title line is not blank while the service
      // reconnects.
      if (statusText != null) {
        setStatusText(statusText);
      }
      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    } else {
      restoringTrackInfo = false;
    }

    final Intent intent = getIntent();
    // The auto-play row is read from the launching intent only on a fresh start. The default of -1
    // means no track starts automatically. A recreated activity keeps the field's initial -1.
    if (savedInstanceState == null && intent != null) {
      autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
      final boolean isFromNotification = intent.getBooleanExtra("fromNotification", false);
    }
    autoPlayPending = false;

    // While the manager reports itself busy, no new request is sent from here, and the pending
    // broadcast delivers the list. The expandable flag is recomputed only on a fresh start,
    // because a recreated activity already restored it from the saved state.
    boolean expandingPlaylist = Audio248106_PlaylistManager.isBusy(this);
    if (expandingPlaylist == false) {
      playlistExpandable = Playlist.isExpandable(this
          , R.array.Audio248106_track_types
          , R.array.Audio248106_track_files
      );
      if (playlistExpandable) {
        needRefreshAction = true;
        // Normally the saved list is accepted if it is at most 24 hours old. When the track-info
        // dialog is showing or being restored, 0 is passed as the maximum age instead.
        final boolean fetchNewPlaylist = ((showingTrackInfo == false) && (restoringTrackInfo == false));
        loadPlaylist(fetchNewPlaylist ? PLAYLIST_EXPIRATION_MILLISECS : 0L);
      } else {
        // A playlist that cannot be expanded is built synchronously from the resource arrays. It
        // gets the same id and class name as the list built in expandPlaylist().
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.id = "Audio248106/playlist_8";

        Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this
            , R.array.Audio248106_track_files
            , R.array.Audio248106_track_titles
            , R.array.Audio248106_track_descriptions
            , R.array.Audio248106_track_types
        );
        // The modes come from the saved preferences through getShuffleMode and getRepeatMode, so a
        // rebuilt list keeps the user's last choice.
        trackBuilder.createMode = Playlist.PlaylistCreateMode.AUTOMATIC;
        trackBuilder.playMode = getShuffleMode();
        trackBuilder.repeatMode = getRepeatMode();
        trackBuilder.activityClassName = getClass().getName();
        playlist = trackBuilder.build();

        // Attaches or updates the adapter. If a service reference is already set, this may also
        // start auto-play.
        refreshPlaylistView();
      }


    } else {
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this
            , R.array.Audio248106_track_types
            , R.array.Audio248106_track_files
        );
        // Here the refresh action is offered exactly when the list can be expanded.
        needRefreshAction = playlistExpandable;
      }

      // If an expansion is running, the refresh item shows its spinner. If the menu does not exist
      // yet, the request is deferred until it is built.
      if (Audio248106_PlaylistManager.isExpanding(this)) {
        showRefreshAction();
      }
    }

    // While this activity is in front, the hardware volume keys adjust the music stream.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    final LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdManager.showBanner(this, layout);

    final WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
    final Display display = wm.getDefaultDisplay();
    if (display != null) {
      // The rotation is recorded once at creation. It stays -1 if no display is returned.
      rotation = display.getRotation();
    }

    // -1 tells applyToolbarColors to use the toolbar theme's control colour.
    applyToolbarColors(-1);
  }

  /**
   * Sets primaryColor and secondaryColor and tints the controls. A color of -1 takes the control
   * colour of the toolbar theme; if that theme attribute is missing, primaryColor keeps its
   * previous value. Since -1 is also the int value of opaque white, white always takes the theme
   * path.
   */
  private void applyToolbarColors(int color) {
    if (color == -1) {
      int toolbarThemeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
      if (toolbarThemeId != 0) {
        final Context toolbarPopupTheme = ThemeUtils.getThemedContext(this, toolbarThemeId);
        primaryColor = ThemeUtils.getControlColor(toolbarPopupTheme);
      }
    } else {
      primaryColor = color;
    }
    // Starts from primary, so secondaryColor equals primaryColor when no toolbar theme exists.
    // With a theme it becomes a dimmed version of primary.
    secondaryColor = primaryColor;
    int toolbarThemeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
    if (toolbarThemeId != 0) {
      final Context toolbarPopupTheme = ThemeUtils.getThemedContext(this, toolbarThemeId);
      secondaryColor = ThemeUtils.getDimmedControlColor(toolbarPopupTheme, primaryColor);
    }

    // Play, pause, previous, next, the title and both time labels take the primary colour. The
    // shuffle and repeat indicators take the secondary colour until updateShuffleIndicator or
    // updateRepeatIndicator recolours them for the active mode.
    ImageView temp = (ImageView) findViewById(R.id.play);
    if (temp != null) {
      temp.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    temp = (ImageView) findViewById(R.id.pause);
    if (temp != null) {
      temp.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    TextView txt = (TextView) findViewById(R.id.track_title);
    if (txt != null) {
      txt.setTextColor(primaryColor);
    }

    txt = (TextView) findViewById(R.id.time_current);
    if (txt != null) {
      txt.setTextColor(primaryColor);
    }

    temp = (ImageView) findViewById(R.id.prev);
    if (temp != null) {
      temp.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    temp = (ImageView) findViewById(R.id.next);
    if (temp != null) {
      temp.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    temp = (ImageView) findViewById(R.id.indicator_shuffle);
    if (temp != null) {
      temp.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    }

    temp = (ImageView) findViewById(R.id.indicator_repeat);
    if (temp != null) {
      temp.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    }

    txt = (TextView) findViewById(R.id.time_total);
    if (txt != null) {
      txt.setTextColor(primaryColor);
    }
  }

  /**
   * Receives the palette colours. A vibrant colour of -1 means none was found, so the controls
   * background stays as it is. The accent is always passed on, and an accent of -1 again falls
   * back to the theme colour.
   */
  @Override
  protected void onToolbarSwatchReady(int vibrantColor, int colorAccent) {
    if (vibrantColor != -1) {
      toolbarColor = vibrantColor;
      LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
      if (layout != null) {
        layout.setBackgroundColor(toolbarColor);
      }
    }
    applyToolbarColors(colorAccent);
  }

  /**
   * Empty and without a super call, so the superclass version does not run when the user leaves
   * the activity.
   */
  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  public void onStart() {
    super.onStart();

    // Read on every start, so a changed preference takes effect the next time the activity becomes
    // visible.
    playerType = PodcastPreferences.getPlayerType(this);

    // bindingPending stops a second bind while the first connection is still on its way. onStop
    // clears both flags after unbinding.
    if ( (serviceBound == false) && (bindingPending == false) ) {
      bindingPending = true;
      final Intent serviceIntent = new Intent("com.mivorio.dev661033.app727779.audio.action.START", null, this, AudioService.class);
      // The bind intent carries the START action and player type 0.
      serviceIntent.putExtra("com.mivorio.dev661033.app727779.extra.PLAYER_TYPE", 0);
      bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
    }
    // The cache service is bound separately, and its connection sets cacheBound.
    if (!cacheBound) {
      bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }

    // Each receiver is created only when its field is null, and onStop nulls the field after
    // unregistering. That way a start never registers a second copy. This receiver listens for
    // state, now-playing text, position, track change and error broadcasts.
    if (audioReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.mivorio.dev661033.app727779.broadcast.STATE_CHANGED");
      intentFilter.addAction("com.mivorio.dev661033.app727779.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.mivorio.dev661033.app727779.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.mivorio.dev661033.app727779.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.mivorio.dev661033.app727779.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      audioReceiver = new AudioServiceReceiver();

      if (audioReceiver != null) {
        broadcastManager.registerReceiver(audioReceiver, intentFilter);
      }
    }
    // SetRingtoneService reports its outcome here as RINGTONE_SET or ERROR.
    if (ringtoneReceiver == null) {
      IntentFilter intentFilter = new IntentFilter(
          "com.mivorio.dev661033.app727779.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("com.mivorio.dev661033.app727779.SetRingtoneService.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      ringtoneReceiver = new SetRingtoneReceiver();

      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
      }
    }
    // Every playlist-manager outcome arrives at PlaylistManagerReceiver: loaded, not loaded,
    // saved, expanded and error.
    if (playlistReceiver == null) {
      IntentFilter intentFilter = new IntentFilter(
          "com.mivorio.dev661033.app727779.Audio248106.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction("com.mivorio.dev661033.app727779.Audio248106.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction("com.mivorio.dev661033.app727779.Audio248106.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction("com.mivorio.dev661033.app727779.Audio248106.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("com.mivorio.dev661033.app727779.Audio248106.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistReceiver = new PlaylistManagerReceiver();

      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, intentFilter);
      }
    }
    // Until audioService is set, this shows the idle state: a disabled seek bar, 0:00 times and
    // the "no track" text.
    updatePlaybackUi();
  }

  /**
   * When the activity comes back from stopped, an expandable list is refreshed according to the
   * manager's last status. After an expansion it is expanded again. After a save the file is
   * reloaded with the 24-hour maximum age. Any other status leaves the current list in place.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdManager.onRestart();
      final PlaylistStatus currentPlaylistStatus = Audio248106_PlaylistManager.readStatus(this);
      if (currentPlaylistStatus == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (currentPlaylistStatus == PlaylistStatus.SAVED) {
        loadPlaylist(PLAYLIST_EXPIRATION_MILLISECS);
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

  /**
   * Saves the list scroll row before the activity can be stopped. retainingInstance is cleared
   * here, and onRetainCustomNonConfigurationInstance sets it again during a configuration change.
   */
  @Override
  public void onPause() {
    super.onPause();
    savePlayerState();
    retainingInstance = false;
  }

  /**
   * Shows the banner again once the superclass has loaded a delayed ad.
   */
  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    final LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdManager.showBanner(this, layout);
  }

  /**
   * Undoes onStart. An expandable list is saved unless the manager is already saving or expanding.
   * The cache sync task is cancelled, both services are unbound and all three receivers are
   * unregistered. seekBar and trackTitleView are dropped so they are looked up again, and a null
   * trackTitleView also makes updatePlaybackUi rewrite the status text.
   */
  @Override
  public void onStop() {
    super.onStop();

    if (playlistExpandable) {
      if (!Audio248106_PlaylistManager.isSavingOrExpanding(this)) {
        savePlaylist();
      }
    }
    if (infoTask != null) {
      infoTask.cancel(true);
      infoTask = null;
    }
    if (serviceBound) {
      unbindService(serviceConnection);
      // bindingPending is cleared together with serviceBound, so the next onStart binds again.
      serviceBound = false;
      bindingPending = false;
    }
    if (cacheBound) {
      unbindService(cacheConnection);
      cacheBound = false;
    }
    if (audioReceiver != null) {
      broadcastManager.unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }
    if (ringtoneReceiver != null) {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null) {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    trackTitleView = null;
    seekBar = null;

    // Removes the refresh spinner and clears any deferred request to show it.
    hideRefreshAction();
  }

  /**
   * Cancels a running track-info loader and drops the pending item and the service reference
   * before the superclass tears down.
   */
  @Override
  public void onDestroy() {
    if (pendingLoader != null) {
      pendingLoader.cancel(true);
      pendingLoader = null;
    }
    pendingItem = null;
    audioService = null;

    super.onDestroy();
  }

  /**
   * Marks that the activity is being recreated for a configuration change. onPause resets the
   * flag.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Writes the keys that onCreate reads back. pendingItem is written only while info is loading,
   * so its presence tells onCreate that a fetch was interrupted.
   */
  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);

    if (pendingItem != null) {
      savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
    }
    savedInstanceState.putString("LastBad7Html", lastBadHtml);
    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read from the live dialog only while it is showing. Otherwise the key
    // is not written and onCreate falls back to 0.
    if (showingTrackInfo && (trackInfoView != null)) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
    savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
    savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
    savedInstanceState.putString("TrackInfoYear", trackInfoYear);
    savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
    savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
    savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    savedInstanceState.putString("StatusText", statusText);

  }

  @Override
  protected void onRestoreInstanceState(final Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * True when the playlist comes from the manager's load and expand cycle rather than from a
   * synchronous build. It is saved across recreation.
   */
  private boolean playlistExpandable;
  /**
   * Asks for row 0 to start once both a playlist and the service are available.
   * refreshPlaylistView and onServiceConnected each clear it after acting on it.
   */
  private boolean autoPlayPending;
  private boolean retainingInstance;

  /**
   * The static current playlist is set before the service starts, so the manager expands into a
   * list with this id, class name and the saved modes. The result arrives as PLAYLIST_EXPANDED.
   */
  private void expandPlaylist() {
    final Intent createPlaylistService = new Intent("com.mivorio.dev661033.app727779.Audio248106.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio248106_PlaylistManager.class);
    Playlist.Builder builder = new Playlist.Builder(this);
    builder.id = "Audio248106/playlist_8";
    builder.createMode = Playlist.PlaylistCreateMode.AUTOMATIC;
    builder.playMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.activityClassName = getClass().getName();

    Audio248106_PlaylistManager.setCurrentPlaylist(builder.build());

    // The four arrays travel as resource-id extras. The expanded list is saved to
    // Audio248106_playlist.json, the same file that loadPlaylist and savePlaylist use.
    createPlaylistService.putExtra("com.mivorio.dev661033.app727779.PlaylistManager.extra.FILES_RES_ID", R.array.Audio248106_track_files);
    createPlaylistService.putExtra("com.mivorio.dev661033.app727779.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio248106_track_titles);
    createPlaylistService.putExtra("com.mivorio.dev661033.app727779.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio248106_track_descriptions);
    createPlaylistService.putExtra("com.mivorio.dev661033.app727779.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio248106_track_types);
    createPlaylistService.putExtra("com.mivorio.dev661033.app727779.PlaylistManager.extra.FILENAME", "Audio248106_playlist.json");
    createPlaylistService.putExtra("com.mivorio.dev661033.app727779.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(createPlaylistService);
    // The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
    showRefreshAction();
  }

  /**
   * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
   * saved scroll row. With a playlist and a service reference it handles auto-play: a track starts
   * only if the service is stopped, or paused on a different list. For example, if the app is
   * launched with AutoPlayTrack 3 while the service is stopped, row 3 plays and the index resets
   * to -1. If the service is playing, or paused on this same list, the index is cleared without
   * playing.
   */
  private void refreshPlaylistView() {
    if (recyclerView == null) { return; }
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio248106));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    restoreListPosition();
    if (playlist == null) { return; }
    // Without a service the auto-play request is kept, and onServiceConnected handles it.
    if (audioService == null) { return; }
    if (autoPlayIndex >= 0) {
      final Playlist servicePlaylist = audioService.getPlaylist();
      final boolean isPlayingSavedPlaylist = playlist.isSamePlaylist(servicePlaylist);
      if ((audioService.isStopped())
          || ((audioService.isPaused()) && (isPlayingSavedPlaylist == false))) {
        playTrack(autoPlayIndex);
      }
      autoPlayIndex = -1;
      autoPlayPending = false;
    } else {
      if (autoPlayPending == false) { return; }
      final Playlist servicePlaylist = audioService.getPlaylist();
      final boolean isPlayingSavedPlaylist = playlist.isSamePlaylist(servicePlaylist);
      if ((audioService.isStopped())
          || ((audioService.isPaused()) && (isPlayingSavedPlaylist == false))) {
        playTrack(0);
      }
      autoPlayPending = false;
    }
  }

  /**
   * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
   */
  @Override
  public final void onItemSelected(int position) {
    if (position < 0) {
      return;
    }

    playTrack(position);

    final String eventName = getEventName();
    final String activityTitle = getActivityTitleForAnalytics();
  }

  /**
   * Sets the playlist index even without a service. Playback itself needs a bound service, and it
   * always starts from the beginning: retryCount is 0 and auto-resume is off.
   */
  private void playTrack(final int position) {
    if (playlist != null) {
      playlist.setCurrentIndex(position);
    }
    AudioItem item = null;

    // The item comes from the adapter, so the recycler view must exist. The playlist index has
    // already been set even when no item is found and nothing plays.
    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    if (adapter != null) {
      item = (AudioItem)adapter.getItem(position);
    }

    if (item != null) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.retryCount = 0;
        audioService.setAutoResume(false);
        final Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        i.putExtra("com.mivorio.dev661033.app727779.extra.TRACK_INDEX", position);
        startService(i);
        // Clearing the cached title view makes the next updatePlaybackUi write the new track's
        // text.
        trackTitleView = null;

        // If the connection dropped while audioService is still set, the play intent is also used
        // to bind again. Otherwise the UI is refreshed at once.
        if (serviceBound == false) {
          bindingPending = true;
          bindService(i, serviceConnection, BIND_AUTO_CREATE);
        } else {
          updatePlaybackUi();
        }

      }
    }
  }

  /**
   * A named preferences file that holds the shuffle and repeat modes. It is separate from the
   * activity-private file that getPreferences uses for the scroll row.
   */
  private SharedPreferences getPreferences2() {
    return getSharedPreferences("com.mivorio.dev661033.app727779.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * Applies a repeat mode in every place it is kept: the service, the local list, the indicator
   * and the preferences. commit() writes the change before returning. A null or empty toast text
   * shows nothing.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    updateRepeatIndicator(mode);
    SharedPreferences prefs = getPreferences2();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if ((toastText != null) && (toastText.length() > 0)) {
      showToast(toastText);
    }
  }

  /**
   * Sets the play mode on the local list, shuffling it when shuffle is chosen, and then does the
   * same for the service's list. The service list is left unshuffled when hasSameOrder reports
   * that it already matches the local order, so it is not shuffled a second time. Turning shuffle
   * off only changes the mode and keeps the current order.
   */
  private void setShuffleMode(Playlist.PlayMode mode, String toastText) {
    Playlist servicePlaylist = null;
    if (playlist != null) {
      playlist.playMode = mode;
      if (mode == Playlist.PlayMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    }
    if (servicePlaylist != null) {
      servicePlaylist.playMode = mode;
      if (mode == Playlist.PlayMode.SHUFFLE) {
        boolean resetShuffle = true;
        if (playlist != null) {
          if (servicePlaylist.hasSameOrder(playlist)) {
            resetShuffle = false;
          }
        }
        if (resetShuffle) {
          servicePlaylist.shuffle();
        }
      }
    }
    updateShuffleIndicator(mode);

    SharedPreferences prefs = getPreferences2();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }

    if ((toastText != null) && (toastText.length() > 0)) {
      showToast(toastText);
    }
  }

  /**
   * The saved preference wins. loadSavedRepeatMode returns OFF when nothing is stored, so the
   * local list, the service and the final OFF are consulted only when it returns null. That
   * happens only when no preferences object is obtained.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode result = loadSavedRepeatMode();
    if (result == null) {
      if (playlist != null) {
        result = playlist.repeatMode;
      } else if (audioService != null) {
        result = audioService.getRepeatMode();
      } else {
        result = Playlist.RepeatMode.OFF;
      }
    }
    return result;
  }

  /**
   * Uses the same order of sources as getRepeatMode, with SEQUENTIAL as both the stored default
   * and the final default.
   */
  private Playlist.PlayMode getShuffleMode() {
    Playlist.PlayMode result = loadSavedShuffleMode();
    if (result == null) {
      if (playlist != null) {
        result = playlist.playMode;
      } else if (audioService != null) {
        result = audioService.getPlayMode();
      } else {
        result = Playlist.PlayMode.SEQUENTIAL;
      }
    }
    return result;
  }

  /**
   * The stored string is an enum name written by setRepeatMode. valueOf throws
   * IllegalArgumentException for any other text.
   */
  private Playlist.RepeatMode loadSavedRepeatMode() {
    Playlist.RepeatMode result = null;
    SharedPreferences prefs = getPreferences2();
    if (prefs != null) {
      String temp = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
      result = Playlist.RepeatMode.valueOf(temp);
    }
    return result;
  }

  /**
   * Same as loadSavedRepeatMode, but for the play mode stored under PLAYLIST_MODE.
   */
  private Playlist.PlayMode loadSavedShuffleMode() {
    Playlist.PlayMode result = null;
    SharedPreferences prefs = getPreferences2();
    if (prefs != null) {
      String temp = prefs.getString("PLAYLIST_MODE", Playlist.PlayMode.SEQUENTIAL.name());
      result = Playlist.PlayMode.valueOf(temp);
    }
    return result;
  }

  /**
   * Scrolls to the row that savePlayerState stored in the activity's own preferences, or to row 0
   * when none was saved.
   */
  private void restoreListPosition() {
    final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      final int result = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(result);
      }
    }
  }

  /**
   * Stores the first fully visible row. NO_POSITION, returned when no row is fully visible, is
   * saved as 0. When a playlist exists, its state name and current index are stored as well.
   */
  private void savePlayerState() {
    if (layoutManager != null) {
      int topRowIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (topRowIndex == RecyclerView.NO_POSITION) {
        topRowIndex = 0;
      }
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", topRowIndex);
          if (playlist != null) {
            editor.putString("playerState", playlist.state.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * Share is pinned to the action bar when enabled and removed otherwise. The refresh item is kept
   * only when needRefreshAction is set, and it is remembered so showRefreshAction can put a
   * spinner in it. startProgressWhenReady covers a spinner request made before the menu existed.
   */
  @Override
  public boolean onCreateOptionsMenu(final Menu menu) {
    final MenuInflater inflater = getMenuInflater();

    inflater.inflate(R.menu.audio_list_options_menu, menu);

    if (shareMenuEnabled) {
      final MenuItem item = menu.findItem(R.id.share);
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
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        showRefreshAction();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    // Hands the inflater and menu to the superclass overload, with false as its third argument.
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  /**
   * Runs each time the menu opens, so the checked shuffle and repeat entries always follow the
   * current modes.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem item = menu.findItem(R.id.shuffle_mode);
    if (item != null) {
      SubMenu subMenu = item.getSubMenu();
      if (subMenu != null) {
        Playlist.PlayMode shuffleMode = getShuffleMode();
        // Any mode other than SEQUENTIAL checks the shuffle-on entry.
        int menuItemId = ((shuffleMode == Playlist.PlayMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        item = subMenu.findItem(menuItemId);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }

    item = menu.findItem(R.id.repeat_mode);
    if (item != null) {
      SubMenu subMenu = item.getSubMenu();
      if (subMenu != null) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        // OFF is set in advance, so a mode that matches no case still checks a valid entry.
        int menuItemId = R.id.repeat_mode_off;
        switch (repeatMode) {
          case OFF: {
            menuItemId = R.id.repeat_mode_off;
            break;
          }
          case ONE_TRACK: {
            menuItemId = R.id.repeat_mode_single;
            break;
          }
          case ALL_TRACKS: {
            menuItemId = R.id.repeat_mode_all;
            break;
          }
        }
        item = subMenu.findItem(menuItemId);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * handled stays true for actions completed here. When it is false, the item is also passed to
   * the superclass.
   */
  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    boolean handled = true;

    switch (item.getItemId()) {
      case R.id.share: {
        // Builds the share text in order of preference. First comes the service's now-playing
        // text, unless it is the "no track" text, followed by the URI of a remote item. Next is a
        // description of the playlist's current row, and last the source name. For example,
        // now-playing text "Song" on a remote item gives the listening_to text for "Song", a space
        // and the URI.
        String listeningTo = "";
        if ((audioService != null) && (audioService.hasTrack())) {
          String nowPlaying = audioService.getNowPlayingText();
          if ((nowPlaying != null) && (nowPlaying.length() > 0) && (!nowPlaying.equals(getString(R.string.no_track)))) {
            listeningTo = getString(R.string.listening_to, nowPlaying);
          }
          final AudioItem audioItem = audioService.getCurrentItem();
          if ((audioItem != null) && (audioItem.isRemote())) {
            if (listeningTo.length() > 0) {
              listeningTo += " ";
            }
            listeningTo += audioItem.uri;
          }
        } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
          listeningTo = describeItem(playlist.getCurrentItem());
        }
        if (listeningTo.length() == 0) {
          final String s = ShareUtils.getSourceName(this, sourceId);
          listeningTo = getString(R.string.listening_to, s);
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
        startActivity(intent);
        break;
      }
      case R.id.stop: {
        if (audioService != null) {
          Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(i);
        }
        break;
      }
      // Always answers with the "no current track" toast.
      case R.id.goto_current_track: {
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        break;
      }
      case R.id.refresh: {
        // The scroll row is saved before the expanded list replaces the current one.
        savePlayerState();
        expandPlaylist();

        final String eventName = getEventName();
        final String activityTitle = getActivityTitleForAnalytics();
        break;
      }
      // The shuffle entries set the mode and then also pass the item on to the superclass.
      case R.id.shuffle_mode_off: {
        setShuffleMode(Playlist.PlayMode.SEQUENTIAL, null);
        handled = false;
        break;
      }
      case R.id.shuffle_mode_on: {
        setShuffleMode(Playlist.PlayMode.SHUFFLE, null);
        handled = false;
        break;
      }
      // The repeat entries need a local playlist. Without one, the item goes to the superclass and
      // the mode is not changed.
      case R.id.repeat_mode_off: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
        } else {
          handled = false;
        }
        break;
      }
      case R.id.repeat_mode_all: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        } else {
          handled = false;
        }
        break;
      }
      case R.id.repeat_mode_single: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        } else {
          handled = false;
        }
        break;
      }
      default: {
        handled = false;
        break;
      }
    }
    return handled || super.onOptionsItemSelected(item);
  }

  /**
   * True only when audioService is set, a local list exists and the service reports the same
   * playlist.
   */
  private boolean isPlayingThisPlaylist() {
    if (audioService != null) {
      if (playlist != null) {
        final Playlist servicePlaylist = audioService.getPlaylist();
        return playlist.isSamePlaylist(servicePlaylist);
      }
    }
    return false;
  }

  /**
   * Each entry's group id names the action and its item id carries the row position, and
   * onContextItemSelected reads both back. A missing playlist or an invalid index adds nothing.
   * Group 6 opens track info, 1 sets the ringtone (only on devices with telephony), 2 the
   * notification sound, 3 the alarm sound and 4 shares.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, final int position) {
    if ((playlist == null) || (playlist.isValidIndex(position) == false)) {
      return;
    }
    AudioItem item = playlist.getItem(position);
    if (item != null) {
      menu.setHeaderTitle(item.title);
      menu.add(6, position, 0, R.string.audio_context_menu_track_info);
    } else {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    }
    if ((ringtoneAllowed) && (hasTelephony())) {
      menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
    }
    if (notificationAllowed) {
      menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
    }
    if (alarmAllowed) {
      menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
    }
    if (shareAllowed) {
      menu.add(4, position, 0, R.string.audio_context_menu_share);
    }
  }

  /**
   * The item id is the row position and the group id selects the action. An id of -1 goes straight
   * to the superclass.
   */
  @Override
  public boolean onContextItemSelected(final MenuItem item) {
    Intent shareIntent = null;
    boolean handled = true;
    int contextItemId = item.getItemId();
    if (contextItemId != -1) {
      final int groupId = item.getGroupId();
      switch (groupId) {
        // Sound actions first need the system write-settings permission. If it is already granted,
        // the flow moves on to the storage permission; otherwise the settings screen is requested
        // first. Each of these actions reports itself handled even when it is not allowed.
        case 1: {
          if (ringtoneAllowed) {
            if (canWriteSettings()) {
              requestStoragePermission(PERMISSIONS_REQUEST_MODIFY_AUDIO_SETTINGS_FOR_RINGTONE, contextItemId);
            } else {
              requestWriteSettingsPermission(PERMISSIONS_REQUEST_MODIFY_AUDIO_SETTINGS_FOR_RINGTONE, contextItemId);
            }
          }
          return true;
        }
        case 2: {
          if (notificationAllowed) {
            if (canWriteSettings()) {
              requestStoragePermission(PERMISSIONS_REQUEST_MODIFY_AUDIO_SETTINGS_FOR_NOTIFICATION, contextItemId);
            } else {
              requestWriteSettingsPermission(PERMISSIONS_REQUEST_MODIFY_AUDIO_SETTINGS_FOR_NOTIFICATION, contextItemId);
            }
          }
          return true;
        }
        case 3: {
          if (alarmAllowed) {
            if (canWriteSettings()) {
              requestStoragePermission(PERMISSIONS_REQUEST_MODIFY_AUDIO_SETTINGS_FOR_ALARM, contextItemId);
            } else {
              requestWriteSettingsPermission(PERMISSIONS_REQUEST_MODIFY_AUDIO_SETTINGS_FOR_ALARM, contextItemId);
            }
          }
          return true;
        }
        // Shares describeItem's text for the chosen row. A toast is shown when there is no
        // playlist or no item.
        case 4: {
          if (shareAllowed) {
            if (playlist != null) {
              AudioItem sharedItem = playlist.getItem(contextItemId);
              if (sharedItem != null) {
                String listeningTo = describeItem(sharedItem);
                if (listeningTo.length() == 0) {
                  final String s = ShareUtils.getSourceName(this, sourceId);
                  listeningTo = getString(R.string.listening_to, s);
                }
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
              } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (shareIntent != null) {
              startActivity(shareIntent);
            }
          }
          return true;
        }
        // Remembers the item and opens the progress dialog. onPrepareDialog then starts the
        // matching loader.
        case 6: {
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(contextItemId);
            if (audioItem != null) {
              pendingItem = audioItem;
              showDialog(DIALOG_TRACK_INFO_REMOTE);
            }
          }
          break;
        }
        // Download-then-play for cacheable items that are not live streams. A PendingIntent asking
        // AudioService to play this row goes to the bound cache service, or into a DOWNLOAD intent
        // when it is unbound. It carries the playlist id, the manager's action prefix, the title
        // when present, and a second PendingIntent that loads the saved playlist file. Each
        // PendingIntent gets a fresh request code from IdGenerator, because extras alone do not
        // make PendingIntents distinct.
        case 11: {
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(contextItemId);
            if ( (audioItem != null) && (audioItem.isCacheable() && (audioItem.type.isLiveStream() == false)) ) {
              int requestId = IdGenerator.nextId();
              final Playlist tempPlaylist = playlist;
              final String itemTitle = audioItem.title;

              Intent play = new Intent("com.mivorio.dev661033.app727779.audio.action.PLAY", null, this, AudioService.class);
              play.putExtra("com.mivorio.dev661033.app727779.extra.TRACK_INDEX", contextItemId);
              play.putExtra("com.mivorio.dev661033.app727779.extra.PLAYER_TYPE", 0);
              if (tempPlaylist != null) {
                play.putExtra("com.mivorio.dev661033.app727779.extra.PLAYLIST_ID", tempPlaylist.id);
              }
              play.putExtra("com.mivorio.dev661033.app727779.extra.PLAYLIST_MANAGER_PREFIX", Audio248106_PlaylistManager.getActionPrefix());
              if ((itemTitle != null) && !itemTitle.isEmpty()) {
                play.putExtra("com.mivorio.dev661033.app727779.extra.TITLE", itemTitle);
              }

              final Intent loadPlaylistIntent = Audio248106_PlaylistManager.createLoadIntent(this
                  , "Audio248106_playlist.json"
              );

              final PendingIntent pendingLoadPlaylistIntent = PendingIntent.getService(this
                  , IdGenerator.nextId()
                  , loadPlaylistIntent
                  , 0
              );

              play.putExtra("com.mivorio.dev661033.app727779.extra.PLAYLIST_LOAD_INTENT", pendingLoadPlaylistIntent);

              PendingIntent pendingIntent = PendingIntent.getService(this, requestId, play, 0);

              if (pendingIntent != null) {
                if (cacheService != null) {
                  cacheService.enqueueDownload(audioItem.uri, false, true, pendingIntent);
                } else {
                  Intent download = new Intent("com.mivorio.dev661033.app727779.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                  download.putExtra("com.mivorio.dev661033.app727779.extra.FROM_URI", audioItem.uri);
                  download.putExtra("com.mivorio.dev661033.app727779.extra.AUTOPLAY", true);
                  download.putExtra("com.mivorio.dev661033.app727779.extra.AUTOPLAY_INTENT", pendingIntent);
                  startService(download);
                }

                final String eventName = getEventName();
                final String activityTitle = getActivityTitleForAnalytics();
              } else {
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              }
            }
          }
          break;
        }
        // Download only, for cacheable items that are not live streams. When sent as an intent,
        // AUTOPLAY is false.
        case 12: {
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(contextItemId);
            if ((audioItem != null) && (audioItem.isCacheable()) && (!audioItem.type.isLiveStream())) {
              if (cacheService != null) {
                cacheService.download(audioItem.uri);
              } else {
                Intent download = new Intent("com.mivorio.dev661033.app727779.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                download.putExtra("com.mivorio.dev661033.app727779.extra.FROM_URI", audioItem.uri);
                download.putExtra("com.mivorio.dev661033.app727779.extra.AUTOPLAY", false);
                startService(download);
              }
            }
          }
          break;
        }
        // Cancelling needs the bound cache service. Without it this choice does nothing.
        case 13: {
          if (playlist != null) {
            if (cacheService != null) {
              AudioItem audioItem = playlist.getItem(contextItemId);
              if (audioItem != null) {
                cacheService.cancelDownload(audioItem.uri);
              }
            }
          }
          break;
        }
        // Both play actions start the row from the beginning through playTrack.
        case 14: {
          playTrack(contextItemId);
          final String eventName = getEventName();
          final String activityTitle = getActivityTitleForAnalytics();
          break;
        }
        case 15: {
          playTrack(contextItemId);
          final String eventName = getEventName();
          final String activityTitle = getActivityTitleForAnalytics();
          break;
        }
        // Pause and stop act only when the service plays this list and the row is its current
        // track. Otherwise nothing happens.
        case 16: {
          if (audioService != null) {
            if ((playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(contextItemId))) {
              audioService.retryCount = 0;
              audioService.setAutoResume(false);
              startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
          }
          break;
        }
        case 17: {
          if (audioService != null) {
            if ((playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(contextItemId))) {
              audioService.retryCount = 0;
              audioService.setAutoResume(false);
              startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
          }
          break;
        }
        // Rewinds the row to 0. If it is the service's current track, the player seeks to 0 and
        // the cached position is reset; otherwise only the cached position is reset. Without a
        // cache service, a row that is not playing is left unchanged. The list redraws when
        // anything changed.
        case 18: {
          if ((audioService != null) && (playlist != null)) {
            boolean changed = false;
            if ((playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(contextItemId)) ) {
              audioService.retryCount = 0;
              audioService.setAutoResume(false);
              audioService.seekTo(0);
              if (cacheService != null) {
                cacheService.setPlaybackPosition(playlist.getUri(contextItemId), 0);
              }
              changed = true;
            } else if (cacheService != null) {
              cacheService.setPlaybackPosition(playlist.getUri(contextItemId), 0);
              changed = true;
            }
            if (changed) {
              RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
              if (listAdapter != null) {
                listAdapter.notifyDataSetChanged();
              }
            }
          }
          break;
        }
        // Deletes the cached copy through the bound service, or through a DELETE intent when the
        // service is unbound.
        case 19: {
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(contextItemId);
            if (audioItem != null) {
              if (cacheService != null) {
                cacheService.deleteCachedFile(audioItem.uri);
              } else {
                Intent download = new Intent("com.mivorio.dev661033.app727779.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                download.putExtra("com.mivorio.dev661033.app727779.extra.FROM_URI", audioItem.uri);
                startService(download);
              }
            }
          }
          break;
        }
        default: {
          handled = false;
          break;
        }
      }
    } else {
      handled = false;
    }
    // Unknown groups and the -1 id fall through to the superclass.
    if (handled == false) {
      handled = super.onContextItemSelected(item);
    }
    return handled;
  }

  /**
   * The sound request waiting for a permission result, where -1 means none. These fields last
   * through the rationale dialog, the permission prompt and the settings screen. They are not
   * written to the instance state, so they do not survive recreation.
   */
  private int pendingPermissionKind = -1;
  private int pendingTrackIndex = -1;

  /**
   * Records the request, then sets the sound at once if storage writes are already allowed.
   * Otherwise it asks for WRITE_EXTERNAL_STORAGE, first explaining why when the platform suggests
   * a rationale. The kind is used as the request code. A declined or cancelled rationale clears
   * the pending request.
   */
  private void requestStoragePermission(int kind, int trackIndex) {
    pendingPermissionKind = kind;
    pendingTrackIndex = trackIndex;

    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
        PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showPermissionRationale(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE: {
                ActivityCompat.requestPermissions(Audio248106.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionKind);
                break;
              }
              case DialogInterface.BUTTON_NEUTRAL:
              case DialogInterface.BUTTON_NEGATIVE:
              default: {
                pendingPermissionKind = -1;
                pendingTrackIndex = -1;
                break;
              }
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingPermissionKind = -1;
            pendingTrackIndex = -1;
          }
        });
      } else {
        ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, kind);
      }
    } else {
      // With the permission already held, the kind selects the RingtoneManager type. An unknown
      // kind does nothing, and the pending request is cleared either way.
      switch (kind) {
        case PERMISSIONS_REQUEST_MODIFY_AUDIO_SETTINGS_FOR_RINGTONE: {
          setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        }
        case PERMISSIONS_REQUEST_MODIFY_AUDIO_SETTINGS_FOR_NOTIFICATION: {
          setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        }
        case PERMISSIONS_REQUEST_MODIFY_AUDIO_SETTINGS_FOR_ALARM: {
          setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
          break;
        }
        default: {
          break;
        }
      }
      pendingPermissionKind = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * One click handler serves both OK and Cancel and tells them apart by the button constant.
   * Dismissing with back or an outside touch calls the cancel handler.
   */
  private void showPermissionRationale(String message, DialogInterface.OnClickListener clickHandler, DialogInterface.OnCancelListener cancelHandler) {
    final Dialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, clickHandler)
        .setNegativeButton(android.R.string.cancel, clickHandler)
        .setOnCancelListener(cancelHandler)
        .create();
    dialog.show();
  }

  /**
   * The request code is the kind recorded by requestStoragePermission, and the row comes from
   * pendingTrackIndex. An empty result array, as after a cancelled prompt, sets nothing. The
   * pending request is cleared for every code.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String permissions[], int[] grantResults) {
    switch (requestCode) {
      case PERMISSIONS_REQUEST_MODIFY_AUDIO_SETTINGS_FOR_RINGTONE: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case PERMISSIONS_REQUEST_MODIFY_AUDIO_SETTINGS_FOR_NOTIFICATION: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case PERMISSIONS_REQUEST_MODIFY_AUDIO_SETTINGS_FOR_ALARM: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      default: {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
      }
    }
    pendingPermissionKind = -1;
    pendingTrackIndex = -1;
  }

  /**
   * Records the request. If the user agrees, it opens the platform's write-settings screen for
   * this package, and onActivityResult continues the flow.
   */
  private void requestWriteSettingsPermission(int kind, int trackIndex) {
    pendingPermissionKind = kind;
    pendingTrackIndex = trackIndex;
    showPermissionRationale(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE: {
            final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:com.mivorio.dev661033.app727779"));
            startActivityForResult(intent, ACTIVITY_REQUEST_WRITE_SETTINGS);
            break;
          }
          case DialogInterface.BUTTON_NEUTRAL:
          case DialogInterface.BUTTON_NEGATIVE:
          default: {
            pendingPermissionKind = -1;
            pendingTrackIndex = -1;
            break;
          }
        }
      }
    }, new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        pendingPermissionKind = -1;
        pendingTrackIndex = -1;
      }
    });
  }

  /**
   * Settings.System.canWrite is called only on API 23 and later.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    } else {
      // Pre-M, permissions are granted at install.
      return true;
    }
  }

  /**
   * Clears the pending loader and item, then posts the dialog work to the activity handler. A
   * result that is neither null nor Download.empty() (compared by reference) puts the song title
   * under the item title after a blank line and builds the stream status block; otherwise only the
   * item title is shown. Artist, album and year are always blank, the description comes from the
   * item, and the scroll offset restarts at 0.
   */
  void showTrackInfo(final AudioItem item, final Download result) {
    pendingLoader = null;
    pendingItem = null;

    final Handler h = handler;
    if (h != null) {
      h.post(new Runnable() {
        @Override
        public void run() {
          // Removing the progress dialog discards its cached instance, so a later showDialog
          // builds a new one.
          removeDialog(DIALOG_TRACK_INFO_REMOTE);

          if ((result != null) && (result != Download.empty())) {
            final String newLine = System.getProperty("line.separator");
            if (result.getSongTitle().length() > 0) {
              trackInfoTitle = item.title + newLine + newLine + result.getSongTitle();
            } else {
              trackInfoTitle = item.title;
            }
            // The status reads online for any nonzero streamStatus. It is followed by lines for
            // current and unique listeners, peak listeners, maximum listeners and bitrate.
            trackInfoShoutcast = getString(result.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine
                + getString(
                R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners
            ) + newLine + getString(
                R.string.metadata_peak_listeners, result.peakListeners
            ) + newLine + getString(
                R.string.metadata_max_listeners, result.maxListeners
            ) + newLine + getString(
                R.string.metadata_bitrate, result.bitrate
            );
          } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
          }
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
          hasNewHtml(item.uri);
        }
      });
    }
  }

  /**
   * True when the URI is non-null and differs from the last URI whose stream info failed. For
   * example, after a failed fetch for URI A, asking for A again shows empty info without a network
   * call, while URI B is still fetched.
   */
  private boolean hasNewHtml(final String tempRadar7Html) {
    if ( (tempRadar7Html != null) && (!tempRadar7Html.equals(lastBadHtml)) ) {
      return true;
    }
    return false;
  }

  /**
   * Builds the managed dialogs. The inflated info view is kept in trackInfoView so onPrepareDialog
   * can fill it and onSaveInstanceState can read its scroll offset. Both OK and cancel clear
   * showingTrackInfo.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog result = null;

    switch (id) {
      case DIALOG_TRACK_INFO: {
        LayoutInflater inflater = LayoutInflater.from(this);
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
        result = new android.support.v7.app.AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int whichButton) {
                showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                showingTrackInfo = false;
              }
            })
            .create();
        break;
      }
      // Cancelling the progress dialog while a loader runs cancels the loader, forgets the item
      // and removes the dialog.
      case DIALOG_TRACK_INFO_REMOTE: {
        ProgressDialog pd = new ProgressDialog(this);
        pd.setMessage(getString(R.string.getting_track_info));
        pd.setIndeterminate(true);

        pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            if (pendingLoader != null) {
              pendingLoader.cancel(true);
              pendingLoader = null;
              pendingItem = null;
              removeDialog(DIALOG_TRACK_INFO_REMOTE);
            }
          }
        });
        result = pd;
        break;
      }
      default: {
        result = super.onCreateDialog(id);
        break;
      }
    }
    return result;
  }

  /**
   * Runs on every showDialog. In the info dialog, each of the five sections below the title is
   * shown only when its text is non-empty. An empty title falls back to a "no title" string.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
      case DIALOG_TRACK_INFO: {
        if (showingTrackInfo && (trackInfoView != null)) {
          TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
          if (title != null) {
            if ( (trackInfoTitle != null) && (trackInfoTitle.length() > 0) ) {
              title.setText(trackInfoTitle);
            } else {
              title.setText(getString(R.string.track_has_no_title));
            }
          }
          View guiHeading = trackInfoView.findViewById(R.id.artist_heading);
          View guiLine = trackInfoView.findViewById(R.id.artist_line);
          TextView guiText = (TextView) trackInfoView.findViewById(R.id.artist_text);
          if ( (trackInfoArtist != null) && (trackInfoArtist.length() > 0) ) {
            if (guiHeading != null) {
              guiHeading.setVisibility(View.VISIBLE);
            }
            if (guiLine != null) {
              guiLine.setVisibility(View.VISIBLE);
            }
            if (guiText != null) {
              guiText.setText(trackInfoArtist);
              guiText.setVisibility(View.VISIBLE);
            }
          } else {
            if (guiHeading != null) {
              guiHeading.setVisibility(View.GONE);
            }
            if (guiLine != null) {
              guiLine.setVisibility(View.GONE);
            }
            if (guiText != null) {
              guiText.setVisibility(View.GONE);
            }
          }
          guiHeading = trackInfoView.findViewById(R.id.album_heading);
          guiLine = trackInfoView.findViewById(R.id.album_line);
          guiText = (TextView) trackInfoView.findViewById(R.id.album_text);
          if ( (trackInfoAlbum != null) && (trackInfoAlbum.length() > 0) ) {
            if (guiHeading != null) {
              guiHeading.setVisibility(View.VISIBLE);
            }
            if (guiLine != null) {
              guiLine.setVisibility(View.VISIBLE);
            }
            if (guiText != null) {
              guiText.setText(trackInfoAlbum);
              guiText.setVisibility(View.VISIBLE);
            }
          } else {
            if (guiHeading != null) {
              guiHeading.setVisibility(View.GONE);
            }
            if (guiLine != null) {
              guiLine.setVisibility(View.GONE);
            }
            if (guiText != null) {
              guiText.setVisibility(View.GONE);
            }
          }
          guiHeading = trackInfoView.findViewById(R.id.year_heading);
          guiLine = trackInfoView.findViewById(R.id.year_line);
          guiText = (TextView) trackInfoView.findViewById(R.id.year_text);
          if ( (trackInfoYear != null) && (trackInfoYear.length() > 0) ) {
            if (guiHeading != null) {
              guiHeading.setVisibility(View.VISIBLE);
            }
            if (guiLine != null) {
              guiLine.setVisibility(View.VISIBLE);
            }
            if (guiText != null) {
              guiText.setText(trackInfoYear);
              guiText.setVisibility(View.VISIBLE);
            }
          } else {
            if (guiHeading != null) {
              guiHeading.setVisibility(View.GONE);
            }
            if (guiLine != null) {
              guiLine.setVisibility(View.GONE);
            }
            if (guiText != null) {
              guiText.setVisibility(View.GONE);
            }
          }
          guiHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
          guiLine = trackInfoView.findViewById(R.id.shoutcast_line);
          guiText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
          if ( (trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0) ) {
            if (guiHeading != null) {
              guiHeading.setVisibility(View.VISIBLE);
            }
            if (guiLine != null) {
              guiLine.setVisibility(View.VISIBLE);
            }
            if (guiText != null) {
              guiText.setText(trackInfoShoutcast);
              guiText.setVisibility(View.VISIBLE);
            }
          } else {
            if (guiHeading != null) {
              guiHeading.setVisibility(View.GONE);
            }
            if (guiLine != null) {
              guiLine.setVisibility(View.GONE);
            }
            if (guiText != null) {
              guiText.setVisibility(View.GONE);
            }
          }
          guiHeading = trackInfoView.findViewById(R.id.description_heading);
          guiLine = trackInfoView.findViewById(R.id.description_line);
          guiText = (TextView) trackInfoView.findViewById(R.id.description_text);
          if ( (trackInfoDescription != null) && (trackInfoDescription.length() > 0) ) {
            if (guiHeading != null) {
              guiHeading.setVisibility(View.VISIBLE);
            }
            if (guiLine != null) {
              guiLine.setVisibility(View.VISIBLE);
            }
            if (guiText != null) {
              guiText.setText(trackInfoDescription);
              guiText.setVisibility(View.VISIBLE);
              // The saved offset is applied in a posted runnable, so it runs after this pass, once
              // the new text is in place.
              final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                scrollView.post(new Runnable() {
                  @Override
                  public void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          } else {
            if (guiHeading != null) {
              guiHeading.setVisibility(View.GONE);
            }
            if (guiLine != null) {
              guiLine.setVisibility(View.GONE);
            }
            if (guiText != null) {
              guiText.setVisibility(View.GONE);
            }
          }
        }
        break;
      }
      case DIALOG_TRACK_INFO_REMOTE: {
        // Preparing the progress dialog starts the loader for pendingItem. Live streams use
        // StreamInfoTask unless hasNewHtml rejects the URI, and a failure records the URI in
        // lastBadHtml. Other items use AssetInfoTask for assets and RemoteInfoTask for everything
        // else.
        final AudioItem item = pendingItem;
        if (item != null) {
          if (item.type.isLiveStream()) {
            // Stream
            if (hasNewHtml(item.uri)) {
              pendingItem = item;
              final StreamInfoTask streamInfoTask = new StreamInfoTask(new InfoLoadTask.Listener() {
                @Override
                public void onInfoLoaded(Download result) {
                  showTrackInfo(item, result);
                }

                @Override
                public void onInfoFailed() {
                  lastBadHtml = item.uri;
                  showTrackInfo(item, Download.empty());
                }
              });
              pendingLoader = streamInfoTask;
              streamInfoTask.execute(new String[] {item.uri});
            } else {
              // No new status page, so use the empty status.
              showTrackInfo(item, Download.empty());
            }
          } else {
            // Get info from audio file
            pendingItem = item;
            final Playlist tempPlaylist = playlist;
            final InfoLoadTask.Listener listener = new InfoLoadTask.Listener() {
              @Override
              public void onInfoLoaded(Download result) {
                showTrackInfo(item, result);
              }

              @Override
              public void onInfoFailed() {
                showTrackInfo(item, Download.empty());
              }
            };
            if (item.isAsset()) {
              // asset file
              final AssetInfoTask infoTask = new AssetInfoTask(listener);
              pendingLoader = infoTask;
              try {
                String fromUri = item.uri;
                // Asset paths get the playlist folder as a prefix when the folder is non-empty.
                // For example, folder "music" and URI "a.mp3" give "music/a.mp3".
                String subfolder = (tempPlaylist != null) ? tempPlaylist.folder : null;
                String assetPath = fromUri;
                if ( (subfolder != null) && (!"".equals(subfolder)) ) {
                  assetPath = subfolder + "/" + fromUri;
                }
                final AssetFileDescriptor assetFileDescriptor = getAssets().openFd(assetPath);
                infoTask.execute(new AssetFileDescriptor[] {assetFileDescriptor});
              } catch (IOException e) {
                e.printStackTrace();
                pendingLoader = null;
                pendingItem = null;
                if (handler != null) {
                  handler.post(new Runnable() {
                    @Override
                    public void run() {
                      showTrackInfo(item, Download.empty());
                    }
                  });
                }
              }
            } else {
              // url file
              final RemoteInfoTask infoTask = new RemoteInfoTask(listener);
              pendingLoader = infoTask;
              infoTask.execute(new String[] {item.uri});
            }
          }
        } else {
          // With no item to load, the progress dialog is removed on a later pass of the message
          // loop.
          if (handler != null) {
            handler.post(new Runnable() {
              @Override
              public void run() {
                removeDialog(DIALOG_TRACK_INFO_REMOTE);
              }
            });
          }
        }
        break;
      }
      default: {
        break;
      }
    }
  }

  /**
   * After the write-settings screen returns, a granted permission resumes the pending request at
   * the storage step, and a refusal clears it. Other request codes go only to the superclass.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case ACTIVITY_REQUEST_WRITE_SETTINGS: {
        if (canWriteSettings() == true){
          // Permission now granted.
          if ((pendingPermissionKind != -1) && (pendingTrackIndex != -1)) {
            requestStoragePermission(pendingPermissionKind, pendingTrackIndex);
          }
        } else {
          pendingPermissionKind = -1;
          pendingTrackIndex = -1;
        }
        break;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  // Ringtone Handling

  private boolean hasTelephony() {
    // A missing TelephonyManager counts as telephony. Only PHONE_TYPE_NONE marks a device without
    // it.
    final TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    if (manager == null) {
      return true;
    } else if (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
      return true;
    }
    return false;
  }

  /**
   * Checks, in order: external storage is mounted, a playlist exists, the row is valid, the item
   * is not a live stream, and, for ringtones only, the device has telephony. Each failed check
   * shows its own toast. The item, the playlist folder and the sound type then go to
   * SetRingtoneService, which reports back by local broadcast.
   */
  private void setTrackAsSound(int position, int type) {
    if (isExternalStorageMounted()) {
      AudioItem item = null;
      if (playlist != null) {
        if (playlist.isValidIndex(position)) {
          item = playlist.getItem(position);
        }
        if (item != null) {
          if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
          } else {
            if ( (hasTelephony() == false) && (type == RingtoneManager.TYPE_RINGTONE)) {
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            } else {
              final Intent serviceIntent = new Intent(this, SetRingtoneService.class);
              serviceIntent.putExtra("com.mivorio.dev661033.app727779.SetRingtoneService.AUDIO_ITEM", item);
              serviceIntent.putExtra("com.mivorio.dev661033.app727779.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              serviceIntent.putExtra("com.mivorio.dev661033.app727779.SetRingtoneService.RINGTONE_TYPE", type);

              this.startService(serviceIntent);
            }
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Maps the three RingtoneManager types to display names and throws IllegalArgumentException for
   * any other value. Callers here pass only those three.
   */
  private String getRingtoneTypeName(int type) {
    String result = null;
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE: {
        result = getString(R.string.ringtone);
        break;
      }
      case RingtoneManager.TYPE_NOTIFICATION: {
        result = getString(R.string.notification_sound);
        break;
      }
      case RingtoneManager.TYPE_ALARM: {
        result = getString(R.string.alarm_sound);
        break;
      }
      default: {
        throw new IllegalArgumentException("Invalid type: " + type);
      }
    }
    return result;
  }

  /**
   * Only MEDIA_MOUNTED passes; read-only or absent storage fails the check.
   */
  private static boolean isExternalStorageMounted() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  // Sharing

  private String describeItem(final AudioItem item) {
    // Builds "title (artist, album, year)" from the non-empty parts only and adds the URI for
    // remote items. Without a title it uses the URI. For example, title "Song", artist "A", no
    // album and year "2001" give "Song (A, 2001)". The result is always wrapped in the
    // listening_to string, even when it is empty.
    String temp = "";
    if (item != null) {
      String title = item.title;
      if ( (title != null) && (title.length() > 0) ) {

        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean relevantArtist = (artist != null) && (artist.length() > 0) ? true : false;
        boolean relevantAlbum = (album != null) && (album.length() > 0) ? true : false;
        boolean relevantYear = (year != null) && (year.length() > 0) ? true : false;

        if ( (relevantArtist) || (relevantAlbum) || (relevantYear) ) {
          title += " (";
          if (relevantArtist) {
            title += artist;
            if (relevantAlbum) {
              title += ", " + album;
            }
            if (relevantYear) {
              title += ", " + year;
            }
          } else if (relevantAlbum) {
            title += album;
            if (relevantYear) {
              title += ", " + year;
            }
          } else if (relevantYear) {
            title += year;
          }
          title += ")";
        }

        if (item.isRemote()) {
          if (title.length() > 0) {
            title += " ";
          }
          title += item.uri;
        }
        temp = title;
      } else {
        String uri = item.uri;
        if ( (uri != null) && (uri.length() > 0) ) {
          temp = item.uri;
        }
      }
    }
    temp = getString(R.string.listening_to, temp);
    return temp;
  }

  /**
   * Play asks the service to start the local list at its current index, or at 0 without a list,
   * with retries reset. Previous and next go to the service when it plays this list; otherwise
   * only the local index moves and the rows redraw. Shuffle toggles, and repeat cycles OFF,
   * ONE_TRACK, ALL_TRACKS and back to OFF, with a toast each time.
   */
  @Override
  public void onClick(View v) {
    if (v != null) {
      final int viewId = v.getId();

      if (viewId == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.retryCount = 0;
          final Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          i.putExtra("com.mivorio.dev661033.app727779.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
          i.putExtra("com.mivorio.dev661033.app727779.extra.PLAYER_TYPE", 0);
          startService(i);

          final String eventName = getEventName();
          final String activityTitle = getActivityTitleForAnalytics();
        }
      } else if (viewId == R.id.pause) {
        if (audioService != null) {
          Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(i);
        }
      } else if (viewId == R.id.stop) {
        if (audioService != null) {
          Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(i);
        }
      } else if (viewId == R.id.prev) {
        if (isPlayingThisPlaylist()) {
          startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
        } else if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
          if (listAdapter != null) {
            listAdapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (viewId == R.id.next) {
        if (isPlayingThisPlaylist()) {
          startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
        } else if (playlist != null) {
          playlist.next(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
          if (listAdapter != null) {
            listAdapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (viewId == R.id.indicator_shuffle) {
        if (getShuffleMode() == Playlist.PlayMode.SEQUENTIAL) {
          setShuffleMode(Playlist.PlayMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.PlayMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      } else if (viewId == R.id.indicator_repeat) {
        Playlist.RepeatMode mode = getRepeatMode();
        switch (mode) {
          case OFF: {
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
          }
          case ONE_TRACK: {
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;
          }
          case ALL_TRACKS: {
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
          }
        }
      }
    }
  }

  /**
   * Non-null only while the menu contains the refresh item.
   */
  private MenuItem refreshMenuItem;
  /**
   * Holds a spinner request made before the menu existed. It is saved across recreation so
   * onCreateOptionsMenu can act on it.
   */
  private boolean startProgressWhenReady;
  private boolean needRefreshAction;

  /**
   * Puts a progress view in the refresh item. If the menu has not been built yet, it defers the
   * request through startProgressWhenReady.
   */
  private void showRefreshAction() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
      startProgressWhenReady = false;
    } else {
      startProgressWhenReady = true;
    }
  }

  private void hideRefreshAction() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
    }
    startProgressWhenReady = false;
  }

  // Service Connection

  boolean showingTrackInfo;

  /**
   * On connect, the activity takes the service reference, refreshes the UI and reconciles the
   * playlists. It adopts the service's copy when it is this list, gives the service this list when
   * it holds none or an empty one, and leaves a different non-empty list alone. Any pending
   * auto-play then starts, and the indicators are redrawn from the current modes.
   */
  private ServiceConnection serviceConnection = new ServiceConnection() {

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      ServiceBinder binder = (ServiceBinder) service;
      audioService = (AudioService) binder.serviceRef.get();
      serviceBound = true;
      updatePlaybackUi();
      if (audioService != null) {
        // Turn on the blinking display if paused.
        if (isPlayingThisPlaylist()) {
          if (audioService.getState() == AudioService.PlaybackState.Paused) {
            if (blinker != null) {
              blinker.start();
            }
          }
        }
      }
      if (playlist != null) {
        if (audioService != null) {
          // Connect to or create service playlist.
          Playlist servicePlaylist = audioService.getPlaylist();
          if ( (servicePlaylist != null) && (servicePlaylist.size() != 0) ) {
            if (playlist.isSamePlaylist(servicePlaylist)) {
              // The service is playing this Activity's playlist, so use the service's copy.
              playlist = servicePlaylist;
              audioService.retryCount = 0;
              audioService.setAutoResume(false);
              PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
              if (adapter != null) {
                adapter.setPlaylist(servicePlaylist);
              }
            }
          } else {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoResume(false);
          }
          // Here auto-play runs whatever the service's playback state is, unlike in
          // refreshPlaylistView.
          if (autoPlayIndex >= 0) {
            playTrack(autoPlayIndex);
            autoPlayIndex = -1;
            autoPlayPending = false;
          } else if (autoPlayPending) {
            playTrack(0);
            autoPlayPending = false;
          }
        }
      }
      // Update the shuffle and repeat indicators from the current modes.
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      // Only the bound flag is cleared. audioService keeps its reference, which lets playTrack
      // bind again.
      serviceBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection() {

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      // Sets the cache service's current file to "audio_cache.dat", then calls mergeAndDelete with
      // this activity's own cache file name.
      ServiceBinder cacheBinder = (ServiceBinder) service;
      cacheService = (AudioCacheService) cacheBinder.serviceRef.get();
      cacheBound = true;
      cacheService.setCurrentFile("audio_cache.dat");
      cacheService.mergeAndDelete("Audio248106_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      metadataTask = null;
    }
  };

  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * Scroll offset of the info dialog. It is restored through a posted scroll and saved with the
   * instance state.
   */
  int trackInfoScrollY;

  /**
   * Created when the activity is constructed on the main thread, so runnables posted to it run on
   * the UI thread.
   */
  private final Handler handler = new Handler();

  // Audio

  private AudioService audioService;

  private Playlist playlist;
  /**
   * The item whose info is being fetched. It is saved in the instance state so a recreated
   * activity knows a fetch was under way.
   */
  AudioItem pendingItem;
  InfoLoadTask pendingLoader;
  /**
   * The URI whose stream info last failed. The loader's failure callback writes it and hasNewHtml
   * reads it; volatile makes each write visible across threads.
   */
  volatile String lastBadHtml;
  private CacheSyncTask infoTask;
  /**
   * -1 is passed to ShareUtils.getSourceName when no now-playing text or item description is
   * available.
   */
  int sourceId = -1;

  private MetadataLoader metadataTask;
  private AudioCacheService cacheService;
  private boolean cacheBound;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private AudioServiceReceiver audioReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private SeekBar seekBar;

  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private View trackInfoView;
  /**
   * STREAM until onStart reads the stored preference.
   */
  private PlayerType playerType = PlayerType.STREAM;
  private String statusText;

  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;

  /**
   * A single toast that showToast reuses.
   */
  private Toast toast = null;
  /**
   * Starting tint until applyToolbarColors assigns theme or swatch colours.
   */
  private int primaryColor = -536870913;
  private int secondaryColor = -536870913;
  /**
   * True from onServiceConnected until onStop or a disconnect. bindingPending covers the gap
   * before the connection arrives.
   */
  private boolean serviceBound = false;
  private boolean bindingPending = false;
  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  private boolean shareAllowed = true;
  private boolean shareMenuEnabled = true;
  private boolean blinkVisible = false;
  /**
   * Each tick switches the elapsed-time label between visible and invisible, which gives a
   * blinking clock while paused. showTimeDisplay stops it and leaves the label visible.
   */
  private BlinkTimer blinker = new BlinkTimer(new Runnable() {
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

  /**
   * Updates the seek bar and elapsed time, and reposts itself every second only while the service
   * reports playing, so the chain ends on pause or stop. A position of -1 shows 0:00, and
   * ProgressBar clamps the -1 progress to its minimum.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int seekMillis = audioService.getCurrentPosition();
          if (seekMillis != -1) {
            seekBar.setProgress(seekMillis);
            setCurrentTime(TimeFormatter.format(seekMillis));
          } else {
            seekBar.setProgress(seekMillis);
            setCurrentTime("0:00");
          }
          if (audioService.isPlaying()) {
            // Playing
            seekBar.postDelayed(progressUpdater, PROGRESS_UPDATE_INTERVAL);
          }
        }
      }
    }
  };
  private int rotation = -1;
  /**
   * Row to auto-play, taken from the launching intent; -1 means none.
   */
  private int autoPlayIndex = -1;

  /**
   * When the service plays this list, sets the seek bar's maximum to the track duration in ms and
   * shows the elapsed and total times, with 0:00 for -1. It rewrites the status text only if the
   * title view has not been looked up, no status is stored, or the status reads "no track". While
   * playing it starts the one-second progress chain. The listener seeks only for user drags on
   * this list. In every other case the controls return to the idle state.
   */
  private final void updatePlaybackUi() {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      if ((audioService != null) && (isPlayingThisPlaylist())) {
        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
          seekBar.setMax(audioService.getDuration());
          if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
            setStatusText(audioService.getNowPlayingText());
          }
          int seekMillis = audioService.getCurrentPosition();
          if (seekMillis != -1) {
            seekBar.setProgress(seekMillis);
            setCurrentTime(TimeFormatter.format(seekMillis));
          } else {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
          int totalMillis = audioService.getDuration();
          if (totalMillis != -1) {
            setTotalTime(TimeFormatter.format(totalMillis));
          } else {
            setTotalTime("0:00");
          }
          if (audioService.isPlaying()) {
            // Playing
            seekBar.postDelayed(progressUpdater, PROGRESS_UPDATE_INTERVAL);
          }
        } else {
          seekBar.setProgress(0);
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {

          }

          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {

          }

          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
              if (audioService != null) {
                if (isPlayingThisPlaylist()) {
                  audioService.seekTo(progress);
                }
                setCurrentTime(TimeFormatter.format(progress));
              }
            }
          }
        });
        updatePlayButtons(audioService.isPlaying());
      } else {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayButtons(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setStatusText(getString(R.string.no_track));
        showTimeDisplay();
        RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
        if (listAdapter != null) {
          listAdapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * Asks the manager to load Audio248106_playlist.json with the given maximum age. The answer
   * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers an expansion.
   */
  private void loadPlaylist(final long desiredExpirationMillisecs) {
    Intent loadPlaylistService = new Intent("com.mivorio.dev661033.app727779.Audio248106.PlaylistManager.action.LOAD", null, this, Audio248106_PlaylistManager.class);
    loadPlaylistService.putExtra("com.mivorio.dev661033.app727779.PlaylistManager.extra.FILENAME", "Audio248106_playlist.json");
    loadPlaylistService.putExtra("com.mivorio.dev661033.app727779.PlaylistManager.extra.MAX_AGE_MILLISECS", desiredExpirationMillisecs);
    startService(loadPlaylistService);
  }

  /**
   * The list to save goes through the manager's static slot, which is set before the service
   * starts.
   */
  private void savePlaylist() {
    Intent savePlaylistService = new Intent("com.mivorio.dev661033.app727779.Audio248106.PlaylistManager.action.SAVE", null, this, Audio248106_PlaylistManager.class);
    savePlaylistService.putExtra("com.mivorio.dev661033.app727779.PlaylistManager.extra.FILENAME", "Audio248106_playlist.json");
    Audio248106_PlaylistManager.setCurrentPlaylist(playlist);
    startService(savePlaylistService);
  }

  /**
   * Pause shows only while the service is playing this list, and play shows otherwise, so exactly
   * one of the two is visible when both exist.
   */
  private void updatePlayButtons(boolean isPlaying) {
    boolean showingPause = isPlaying && isPlayingThisPlaylist();
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (showingPause) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (showingPause) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Shuffle on keeps the current icon and uses the primary colour. Any other mode uses the plain
   * shuffle icon in the dimmer secondary colour.
   */
  private void updateShuffleIndicator(Playlist.PlayMode mode) {
    ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null) {
      switch (mode) {
        case SEQUENTIAL: {
          shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          break;
        }
        case SHUFFLE: {
          shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
          break;
        }
        default: {
          shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          break;
        }
      }
    }
  }

  /**
   * Repeat-one swaps in its own icon. Repeat-all keeps the plain icon but ends in the primary
   * colour, and off uses the secondary colour.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode mode) {
    ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null) {
      switch (mode) {
        case OFF: {
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          break;
        }
        case ONE_TRACK: {
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
          break;
        }
        case ALL_TRACKS: {
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIndicator.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
          repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
          break;
        }
        default: {
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          break;
        }
      }
    }
  }

  /**
   * Reuses one Toast by setting its text, instead of creating a new toast for each message. Null
   * or empty text shows nothing.
   */
  private void showToast(final String text) {
    if ((text != null) && (text.length() > 0)) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(text);
        toast.show();
      }
    }
  }

  /**
   * The view is looked up on first use and cached. A missing view is skipped without error.
   */
  private void setTotalTime(String text) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(text);
    }
  }

  private void setCurrentTime(String text) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }

  /**
   * The text is stored even when the view is missing, so onSaveInstanceState still saves it and
   * updatePlaybackUi can compare against it.
   */
  private void setStatusText(String text) {
    statusText = text;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(text);
    }
  }

  /**
   * Ends any blinking and makes the elapsed time visible. Does nothing before the time view has
   * been looked up.
   */
  private void showTimeDisplay() {
    if ((blinker != null) && (currentTimeView != null)) {
      blinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * False when the cache service is unbound or the path is empty. Otherwise it checks whether a
   * file exists at the path the cache service gives for that key.
   */
  private boolean cachedFileExists(String path) {
    return (cacheService != null) && (path != null) && (path.length() > 0)
        && new File(cacheService.getItemPath(path)).exists();
  }

  // Hands the given playlist to the service, keeping the service's current track when it plays the same list.
  private void syncServicePlaylist(Playlist newPlaylist) {
    // When the service holds no list, the new one is handed over directly without matching.
    if ((audioService != null) && (newPlaylist != null)) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.checkState();

        // If the service's list does not match the local one, the hand-over continues only when it
        // is the same playlist as the new one. The service's current track is then found in the
        // new list: by index if that index still points to the item being played, otherwise by
        // item, then by URI. For example, if the playing item now sits at row 5 of the reloaded
        // list, row 5 becomes current. An index that is still invalid leaves the new list's
        // position unchanged.
        if (servicePlaylist.matches(playlist) == false) {
          if (servicePlaylist.isSamePlaylist(newPlaylist) == false) {
            return;
          }

          int servicePlaylistIndex = servicePlaylist.getCurrentIndex();
          if ( (servicePlaylistIndex == -1) || (AudioItem.areSame(servicePlaylist.getItem(servicePlaylistIndex), audioService.getCurrentItem()) == false) ) {
            AudioItem current = audioService.getCurrentItem();
            if (current != null) {
              servicePlaylistIndex = newPlaylist.indexOf(current);
              if (servicePlaylistIndex == -1) {
                servicePlaylistIndex = newPlaylist.indexOfUri(current.uri);
              }
            } else {
              servicePlaylistIndex = -1;
            }
          }
          if (newPlaylist.isValidIndex(servicePlaylistIndex)) {
            newPlaylist.setCurrentIndex(servicePlaylistIndex);
          }
        }

        // The new list takes the service's playback state before it is handed over.
        newPlaylist.state = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.retryCount = 0;
    }
  }

  // Receivers

  public class AudioServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, final Intent intent) {
      String action = intent.getAction();

      // Ignores every broadcast unless audioService is set and plays this activity's list.
      if (isPlayingThisPlaylist() == false) {
        return;
      }

      if ("com.mivorio.dev661033.app727779.broadcast.STATE_CHANGED".equals(action)) {
        final String sState = intent.getStringExtra("com.mivorio.dev661033.app727779.extra.STATE");
        final int iPlayer = intent.getIntExtra("com.mivorio.dev661033.app727779.extra.PLAYER_TYPE", 0);

        // The STATE extra must be a PlaybackState name, because valueOf throws for anything else.
        // Playing refreshes the whole UI. Paused starts the blinking clock. Stopped resets the
        // position and blanks the status unless it already reads "no track". Preparing shows the
        // coming track's text with 0:00.
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(sState);
        switch (state) {
          case Playing: {
            updatePlaybackUi();
            updatePlayButtons(true);
            showTimeDisplay();
            break;
          }
          case Paused: {
            updatePlayButtons(false);
            if (blinker != null) {
              blinker.start();
            }
            break;
          }
          case Stopped: {
            if (seekBar == null) {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            updatePlayButtons(false);
            showTimeDisplay();
            if ( (statusText != null) && (!statusText.equals(getString(R.string.no_track))) ) {
              setStatusText("");
            }
            break;
          }
          case Preparing: {
            if (audioService != null) {
              setStatusText(audioService.getNowPlayingText());
            }
            updatePlayButtons(true);
            showTimeDisplay();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            break;
          }
          default: {
            break;
          }
        }
        // Refresh the list so the playing track's row is updated.
        RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
        if (listAdapter != null) {
          listAdapter.notifyDataSetChanged();
        }
        return;
      } else if ("com.mivorio.dev661033.app727779.broadcast.POSITION_CHANGED".equals(action)) {
        // The seek bar is updated only if it has been looked up since the last onStop.
        if (seekBar != null) {
          int position = intent.getIntExtra("com.mivorio.dev661033.app727779.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTime(TimeFormatter.format(position));
        }
      } else if ("com.mivorio.dev661033.app727779.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        // Empty text becomes "no track". Non-empty text is blanked while the service is stopped
        // and the status does not already read "no track".
        String result = intent.getStringExtra("com.mivorio.dev661033.app727779.extra.NOW_PLAYING_TEXT");
        if ((result != null) && (result.length() != 0)) {
          if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)
              && (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
            result = "";
          }
        } else {
          result = getString(R.string.no_track);
        }
        setStatusText(result);
      } else if ("com.mivorio.dev661033.app727779.broadcast.TRACK_CHANGED".equals(action)) {
        // Nothing to update.
      } else if ("com.mivorio.dev661033.app727779.broadcast.ERROR".equals(action)) {
        // A service error message replaces the status line.
        final String s = intent.getStringExtra("com.mivorio.dev661033.app727779.extra.ERROR_MESSAGE");
        if (s != null) {
          setStatusText(s);
        }
      }
    }

  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!"com.mivorio.dev661033.app727779.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.mivorio.dev661033.app727779.SetRingtoneService.ERROR".equals(action);
      }
    }

  }

  /**
   * Handles the manager's outcomes. For LOADED and EXPANDED, wasPlayingThisPlaylist is computed
   * before the local list is replaced. It is true when the service holds no list or the old local
   * one, and false without a service, which is why the later audioService calls need no null
   * check.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, final Intent intent) {
      String action = intent.getAction();

      if ("com.mivorio.dev661033.app727779.Audio248106.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        final boolean wasPlayingThisPlaylist;
        if (audioService != null) {
          final Playlist servicePlaylist = audioService.getPlaylist();
          wasPlayingThisPlaylist = ((servicePlaylist == null) || (servicePlaylist.isSamePlaylist(playlist)));
        } else {
          wasPlayingThisPlaylist = false;
        }

        // The loaded list gets the current modes, is synced to the service, shown and saved back
        // through the manager. If the service was on it, the list is handed over with retries
        // reset. The playback UI and the blinker are then refreshed.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.PlayMode shuffleMode = getShuffleMode();
        final Playlist loadedPlaylist = Audio248106_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.playMode = shuffleMode;

          syncServicePlaylist(playlist);

          refreshPlaylistView();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          savePlaylist();

          if (wasPlayingThisPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
          }
          updatePlaybackUi();
          if (audioService != null) {
            // Turn on the blinking display if paused.
            if (isPlayingThisPlaylist()) {
              if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                  blinker.start();
                }
              }
            }
          }
        }
      } else if ("com.mivorio.dev661033.app727779.Audio248106.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // When the saved list could not be loaded, it is rebuilt by expansion.
        expandPlaylist();
      } else if ("com.mivorio.dev661033.app727779.Audio248106.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Same as the loaded case, but without saving back or refreshing the playback UI. It ends
        // the refresh spinner whether or not a list arrived.
        final boolean wasPlayingThisPlaylist;
        if (audioService != null) {
          final Playlist servicePlaylist = audioService.getPlaylist();
          wasPlayingThisPlaylist = ((servicePlaylist == null) || (servicePlaylist.isSamePlaylist(playlist)));
        } else {
          wasPlayingThisPlaylist = false;
        }

        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.PlayMode shuffleMode = getShuffleMode();
        final Playlist loadedPlaylist = Audio248106_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.playMode = shuffleMode;

          syncServicePlaylist(playlist);

          refreshPlaylistView();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());

          if (wasPlayingThisPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
          }
        }
        hideRefreshAction();
      } else if ("com.mivorio.dev661033.app727779.Audio248106.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        // Nothing to update.
      } else if ("com.mivorio.dev661033.app727779.Audio248106.PlaylistManager.broadcast.ERROR".equals(action)) {
        // The STATUS extra must be a PlaylistStatus name. Only ERROR_EXPANDING needs a reaction,
        // which is ending the spinner.
        final String s = intent.getStringExtra("com.mivorio.dev661033.app727779.PlaylistManager.extra.STATUS");
        if (s != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(s);
          switch (status) {
            case ERROR_LOADING: {
              break;
            }
            case ERROR_EXPANDING: {
              hideRefreshAction();
              break;
            }
            case ERROR_SAVING: {
              break;
            }
          }
        }
      }
    }

  }

  /**
   * In doInBackground, checks the cache service's record for each playlist row against the files
   * on disk and against what the service plays. The activity field must be set before execute. A
   * cached row loses its flag when caching is off or its file is gone. A DOWNLOADED row that is
   * not yet flagged is flagged if its file exists, and reset to NONE otherwise. The returned flag
   * tells onPostExecute whether to redraw.
   */
  final class CacheSyncTask extends AsyncTask {

    Audio248106 activity;

    @Override
    protected final Object doInBackground(Object[] params) {
      boolean playlistItemModified = false;
      Playlist myPlaylist = activity.playlist;
      if ((myPlaylist != null) && (activity.cacheService != null)) {
        boolean enabled = CacheSettings.isEnabled();
        boolean autodelete = CacheSettings.isResumeQueuedEnabled();
        if (activity.audioService != null) {
          boolean isPlayingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          // When the service plays another list, rows are compared against AudioItem.empty()
          // instead of the playing item.
          AudioItem now = isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int max = activity.playlist.size();
          for (int i = 0; i < max; ++i) {
            // Cancellation is checked before each row, so the cancel(true) in onStop ends the loop
            // early.
            if (isCancelled()) {
              break;
            }
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              final String id = item.uri;
              final boolean isNow = item.isSameAs(now);
              if (activity.cacheService.contains(id)) {
                final CacheItem cacheItem = activity.cacheService.getItem(id);

                if (cacheItem.cached) {
                  if (!enabled || !activity.cachedFileExists(cacheItem.fileName)) {
                    activity.cacheService.setItemFlag(id, false);
                    playlistItemModified = true;
                  }
                } else {
                  if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                    if (enabled && activity.cachedFileExists(cacheItem.fileName)) {
                      activity.cacheService.setItemFlag(id, true);
                    } else {
                      activity.cacheService.setItemState(id, CacheItem.CacheState.NONE);
                    }
                    playlistItemModified = true;
                  }
                }
                CacheItem.CacheState state = cacheItem.state;
                // With the flag from CacheSettings.isResumeQueuedEnabled() set, queued rows that
                // are cacheable and not live streams are downloaded again. A PLAYING or STREAMING
                // mark on any row other than the one being played becomes STOPPED.
                if (autodelete && (state == CacheItem.CacheState.QUEUED)) {
                  if (item.isCacheable() && (!item.type.isLiveStream())) {
                    activity.cacheService.download(item.uri);
                  }
                } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                  // clear the Playing status:
                  if ((!isPlayingThisPlaylist) || (!isNow)) {
                    activity.cacheService.setItemState(id, CacheItem.CacheState.STOPPED);
                    playlistItemModified = true;
                  }
                }
              }
              // The row being played gets STREAMING or PLAYING while playing, and PAUSED while
              // paused. When the service is stopped, continue skips the change flag.
              if (isPlayingThisPlaylist && isNow) {
                if (activity.audioService.isPlaying()) {
                  // Playing
                  if (activity.audioService.isStreaming()) {
                    activity.cacheService.setItemState(id, CacheItem.CacheState.STREAMING);
                  } else {
                    activity.cacheService.setItemState(id, CacheItem.CacheState.PLAYING);
                  }
                } else if (activity.audioService.isPaused()) {
                  // Paused
                  activity.cacheService.setItemState(id, CacheItem.CacheState.PAUSED);
                } else {
                  // Stopped - do nothing.
                  continue;
                }
                playlistItemModified = true;
              }
            }
          }
        } else {
          // don't have to check for isNow on any row
          int max = activity.playlist.size();
          // Without a service, only the cached flag and the downloaded state are checked, because
          // no row can be the current one.
          for (int i = 0; i < max; ++i) {
            if (isCancelled()) {
              break;
            }
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              final String id = item.uri;
              if (activity.cacheService.contains(id)) {
                final CacheItem cacheItem = activity.cacheService.getItem(id);
                if (cacheItem.cached) {
                  if (!enabled || !activity.cachedFileExists(cacheItem.fileName)) {
                    activity.cacheService.setItemFlag(id, false);
                    playlistItemModified = true;
                  }
                } else {
                  if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                    if (enabled && activity.cachedFileExists(cacheItem.fileName)) {
                      activity.cacheService.setItemFlag(id, true);
                    } else {
                      activity.cacheService.setItemState(id, CacheItem.CacheState.NONE);
                    }
                    playlistItemModified = true;
                  }
                }
              }
            }
          }
        }

      }
      return playlistItemModified;
    }

    /**
     * A cancelled task does nothing here. Otherwise the rows redraw only when some cache record
     * changed.
     */
    @Override
    protected final void onPostExecute(Object result0) {
      Boolean result = (Boolean) result0;
      if (isCancelled()) {
        return;
      }
      if (result && (activity.recyclerView != null)) {
        RecyclerView.Adapter listAdapter = activity.recyclerView.getAdapter();
        if (listAdapter != null) {
          listAdapter.notifyDataSetChanged();
        }
      }
    }

    @Override
    protected final void onCancelled() {

    }
  }

}
