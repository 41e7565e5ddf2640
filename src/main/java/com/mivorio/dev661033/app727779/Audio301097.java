/*
 * An Android activity that shows a track list in a RecyclerView above a row of player controls,
 * and drives playback through a bound AudioService. The list is built directly from resource
 * arrays when no track needs expanding. Otherwise a playlist manager service loads, expands and
 * saves it and reports back through local broadcasts. onStart binds the playback and cache
 * services and registers three local receivers, and onStop undoes all of it, so any use of a
 * service must allow for it being null or unbound. Fields such as playlist, audioService and the
 * trackInfo values carry state between lifecycle callbacks, receivers, menus and the managed
 * dialogs.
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
 * The activity is its own click listener for the control buttons and the adapter's listener for
 * rows, so PlaylistAdapter rows call back into onItemSelected and onCreateItemContextMenu.
 */
public class Audio301097 extends MivorioActivity implements
	View.OnClickListener,
	PlaylistAdapter.ItemClickListener,
	PlaylistAdapter.ContextMenuListener
{
	/*
	 * Instance fields
	 */
	AudioItem trackInfoItem;
	/**
	 * The trackInfo fields hold the text of the track information dialog. startTrackInfoLoad fills
	 * them, onPrepareDialog copies them into the view, and onSaveInstanceState writes them out so
	 * the dialog can be refilled after recreation. trackInfoScrollY is the description's vertical
	 * scroll offset in pixels.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoDescription;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoShoutcast;
	String trackInfoYear;
	/**
	 * The metadata lookup now running. It is set when onPrepareDialog starts a lookup and cleared
	 * when the lookup finishes, is interrupted, is cancelled from the progress dialog or the
	 * activity is destroyed.
	 */
	InfoLoadTask trackInfoTask;
	/**
	 * isNewStatus compares a live stream's uri with this value, and a stream whose uri equals it
	 * skips the network lookup. The value is carried across recreation in the saved state bundle.
	 */
	volatile String lastBadHtml;

	private Audio301097.CacheSyncTask loadTask;

	/**
	 * True when the resource track list contains tracks the playlist manager must expand. It
	 * chooses between building the playlist in place and loading it through the manager, and it
	 * gates the save in onStop and the reload in onRestart.
	 */
	private boolean playlistExpandable;

	/**
	 * When set, refreshPlaylistView or the service connection plays the first track once both a
	 * playlist and the service are available. onCreate clears it on every creation.
	 */
	private boolean startPlaybackPending;

	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainedForConfigChange;

	// UI
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Records that the refresh spinner was asked for before the refresh menu item existed.
	 * onCreateOptionsMenu starts the spinner when it finds the flag set, and the flag is kept
	 * across rotation in the saved state.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item or removes it from the menu.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog should be open. The dialog's OK and cancel handlers clear
	 * it, and onPrepareDialog fills the view only while it is set.
	 */
	boolean showingTrackInfo;

	/**
	 * The list the adapter shows. It can be replaced by the manager's cached copy or by the
	 * service's own instance when both describe the same playlist, so code must read the field
	 * again rather than keep an old reference.
	 */
	private Playlist playlist;

	/**
	 * The bound cache service. cacheServiceBound records whether the binding is connected, so
	 * onStart binds only when it is not and onStop unbinds only when it is.
	 */
	private AudioCacheService cacheService;
	private boolean cacheServiceBound;
	private MetadataLoader metadataTask;

	/**
	 * Set when the playback binding connects and cleared in onDestroy. Until it is set, controls
	 * that need it do nothing, or they work on the local playlist instead.
	 */
	private AudioService audioService;
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private Audio301097.PlaylistManagerReceiver playlistManagerReceiver;

	private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;

	private PlayerType playerMode = PlayerType.STREAM;

	/**
	 * A single reused Toast, so a new message replaces the text of the one on screen instead of
	 * queuing another toast.
	 */
	private Toast toast = null;
	private View trackInfoView;

	/**
	 * Created on the thread that constructs the activity. Runnables posted from the metadata task
	 * listeners therefore run on the main thread, where dialogs and views may be touched.
	 */
	private final Handler handler = new Handler();

	/*
	 * Static fields
	 */
	private static boolean startupDone = true;

	/**
	 * Passed to ShareUtils.getAppTitle when a share message falls back to the app title. Nothing
	 * in this class assigns it again after its initial value.
	 */
	int currentListIndex = -1;
	/**
	 * Between a permission request and its answer, pendingPermissionGroup holds the ringtone mode,
	 * 1 to 3, and pendingPermissionType holds the playlist row index. Both go back to -1 once the
	 * request is answered, declined or cancelled.
	 */
	private int pendingPermissionGroup = -1;
	private int pendingPermissionType = -1;

	private int swatchColor;
	/**
	 * Colours for control icons and text, starting as white with alpha 0xdf until
	 * applyToolbarColors replaces them. The accent colour marks the shuffle and repeat indicators
	 * when their mode is off.
	 */
	private int toolbarIconColor = 0xdfffffff;
	private int accentIconColor = 0xdfffffff;

	/*
	 * Service connection management
	 */
	private boolean serviceBound = false;
	/**
	 * Set when bindService is called for the playback service, so that onStart does not bind a
	 * second time while the first connection is still pending. onStop resets it.
	 */
	private boolean bindingInProgress = false;


	/*
	 * Menu content
	 */
	private boolean ringtoneMenuEnabled = false;
	/**
	 * Switches for the context menu entries: ringtone, notification and alarm are off, and share
	 * is on. onContextItemSelected checks the same flags again before acting on a choice.
	 */
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;


	/**
	 * Display rotation when the activity was created
	 */
	private int screenRotation = -1;

	/**
	 * Track to auto-play, taken from the launch intent, or -1 for none. Whichever runs first with
	 * both a playlist and a bound service consumes it: refreshPlaylistView or the playback
	 * connection.
	 */
	private int pendingTrackIndex = -1;

	/**
	 * Tracks which visibility the next blink tick gives the current-time view. blinkHandler flips
	 * it on every tick.
	 */
	private boolean titleBlinkVisible = false;

	/**
	 * One static checker shared by all instances of this activity. isParentReachable asks it
	 * whether a parent activity can be returned to.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/*
	 * Overrides for MivorioActivity base methods
	 */
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return ( parentChecker.isReachable(this, "material") );
	}


	/*
	 * Returns an array of names of the parent classes that the activity could return to.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}


	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/*
	 * Return the activity title for use in an analytics report.
	 */
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio301097_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * The body is empty and does not call the superclass, so nothing runs when the user leaves the
	 * activity.
	 */
	@Override
	protected void onUserLeaveHint() {
	}

	/*
	 * Lifecycle events
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Local broadcasts stay inside the app process. This one manager instance registers every
		// receiver in onStart and unregisters them in onStop.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		// Activity title
		setToolbarTitle(R.string.Audio301097_activity_title);

		// Music controls
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		// The controls layout is inflated into the stub. Setting the inflated id to NO_ID makes
		// the inflated root keep the id from its own layout file. If inflation returns nothing,
		// the stub is hidden.
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}
		// Each button is looked up only if it is not already cached. All the buttons send their
		// clicks to onClick, which tells them apart by view id.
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
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// Track list
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The rows do not change the RecyclerView's own size, which lets it skip a relayout of
		// itself when the adapter content changes.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// This local variable shadows the field. It is true when the saved state says the dialog
		// was open, or when an item whose info was being fetched was saved. It only affects the
		// cache age passed to loadPlaylist below.
		boolean showingTrackInfo = false;
		if (savedInstanceState != null) {
			// Returning from a rotation
			showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
			this.showingTrackInfo = showingTrackInfo;
			// These reads mirror onSaveInstanceState key for key. A saved status text is written
			// back into the title view straight away.
			lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_7_HTML);
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
			if (trackInfoItem != null) {
				showingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_READY);
			needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(KEY_IS_EXPANDABLE);
		}

		// Extract any required start up info from the intent
		final Intent intent = getIntent();
		// Intent extras are read only on a first creation. After recreation pendingTrackIndex
		// stays -1, so the same intent does not start the track a second time.
		if (savedInstanceState == null && intent != null) {
			pendingTrackIndex = intent.getIntExtra(KEY_AUTO_PLAY_TRACK, -1);
			intent.getBooleanExtra(KEY_FROM_NOTIFICATION, false);
		}
		startPlaybackPending = false;


		// When the manager is idle, the activity decides here how to get its list. When the
		// manager is busy, the list arrives later through PlaylistManagerReceiver.
		if (!Audio301097_PlaylistManager.isLoadingOrExpanding(this)) {
			// No playlist expansion or loading is currently in progress
			playlistExpandable = Playlist.hasExpandableTracks(this, R.array.Audio301097_track_types, R.array.Audio301097_track_files);
			if (playlistExpandable) {
				// Load playlist asynchronously; show the refresh action while it loads
				needRefreshAction = true;
				// Ask to load but only from cache if that's not too old
				loadPlaylist((showingTrackInfo || this.showingTrackInfo)?0:AUDIO_LIST_CACHE_DURATION);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// expandPlaylist uses the same id string, so lists built by either route carry the
				// same id for isSamePlaylist to compare.
				builder.id = "Audio301097/playlist_10";
				// Add tracks from resources
				builder = builder.addTracks(this,
						R.array.Audio301097_track_files,
						R.array.Audio301097_track_titles,
						R.array.Audio301097_track_descriptions,
						R.array.Audio301097_track_types
				);

				builder.createMode = Playlist.PlaylistCreateMode.AUTOMATIC;
				// getPlaylistMode and getRepeatMode read the saved preferences first. The playlist
				// is not assigned yet at this point, so their fallbacks cannot come from it.
				builder.playMode = getPlaylistMode();
				builder.repeatMode = getRepeatMode();
				builder.activityClassName = getClass().getName();
				playlist = builder.build();

				// Update the playlist view
				refreshPlaylistView();
			}
		} else {
			// The playlist manager is already working on this playlist
			if (savedInstanceState == null) {
				// The flags are recomputed only on a first creation. After recreation the values
				// from the saved state are kept, so a refresh item shown before rotation stays.
				playlistExpandable = Playlist.hasExpandableTracks(this, R.array.Audio301097_track_types, R.array.Audio301097_track_files);
				needRefreshAction = playlistExpandable;
			}
			// Show the expanding indicator if we are already expanding it
			if (Audio301097_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Volume keys control music volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			// Kept as a Surface rotation constant; it stays -1 if no default display is returned.
			screenRotation = display.getRotation();
		}

		// 0xffffffff tells applyToolbarColors to take the icon colour from the toolbar theme
		// rather than from a swatch.
		applyToolbarColors(0xffffffff);
	}

	/**
	 * Colours the control row. The value 0xffffffff means there is no swatch colour, so the icon
	 * colour comes from the toolbar theme's control colour; any other value is used as it is. The
	 * accent colour is a dimmed version of it when the toolbar_theme attribute resolves, and the
	 * same colour otherwise. For example, 0xff202020 paints play, pause, prev, next, the title and
	 * both times in 0xff202020, and shuffle and repeat in getDimmedControlColor of it.
	 */
	private void applyToolbarColors(int swatchColour) {
		if (swatchColour == 0xffffffff) {
			int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				toolbarIconColor = ThemeUtils.getControlColor(ThemeUtils.getThemedContext(this, theme));
			}
		} else {
			toolbarIconColor = swatchColour;
		}
		accentIconColor = toolbarIconColor;
		{
			int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				accentIconColor = ThemeUtils.getDimmedControlColor(ThemeUtils.getThemedContext(this, theme), toolbarIconColor);
			}
		}

		ImageView icon;
		icon = (ImageView) findViewById(R.id.play);
		if (icon != null) {
			icon.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
		}
		icon = (ImageView) findViewById(R.id.pause);
		if (icon != null) {
			icon.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
		}
		{
			TextView text = (TextView) findViewById(R.id.track_title);
			if (text != null) {
				text.setTextColor(toolbarIconColor);
			}
		}
		{
			TextView text = (TextView) findViewById(R.id.time_current);
			if (text != null) {
				text.setTextColor(toolbarIconColor);
			}
		}
		icon = (ImageView) findViewById(R.id.prev);
		if (icon != null) {
			icon.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
		}
		icon = (ImageView) findViewById(R.id.next);
		if (icon != null) {
			icon.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
		}
		icon = (ImageView) findViewById(R.id.indicator_shuffle);
		if (icon != null) {
			// Shuffle and repeat start in the accent colour. updateShuffleButton and
			// updateRepeatButton later repaint them according to their mode.
			icon.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
		}
		icon = (ImageView) findViewById(R.id.indicator_repeat);
		if (icon != null) {
			icon.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
		}
		{
			TextView text = (TextView) findViewById(R.id.time_total);
			if (text != null) {
				text.setTextColor(toolbarIconColor);
			}
		}
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int iconBaseColor) {
		if (swatchColor != 0xffffffff) {
			this.swatchColor = swatchColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(this.swatchColor);
			}
		}
		applyToolbarColors(iconBaseColor);
	}

	private static String getEventName() {
		// Always yields "audio_event".
		return "Audio".toLowerCase() + "_event";
	}


	/*
	 * Lifecycle events
	 */
	@Override
	public void onStart() {
		super.onStart();

		// The player type preference is read on every start, so a change made elsewhere takes
		// effect when the activity comes back to the front.
		playerMode = PodcastPreferences.getPlayerType(this);

		// Establish local services
		if (!serviceBound && !bindingInProgress) {
			// Establish playback services
			bindingInProgress = true;
			Intent serviceIntent = new Intent("com.mivorio.dev661033.app727779.audio.action.START",
					null, this, AudioService.class);
			serviceIntent.putExtra("com.mivorio.dev661033.app727779.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound) {
			// The cache service binding reports to cacheConnection. That callback sets
			// cacheServiceBound, so a bind that has not yet connected can be requested again on
			// the next start.
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Install local status change receiver
		if (audioServiceReceiver == null) {
			// Filter for intents we can broadcast
			IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app727779.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev661033.app727779.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev661033.app727779.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev661033.app727779.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev661033.app727779.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			// Receivers are created only when missing. onStop unregisters them and sets them to
			// null, so each start registers exactly one of each.
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		// Ringtone service status receiver
		if (ringtoneReceiver == null) {
			// Filter for intents we can broadcast
			IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app727779.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev661033.app727779.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		// Playlist manager status receiver
		if (playlistManagerReceiver == null) {
			// Filter for intents we can broadcast
			IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app727779.Audio301097.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev661033.app727779.Audio301097.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev661033.app727779.Audio301097.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev661033.app727779.Audio301097.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev661033.app727779.Audio301097.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			// Listens for the manager's five results: loaded, not loaded, saved, expanded and
			// error.
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Make sure UI state is correct
		refreshPlayerUi();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists are refreshed on restart. When the manager reports EXPANDED
		// the expansion is started again, when it reports SAVED the list is loaded from its file
		// with the one-day limit, and any other status leaves the list alone.
		if (playlistExpandable) {
			AdManager.resume();
			PlaylistStatus status = Audio301097_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(AUDIO_LIST_CACHE_DURATION);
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

		// Save the list position in case we are killed later.
		saveListPosition();

		// The flag is cleared on each pause and set again in
		// onRetainCustomNonConfigurationInstance, so it is true only between a
		// configuration-change retain and the next pause.
		retainedForConfigChange = false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onStop() {
		super.onStop();

		// Persist the playlist unless the manager is already saving or expanding it
		if (playlistExpandable && !Audio301097_PlaylistManager.isSavingOrExpanding(this)) {
			// The save is skipped while the manager reports saving or expanding, so no second save
			// is started on top of its work.
			savePlaylist();
		}

		// Kill any background tasks here, otherwise we might leak this activity
		if (loadTask != null) {
			// The task object holds a reference to this activity, so it is cancelled and dropped
			// here. cancel(true) also interrupts its worker thread.
			loadTask.cancel(true);
			loadTask = null;
		}

		// Disconnect from local services, or they may leak this activity
		if (serviceBound) {
			// Each unbind resets its flags so the next onStart binds again. For the playback
			// service, bindingInProgress is reset as well, because onStart binds only when both
			// flags are false.
			unbindService(audioConnection);
			serviceBound = false;
			bindingInProgress = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}

		// Dispose of the broadcast receivers
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Views
		titleView = null;
		// Cached views are dropped. setTrackTitle and refreshPlayerUi look them up again when next
		// needed, and progressRunnable stops re-posting itself once seekBar is null.
		seekBar = null;

		// Removes the spinner from the refresh item and forgets any request still waiting for the
		// menu.
		stopRefreshAnimation();
	}

	@Override
	public void onDestroy() {
		// Get rid of references that might leak this activity
		if (trackInfoTask != null) {
			// The metadata task and the references to the item and the service are dropped before
			// super.onDestroy, so no callback reaches a destroyed activity through them.
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * The flag set here lets the rest of the activity tell a configuration-change teardown from a
	 * normal one until the next onPause.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Set a flag for our activity to detect upon recreation
		retainedForConfigChange = true;

		// Delegate retaining content
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Bundle keys for onSaveInstanceState. onCreate reads them back, so renaming one in only one
	 * place silently loses that value after rotation.
	 */
	private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String KEY_LAST_BAD_7_HTML = "LastBad7Html";
	private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String KEY_STATUS_TEXT = "StatusText";
	private static final String KEY_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
	private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String KEY_IS_EXPANDABLE = "PlaylistIsExpandable";

	@Override
	public void onSaveInstanceState(Bundle outInstanceState) {
		super.onSaveInstanceState(outInstanceState);

		// Remember the item that we are getting track info for in case the app gets destroyed
		if (trackInfoItem != null) {
			// The item is a Parcelable, so it survives process death. onCreate treats its presence
			// as a sign that the info dialog is in use.
			outInstanceState.putParcelable(KEY_GETTING_TRACK_INFO, trackInfoItem);
		}

		outInstanceState.putString(KEY_LAST_BAD_7_HTML, lastBadHtml);

		// Does the track info dialog need to be restored?
		outInstanceState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);

		// Save current scroller location if necessary.
		if (showingTrackInfo && trackInfoView != null) {
			// The scroll offset is written only while the dialog is shown and its view exists.
			// When the key is absent, onCreate reads the default 0.
			View scroller = trackInfoView.findViewById(R.id.scrollview);
			if (scroller != null) {
				trackInfoScrollY = scroller.getScrollY();
				outInstanceState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}

		// Save track info fields
		outInstanceState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
		outInstanceState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
		outInstanceState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
		outInstanceState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
		outInstanceState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outInstanceState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

		outInstanceState.putBoolean(KEY_START_PROGRESS_WHEN_READY, startProgressWhenReady);
		outInstanceState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
		outInstanceState.putBoolean(KEY_IS_EXPANDABLE, playlistExpandable);
		outInstanceState.putString(KEY_STATUS_TEXT, statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle inInstanceState) {
		// Restoring is done in onCreate from the same bundle. This override only calls the
		// superclass.
		super.onRestoreInstanceState(inInstanceState);
	}

	/*
	 * Pre-process the file list in the background
	 */
	private void expandPlaylist() {
		// Start the service to expand the playlist...
		Intent intent = new Intent("com.mivorio.dev661033.app727779.Audio301097.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio301097_PlaylistManager.class);

		// Build a playlist from the passed resources
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audio301097/playlist_10";

		builder.createMode = Playlist.PlaylistCreateMode.AUTOMATIC;
		builder.playMode = getPlaylistMode();
		builder.repeatMode = getRepeatMode();
		builder.activityClassName = getClass().getName();

		Playlist newPlaylist = builder.build();
		// The manager keeps this playlist in a static slot. The builder adds no tracks here; the
		// track resource array ids travel as extras so the manager service can fill the list.
		Audio301097_PlaylistManager.setPlaylist(newPlaylist);

		// Extra info for the playlist expansion task
		intent.putExtra("com.mivorio.dev661033.app727779.PlaylistManager.extra.FILES_RES_ID", R.array.Audio301097_track_files);
		intent.putExtra("com.mivorio.dev661033.app727779.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio301097_track_titles);
		intent.putExtra("com.mivorio.dev661033.app727779.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio301097_track_descriptions);
		intent.putExtra("com.mivorio.dev661033.app727779.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio301097_track_types);
		// loadPlaylist and savePlaylist use the same file name. SAVE_AFTER_EXPANDING asks the
		// manager to write the expanded list to that file.
		intent.putExtra("com.mivorio.dev661033.app727779.PlaylistManager.extra.FILENAME", "Audio301097_playlist.json");
		intent.putExtra("com.mivorio.dev661033.app727779.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		// Start the service
		startService(intent);

		// Show the progress spinner
		startRefreshAnimation();
	}

	/**
	 * One day in milliseconds: 1000 × 60 × 60 × 24 = 86,400,000. The L suffixes keep the
	 * arithmetic in long.
	 */
	private static final long AUDIO_LIST_CACHE_DURATION = 1000L * 60L * 60L * 24L;

	/**
	 * Pushes the current playlist into the adapter, creating the adapter on first use, then
	 * restores the saved scroll position and starts any pending playback. A pending track plays
	 * only if the service is stopped, or is paused on a different playlist, so a track paused in
	 * this same playlist is left alone. The pending index is cleared either way. For example, with
	 * pendingTrackIndex 3 and the service paused on this playlist, nothing plays and the index
	 * becomes -1.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null)
			return;

		// Check to see if we need to renew the adapter
		if (recyclerView.getAdapter() == null) {
			// New adapter
			recyclerView.setAdapter(new PlaylistAdapter(
				this, this, this, playlist,
				R.layout.audio_list_row_audio301097
			));
		} else {
			// Update content
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Scroll to current position
		restoreListPosition();

		// Start playing track if required
		if (playlist != null && audioService != null) {
			if (pendingTrackIndex >= 0) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Only auto-play if the same playlist is not being played
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrackAt(pendingTrackIndex);
				}
				pendingTrackIndex = -1;
			} else if (startPlaybackPending) {
				// Play the default track
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Only auto-play if the same playlist is not being played
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrackAt(0);
				}
			} else {
				// With nothing pending, the early return also skips the startPlaybackPending reset
				// below.
				return;
			}

			startPlaybackPending = false;
		}
	}

	@Override
	public final void onItemSelected(int listIndex) {
		// Negative indices are ignored; only real rows start playback.
		if (listIndex < 0)
			return;

		playTrackAt(listIndex);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/*
	 * Method to play a specific track index
	 */
	private void playTrackAt(int index) {
		// Moves the playlist cursor to index, then takes that row's item from the adapter. It
		// gives up if the adapter has no such item or the service is not bound. Otherwise the
		// service receives the playlist and a play intent carrying the index. If the service is
		// not bound yet, the same intent also binds it; otherwise the player UI is refreshed at
		// once.
		PlaylistAdapter adapter;

		if (playlist != null) {
			// The cursor moves before the checks below, so it changes even when playback cannot
			// start.
			playlist.setCurrentIndex(index);
		}

		AudioItem item = null;
		adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(index);
		}
		if (item == null)
			return;

		if (audioService == null)
			return;

		audioService.setPlaylist(playlist);
		// retryCount is reset to 0 and autoplay switched off before every start. The track to play
		// travels in the TRACK_INDEX extra.
		audioService.retryCount = 0;
		audioService.setAutoPlay(false);

		// Start playback
		Intent serviceIntent = new Intent(audioService.getPlayAction(),
				null, this, audioService.getClass());
		serviceIntent.putExtra("com.mivorio.dev661033.app727779.extra.TRACK_INDEX", index);
		startService(serviceIntent);


		// Title gets invalidated
		titleView = null;
		// titleView was cleared just above, so the next refreshPlayerUi looks the view up again
		// and rewrites the title from the service.
		if (!serviceBound) {
			bindingInProgress = true;
			bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			refreshPlayerUi();
		}
	}

	/*
	 * Accessors for preference storage
	 */
	private SharedPreferences getAudioPreferences() {
		// The play and repeat modes live in this named private file, separate from getPreferences,
		// which holds the list position.
		return getSharedPreferences(AUDIO_ACTIVITY_PREFERENCE_FILE, Context.MODE_PRIVATE);
	}

	/**
	 * Applies the repeat mode to the service and the playlist, updates the indicator, stores the
	 * enum name under REPEAT_MODE and shows message if it is not empty. commit() writes
	 * synchronously on the calling thread.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		// Apply repeat mode to service and properties
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		// Update graphical indicator
		updateRepeatButton(repeatMode);

		// Persist the setting
		SharedPreferences settings = getAudioPreferences();
		if (settings != null) {
			SharedPreferences.Editor ed = settings.edit();
			if (ed != null) {
				ed.putString(KEY_REPEAT_MODE, repeatMode.name());
				ed.commit();
			}
		}

		// Inform user
		if (message != null && message.length() > 0) {
			showMessage(message);
		}
	}

	/**
	 * Applies the play mode to the activity's list and to the service's list, updates the
	 * indicator and persists the enum name under PLAYLIST_MODE. Choosing SHUFFLE reshuffles the
	 * activity's list every time it is chosen.
	 */
	private void setPlaylistMode(Playlist.PlayMode playMode, String message) {
		// Apply play mode to playlist
		if (playlist != null) {
			playlist.playMode = playMode;
			if (playMode == Playlist.PlayMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		// Apply play mode to service
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		// The service may hold a separate Playlist object. It is reshuffled only when hasSameOrder
		// reports that it differs from the activity's list, or when the activity has no list.
		if (servicePlaylist != null) {
			servicePlaylist.playMode = playMode;
			if (playMode == Playlist.PlayMode.SHUFFLE) {
				if (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true) {
					servicePlaylist.shuffle();
				}
			}
		}

		// Update main UI
		updateShuffleButton(playMode);

		// Persist the setting
		SharedPreferences settings = getAudioPreferences();
		if (settings != null) {
			SharedPreferences.Editor ed = settings.edit();
			if (ed != null) {
				ed.putString(KEY_PLAYLIST_MODE, playMode.name());
				ed.commit();
			}
		}

		// Inform user
		if (message != null && message.length() > 0) {
			showMessage(message);
		}
	}

	/**
	 * The saved preference wins. getSavedRepeatMode falls back to OFF when nothing is stored, so
	 * the playlist and service fallbacks here are reached only when no preferences object is
	 * returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode;

		repeatMode = getSavedRepeatMode();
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

	/**
	 * Same order of precedence as getRepeatMode: saved preference, then playlist, then service,
	 * then SEQUENTIAL.
	 */
	private Playlist.PlayMode getPlaylistMode() {
		Playlist.PlayMode playMode;

		playMode = getSavedPlaylistMode();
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

	private static final String KEY_REPEAT_MODE = "REPEAT_MODE";
	private static final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";

	private Playlist.RepeatMode getSavedRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences settings = getAudioPreferences();
		if (settings != null) {
			// valueOf throws IllegalArgumentException if the stored string is not the name of a
			// RepeatMode constant.
			repeatMode = Playlist.RepeatMode.valueOf(
					settings.getString(KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name())
			);
		}
		return repeatMode;
	}

	private Playlist.PlayMode getSavedPlaylistMode() {
		Playlist.PlayMode playMode = null;
		SharedPreferences settings = getAudioPreferences();
		if (settings != null) {
			// valueOf throws IllegalArgumentException if the stored string is not the name of a
			// PlayMode constant.
			playMode = Playlist.PlayMode.valueOf(
					settings.getString(KEY_PLAYLIST_MODE, Playlist.PlayMode.SEQUENTIAL.name())
			);
		}
		return playMode;
	}

	private void restoreListPosition() {
		// Reads listIndex from the activity's own preferences, 0 when absent. playerState and
		// currentTrack, which saveListPosition also writes, are not read here.
		SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
		if (settings != null) {
			int starting;
			starting = settings.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(starting);
			}
		}
	}

	/**
	 * Stores the index of the first completely visible row. NO_POSITION, which is returned when no
	 * row is fully visible (for example with an empty list), is stored as 0.
	 */
	private void saveListPosition() {
		if (layoutManager == null)
			return;

		int listIndex;

		// Which item in the list is currently visible at the top
		listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (listIndex == RecyclerView.NO_POSITION) {
			listIndex = 0;
		}

		// Commit the current position to persistent storage.
		SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor ed = settings.edit();
			if (ed != null) {
				ed.putInt("listIndex", listIndex);
				if (playlist != null) {
					ed.putString("playerState", playlist.state.name());
					ed.putInt("currentTrack", playlist.getCurrentIndex());
				}
				ed.commit();
			}
		}
	}

	/*
	 * Options menu
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Builds the options menu. Share is pinned to the action bar or removed, and the refresh
		// item is kept only while needRefreshAction is set. A spinner requested earlier through
		// startRefreshAnimation is started here, because refreshMenuItem exists only after
		// inflation.
		MenuInflater inflater;

		inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Show or remove the share menu item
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

		// Keep reference to refresh menu item
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Runs before each display of the menu, so the radio checks follow the current modes. Any play
	 * mode other than SEQUENTIAL checks the "on" item, and an unknown repeat mode checks "off".
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Radio button for selected shuffle mode
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				int modeMenuItemId;
				modeMenuItemId =
						getPlaylistMode() == Playlist.PlayMode.SEQUENTIAL
								? R.id.shuffle_mode_off
								: R.id.shuffle_mode_on;
				{
					MenuItem selectedItem = submenu.findItem(modeMenuItemId);
					if (selectedItem != null) {
						selectedItem.setChecked(true);
					}
				}
			}
		}

		// Radio button for selected repeat mode
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				int modeMenuItemId;
				{
					Playlist.RepeatMode repeatMode;
					repeatMode = getRepeatMode();
					switch (repeatMode) {
					case OFF:
						modeMenuItemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						modeMenuItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						modeMenuItemId = R.id.repeat_mode_all;
						break;
					default:
						modeMenuItemId = R.id.repeat_mode_off;
						break;
					}
				}
				{
					MenuItem selectedItem = submenu.findItem(modeMenuItemId);
					if (selectedItem != null) {
						selectedItem.setChecked(true);
					}
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// processed decides whether the event is claimed here. Items left unprocessed go to the
		// superclass.
		boolean processed = false;

		// Handle item selection
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			processed = true;
			break;
		case R.id.refresh:
			// The scroll position is saved first, so refreshPlaylistView can scroll back to it
			// when the expanded list arrives.
			saveListPosition();

			// Launch an intent to pre-process the file list in the background
			expandPlaylist();

			getEventName();
			getActivityTitleForAnalytics();

			processed = true;
			break;
		case R.id.repeat_mode_all:
			// Repeat choices count as handled only when a playlist exists. Without one they fall
			// through to the superclass.
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				processed = true;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				processed = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				processed = true;
			}
			break;
		case R.id.share: {
			// The message is chosen in this order: the service's current title, unless it is the
			// no-track text, followed by a space and its uri when includesUrl is true; then the
			// playlist's current item through describeItem; then the app title. For example, the
			// title "Blue" on an item with a url gives the listening_to text for "Blue", a space,
			// then the uri.
			String message = "";

			if (audioService != null && audioService.hasTrack()) {
				// Include the current title plus the URL
				String title = audioService.getTitle();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					message = getString(R.string.listening_to, title);
				}
				AudioItem current = audioService.getCurrentItem();
				if (current != null && current.includesUrl()) {
					if (message.length() > 0) {
						message += " ";
					}
					message += current.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				// Describe the current track in the playlist
				message = describeItem(playlist.getCurrentItem());
			}
			// Fall back to general message
			if (message.length() == 0) {
				String appTitle = ShareUtils.getAppTitle(this, currentListIndex);
				message = getString(R.string.listening_to, appTitle);
			}

			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, message);
			startActivity(shareIntent);

			processed = true; }
			break;
		case R.id.shuffle_mode_off:
			// Shuffle choices leave processed false, so after the mode changes the item is also
			// passed to the superclass.
			setPlaylistMode(Playlist.PlayMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setPlaylistMode(Playlist.PlayMode.SHUFFLE, null);
			break;
		case R.id.stop:
			// The stop request goes to the service as an intent. The item counts as handled even
			// when no service is bound.
			if (audioService != null) {
				Intent serviceIntent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(serviceIntent);
			}
			processed = true;
			break;
		default:
			break;
		}
		if (!processed) {
			return super.onOptionsItemSelected(item);
		}

		return true;
	}


	private boolean isPlayingCurrentPlaylist() {
		// True only when a service is bound, the activity has a playlist and isSamePlaylist
		// matches it with the service's playlist. Controls use it to choose between commanding the
		// service and moving the local cursor.
		return
				audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int rowIndex) {
    	// Each entry's item id is the row index and its group id names the action;
    	// onContextItemSelected recovers both from the chosen item. Invalid rows get no menu at
    	// all.
    	if (null == playlist || !playlist.isValidIndex(rowIndex))
    		return;

		AudioItem item;

    	item = playlist.getItem(rowIndex);
    	if (item != null) {
    		menu.setHeaderTitle(item.title);
	    	menu.add( AUDIO_CONTEXT_MENU_GROUP_INFO, rowIndex, 0, R.string.audio_context_menu_track_info );
    	} else {
    		menu.setHeaderTitle(R.string.audio_context_menu_title);
    	}
    	// The ringtone entry also needs phone hardware, as judged by isPhoneCapable.
    	if (ringtoneMenuEnabled && isPhoneCapable()) {
			// Don't set ringtones if there's no phone service
	    	menu.add(AUDIO_CONTEXT_MENU_GROUP_RINGTONE, rowIndex, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationMenuEnabled) {
	    	menu.add(AUDIO_CONTEXT_MENU_GROUP_NOTIFICATION, rowIndex, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmMenuEnabled) {
	    	menu.add(AUDIO_CONTEXT_MENU_GROUP_ALARM, rowIndex, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareMenuEnabled) {
			menu.add(AUDIO_CONTEXT_MENU_GROUP_SHARE, rowIndex, 0, R.string.audio_context_menu_share);
		}
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
    	// The row comes from the item id and the action from the group id. An item id of -1 and
    	// any unknown group go to the superclass.
    	final int rowIndex = menuItem.getItemId();
    	if (rowIndex == -1)
    		return super.onContextItemSelected(menuItem);

    	Intent intent;
    	intent = null;

    	switch (menuItem.getGroupId()) {
    	case AUDIO_CONTEXT_MENU_GROUP_RINGTONE:
    		// Setting a sound needs WRITE_SETTINGS first on API 23 and later, then external
    		// storage permission. The first missing step starts a chain that resumes in
    		// onActivityResult and onRequestPermissionsResult.
    		if (ringtoneMenuEnabled) {
				if (!canWriteSettings()) {
					requestWriteSettingsPermission(RINGTONE_MODE_RINGTONE, rowIndex);
				} else {
					requestRingtonePermission(RINGTONE_MODE_RINGTONE, rowIndex);
				}
			}
    		break;
    	case AUDIO_CONTEXT_MENU_GROUP_NOTIFICATION:
    		if (notificationMenuEnabled) {
				if (!canWriteSettings()) {
					requestWriteSettingsPermission(RINGTONE_MODE_NOTIFICATION, rowIndex);
				} else {
					requestRingtonePermission(RINGTONE_MODE_NOTIFICATION, rowIndex);
				}
			}
    		break;
    	case AUDIO_CONTEXT_MENU_GROUP_ALARM:
    		if (alarmMenuEnabled) {
				if (!canWriteSettings()) {
					requestWriteSettingsPermission(RINGTONE_MODE_ALARM, rowIndex);
				} else {
					requestRingtonePermission(RINGTONE_MODE_ALARM, rowIndex);
				}
			}
    		break;
    	case AUDIO_CONTEXT_MENU_GROUP_INFO:
    		// Remembers the item and shows the progress dialog. onPrepareDialog for that dialog
    		// starts the lookup, and its result opens the track info dialog.
    		if (null != playlist) {
    			AudioItem item;
    			item = playlist.getItem(rowIndex);
    			if (item != null) {
    				// Display a dialog for the selected item
    				trackInfoItem = item;
    				showDialog(AUTOPLAY_FALLBACK_DIALOG_ID);
    			}
    		}
    		break;
    	case AUDIO_CONTEXT_MENU_GROUP_CACHE:
    		// Downloads the item into the cache with a play request attached. The play intent
    		// names the track index, the playlist id and the manager prefix, and carries the title
    		// when there is one. It also carries a nested PendingIntent that reloads the playlist
    		// file through the manager. Live streams and items that are not cacheable are skipped.
    		if (playlist != null) {
    			AudioItem item;
    			item = playlist.getItem(rowIndex);
    			if (item != null && item.isCacheable()) {
    				// Live streams cannot be cached
    				if (!item.type.isLiveStream()) {

    					// Each PendingIntent takes its request code from IdGenerator.next(): one
    					// for the play intent and one for the nested load intent.
    					int reqId = IdGenerator.next();
    					Playlist series = playlist;
    					String title = item.title;
		    			Intent serviceIntent = new Intent("com.mivorio.dev661033.app727779.audio.action.PLAY",
	    					null, this, AudioService.class);
		    			serviceIntent.putExtra("com.mivorio.dev661033.app727779.extra.TRACK_INDEX", rowIndex);
		    			serviceIntent.putExtra("com.mivorio.dev661033.app727779.extra.PLAYER_TYPE", 0);

		    			if (series != null) {
							serviceIntent.putExtra("com.mivorio.dev661033.app727779.extra.PLAYLIST_ID", series.id);
		    			}
		    			serviceIntent.putExtra("com.mivorio.dev661033.app727779.extra.PLAYLIST_MANAGER_PREFIX", Audio301097_PlaylistManager.getActionPrefix());
		    			if (title != null && !title.isEmpty()) {
		    				serviceIntent.putExtra("com.mivorio.dev661033.app727779.extra.TITLE", title);
		    			}
		    			Intent loadIntent = Audio301097_PlaylistManager.createLoadIntent(this, "Audio301097_playlist.json");
		    			serviceIntent.putExtra("com.mivorio.dev661033.app727779.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent playIntent = PendingIntent.getService(this, reqId, serviceIntent, 0);
						if (playIntent != null) {
			    			if (cacheService != null) {
								// With the service bound, the request is queued directly together
								// with the wrapped play intent.
								cacheService.enqueueDownload(item.uri, false, true, playIntent);
			    			} else {
			    				// Fall back to calling the service directly.  There will be a delay, but it will happen.
				    	    	serviceIntent = new Intent("com.mivorio.dev661033.app727779.AudioCache.action.DOWNLOAD",
				    					null, getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("com.mivorio.dev661033.app727779.extra.FROM_URI", item.uri);
				    	    	serviceIntent.putExtra("com.mivorio.dev661033.app727779.extra.AUTOPLAY", true);
				    	    	serviceIntent.putExtra("com.mivorio.dev661033.app727779.extra.AUTOPLAY_INTENT", playIntent);
			    	    		startService(serviceIntent);
			    			}

							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
    				}
    			}
    		}
    		break;
    	case AUDIO_CONTEXT_MENU_GROUP_ENQUEUE_FOR_DOWNLOAD:
    		// Same cacheability and live-stream checks as the cache case, but a plain download
    		// with no play request and AUTOPLAY false.
    		if (playlist != null) {
    			AudioItem item;
    			item = playlist.getItem(rowIndex);
    			if (item != null && item.isCacheable()) {
    				// Live streams cannot be cached
    				if (!item.type.isLiveStream()) {
		    			if (cacheService != null) {
							cacheService.download(item.uri);
		    			} else {
		    				// Fall back to calling the service directly.  There will be a delay, but it will happen.
			    			Intent serviceIntent = new Intent("com.mivorio.dev661033.app727779.AudioCache.action.DOWNLOAD",
	    						null, getApplicationContext(), AudioCacheService.class);

		    				serviceIntent.putExtra("com.mivorio.dev661033.app727779.extra.FROM_URI", item.uri);
		    		    	serviceIntent.putExtra("com.mivorio.dev661033.app727779.extra.AUTOPLAY", false);
		    	    		startService(serviceIntent);
		    			}
    				}
    			}
    		}
    		break;
    	case AUDIO_CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD:
    		// Cancelling needs a bound cache service; there is no intent fallback for it.
    		if (playlist != null && cacheService != null) {
    			AudioItem item = playlist.getItem(rowIndex);
    			if (item != null) {
    				cacheService.cancelDownload(item.uri);
    			}
    		}
    		break;
    	case AUDIO_CONTEXT_MENU_GROUP_SHARE:
			// Builds a plain-text share of this row. A missing item or a missing playlist each
			// shows its own error toast instead.
			if (shareMenuEnabled) {
				if (playlist != null) {
					AudioItem item = playlist.getItem(rowIndex);
					if (item != null) {
						// Describe the item
						String message = describeItem(item);
						if (message.length() == 0) {
							String appTitle = ShareUtils.getAppTitle(this, currentListIndex);
							message = getString(R.string.listening_to, appTitle);
						}

						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, message);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (intent != null) {
		    		startActivity(intent);
				}
			}
    		break;
    	case AUDIO_CONTEXT_MENU_GROUP_PLAY:
    		// Force play for an item
    		playTrackAt(rowIndex);

			getEventName();
			getActivityTitleForAnalytics();
    		break;
    	case AUDIO_CONTEXT_MENU_GROUP_PLAY_UNCACHED:
    		// Force play for an item
    		playTrackAt(rowIndex);

			getEventName();
			getActivityTitleForAnalytics();
    		break;
    	case AUDIO_CONTEXT_MENU_GROUP_FLUSH_FROM_CACHE:
    		// Flush a cache entry
    		if (playlist != null) {
    			AudioItem item;
    			item = playlist.getItem(rowIndex);
    			if (item != null) {
		    		if (cacheService != null) {
			    		cacheService.deleteCachedFile(item.uri);
		    		} else {
		    			// Fall back to calling the service directly.  There will be a delay, but it will happen.
		    			intent = new Intent("com.mivorio.dev661033.app727779.AudioCache.action.DELETE",
	    					null, getApplicationContext(), AudioCacheService.class);
					    intent.putExtra("com.mivorio.dev661033.app727779.extra.FROM_URI", item.uri);
		    			startService(intent);
		    		}
    			}
    		}
    		break;
    	case AUDIO_CONTEXT_MENU_GROUP_PAUSE:
	    	// Pause and stop act only when the service is playing this playlist and the row is
	    	// valid. The retry count and autoplay are reset before the intent is sent.
	    	if (audioService != null && playlist != null) {
	    		if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isValidIndex(rowIndex)) {
			    	audioService.retryCount = 0;
			    	audioService.setAutoPlay(false);
			    	intent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
			    	startService(intent);
	    		}
	    	}
    		break;
    	case AUDIO_CONTEXT_MENU_GROUP_STOP:
	    	if (audioService != null && playlist != null) {
	    		if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isValidIndex(rowIndex)) {
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
	    	    	intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
	    	    	startService(intent);
	    		}
	    	}
    		break;
    	case AUDIO_CONTEXT_MENU_GROUP_RESTART_PLAY_FROM_START:
			// When the service plays this playlist, the track seeks to 0 and the stored progress
			// for the row's url is reset. For another playlist only the stored progress is reset,
			// and only with a bound cache service. Rows are repainted whenever something was
			// reset.
			if (audioService != null && playlist != null) {
				boolean reset = false;
	    		if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isValidIndex(rowIndex)) {
	    	    	// Seek the playing track back to the start
	    	    	audioService.retryCount = 0;
	    	    	audioService.setAutoPlay(false);
	    	    	audioService.seekTo(0);

					if (cacheService != null) {
						cacheService.setItemProgress(playlist.getItemUrl(rowIndex), 0);
					}
					reset = true;
	    		} else if (cacheService != null) {
	    			// Flush stored position for this item
					cacheService.setItemProgress(playlist.getItemUrl(rowIndex), 0);
					reset = true;
	    		}
	    		if (reset) {
		    		// Repaint any icons
		        	RecyclerView.Adapter adapter = recyclerView.getAdapter();
	        		if (adapter != null) {
	        			adapter.notifyDataSetChanged();
	        		}
	    		}
	    	}
    		break;
    	default:
	        return super.onContextItemSelected(menuItem);
    	}

    	return true;
    }

	/**
	 * Records the pending mode and row, then sets the sound at once if storage permission is
	 * already held; otherwise it asks for it. When a rationale is needed, a dialog explains first
	 * and its OK button issues the request, while negative, cancel or back clears the pending
	 * values. The request code is the ringtone mode, 1 to 3, so onRequestPermissionsResult can
	 * tell which sound type to set.
	 */
	private void requestRingtonePermission(final int ringtoneMode, final int rowIndex) {
		pendingPermissionGroup = ringtoneMode;
		pendingPermissionType = rowIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Permission is not granted
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Explain to the user why we need to write external storage
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_NEGATIVE:{
										// Cancel ringtone
										pendingPermissionGroup = -1;
										pendingPermissionType = -1;
										break;
									}
									case DialogInterface.BUTTON_POSITIVE:{
										// The callback method gets the result of the request
										ActivityCompat.requestPermissions(Audio301097.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionGroup);
										break;
									}
									default:{
										// Cancelled
										pendingPermissionGroup = -1;
										pendingPermissionType = -1;
										break;
									}
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingPermissionGroup = -1;
								pendingPermissionType = -1;
							}
						}
				);
				return;
			}
			// The callback method gets the result of the request
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneMode);
			return;
		}
		// Permission is granted
		switch (ringtoneMode) {
		case RINGTONE_MODE_RINGTONE:
			setAsRingtone(rowIndex, RingtoneManager.TYPE_RINGTONE);
			break;
		case RINGTONE_MODE_NOTIFICATION:
			setAsRingtone(rowIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case RINGTONE_MODE_ALARM:
			setAsRingtone(rowIndex, RingtoneManager.TYPE_ALARM);
			break;
		default:
			break;
		}
		// On the granted path no callback follows, so the pending values are cleared here.
		pendingPermissionGroup = -1;
		pendingPermissionType = -1;
	}

	/**
	 * OK and Cancel share one listener, which tells them apart by its which argument. Back or a
	 * touch outside the dialog goes to cancelListener.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	@Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // The request code is the ringtone mode and pendingPermissionType is the row. An empty
        // grant array means the request was interrupted, and nothing is set. The pending values
        // are cleared afterwards for every code, including codes passed to the superclass.
        switch (requestCode) {
			case RINGTONE_MODE_RINGTONE:
				// If the request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case RINGTONE_MODE_NOTIFICATION:
				// If the request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case RINGTONE_MODE_ALARM:
				// If the request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPermissionType, RingtoneManager.TYPE_ALARM);
				}
				break;
        	default:{
				// Other requests pass to the super class for processing
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
        }
		pendingPermissionGroup = -1;
		pendingPermissionType = -1;
    }


	/**
	 * Explains why WRITE_SETTINGS is needed and, on OK, opens the system screen for this package
	 * with request code 50. The answer comes back in onActivityResult, which resumes the storage
	 * step with the saved pending values.
	 */
	private void requestWriteSettingsPermission(final int ringtoneMode, final int rowIndex) {
		pendingPermissionGroup = ringtoneMode;
		pendingPermissionType = rowIndex;
		// Ask the user to enable write settings
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:{
								// Cancel ringtone
								pendingPermissionGroup = -1;
								pendingPermissionType = -1;
								break;
							}
							case DialogInterface.BUTTON_POSITIVE:{
								// Request it from the user, then interpret the response in onActivityResult.
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The package scheme takes the user straight to this app's entry
								// in the write settings screen.
								intent.setData(Uri.parse("package:com.mivorio.dev661033.app727779"));
								startActivityForResult(intent, PERMISSION_REQUEST_WRITE_SETTINGS_RESULT);
								break;
							}
							default:{
								// Cancelled
								pendingPermissionGroup = -1;
								pendingPermissionType = -1;
								break;
							}
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionGroup = -1;
						pendingPermissionType = -1;
					}
				}
		);
	}

	private boolean canWriteSettings() {
		boolean result = true;
		// Before API 23 writing system settings needs no runtime grant, so the result stays true;
		// from API 23 Settings.System.canWrite decides.
		if (Build.VERSION.SDK_INT >= 23) {
			// Check whether we can write settings
			result = Settings.System.canWrite(this);
		}
		return result;
	}

    void startTrackInfoLoad(final AudioItem item, final Download result) {
    	// Called with a finished lookup result or with Download.empty(). It clears the task and
    	// the item, then on the main thread removes the progress dialog, fills the trackInfo
    	// fields and shows the info dialog. With a real result, the title gains the stream
    	// description after a blank line, and the Shoutcast text lists status, listeners, peak,
    	// maximum and bitrate, one per line. Otherwise only the title and description are set.
    	// Artist, album and year are always emptied here, so those sections stay hidden.
    	trackInfoTask = null;
    	trackInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					removeDialog(AUTOPLAY_FALLBACK_DIALOG_ID);

					if (result != null && result != Download.empty()) {
						String sep = System.getProperty("line.separator");
						String title;
						if (result.getDescription().length() > 0) {
							title = item.title + sep + sep + result.getDescription();
						} else {
							title = item.title;
						}
						trackInfoTitle = title;
						// Details for Shoutcast stream
						String note = "";
						// A non-zero streamStatus is shown as online, zero as offline.
						note += getString(
								result.streamStatus != 0
										? R.string.metadata_status_online
										: R.string.metadata_status_offline
						);
						note += sep;
						note += getString(
								R.string.metadata_current_listeners,
								result.currentListeners, result.uniqueListeners
						);
						note += sep;
						note += getString(
								R.string.metadata_peak_listeners,
								result.peakListeners
						);
						note += sep;
						note += getString(
								R.string.metadata_max_listeners,
								result.maxListeners
						);
						note += sep;
						note += getString(
								R.string.metadata_bitrate,
								result.bitrate
						);

						trackInfoShoutcast = note;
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

					showDialog(TRACK_INFO_DIALOG_ID);

					isNewStatus(item.uri);
				}
			});
		}
    }

	private boolean isNewStatus(String status) {
		// True for a non-null uri that differs from lastBadHtml. A null uri never counts as new.
		return (null != status  &&  !status.equals(lastBadHtml));
	}

    @Override
    protected Dialog onCreateDialog(int id) {
		// Managed dialogs. TRACK_INFO inflates the info layout and keeps it in trackInfoView for
		// onPrepareDialog. AUTOPLAY_FALLBACK is an indeterminate progress spinner whose cancel
		// stops the running lookup.
		Dialog dialog;

		switch (id) {
		case TRACK_INFO_DIALOG_ID: {
            	// Get the layout inflater
            	LayoutInflater inflater = LayoutInflater.from(this);

            	// Inflate the layout from XML
            	trackInfoView =
            	    inflater.inflate(R.layout.audio_track_info, null);

            	// Create the AlertDialog
            	android.support.v7.app.AlertDialog.Builder builder =
            	    new android.support.v7.app.AlertDialog.Builder(this);
            	// Set the dialog title and layout view
            	dialog =
            	    builder.setTitle(R.string.track_info_dialog_title)
            	           .setView(trackInfoView)
            	    	   .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
    				              public void onClick(DialogInterface dialog, int id) {
    				            	  // Closing with OK or cancelling clears showingTrackInfo, so
    				            	  // the dialog is not restored after the next rotation.
    				            	  showingTrackInfo = false;
    				              }
    	    	       })
    	    	       .setOnCancelListener(
	    	    	    	    new DialogInterface.OnCancelListener() {
	    	    	    	        public void onCancel(DialogInterface dialog) {
	    		      				showingTrackInfo = false;
	    	    	    	        }
	    	    	    	    }
    	    	       )
            	       .create();
		        break;
		}
        case AUTOPLAY_FALLBACK_DIALOG_ID: {
        	ProgressDialog progress = new ProgressDialog(this);
		    progress.setMessage(getString(R.string.getting_track_info));
		    progress.setIndeterminate(true);
		    progress.setOnCancelListener(
		    	new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						// Clearing trackInfoItem as well makes a completion that was already
						// posted to the handler fail its trackInfoItem check and do nothing.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
				    		trackInfoTask = null;
							trackInfoItem = null;
					        removeDialog(AUTOPLAY_FALLBACK_DIALOG_ID);
						}
					}
		    	}
     		);
		    dialog = progress;
			break;
        }
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
    	// Called each time a managed dialog is shown. For the info dialog it copies the trackInfo
    	// fields into the view; for the progress dialog it starts the lookup suited to the item.
    	super.onPrepareDialog(id, dialog);

		switch (id) {
		case TRACK_INFO_DIALOG_ID:
	    	if (showingTrackInfo && trackInfoView != null) {
		    	TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
		    	if (title != null) {
		    		if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
		    			title.setText(trackInfoTitle);
		    		} else {
		    			title.setText(getString(R.string.track_has_no_title));
		    		}
		    	}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
		    	TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// Every section follows the same pattern: its heading, rule line and text are
				// shown together when the value is non-empty, and hidden together otherwise.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
		    		if (artistText != null) {
		    			artistText.setText(trackInfoArtist);
	    				artistText.setVisibility(View.VISIBLE);
		    		}
		    	} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
		    		if (artistText != null) {
		    			artistText.setVisibility(View.GONE);
		    		}
		    	}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
		    	TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
		    		if (albumText != null) {
		    			albumText.setText(trackInfoAlbum);
	    				albumText.setVisibility(View.VISIBLE);
		    		}
		    	} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
		    		if (albumText != null) {
		    			albumText.setVisibility(View.GONE);
		    		}
		    	}

		    	View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
		    	TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
		    		if (yearText != null) {
		    			yearText.setText(trackInfoYear);
	    				yearText.setVisibility(View.VISIBLE);
		    		}
		    	} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
		    		if (yearText != null) {
		    			yearText.setVisibility(View.GONE);
		    		}
		    	}

		    	View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
		    	TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
		    		if (shoutcastText != null) {
		    			shoutcastText.setText(trackInfoShoutcast);
	    				shoutcastText.setVisibility(View.VISIBLE);
		    		}
		    	} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
		    		if (shoutcastText != null) {
		    			shoutcastText.setVisibility(View.GONE);
		    		}
		    	}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
		    	TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
		    		if (descriptionText != null) {
		    			descriptionText.setText(trackInfoDescription);
	    				descriptionText.setVisibility(View.VISIBLE);
			    		final ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
			    		if (scroller != null) {
			    			// Restore scroller location
			    			scroller.post(new Runnable() {
			    				public void run() {
			    					scroller.scrollTo(0, trackInfoScrollY);
			    				}
			    			});
			    		}
		    		}
		    	} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
		    		if (descriptionText != null) {
		    			descriptionText.setVisibility(View.GONE);
		    		}
				}
	    	}
			break;
		case AUTOPLAY_FALLBACK_DIALOG_ID: {
			// Start fetching info for the selected item
			final AudioItem item = trackInfoItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (isNewStatus(item.uri)) {
						// Fetch everything we can about this shoutcast station
						trackInfoItem = item;
						MetadataExtractorTask.Listener streamListener =
								new MetadataExtractorTask.Listener() {
				    				// An interrupted lookup clears the task and the item, then
				    				// removes the spinner on the main thread without opening the
				    				// info dialog.
				    				public void onInfoLoadInterrupted() {
							    		trackInfoTask = null;
							    		trackInfoItem = null;

							    		if (handler != null) {
							    			handler.post( new Runnable() {
								    			public void run() {
							    					removeDialog(AUTOPLAY_FALLBACK_DIALOG_ID);
							    				}
							    			});
							    		}
				    				}
				    				public void onInfoLoadComplete(final Download result) {
					    				if (handler != null) {
					    					handler.post(
					    							new Runnable() {
							    				        public void run() {
							    				        	// trackInfoItem is null once the user has cancelled
							    				        	// the spinner, so a late result is dropped. Unlike
							    				        	// the general listener, this one leaves removing the
							    				        	// spinner to startTrackInfoLoad.
							    				        	if (trackInfoItem != null) {
							    							    startTrackInfoLoad(item, result);
							    				    		}
							    				        }
							    				    }
					    					);
						    			}
					    			}
						    	};
						StreamInfoTask streamTask = new StreamInfoTask(streamListener);
						trackInfoTask = streamTask;
						streamTask.execute(new String[]{item.uri});
						return;
					}
					// Use or re-use the old result
					startTrackInfoLoad(item, Download.empty());
					return;
				}

				// Look for information for a local or remote resource
				trackInfoItem = item;
		        MetadataExtractorTask.Listener listener =
		    		    new MetadataExtractorTask.Listener() {
				    		public void onInfoLoadInterrupted() {
					    		trackInfoTask = null;
					    		trackInfoItem = null;

					    		if (handler != null) {
					    			handler.post( new Runnable() {
						    			public void run() {
	    									removeDialog(AUTOPLAY_FALLBACK_DIALOG_ID);
			    				    	}
						    		});
					    		}
				    		}
				    		public void onInfoLoadComplete(final Download result) {
			    				if (handler != null) {
			    					handler.post(
			    							new Runnable() {
					    				        public void run() {
	    									        // The spinner is removed before the null check, so a
	    									        // result that arrives after a cancel still clears
	    									        // any spinner left on screen.
	    									        removeDialog(AUTOPLAY_FALLBACK_DIALOG_ID);
	    									        if (trackInfoItem != null) {
													    startTrackInfoLoad(item, result);
					    				    		}
					    				        }
					    				    }
			    					);
			    				}
			    			}
		    		};

				// Open the asset file before handing it to the background task
		    	if (item.isAsset()) {
		    		AssetInfoTask assetTask = new AssetInfoTask(listener);
		    		trackInfoTask = assetTask;

					try {
						String assetFile = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						// Assets live under the playlist folder: folder "Audio301097"
						// and url "a.mp3" give "Audio301097/a.mp3". A null or empty
						// folder uses the url alone.
						String path = folder != null && !"".equals(folder) ? folder + "/" + assetFile : assetFile;

						// The asset is opened on the main thread and the background task receives
						// only the descriptor.
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						trackInfoItem = null;

						if (handler != null) {
			    			handler.post( new Runnable() {
			    				public void run() {
			    			        // Show whatever information is immediately available without loading
			    					startTrackInfoLoad(item, Download.empty());
			    				}
			    			});
		    			}
		    			return;
					}
				}
		    	// Remote and local resources other than assets are looked up by uri on a
		    	// background task.
		    	RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
		    	trackInfoTask = remoteTask;
		    	remoteTask.execute(new String[]{item.uri});
				return;
			}
			// Nothing to do
			if (handler != null) {
    			// With no item to look up, the spinner that was just shown is removed again on the
    			// next main-thread turn.
    			handler.post( new Runnable() {
    				public void run() {
						// Flush the progress dialog
						removeDialog(AUTOPLAY_FALLBACK_DIALOG_ID);
    			    }
    			});
			}
			break;
		}
		default:
			break;
		}
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Check which request we're responding to
		if (requestCode == PERMISSION_REQUEST_WRITE_SETTINGS_RESULT) {
			if (canWriteSettings()) {
				if (pendingPermissionGroup != -1 && pendingPermissionType != -1) {
					requestRingtonePermission(pendingPermissionGroup, pendingPermissionType);
				}
			} else {
				// Not allowed to write settings
				pendingPermissionGroup = -1;
				pendingPermissionType = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/*
	 * Telephony management
	 */
	private boolean isPhoneCapable() {
		// A phone is assumed when no TelephonyManager is available. The result is false only when
		// the device reports PHONE_TYPE_NONE.
		boolean capable = true;
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

		if (null != manager) {
			// No phone radio on this device
			if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				capable = false;
			}
		}
		return capable;
	}

	/*
	 * Hand the selected track to the ringtone service
	 */
	private void setAsRingtone(int rowIndex, int ringtoneType) {
		// Checks, in order: external storage mounted, playlist present, valid row, not a live
		// stream, and phone hardware when the type is ringtone. Each failure shows a toast and
		// stops. Otherwise SetRingtoneService receives the item, the playlist folder and the
		// RingtoneManager type, and its answer comes back as a local broadcast.
		if (!isExternalStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem item;
		if (playlist.isValidIndex(rowIndex)) {
			item = playlist.getItem(rowIndex);
		} else {
			item = null;
		}
		if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
		if (item.type.isLiveStream()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}
		if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}
		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.mivorio.dev661033.app727779.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.mivorio.dev661033.app727779.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.mivorio.dev661033.app727779.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		startService(intent);
	}

	/**
	 * Maps a RingtoneManager type to the display name used in the error toasts. Any type other
	 * than ringtone, notification or alarm throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		if (ringtoneType != RingtoneManager.TYPE_ALARM) {
			switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			default:
				throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
			}
		}
		return getString(R.string.alarm_sound);
	}

	private static boolean isExternalStorageMounted() {
		// True only in the MEDIA_MOUNTED state, so read-only or missing storage both count as not
		// mounted.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/*
	 * Build the share text for a track: title (artist, album, year) and URL
	 */
	private String describeItem(AudioItem item) {
		// Builds "title (artist, album, year)" from whichever parts are present, adds a space and
		// the uri when includesUrl is true, and wraps the result in listening_to. For example,
		// title "Blue", artist "Ann", no album and year "1999" give "Blue (Ann, 1999)". With no
		// title the uri alone is used; with neither, listening_to gets an empty string.
		String message = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					String details = title + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum) {
							details = details + ", " + album;
						}
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (hasAlbum) {
						details = details + album;
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (hasYear) {
						details = details + year;
					}
					title = details + ")";
				}
				message = item.includesUrl() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					message = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, message);
	}

	/*
	 * Service broadcast messaging
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev661033.app727779.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev661033.app727779.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/*
	 * Hand a newly loaded or expanded playlist to the playback service
	 */
	private void attachPlaylistToService(Playlist newPlaylist) {
		// Gives a newly loaded or expanded list to the service while keeping the track it is
		// playing. Both callers assign the new list to the playlist field first, so the isEqualTo
		// check below compares the service's list with the new one. If the service has no list,
		// the new one is simply handed over.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkState();

				// When isEqualTo holds, the new playlist keeps its own current index.
				if (!servicePlaylist.isEqualTo(playlist)) {
					// A service list with a different identity belongs to another playlist, so the
					// service keeps it untouched.
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's index is kept if it still points at the item being played.
					// Otherwise the current item is looked up in the new list, by item first and
					// then by uri; for example, an item that ends up at row 5 after expansion
					// gives index 5. An index that stays -1 or falls out of range leaves the new
					// list's own index.
					int indexInUse = servicePlaylist.getCurrentIndex();
					if (indexInUse == -1 || !AudioItem.areSame(servicePlaylist.getItem(indexInUse), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							indexInUse = newPlaylist.indexOf(current);
							if (indexInUse == -1) {
								// Match by URL
								indexInUse = newPlaylist.indexOfUri(current.uri);
							}
						} else {
							indexInUse = -1;
						}
					}
					if (newPlaylist.isValidIndex(indexInUse)) {
						newPlaylist.setCurrentIndex(indexInUse);
					}
				}
				// The new list takes the service's playback state, so the rows show the right
				// playing or paused marker.
				newPlaylist.state = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

	/**
	 * Handles the manager's results. LOADED and EXPANDED both replace the playlist with the
	 * manager's static copy, reapply the saved modes, reattach it to the service and refresh the
	 * list. Only LOADED saves it again and refreshes the player row, and only EXPANDED stops the
	 * spinner. NOT_LOADED starts an expansion instead.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev661033.app727779.Audio301097.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before the field is replaced, so it compares the service's list with
				// the old playlist: true when the service has no list or plays the same one.
				boolean serviceIsOn = (null != audioService)
						&& (null == audioService.getPlaylist() || audioService.getPlaylist().isSamePlaylist(playlist));

				// Pick up latest modes from preferences
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlayMode playMode = getPlaylistMode();

				Playlist cached = Audio301097_PlaylistManager.getPlaylist();
				if (cached != null) {
					playlist = cached;

					playlist.repeatMode = repeatMode;
					playlist.playMode = playMode;

					attachPlaylistToService(playlist);

					// Move new objects to the adapter
					refreshPlaylistView();
					updateShuffleButton(getPlaylistMode());
					updateRepeatButton(getRepeatMode());

					// The freshly loaded list is saved back through the manager, with the modes
					// just reapplied to it.
					savePlaylist();

					if (serviceIsOn) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}

					// Update any UI if applicable
					refreshPlayerUi();
					if (audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinkHandler != null) {
							blinkHandler.stop();
						}
					}
				}
			} else if ("com.mivorio.dev661033.app727779.Audio301097.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Ask the playlist to be expanded in the background directly
				expandPlaylist();
			} else if ("com.mivorio.dev661033.app727779.Audio301097.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Use the expanded playlist
				boolean serviceIsOn = (null != audioService)
						&& (null == audioService.getPlaylist() || audioService.getPlaylist().isSamePlaylist(playlist));

				// Pick up latest modes from preferences
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlayMode playMode = getPlaylistMode();

				Playlist cached = Audio301097_PlaylistManager.getPlaylist();
				if (cached != null) {
					playlist = cached;

					playlist.repeatMode = repeatMode;
					playlist.playMode = playMode;

					attachPlaylistToService(playlist);

					// Update any UI if applicable
					refreshPlaylistView();
					updateShuffleButton(getPlaylistMode());
					updateRepeatButton(getRepeatMode());

					if (serviceIsOn) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
                }
				stopRefreshAnimation();
			} else if ("com.mivorio.dev661033.app727779.Audio301097.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Playlist saved; nothing to do
			} else if ("com.mivorio.dev661033.app727779.Audio301097.PlaylistManager.broadcast.ERROR".equals(action)) {
				String actString = intent.getStringExtra("com.mivorio.dev661033.app727779.PlaylistManager.extra.STATUS");
				if (actString != null) {
					// valueOf throws if STATUS is not the name of a PlaylistStatus. Only an
					// expansion error changes the UI, by stopping the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(actString);
					switch (status) {
					case ERROR_SAVING:
						break;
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

	/*
	 * Animation control methods
	 */
	private void startRefreshAnimation() {
		// When the menu item exists, its icon is replaced with the progress layout. Otherwise only
		// the request is recorded, for onCreateOptionsMenu to act on.
		if (refreshMenuItem == null) {
			// Play the animation once the button exists
			startProgressWhenReady = true;
		} else {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			startProgressWhenReady = false;
		}
	}

	private void stopRefreshAnimation() {
		// Removing the action view brings back the item's normal icon; the pending request is
		// cleared in both cases.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		startProgressWhenReady = false;
	}


	/*
	 * UI event handlers
	 */
	@Override
	public void onClick(View v) {
		if (null == v)
			return;

		int id = v.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				// Play hands the service this activity's playlist and starts at its current index,
				// or at 0 when there is no playlist.
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;
				Intent serviceIntent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
				serviceIntent.putExtra("com.mivorio.dev661033.app727779.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
				serviceIntent.putExtra("com.mivorio.dev661033.app727779.extra.PLAYER_TYPE", 0);
				startService(serviceIntent);

				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
		    	Intent serviceIntent = new Intent(audioService.getPauseAction(),
						null, this, audioService.getClass());
		    	startService(serviceIntent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent serviceIntent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(serviceIntent);
			}
		} else if (id == R.id.prev) {
			// We can move through the list even when a track isn't actually playing
			if (isPlayingCurrentPlaylist()) {
				Intent serviceIntent = new Intent(audioService.getPreviousAction(),
						null, this, audioService.getClass());
				startService(serviceIntent);
			} else if (null != playlist) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			// We can move through the list even when a track isn't actually playing
			if (isPlayingCurrentPlaylist()) {
				startService(new Intent(audioService.getNextAction(),
						null, this, audioService.getClass()));
			} else if (null != playlist) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// Toggles between SEQUENTIAL and SHUFFLE, and announces the new state with a toast.
			if (getPlaylistMode() == Playlist.PlayMode.SEQUENTIAL) {
    	        setPlaylistMode(Playlist.PlayMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
    	        setPlaylistMode(Playlist.PlayMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, one step per tap, each
			// step announced with a toast.
			switch (getRepeatMode()) {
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

	/*
	 * State management helper methods
	 */
	private void refreshPlayerUi() {
		// Looks the seek bar up again on every call, which also restores the field cleared in
		// onStop. Without a seek bar the method does nothing.
		if (null == (seekBar = (SeekBar) findViewById(R.id.seekbar)))
			return;

		// With no service, or a service playing another list, the row is reset to a disabled bar,
		// 0:00 times, the no-track title and a blinking time.
		if (null == audioService || !isPlayingCurrentPlaylist()) {
			// Nothing is being shown; reset the display
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			startTitleBlink();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
	        	adapter.notifyDataSetChanged();
			}
		} else {
			seekBar.setEnabled(true);
			if (audioService.hasTrack()) {
				// Set up the seek bar control
				seekBar.setMax(audioService.getDuration());
				// The title is taken from the service only when no view is cached, no text was
				// set, or the no-track text is shown, so a broadcast title is not overwritten.
				if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
					setTrackTitle(audioService.getTitle());
				}
				// Set the progress on the seek bar and current time.
				int seekPosition = audioService.getPosition();
				// The service reports -1 while the stream is not ready, which is shown as 0:00 at
				// progress 0.
				if (seekPosition != -1) {
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				} else {
					// Position not available because stream is not ready
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
				// Show the maximum time
				int duration = audioService.getDuration();
				if (duration != -1) {
					setTotalTimeText(TimeFormatter.format(duration));
				} else {
					setTotalTimeText("0:00");
				}

				// While playing, progressRunnable takes over updating the bar once a second.
				if (audioService.isPlaying()) {
					// Keep running
					seekBar.postDelayed(progressRunnable, 1000);
				}
			} else {
				seekBar.setProgress(0);
			}

			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// We're only interested in user-originated seek bar moves
					if (fromUser && null != audioService) {
						if (isPlayingCurrentPlaylist()) {
							audioService.seekTo(progress);
						}
						setCurrentTimeText(TimeFormatter.format(progress));
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {}
			});
			// Alternate Play/Pause button set
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Ticks once a second while the service plays, moving the seek bar and the time text. It stops
	 * re-posting itself when playback stops, the service is gone or seekBar has been cleared.
	 */
	private Runnable progressRunnable = new Runnable() {
		public void run() {
			// Refresh tick for the progress bar
			if (audioService != null && seekBar != null) {
				int position = audioService.getPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressRunnable, 1000);
				}
			}
		}
	};

	/*
	 * Ask the playlist manager service to load the saved playlist
	 */
	private void loadPlaylist(long maxAgeMillis) {
		// Asks the manager to load the saved file, passing maxAgeMillis as the age limit.
		// PlaylistManagerReceiver handles the LOADED and NOT_LOADED replies, and the latter starts
		// an expansion.
		Intent intent = new Intent("com.mivorio.dev661033.app727779.Audio301097.PlaylistManager.action.LOAD", null, this, Audio301097_PlaylistManager.class);

		intent.putExtra("com.mivorio.dev661033.app727779.PlaylistManager.extra.FILENAME", "Audio301097_playlist.json");
		intent.putExtra("com.mivorio.dev661033.app727779.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

		// Start the service
		startService(intent);
	}

	/*
	 * Transmit the playlist to the playlist manager service for serialisation
	 */
	private void savePlaylist() {
    	// The playlist reaches the manager through its static setPlaylist rather than through the
    	// intent, and it is set before the service is started. The intent carries only the file
    	// name.
    	Intent intent = new Intent("com.mivorio.dev661033.app727779.Audio301097.PlaylistManager.action.SAVE", null, this, Audio301097_PlaylistManager.class);

    	intent.putExtra("com.mivorio.dev661033.app727779.PlaylistManager.extra.FILENAME", "Audio301097_playlist.json");

		// Push the latest playlist from here back to the manager
		Audio301097_PlaylistManager.setPlaylist(playlist);

		startService(intent);
	}

	/*
	 * Ensure only one button at a time is visible depending on play state
	 */
	private void updatePlayPauseButtons(boolean playing) {
		// Exactly one of play and pause is visible. Pause shows only when playing is requested and
		// the service plays this playlist.
		playing = playing && isPlayingCurrentPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void updateShuffleButton(Playlist.PlayMode playMode) {
		// SEQUENTIAL and unknown modes reset the icon and use the dimmed accent colour. SHUFFLE
		// keeps the icon and uses the full toolbar colour.
		ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			switch (playMode) {
			case SEQUENTIAL:
				imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				// An unselected mode
				imageButton.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				// A selected mode
				imageButton.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				// An unselected mode
				imageButton.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	private void updateRepeatButton(Playlist.RepeatMode repeatMode) {
		// OFF uses the plain repeat icon in the dimmed accent colour. ONE_TRACK uses the
		// repeat-one icon and ALL_TRACKS the plain icon, both in the full toolbar colour.
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			switch (repeatMode) {
			case OFF:
				// An unselected mode
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				// A selected mode
				imageView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
				imageView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				// An unselected mode
				imageView.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/*
	 * UI methods for messages and status text
	 */
	 private void showMessage(String newMessage) {
		// Empty or null messages are ignored. Otherwise the shared toast gets the new text and is
		// shown again.
		if (newMessage != null && newMessage.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(newMessage);
				toast.show();
			}
		}
	}

	private void setTotalTimeText(String timeString) {
		// Like setCurrentTimeText, the view is looked up on first use and cached. Nothing is
		// written while the controls are not inflated.
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeString);
		}
	}

	private void setCurrentTimeText(String timeString) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeString);
		}
	}

	/**
	 * The last title text set, kept even when no view exists. It is saved across rotation and
	 * compared with the no-track text to decide whether a title may be overwritten.
	 */
	private String statusText;
	private void setTrackTitle(String newTitle) {
		statusText = newTitle;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(newTitle);
		}
	}

	private void startTitleBlink() {
		// The blink starts only once currentTimeView has been looked up, and the view is made
		// visible as it starts.
		if (blinkHandler != null && currentTimeView != null) {
			blinkHandler.start();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Each tick flips the current-time view between visible and invisible, using titleBlinkVisible
	 * to remember which comes next.
	 */
	private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {
		public void run() {
			if (currentTimeView != null) {
				if (titleBlinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				titleBlinkVisible = !titleBlinkVisible;
			}
		}
	});

	/*
	 * True if the cache service has a file at the given cache path
	 */
	private boolean cachedFileExists(String path) {
		// Resolves the cache name to a path through the cache service and checks the disk. The
		// result is false without a bound service or with a null or empty name.
		return cacheService != null && path != null && path.length() > 0
				&& new File(cacheService.getItemPath(path)).exists();
	}


	/*
	 * Service connection management
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		// The binder wraps a reference to the service. On connect, the cache service selects its
		// data file and folds CACHE_MERGE_FILE into it.
		@Override
		public void onServiceConnected(final ComponentName className, final IBinder binder) {
			// Unpack the service reference
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheServiceBound = true;
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.mergeAndDelete(CACHE_MERGE_FILE);
		}

		@Override
		public void onServiceDisconnected(final ComponentName className) {
			// Only the flag and metadataTask are cleared on disconnect, so the next onStart binds
			// again.
			cacheServiceBound = false;
			metadataTask = null;
		}
	};

	private ServiceConnection audioConnection = new ServiceConnection() {
		// On connect, the player row is refreshed, the blink stops for a paused track of this
		// playlist, and the playlists are reconciled. Any pending track is then played and the
		// mode indicators repainted.
		@Override
		public void onServiceConnected(final ComponentName className, final IBinder binder) {
			// Unpack the service reference
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;

			refreshPlayerUi();

			// We might have left this track paused
			if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinkHandler != null) {
					blinkHandler.stop();
				}
			}

			/*
		     * Reconnect this list activity with the service which might be playing here.
		     */
			if (playlist != null && null != audioService) {
				Playlist restored = audioService.getPlaylist();
				// A non-empty service list with the same identity replaces the activity's own
				// list, so both share one cursor and one state. A service with no list or an empty
				// list receives the activity's list. A different non-empty list is left as it is.
				if (restored != null && restored.size() != 0) {
					if (playlist.isSamePlaylist(restored)) {
						// Playlist is still the same
						playlist = restored;
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(restored);
						}
					}
				} else {
					// Give the service our playlist
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
				}

				// The pending track from the launch intent wins over the default first-track
				// request, and both are cleared once used.
				if (pendingTrackIndex >= 0) {
					playTrackAt(pendingTrackIndex);
					pendingTrackIndex = -1;
					startPlaybackPending = false;
				} else if (startPlaybackPending) {
					playTrackAt(0);
					startPlaybackPending = false;
				}
			}

			updateShuffleButton(getPlaylistMode());
			updateRepeatButton(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(final ComponentName className) {
			serviceBound = false;
		}
	};

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
		}
	}

	/**
	 * Updates the player row from the service's broadcasts. Broadcasts are ignored unless the
	 * service is playing this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			// Ignore unless the service is playing our playlist
			String action = intent.getAction();
			if (isPlayingCurrentPlaylist()) {
		    	if ("com.mivorio.dev661033.app727779.broadcast.STATE_CHANGED".equals(action)) {
					String stateStr = intent.getStringExtra("com.mivorio.dev661033.app727779.extra.STATE");
					intent.getIntExtra("com.mivorio.dev661033.app727779.extra.PLAYER_TYPE", 0);
					// valueOf expects the name of a PlaybackState constant in STATE.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
					switch (state) {
					case Preparing:
						// Preparing shows the new title, switches to the pause button, resets the
						// bar to 0:00 and starts the blink.
						if (audioService != null) {
							setTrackTitle(audioService.getTitle());
						}
						updatePlayPauseButtons(true);
						startTitleBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Playing:
						// Update bar and text
						refreshPlayerUi();
						updatePlayPauseButtons(true);
						startTitleBlink();
						break;
					case Paused:
						// Paused keeps the time visible and still, because the blink is stopped.
						updatePlayPauseButtons(false);
						if (blinkHandler != null) {
							blinkHandler.stop();
						}
						break;
					case Stopped:
						// Stopped resets the bar and times. The title is blanked unless it already
						// shows the no-track text.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						startTitleBlink();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					default:
						break;
					}
					// Repaint any icons
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					// Every state change repaints the rows, so the playing marker follows the
					// service.
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
		    	} else if ("com.mivorio.dev661033.app727779.broadcast.POSITION_CHANGED".equals(action)) {
		    		if (seekBar != null) {
			    		// The position extra defaults to 0 when it is missing.
			    		int position = intent.getIntExtra("com.mivorio.dev661033.app727779.extra.SEEK_POSITION", 0);
				    	seekBar.setProgress(position);
			    		setCurrentTimeText(TimeFormatter.format(position));
		    		}
		    	} else if ("com.mivorio.dev661033.app727779.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String text = intent.getStringExtra("com.mivorio.dev661033.app727779.extra.NOW_PLAYING_TEXT");
					// An empty text becomes the no-track text. A new title sent while the player
					// is stopped is blanked unless the no-track text is showing.
					if (text == null || text.length() == 0) {
						text = getString(R.string.no_track);
					} else {
						if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
								&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
							// Titles from a stopped player are not shown
							text = "";
						}
					}
					setTrackTitle(text);
		    	} else if ("com.mivorio.dev661033.app727779.broadcast.TRACK_CHANGED".equals(action)) {
		        } else if ("com.mivorio.dev661033.app727779.broadcast.ERROR".equals(action)) {
					String text = intent.getStringExtra("com.mivorio.dev661033.app727779.extra.ERROR_MESSAGE");
					// The service's error message replaces the title; a missing message leaves the
					// title as it is.
					if (text != null) {
						setTrackTitle(text);
					}
		    	}
			}
		}
	}

	/*
	 * Brings the cache state of the playlist's tracks up to date on a background thread
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio301097 activity;

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// Nothing is repainted after a cancel or when no record changed.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        		if (adapter != null) {
        			adapter.notifyDataSetChanged();
        		}
			}
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist current = activity.playlist;
			boolean cacheChanged = false;

			if (current != null && activity.cacheService != null) {
				// caching says whether cached files count at all; downloading says whether queued
				// downloads are resumed.
				boolean caching = CacheSettings.isEnabled();
				boolean downloading = CacheSettings.isResumeQueuedEnabled();

				if (activity.audioService != null) {
					// Only when the service plays this playlist can one of its rows be the current
					// track. Otherwise AudioItem.empty() stands in as the item to compare against.
					boolean mayBeActive = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

					AudioItem currentItem = mayBeActive ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int count = activity.playlist.size();
					cacheChanged = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							boolean isCurrentTrack = item.isSameTrack(currentItem);
							if (activity.cacheService.isItemPresent(url)) {
								CacheItem cache = activity.cacheService.getCacheItem(url);
								// A record flagged as cached loses the flag when caching is off or
								// its file is gone. A DOWNLOADED record gains the flag if its file
								// exists, and otherwise drops back to NONE.
								if (cache.cached) {
									if (!(caching && activity.cachedFileExists(cache.fileName))) {
										activity.cacheService.setItemFlag(url, false);
										cacheChanged = true;
									}
								} else if (cache.state == CacheItem.CacheState.DOWNLOADED) {
									if (caching && activity.cachedFileExists(cache.fileName)) {
										activity.cacheService.setItemFlag(url, true);
									} else {
										// The file has been flushed
										activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
									}
									cacheChanged = true;
								}
								CacheItem.CacheState state = cache.state;

								// State comes from the CacheItem fetched above. Queued items are
								// downloaded again when resuming is enabled, and PLAYING or
								// STREAMING records on rows that are not the current track become
								// STOPPED.
								if (downloading && state == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										activity.cacheService.download(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!mayBeActive || !isCurrentTrack)) {
									// No longer being played
									activity.cacheService.setItemState(url, CacheItem.CacheState.STOPPED);
									cacheChanged = true;
								}
							}
							// The current track is marked STREAMING or PLAYING while it plays, and
							// PAUSED while it is paused. In any other player state its record is
							// left unchanged.
							if (mayBeActive && isCurrentTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setItemState(url, CacheItem.CacheState.STREAMING);
									} else {
										activity.cacheService.setItemState(url, CacheItem.CacheState.PLAYING);
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									activity.cacheService.setItemState(url, CacheItem.CacheState.PAUSED);
								}
								cacheChanged = true;
							}
						}
					}
				} else {
					// Without a bound player only the cached flag and DOWNLOADED records are
					// reconciled, by the same rules as above.
					int count = activity.playlist.size();
					cacheChanged = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							if (activity.cacheService.isItemPresent(url)) {
								CacheItem cache = activity.cacheService.getCacheItem(url);
								if (cache.cached) {
									if (caching && activity.cachedFileExists(cache.fileName)) {
										continue;
									}
									activity.cacheService.setItemFlag(url, false);
								} else {
									if (cache.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (caching && activity.cachedFileExists(cache.fileName)) {
										activity.cacheService.setItemFlag(url, true);
									} else {
										// The file has been flushed
										activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
									}
								}
								cacheChanged = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}

			return cacheChanged;
		}

		@Override
		protected final void onCancelled() {
		}
	}

	/**
	 * Request code for the WRITE_SETTINGS screen, checked in onActivityResult. It must not equal
	 * the ringtone modes 1 to 3, which are used as permission request codes.
	 */
	private static final int PERMISSION_REQUEST_WRITE_SETTINGS_RESULT = 50;
	// Ringtone modes, also used as permission request codes
	private static final int RINGTONE_MODE_RINGTONE = 1;
	private static final int RINGTONE_MODE_NOTIFICATION = 2;
	private static final int RINGTONE_MODE_ALARM = 3;
	private static final String AUDIO_ACTIVITY_PREFERENCE_FILE =
			"com.mivorio.dev661033.app727779.AudioActivity";
	private static final String CACHE_MERGE_FILE = "Audio301097_cache.dat";
	/**
	 * Ids for the managed dialogs used by showDialog, onCreateDialog and onPrepareDialog.
	 */
	private static final int TRACK_INFO_DIALOG_ID = 2;
	private static final int AUTOPLAY_FALLBACK_DIALOG_ID = 3;
	/**
	 * Context menu group ids name the action, while each entry's item id carries the row index.
	 */
	private static final int AUDIO_CONTEXT_MENU_GROUP_RINGTONE = 1;
	private static final int AUDIO_CONTEXT_MENU_GROUP_NOTIFICATION = 2;
	private static final int AUDIO_CONTEXT_MENU_GROUP_ALARM = 3;
	private static final int AUDIO_CONTEXT_MENU_GROUP_SHARE = 4;
	private static final int AUDIO_CONTEXT_MENU_GROUP_INFO = 6;
	private static final int AUDIO_CONTEXT_MENU_GROUP_CACHE = 11;
	private static final int AUDIO_CONTEXT_MENU_GROUP_ENQUEUE_FOR_DOWNLOAD = 12;
	private static final int AUDIO_CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int AUDIO_CONTEXT_MENU_GROUP_PLAY = 14;
	private static final int AUDIO_CONTEXT_MENU_GROUP_PLAY_UNCACHED = 15;
	private static final int AUDIO_CONTEXT_MENU_GROUP_PAUSE = 16;
	private static final int AUDIO_CONTEXT_MENU_GROUP_STOP = 17;
	private static final int AUDIO_CONTEXT_MENU_GROUP_RESTART_PLAY_FROM_START = 18;
	private static final int AUDIO_CONTEXT_MENU_GROUP_FLUSH_FROM_CACHE = 19;
	/**
	 * Launch intent extras: the track to auto-play on first creation, and a notification marker.
	 */
	private static final String KEY_AUTO_PLAY_TRACK = "AutoPlayTrack";
	private static final String KEY_FROM_NOTIFICATION = "fromNotification";
}
