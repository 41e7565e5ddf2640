/*
 * Shows a playlist of audio tracks in a RecyclerView with play, pause, previous, next, shuffle and
 * repeat controls and a seek bar, and drives playback by binding to AudioService and sending it
 * intents. onStart binds the audio and cache services and registers three local broadcast
 * receivers, and onStop undoes each of these. The playlist is either built at once from resource
 * arrays or, when expandable, loaded or expanded by Audio247554_PlaylistManager, which passes it
 * back through a shared static slot and a broadcast that PlaylistManagerReceiver handles. Shuffle
 * and repeat modes are kept in SharedPreferences and pushed to both the local playlist and the
 * service's playlist, while hasActivePlaylist gates the player UI so the controls reflect the
 * service only when it plays this list. Context menu entries set system sounds through
 * SetRingtoneService after permission prompts, share a track, manage cached downloads, or open a
 * track info dialog that background tasks fill.
 */
package com.mivorio.dev661033.app727779;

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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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

public class Audio247554 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean sEnabled = true;
	/**
	 * Static, so one checker is shared by every instance of this activity; isParentReachable asks
	 * it about the "material" parent.
	 */
	private static MivorioActivity.ParentChecker parentNavigator = new MivorioActivity.ParentChecker();
	/**
	 * Background colour from the toolbar swatch, applied to the music controls layout in
	 * onToolbarSwatchReady when the swatch is not -1.
	 */
	private int controlsBackgroundColor;
	/**
	 * Last text given to setTrackTitle, kept even when the title view is absent; saved as
	 * "StatusText" and compared against the no_track string to decide whether a later update may
	 * overwrite the title.
	 */
	private String statusText;
	/**
	 * Taken from the binder's service reference in onServiceConnected; null before the first
	 * connection and after onDestroy, so every use is null-checked.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * True between the cache service connection callback and onStop or a disconnect; onStart binds
	 * again only while it is false.
	 */
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	private SearchTask searchTask;
	private View trackInfoView;
	/**
	 * Scroll offset of the track info dialog; saved and restored across recreation and reset to 0
	 * whenever new info is shown, so a fresh dialog opens at the top.
	 */
	int trackInfoScrollY;
	/**
	 * The six trackInfo strings are what dialog 2 displays; onPrepareDialog hides any section
	 * whose string is null or empty.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched for progress dialog 3; saved as "GettingTrackInfo", and a
	 * restored non-null value makes onCreate treat track info as pending.
	 */
	AudioItem pendingItem;
	/**
	 * Background fetch feeding the info dialog; cancelled when dialog 3 is cancelled and in
	 * onDestroy.
	 */
	InfoLoadTask trackInfoTask;
	/**
	 * Saved and restored across recreation; isNewStatus treats a live item whose uri equals this
	 * value as not new, so its info dialog shows without starting a StreamInfoTask.
	 */
	volatile String lastBad7Html;
	/**
	 * True when the playlist comes from Audio247554_PlaylistManager rather than being built
	 * directly; then onStop saves it and onRestart may reload or expand it.
	 */
	private boolean playlistIsExpandable;
	/**
	 * Read by the service connection and by refreshPlaylistView to start track 0 once, and cleared
	 * after use so later reconnections do not replay.
	 */
	private boolean autoPlayFirstTrack;
	/**
	 * Set true when the activity is handing over a non-configuration instance and reset on each
	 * onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	/**
	 * Remembers a request to show the refresh spinner made before the refresh menu item exists;
	 * onCreateOptionsMenu consumes it.
	 */
	private boolean startProgressWhenActionReady;
	/**
	 * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; true only for
	 * expandable playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog is meant to be visible; cleared by its OK button or by
	 * cancelling it, and saved so the dialog state survives recreation.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private AudioCacheClient cacheClient;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Passed to ShareUtils.getStationName to build fallback share text when no track text is
	 * available.
	 */
	int currentTrackIndex = -1;
	/**
	 * Together with pendingSoundItem, holds the requested sound kind (1 ringtone, 2 notification,
	 * 3 alarm) and playlist index while a permission prompt is open; -1 in both means nothing is
	 * pending.
	 */
	private int pendingSoundType = -1;
	private int pendingSoundItem = -1;
	/**
	 * Re-read from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * A single Toast reused by showToast, so a new message replaces the visible one instead of
	 * queuing behind it.
	 */
	private Toast toast = null;
	/**
	 * Tint for the play, pause, prev, next and time controls; applyToolbarColors replaces this
	 * default from the theme or the toolbar swatch.
	 */
	private int controlColor = -536870913;
	private int inactiveControlColor = -536870913;
	/**
	 * serviceBinding marks a bind request still waiting for its callback, so onStart does not bind
	 * twice; onStop clears both flags after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Feature switches for the context menu; the ringtone, notification and alarm entries start
	 * off and share starts on.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareActionEnabled = true;
	/**
	 * Flipped on each blink tick so the current time label alternates between shown and hidden.
	 */
	private boolean timeVisible = false;
	/**
	 * Created with the activity, so runnables posted from task callbacks run on the thread that
	 * created it, where dialogs may be touched.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation read at the end of onCreate.
	 */
	private int displayRotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none, and it is
	 * consumed once, either on service connection or in refreshPlaylistView.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Reconciles this activity's playlist with the service's on connection and then starts any
	 * requested auto-play.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder is a ServiceBinder holding a reference to the service; its get() may
			// yield null, which is why the checks below test audioService again.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			refreshPlaybackUi();
			// Resumes the blinking time label when the service is already paused on this list.
			if (audioService != null && hasActivePlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startTimeBlink();
			}
			// Only when both sides exist: a non-empty service list that isSameAs ours replaces our
			// instance so both share one object, an empty or missing one receives ours, and a
			// different non-empty list is left alone.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// The service has no usable list, so ours is installed with retries reset and
					// auto-play off.
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
				}
				// An explicit auto-play index wins over autoPlayFirstTrack; both flags are cleared
				// so a later reconnect does not start playback again.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirstTrack = false;
				} else if (autoPlayFirstTrack) {
					playTrack(0);
					autoPlayFirstTrack = false;
				}
			}
			// Refreshes the shuffle and repeat icons now that the service's modes can serve as
			// fallbacks.
			updateModeIcons();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};
	/**
	 * Connection for the cache service; it is bound in onStart and unbound in onStop.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheServiceBound = true;
			// Selects "audio_cache.dat" as the current file and merges in and deletes the
			// per-activity "Audio247554_cache.dat" file.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio247554_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			// The cache client is dropped with the connection.
			cacheClient = null;
		}
	};
	// Toggles the current time label while playback is paused
	private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Visibility 0 shows the label and 4 hides it while keeping its space, so the controls
			// row does not shift on each tick.
			if (timeCurrentView != null) {
				if (timeVisible) {
					timeCurrentView.setVisibility(0);
				} else {
					timeCurrentView.setVisibility(4);
				}
				timeVisible = !timeVisible;
			}
		}
	});
	/**
	 * Polls the service once per second to move the seek bar and current time label; it reposts
	 * itself only while the service reports playing, so a pause ends the chain.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					// A position of -1 means none is available; the label then reads 0:00.
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(formatTime(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(Audio247554.this.progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Asks the shared checker whether the "material" parent can be reached from this activity.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentNavigator.isReachable(this, "material");
	}

	/**
	 * Names of the classes treated as parents, read from a resource array.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(com.mivorio.dev661033.app727779.R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(com.mivorio.dev661033.app727779.R.string.Audio247554_activity_title);
	}

	@Override
	protected void setContentView() {
		setContentView(com.mivorio.dev661033.app727779.R.layout.audio_main);
	}

	/**
	 * Inflates the controls, wires the buttons, restores saved state and then either builds the
	 * playlist at once or leaves loading to the playlist manager, whose result arrives later by
	 * broadcast.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(com.mivorio.dev661033.app727779.R.string.Audio247554_activity_title);
		// The controls are inflated from a stub; an inflated id of -1 (View.NO_ID) lets the
		// inflated layout keep its own id, and visibility 8 hides the stub when nothing was
		// inflated.
		ViewStub localViewStub = (ViewStub) findViewById(com.mivorio.dev661033.app727779.R.id.music_controls);
		if (localViewStub != null) {
			localViewStub.setLayoutResource(com.mivorio.dev661033.app727779.R.layout.music_controls);
			localViewStub.setInflatedId(-1);
			if (localViewStub.inflate() == null) {
				localViewStub.setVisibility(8);
			}
		}
		// Play and pause are kept in fields because updatePlayButtons swaps their visibility
		// later; the other buttons need only a click listener.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(com.mivorio.dev661033.app727779.R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(com.mivorio.dev661033.app727779.R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton localImageButton1 = (ImageButton) findViewById(com.mivorio.dev661033.app727779.R.id.prev);
		if (localImageButton1 != null) {
			localImageButton1.setOnClickListener(this);
		}
		ImageButton localImageButton2 = (ImageButton) findViewById(com.mivorio.dev661033.app727779.R.id.next);
		if (localImageButton2 != null) {
			localImageButton2.setOnClickListener(this);
		}
		ImageButton localImageButton3 = (ImageButton) findViewById(com.mivorio.dev661033.app727779.R.id.indicator_shuffle);
		if (localImageButton3 != null) {
			localImageButton3.setOnClickListener(this);
		}
		ImageButton localImageButton4 = (ImageButton) findViewById(com.mivorio.dev661033.app727779.R.id.indicator_repeat);
		if (localImageButton4 != null) {
			localImageButton4.setOnClickListener(this);
		}
		recyclerView = (RecyclerView) findViewById(com.mivorio.dev661033.app727779.R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		boolean trackInfoPending;
		// trackInfoPending becomes true when the dialog was showing or an info fetch was in
		// flight; it makes the playlist load below use a maximum age of 0.
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBad7Html = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				trackInfoPending = true;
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
				setTrackTitle(statusText);
			}
			startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}
		Intent localIntent = getIntent();
		if (savedInstanceState == null && localIntent != null) {
			autoPlayTrack = localIntent.getIntExtra("AutoPlayTrack", -1);
			localIntent.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirstTrack = false;
		// The manager is not busy, so this activity decides how the playlist is produced: loaded
		// or expanded for expandable lists, built directly otherwise.
		if (!Audio247554_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistIsExpandable = Playlist.isExpandable(this, com.mivorio.dev661033.app727779.R.array.Audio247554_track_types,
					com.mivorio.dev661033.app727779.R.array.Audio247554_track_files);
			if (playlistIsExpandable) {
				needRefreshAction = true;
				// Maximum cache age passed to the manager: 86400000 ms is 24 hours, and 0 is
				// passed instead while track info is shown or pending.
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
			} else {
				// Builds the playlist synchronously from four resource arrays, with the same id
				// that expandPlaylist uses and the modes from getPlaylistMode and getRepeatMode.
				Playlist.Builder builder = new Playlist.Builder(this);
				builder.id = "Audio247554/playlist_6";
				Playlist.PlaylistBuilder trackBuilder = builder.withTracks(this, com.mivorio.dev661033.app727779.R.array.Audio247554_track_files,
						com.mivorio.dev661033.app727779.R.array.Audio247554_track_titles,
						com.mivorio.dev661033.app727779.R.array.Audio247554_track_descriptions,
						com.mivorio.dev661033.app727779.R.array.Audio247554_track_types);
				trackBuilder.createMode = Playlist.PlaylistCreateMode.AUTOMATIC;
				trackBuilder.playMode = getPlaylistMode();
				trackBuilder.repeatMode = getRepeatMode();
				trackBuilder.activityClassName = getClass().getName();
				playlist = trackBuilder.build();
				refreshPlaylistView();
			}
		} else {
			// The manager is still working, so the playlist will come through
			// PlaylistManagerReceiver; the flags are recomputed only on a fresh start because
			// saved state already restored them.
			if (savedInstanceState == null) {
				needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this, com.mivorio.dev661033.app727779.R.array.Audio247554_track_types,
						com.mivorio.dev661033.app727779.R.array.Audio247554_track_files);
			}
			// Shows the refresh spinner while an expansion runs; if the menu is not built yet the
			// request is deferred.
			if (Audio247554_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}
		// Value 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys change music volume
		// while this activity is in front.
		setVolumeControlStream(3);
		AdManager.load(this, (LinearLayout) findViewById(com.mivorio.dev661033.app727779.R.id.contentAdLayout));
		// Rotation of the default display, read through the "window" system service.
		Display localDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
		if (localDisplay != null) {
			displayRotation = localDisplay.getRotation();
		}
		// -1 asks applyToolbarColors to take the control colour from the toolbar theme.
		applyToolbarColors(-1);
	}

	/**
	 * Tints the player controls: -1 means derive the colour from the toolbar theme, any other
	 * value is used as is.
	 */
	private void applyToolbarColors(int color) {
		// An opaque white passed in is also -1 as an int, so it falls back to the theme colour; if
		// the theme attribute is missing, controlColor keeps its earlier value.
		if (color == -1) {
			int themeRes = ThemeUtils.getAttributeResourceId(this, com.mivorio.dev661033.app727779.R.attr.toolbar_theme);
			if (themeRes != 0) {
				controlColor = ThemeUtils.getControlColor(ThemeUtils.getThemedContext(this, themeRes));
			}
		} else {
			controlColor = color;
		}
		// inactiveControlColor starts equal to controlColor and becomes the theme's accent colour
		// when a toolbar theme exists; only the shuffle and repeat indicators use it.
		inactiveControlColor = controlColor;
		int toolbarTheme = ThemeUtils.getAttributeResourceId(this, com.mivorio.dev661033.app727779.R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			inactiveControlColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), controlColor);
		}
		// SRC_IN keeps each icon's shape and replaces its colour with the tint.
		ImageView playView = (ImageView) findViewById(com.mivorio.dev661033.app727779.R.id.play);
		if (playView != null) {
			playView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(com.mivorio.dev661033.app727779.R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView) findViewById(com.mivorio.dev661033.app727779.R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(controlColor);
		}
		TextView currentView = (TextView) findViewById(com.mivorio.dev661033.app727779.R.id.time_current);
		if (currentView != null) {
			currentView.setTextColor(controlColor);
		}
		ImageView prevView = (ImageView) findViewById(com.mivorio.dev661033.app727779.R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextView = (ImageView) findViewById(com.mivorio.dev661033.app727779.R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleView = (ImageView) findViewById(com.mivorio.dev661033.app727779.R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(inactiveControlColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatView = (ImageView) findViewById(com.mivorio.dev661033.app727779.R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(inactiveControlColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalView = (TextView) findViewById(com.mivorio.dev661033.app727779.R.id.time_total);
		if (totalView != null) {
			totalView.setTextColor(controlColor);
		}
	}

	/**
	 * Receives colours picked for the toolbar; a background of -1 means none was picked, leaving
	 * the controls background unchanged, while the text colour is always passed on.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarBackgroundColor, int textColor) {
		if (toolbarBackgroundColor != -1) {
			controlsBackgroundColor = toolbarBackgroundColor;
			LinearLayout controlsLayout = (LinearLayout) findViewById(com.mivorio.dev661033.app727779.R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(controlsBackgroundColor);
			}
		}
		applyToolbarColors(textColor);
	}

	/**
	 * Lower-cases "Audio" and appends "_event", giving "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Binds both services and registers the local receivers; each step is guarded so an onStart
	 * after onStop binds and registers again without doubling up.
	 */
	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		// serviceBinding stops a second bind while the first is still waiting for its callback.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent startIntent = new Intent("com.mivorio.dev661033.app727779.audio.action.START", null, this,
					AudioService.class);
			startIntent.putExtra("com.mivorio.dev661033.app727779.extra.PLAYER_TYPE", 0);
			// Flag 1 is Context.BIND_AUTO_CREATE, so binding creates the service if needed; the
			// START action and player type 0 travel in the intent.
			bindService(startIntent, audioServiceConnection, 1);
		}
		if (!cacheServiceBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, 1);
		}
		// Receivers are created only when null; onStop unregisters and nulls each one so the next
		// onStart registers fresh ones.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app727779.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev661033.app727779.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev661033.app727779.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev661033.app727779.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev661033.app727779.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app727779.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev661033.app727779.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app727779.Audio247554.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev661033.app727779.Audio247554.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev661033.app727779.Audio247554.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev661033.app727779.Audio247554.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev661033.app727779.Audio247554.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		// Runs before the service connection callback, so until then the UI usually shows the
		// no-track state.
		refreshPlaybackUi();
	}

	/**
	 * Only for expandable lists: asks the manager for its last status, expands again after an
	 * earlier expansion, or reloads with a 24-hour maximum age after a save; other statuses do
	 * nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistIsExpandable) {
			AdManager.refresh();
			PlaylistStatus localPlaylistStatus = Audio247554_PlaylistManager.readStatus(this);
			if (localPlaylistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (localPlaylistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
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
	 * Saves the scroll position and playback cursor on every pause so restoreListPosition can
	 * return to them.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();
		// Reset here; set again only when a non-configuration instance is handed over.
		retainingInstance = false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.load(this, (LinearLayout) findViewById(com.mivorio.dev661033.app727779.R.id.contentAdLayout));
	}

	/**
	 * Saves the playlist, cancels the search task, unbinds both services and unregisters every
	 * receiver, mirroring onStart.
	 */
	@Override
	public void onStop() {
		super.onStop();
		// Saving is skipped while the manager is itself saving or expanding, so this save does not
		// overlap that work.
		if (playlistIsExpandable && !Audio247554_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistFile();
		}
		if (searchTask != null) {
			searchTask.cancel(true);
			searchTask = null;
		}
		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Clearing the cached title and seek bar views forces fresh lookups; a null title view
		// also lets refreshPlaybackUi take the service's title again.
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
	}

	/**
	 * Cancels any running info fetch and drops the pending item and service reference.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Stores the dialog, info and refresh flags so onCreate can rebuild the same state.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBad7Html);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read live only while the dialog is shown; otherwise no offset is
		// written and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(com.mivorio.dev661033.app727779.R.id.scrollview);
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
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Builds an empty playlist with this activity's id and modes, hands it to the manager through
	 * its shared static slot, and asks the manager to fill it from the resource arrays.
	 */
	private void expandPlaylist() {
		Intent localIntent = new Intent("com.mivorio.dev661033.app727779.Audio247554.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio247554_PlaylistManager.class);
		Playlist.Builder builder = new Playlist.Builder(this);
		builder.id = "Audio247554/playlist_6";
		builder.createMode = Playlist.PlaylistCreateMode.AUTOMATIC;
		builder.playMode = getPlaylistMode();
		builder.repeatMode = getRepeatMode();
		builder.activityClassName = getClass().getName();
		Audio247554_PlaylistManager.setSharedPlaylist(builder.build());
		localIntent.putExtra("com.mivorio.dev661033.app727779.PlaylistManager.extra.FILES_RES_ID",
				com.mivorio.dev661033.app727779.R.array.Audio247554_track_files);
		localIntent.putExtra("com.mivorio.dev661033.app727779.PlaylistManager.extra.TITLES_RES_ID",
				com.mivorio.dev661033.app727779.R.array.Audio247554_track_titles);
		localIntent.putExtra("com.mivorio.dev661033.app727779.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				com.mivorio.dev661033.app727779.R.array.Audio247554_track_descriptions);
		localIntent.putExtra("com.mivorio.dev661033.app727779.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				com.mivorio.dev661033.app727779.R.array.Audio247554_track_types);
		localIntent.putExtra("com.mivorio.dev661033.app727779.PlaylistManager.extra.FILENAME", "Audio247554_playlist.json");
		// The manager is asked to save the expanded playlist to the JSON file.
		localIntent.putExtra("com.mivorio.dev661033.app727779.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(localIntent);
		// The spinner is hidden again on PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
		showRefreshProgress();
	}

	/**
	 * Binds the current playlist to the list, restores the scroll position and then consumes any
	 * pending auto-play request.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		// The first call creates the adapter with this activity as its click and context menu
		// listener; later calls only swap the playlist.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					com.mivorio.dev661033.app727779.R.layout.audio_list_row_audio247554));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean sameList = playlist.isSameAs(audioService.getPlaylist());
				// Auto-play starts when the service is active, or when it is paused on a different
				// list; for example autoPlayTrack 2 with the service paused on this same list
				// plays nothing, but the request is still cleared.
				if (audioService.isActive() || audioService.isPaused() && !sameList) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				// Without a pending index or autoPlayFirstTrack there is nothing to start, and the
				// flag is left as it is.
				if (!autoPlayFirstTrack) {
					return;
				}
				boolean sameList = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isActive() || audioService.isPaused() && !sameList) {
					playTrack(0);
				}
			}
			autoPlayFirstTrack = false;
		}
	}

	/**
	 * Negative positions are ignored; any other position starts that track.
	 */
	@Override
	public final void onItemSelected(int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Moves the local cursor, then, if the adapter has an item there and the service is known,
	 * hands the playlist to the service and starts the play action.
	 */
	private void playTrack(int position) {
		// The cursor moves even when no play request follows.
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
		// Both an adapter item at this position and a service reference are needed; otherwise
		// nothing is sent.
		if ((adapter != null ? (AudioItem) adapter.getItem(position) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoPlay(false);
			// The chosen position goes in the TRACK_INDEX extra. The retryCount field is reset to
			// 0 on every hand-over in this class.
			Intent localIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			localIntent.putExtra("com.mivorio.dev661033.app727779.extra.TRACK_INDEX", position);
			startService(localIntent);
			// Nulling the title view makes refreshPlaybackUi look it up again and take the
			// service's title.
			trackTitleView = null;
			// If not bound, binding with the play intent lets onServiceConnected refresh the UI
			// once connected.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(localIntent, audioServiceConnection, 1);
				return;
			}
			refreshPlaybackUi();
		}
	}

	/**
	 * Mode 0 is MODE_PRIVATE; this named file holds the shuffle and repeat modes, separate from
	 * the activity file used for the list position.
	 */
	private SharedPreferences getAppPrefs() {
		return getSharedPreferences("com.mivorio.dev661033.app727779.AudioActivity", 0);
	}

	/**
	 * Applies a repeat mode to the service and the local playlist, updates the icon, stores the
	 * mode name and shows the optional message.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		SharedPreferences localSharedPreferences = getAppPrefs();
		if (localSharedPreferences != null) {
			SharedPreferences.Editor localEditor = localSharedPreferences.edit();
			if (localEditor != null) {
				localEditor.putString("REPEAT_MODE", repeatMode.name());
				localEditor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Applies a play mode to the local and service playlists, updates the icon, stores the mode
	 * name and shows the optional message.
	 */
	private void setPlaylistMode(Playlist.PlayMode playMode, String message) {
		if (playlist != null) {
			playlist.playMode = playMode;
			// When the local list is the service's own object, as after onServiceConnected adopts
			// it, this shuffle already reorders the service's list as well.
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
			// The service's list is reshuffled only when there is no local list or its order
			// differs from the local one.
			if (playMode == Playlist.PlayMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIcon(playMode);
		SharedPreferences localSharedPreferences = getAppPrefs();
		if (localSharedPreferences != null) {
			SharedPreferences.Editor localEditor = localSharedPreferences.edit();
			if (localEditor != null) {
				localEditor.putString("PLAYLIST_MODE", playMode.name());
				localEditor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Returns the stored repeat mode; loadSavedRepeatMode falls back to OFF whenever the
	 * preferences exist, so the playlist, service and OFF fallbacks here apply only when they do
	 * not.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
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

	private Playlist.PlayMode getPlaylistMode() {
		Playlist.PlayMode playMode = loadSavedPlaylistMode();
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
	 * Enum valueOf on the stored name throws IllegalArgumentException if the name matches no
	 * RepeatMode constant.
	 */
	private Playlist.RepeatMode loadSavedRepeatMode() {
		SharedPreferences localSharedPreferences = getAppPrefs();
		return localSharedPreferences != null
				? Playlist.RepeatMode.valueOf(localSharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
				: null;
	}

	/**
	 * Same scheme as loadSavedRepeatMode, defaulting to SEQUENTIAL.
	 */
	private Playlist.PlayMode loadSavedPlaylistMode() {
		SharedPreferences localSharedPreferences = getAppPrefs();
		return localSharedPreferences != null
				? Playlist.PlayMode.valueOf(localSharedPreferences.getString("PLAYLIST_MODE", Playlist.PlayMode.SEQUENTIAL.name()))
				: null;
	}

	/**
	 * Scrolls to the index stored by saveListPosition in the activity's private preferences, or to
	 * 0 when none is stored.
	 */
	private void restoreListPosition() {
		SharedPreferences localSharedPreferences = getPreferences(0);
		if (localSharedPreferences != null) {
			int listIndex = localSharedPreferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Stores the first fully visible row, plus the playlist's state name and current index when a
	 * playlist exists.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible, for example on an empty list, so 0 is stored
			// instead.
			if (firstVisible == -1) {
				firstVisible = 0;
			}
			SharedPreferences localSharedPreferences = getPreferences(0);
			if (localSharedPreferences != null) {
				SharedPreferences.Editor localEditor = localSharedPreferences.edit();
				if (localEditor != null) {
					localEditor.putInt("listIndex", firstVisible);
					if (playlist != null) {
						localEditor.putString("playerState", playlist.state.name());
						localEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					localEditor.commit();
				}
			}
		}
	}

	/**
	 * Builds the options menu: share becomes an always-shown action when enabled, and the refresh
	 * item is kept only for expandable lists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater localMenuInflater = getMenuInflater();
		localMenuInflater.inflate(com.mivorio.dev661033.app727779.R.menu.audio_list_options_menu, menu);
		if (shareActionEnabled) {
			MenuItem shareItem = menu.findItem(com.mivorio.dev661033.app727779.R.id.share);
			if (shareItem != null) {
				// 2 is MenuItem.SHOW_AS_ACTION_ALWAYS, placing share on the toolbar.
				shareItem.setShowAsAction(2);
				if (shareItem != null) {
					shareItem.setShowAsAction(2);
					shareItem.setIcon(com.mivorio.dev661033.app727779.R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(com.mivorio.dev661033.app727779.R.id.share);
		}
		// The refresh item is remembered so showRefreshProgress can swap a spinner into it; a
		// deferred spinner request is applied now.
		if (needRefreshAction) {
			refreshItem = menu.findItem(com.mivorio.dev661033.app727779.R.id.refresh);
			if (startProgressWhenActionReady) {
				showRefreshProgress();
			}
		} else {
			refreshItem = null;
			menu.removeItem(com.mivorio.dev661033.app727779.R.id.refresh);
		}
		return super.onCreateOptionsMenu(localMenuInflater, menu, false);
	}

	/**
	 * Checks the submenu entries that match the current shuffle and repeat modes each time the
	 * menu is shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(com.mivorio.dev661033.app727779.R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleMenu = shuffleItem.getSubMenu();
			if (shuffleMenu != null) {
				// Any mode other than SEQUENTIAL checks the shuffle-on entry.
				MenuItem checkedItem = shuffleMenu.findItem(getPlaylistMode() == Playlist.PlayMode.SEQUENTIAL
						? com.mivorio.dev661033.app727779.R.id.shuffle_mode_off
						: com.mivorio.dev661033.app727779.R.id.shuffle_mode_on);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(com.mivorio.dev661033.app727779.R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatMenu = repeatItem.getSubMenu();
			if (repeatMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int itemId = com.mivorio.dev661033.app727779.R.id.repeat_mode_off;
				// ONE_TRACK and ALL_TRACKS map to their entries; every other mode leaves the
				// repeat-off entry checked.
				switch (repeatMode) {
					case ONE_TRACK:
						itemId = com.mivorio.dev661033.app727779.R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = com.mivorio.dev661033.app727779.R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem checkedItem = repeatMenu.findItem(itemId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handles the options menu; the shuffle entries return false after applying the mode, so those
	 * items also reach super.onOptionsItemSelected.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
			// This entry only shows the no_current_track message.
			case com.mivorio.dev661033.app727779.R.id.goto_current_track:
				Toast.makeText(this, com.mivorio.dev661033.app727779.R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case com.mivorio.dev661033.app727779.R.id.refresh:
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case com.mivorio.dev661033.app727779.R.id.repeat_mode_all:
				// Each repeat entry needs a playlist; without one it is left unhandled.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case com.mivorio.dev661033.app727779.R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case com.mivorio.dev661033.app727779.R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			// Share text is taken from the service's track when it has one, otherwise from the
			// local playlist's current item, and as a last resort from the station name.
			case com.mivorio.dev661033.app727779.R.id.share: {
				String shareText = "";
				// The service's title is used unless it is empty or equals the no_track string,
				// and a remote item's uri is appended after a space.
				if (audioService != null && audioService.hasTrack()) {
					String trackTitle = audioService.getTrackTitle();
					if (trackTitle != null && trackTitle.length() > 0
							&& !trackTitle.equals(getString(com.mivorio.dev661033.app727779.R.string.no_track))) {
						shareText = getString(com.mivorio.dev661033.app727779.R.string.listening_to, trackTitle);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (shareText.length() > 0) {
							shareText = shareText + " ";
						}
						shareText = shareText + currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareText = buildListeningText(playlist.getCurrentItem());
				}
				// An empty text falls back to the listening_to string built with the station name
				// for currentTrackIndex.
				String listeningTo = shareText.length() == 0
						? getString(com.mivorio.dev661033.app727779.R.string.listening_to,
						ShareUtils.getStationName(this, currentTrackIndex)) : shareText;
				Intent intent = new Intent("android.intent.action.SEND");
				intent.setType("text/plain");
				intent.putExtra("android.intent.extra.TEXT", listeningTo);
				startActivity(intent);
				handled = true;
				break;
			}
			case com.mivorio.dev661033.app727779.R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.PlayMode.SEQUENTIAL, null);
				handled = false;
				break;
			case com.mivorio.dev661033.app727779.R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.PlayMode.SHUFFLE, null);
				handled = false;
				break;
			// Sends the stop action to the service when it is known; the item counts as handled
			// either way.
			case com.mivorio.dev661033.app727779.R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			default:
				handled = false;
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * True only when the service is known and its playlist isSameAs the local one; most player UI
	 * updates depend on this.
	 */
	private boolean hasActivePlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Builds a track's context menu; each entry's item id is the list position and its group id
	 * names the action, which onContextItemSelected decodes.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				// Group 6 opens the track info dialog, while groups 1 to 4 below are ringtone,
				// notification sound, alarm sound and share.
				menu.add(6, position, 0, com.mivorio.dev661033.app727779.R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(com.mivorio.dev661033.app727779.R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs a device with telephony.
			if (ringtoneEnabled && isPhoneDevice()) {
				menu.add(1, position, 0, com.mivorio.dev661033.app727779.R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, position, 0, com.mivorio.dev661033.app727779.R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, 0, com.mivorio.dev661033.app727779.R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, 0, com.mivorio.dev661033.app727779.R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Decodes a context menu choice: the group id picks the action and the item id is the playlist
	 * position.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// An item id of -1 carries no position and goes to the superclass.
		if (itemId != -1) {
			int groupId = item.getGroupId();
			// Any group other than 6 is an action on the track; group 6 starts the info fetch.
			if (groupId != 6) {
				Intent intent = null;
				boolean changed = false;
				switch (groupId) {
					case 1:
						if (ringtoneEnabled) {
							// Changing system sounds first needs the write-settings permission;
							// without it a rationale leads to the system settings screen.
							if (canWriteSettings()) {
								setRingtoneWithPermission(1, itemId);
								break;
							}
							showWriteSettingsRationale(1, itemId);
						}
						break;
					case 2:
						if (notificationEnabled) {
							if (canWriteSettings()) {
								setRingtoneWithPermission(2, itemId);
								break;
							}
							showWriteSettingsRationale(2, itemId);
						}
						break;
					case 3:
						if (alarmEnabled) {
							if (canWriteSettings()) {
								setRingtoneWithPermission(3, itemId);
								break;
							}
							showWriteSettingsRationale(3, itemId);
						}
						break;
					// Shares the chosen track's text, or shows an error when the item or the
					// playlist is missing.
					case 4:
						if (shareEnabled) {
							if (this.playlist != null) {
								AudioItem selectedItem = this.playlist.getItem(itemId);
								if (selectedItem != null) {
									String text = buildListeningText(selectedItem);
									String shareText = text.length() == 0
											? getString(com.mivorio.dev661033.app727779.R.string.listening_to,
											ShareUtils.getStationName(this, this.currentTrackIndex)) : text;
									intent = new Intent("android.intent.action.SEND");
									intent.setType("text/plain");
									intent.putExtra("android.intent.extra.TEXT", shareText);
								} else {
									Toast.makeText(this,
											com.mivorio.dev661033.app727779.R.string.error_could_not_get_selected_item,
											Toast.LENGTH_LONG).show();
								}
							} else {
								Toast.makeText(this, com.mivorio.dev661033.app727779.R.string.error_no_playlist, Toast.LENGTH_LONG)
										.show();
							}
							if (intent != null) {
								startActivity(intent);
							}
						}
						break;
					default:
						switch (groupId) {
							// Groups 11 to 19 act on downloads, the cache and playback of the
							// chosen position.
							case 11:
								if (this.playlist != null) {
									AudioItem selectedItem = this.playlist.getItem(itemId);
									if (selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLive()) {
										// A fresh request code keeps this PendingIntent apart from
										// earlier ones, since PendingIntents with equal intents
										// and request codes are treated as one.
										int requestCode = IdGenerator.next();
										Playlist currentPlaylist = this.playlist;
										String title = selectedItem.title;
										Intent playIntent = new Intent("com.mivorio.dev661033.app727779.audio.action.PLAY",
												null, this, AudioService.class);
										playIntent.putExtra("com.mivorio.dev661033.app727779.extra.TRACK_INDEX", itemId);
										playIntent.putExtra("com.mivorio.dev661033.app727779.extra.PLAYER_TYPE", 0);
										if (currentPlaylist != null) {
											playIntent.putExtra("com.mivorio.dev661033.app727779.extra.PLAYLIST_ID", currentPlaylist.id);
										}
										playIntent.putExtra("com.mivorio.dev661033.app727779.extra.PLAYLIST_MANAGER_PREFIX",
												Audio247554_PlaylistManager.getActionPrefix());
										if (title != null && !title.isEmpty()) {
											playIntent.putExtra("com.mivorio.dev661033.app727779.extra.TITLE", title);
										}
										Intent loadIntent = Audio247554_PlaylistManager.createLoadIntent(this,
												"Audio247554_playlist.json");
										// A second PendingIntent, carrying a load intent for the
										// playlist file, travels with the play request.
										playIntent.putExtra("com.mivorio.dev661033.app727779.extra.PLAYLIST_LOAD_INTENT",
												PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
										PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
										if (service != null) {
											// With the cache service bound the download is queued
											// directly; otherwise an intent starts the service to
											// download and auto-play.
											if (audioCacheService != null) {
												audioCacheService.enqueueDownload(selectedItem.uri, false, true, service);
											} else {
												Intent downloadIntent = new Intent("com.mivorio.dev661033.app727779.AudioCache.action.DOWNLOAD",
														null, getApplicationContext(), AudioCacheService.class);
												downloadIntent.putExtra("com.mivorio.dev661033.app727779.extra.FROM_URI",
														selectedItem.uri);
												downloadIntent.putExtra("com.mivorio.dev661033.app727779.extra.AUTOPLAY", true);
												downloadIntent.putExtra("com.mivorio.dev661033.app727779.extra.AUTOPLAY_INTENT",
														service);
												startService(downloadIntent);
											}
											getEventName();
											getActivityTitleForAnalytics();
										} else {
											Toast.makeText(this,
													com.mivorio.dev661033.app727779.R.string.error_unable_to_start_audio_service,
													Toast.LENGTH_LONG).show();
										}
									}
								}
								break;
							// Downloads a remote, non-live item without playing it.
							case 12:
								if (this.playlist != null) {
									AudioItem selectedItem = this.playlist.getItem(itemId);
									if (selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLive()) {
										if (audioCacheService != null) {
											audioCacheService.download(selectedItem.uri);
										} else {
											Intent downloadIntent = new Intent("com.mivorio.dev661033.app727779.AudioCache.action.DOWNLOAD",
													null, getApplicationContext(), AudioCacheService.class);
											downloadIntent.putExtra("com.mivorio.dev661033.app727779.extra.FROM_URI",
													selectedItem.uri);
											downloadIntent.putExtra("com.mivorio.dev661033.app727779.extra.AUTOPLAY", false);
											startService(downloadIntent);
										}
									}
								}
								break;
							// Cancels a download only through a bound cache service; nothing
							// happens otherwise.
							case 13:
								if (this.playlist != null && audioCacheService != null) {
									AudioItem selectedItem = this.playlist.getItem(itemId);
									if (selectedItem != null) {
										audioCacheService.cancelDownload(selectedItem.uri);
									}
								}
								break;
							// Groups 14 and 15 both start the chosen track.
							case 14:
								playTrack(itemId);
								getEventName();
								getActivityTitleForAnalytics();
								break;
							case 15:
								playTrack(itemId);
								getEventName();
								getActivityTitleForAnalytics();
								break;
							case 16:
								// Pause and stop (groups 16 and 17) apply only when the service
								// plays this list and the index is valid.
								if (audioService != null && this.playlist != null
										&& this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isValidIndex(itemId)) {
									audioService.retryCount = 0;
									audioService.setAutoPlay(false);
									startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
								}
								break;
							case 17:
								if (audioService != null && this.playlist != null
										&& this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isValidIndex(itemId)) {
									audioService.retryCount = 0;
									audioService.setAutoPlay(false);
									startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
								}
								break;
							// Resets a track's position to 0: the player seeks when it plays this
							// list and the index is valid, and the cache's stored position is
							// reset too; rows refresh only when something changed.
							case 18:
								if (audioService != null && this.playlist != null) {
									if (this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isValidIndex(itemId)) {
										audioService.retryCount = 0;
										audioService.setAutoPlay(false);
										audioService.seekTo(0);
										if (audioCacheService != null) {
											audioCacheService.setPlaybackPosition(this.playlist.getUri(itemId), 0);
										}
										changed = true;
									} else if (audioCacheService != null) {
										audioCacheService.setPlaybackPosition(this.playlist.getUri(itemId), 0);
										changed = true;
									}
									if (changed) {
										RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
										if (adapter != null) {
											adapter.notifyDataSetChanged();
										}
									}
								}
								break;
							// Deletes the cached file directly when the cache service is bound,
							// otherwise through a DELETE intent.
							case 19:
								if (this.playlist != null) {
									AudioItem selectedItem = this.playlist.getItem(itemId);
									if (selectedItem != null) {
										if (audioCacheService != null) {
											audioCacheService.deleteCachedFile(selectedItem.uri);
										} else {
											Intent deleteIntent = new Intent("com.mivorio.dev661033.app727779.AudioCache.action.DELETE",
													null, getApplicationContext(), AudioCacheService.class);
											deleteIntent.putExtra("com.mivorio.dev661033.app727779.extra.FROM_URI",
													selectedItem.uri);
											startService(deleteIntent);
										}
									}
								}
								break;
							default:
								return super.onContextItemSelected(item);
						}
						break;
				}
			} else if (this.playlist != null) {
				// Remembers the item and opens progress dialog 3, whose onPrepareDialog starts the
				// fetch.
				AudioItem selectedItem = this.playlist.getItem(itemId);
				if (selectedItem != null) {
					pendingItem = selectedItem;
					showDialog(3);
				}
			}
			// Every decoded group reports the item as handled, even when no action ran.
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Sets a system sound once storage permission is granted, otherwise asks for it using the
	 * sound kind as the request code so onRequestPermissionsResult can resume.
	 */
	private void setRingtoneWithPermission(int soundType, int position) {
		this.pendingSoundType = soundType;
		this.pendingSoundItem = position;
		// 0 is PackageManager.PERMISSION_GRANTED, so this branch runs when permission is missing.
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showPermissionRationale(getString(com.mivorio.dev661033.app727779.R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						// -2 is the negative button and -1 the positive one; anything else, like a
						// cancel, drops the pending request.
						switch (which) {
							case -2:
								pendingSoundType = -1;
								pendingSoundItem = -1;
								return;
							case -1:
								ActivityCompat.requestPermissions(Audio247554.this,
										new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingSoundType);
								return;
							default:
								pendingSoundType = -1;
								pendingSoundItem = -1;
								return;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingSoundType = -1;
						pendingSoundItem = -1;
					}
				});
				return;
			}
			// The request code 1, 2 or 3 is the sound kind and maps to a sound type in
			// onRequestPermissionsResult.
			ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, soundType);
			return;
		}
		// Kinds map to RingtoneManager types: 1 to TYPE_RINGTONE (1), 2 to TYPE_NOTIFICATION (2),
		// 3 to TYPE_ALARM (4).
		switch (soundType) {
			case 1:
				setSystemSound(position, 1);
				break;
			case 2:
				setSystemSound(position, 2);
				break;
			case 3:
				setSystemSound(position, 4);
				break;
			default:
				break;
		}
		// The pending values are cleared once the sound has been requested.
		this.pendingSoundType = -1;
		this.pendingSoundItem = -1;
	}

	/**
	 * The same click listener serves both buttons and tells them apart by the button id it
	 * receives.
	 */
	private void showPermissionRationale(String rationaleMessage, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(rationaleMessage).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
	}

	/**
	 * Resumes a storage permission request: request codes 1 to 3 are sound kinds, and a first
	 * result of 0 means granted.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
		switch (requestCode) {
			case 1:
				// The index comes from pendingSoundItem, stored before the request was made.
				if (results.length > 0 && results[0] == 0) {
					setSystemSound(pendingSoundItem, 1);
				}
				break;
			case 2:
				if (results.length > 0 && results[0] == 0) {
					setSystemSound(pendingSoundItem, 2);
				}
				break;
			case 3:
				if (results.length > 0 && results[0] == 0) {
					setSystemSound(pendingSoundItem, 4);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, results);
				break;
		}
		// Cleared on every outcome, including requests passed to the superclass.
		pendingSoundType = -1;
		pendingSoundItem = -1;
	}

	/**
	 * Explains why write-settings access is needed; the positive button opens the system screen
	 * for this package and onActivityResult resumes with request code 50.
	 */
	private void showWriteSettingsRationale(int soundType, int position) {
		this.pendingSoundType = soundType;
		this.pendingSoundItem = position;
		showPermissionRationale(getString(com.mivorio.dev661033.app727779.R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case -2:
						pendingSoundType = -1;
						pendingSoundItem = -1;
						return;
					case -1: {
						// The pending kind and index stay set so onActivityResult can continue
						// after the user returns.
						Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						settingsIntent.setData(Uri.parse("package:com.mivorio.dev661033.app727779"));
						Audio247554.this.startActivityForResult(settingsIntent, 50);
						return;
					}
					default:
						pendingSoundType = -1;
						pendingSoundItem = -1;
						return;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingSoundType = -1;
				pendingSoundItem = -1;
			}
		});
	}

	/**
	 * Before API 23 the permission is granted at install time, so it counts as held.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
	}

	/**
	 * Completes an info fetch: clears the task state and posts the dialog work to the handler,
	 * since task callbacks may arrive off the main thread.
	 */
	void showTrackInfo(final AudioItem audioItem, final Download metadata) {
		trackInfoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					// The progress dialog is removed before the info dialog is shown.
					removeDialog(3);
					fillStreamInfo(audioItem, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewStatus(audioItem.uri);
				}
			});
		}
	}

	/**
	 * True for a non-null uri that differs from lastBad7Html; for example a null uri gives false.
	 */
	private boolean isNewStatus(String uri) {
		return uri != null && !uri.equals(lastBad7Html);
	}

	/**
	 * Builds the managed dialogs: 2 is the track info dialog and 3 the progress dialog shown while
	 * info loads.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2:
				// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
				// can read its scroll offset.
				trackInfoView = LayoutInflater.from(this).inflate(com.mivorio.dev661033.app727779.R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(com.mivorio.dev661033.app727779.R.string.track_info_dialog_title).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialogInterface, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						showingTrackInfo = false;
					}
				}).create();
				break;
			case 3: {
				ProgressDialog localProgressDialog = new ProgressDialog(this);
				dialog = localProgressDialog;
				localProgressDialog.setMessage(getString(com.mivorio.dev661033.app727779.R.string.getting_track_info));
				localProgressDialog.setIndeterminate(true);
				localProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						// Cancelling the progress dialog stops the fetch and drops the dialog so
						// the next request builds a new one.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingItem = null;
							removeDialog(3);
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

	/**
	 * Runs before each showing: dialog 2 is filled from the trackInfo fields, and dialog 3 starts
	 * the fetch for pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(com.mivorio.dev661033.app727779.R.id.title_text);
				if (titleText != null) {
					// An empty title shows the track_has_no_title text instead.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);
					} else {
						titleText.setText(getString(com.mivorio.dev661033.app727779.R.string.track_has_no_title));
					}
				}
				View artistHeading = trackInfoView.findViewById(com.mivorio.dev661033.app727779.R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(com.mivorio.dev661033.app727779.R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(com.mivorio.dev661033.app727779.R.id.artist_text);
				// Each section's heading, rule and text are shown (0) when its value is non-empty
				// and removed with visibility 8 otherwise.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(0);
					}
					if (artistLine != null) {
						artistLine.setVisibility(0);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(0);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(8);
					}
					if (artistLine != null) {
						artistLine.setVisibility(8);
					}
					if (artistText != null) {
						artistText.setVisibility(8);
					}
				}
				View albumHeading = trackInfoView.findViewById(com.mivorio.dev661033.app727779.R.id.album_heading);
				View albumLine = trackInfoView.findViewById(com.mivorio.dev661033.app727779.R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(com.mivorio.dev661033.app727779.R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(0);
					}
					if (albumLine != null) {
						albumLine.setVisibility(0);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(0);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(8);
					}
					if (albumLine != null) {
						albumLine.setVisibility(8);
					}
					if (albumText != null) {
						albumText.setVisibility(8);
					}
				}
				View yearHeading = trackInfoView.findViewById(com.mivorio.dev661033.app727779.R.id.year_heading);
				View yearLine = trackInfoView.findViewById(com.mivorio.dev661033.app727779.R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(com.mivorio.dev661033.app727779.R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(0);
					}
					if (yearLine != null) {
						yearLine.setVisibility(0);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(0);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(8);
					}
					if (yearLine != null) {
						yearLine.setVisibility(8);
					}
					if (yearText != null) {
						yearText.setVisibility(8);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(com.mivorio.dev661033.app727779.R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(com.mivorio.dev661033.app727779.R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(com.mivorio.dev661033.app727779.R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(0);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(0);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(0);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(8);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(8);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(8);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(com.mivorio.dev661033.app727779.R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(com.mivorio.dev661033.app727779.R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(com.mivorio.dev661033.app727779.R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(0);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(0);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(0);
						// The scroll is posted so it runs after layout, when the content height is
						// known.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(com.mivorio.dev661033.app727779.R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
						return;
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(8);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(8);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(8);
					}
				}
				return;
			}
		} else if (id == 3) {
			// Chooses the fetch by item kind: live streams use StreamInfoTask, assets
			// AssetInfoTask and other items RemoteInfoTask.
			final AudioItem audioItem = this.pendingItem;
			if (audioItem != null) {
				if (audioItem.type.isLive()) {
					// A live item whose uri equals lastBad7Html shows with empty metadata instead
					// of being fetched.
					if (isNewStatus(audioItem.uri)) {
						this.pendingItem = audioItem;
						StreamInfoTask.Listener streamListener = new StreamInfoTask.Listener() {
							@Override
							public void onStreamInfoLoaded(Download metadata) {
								showTrackInfo(audioItem, metadata);
							}
						};
						StreamInfoTask streamTask = new StreamInfoTask(streamListener);
						trackInfoTask = streamTask;
						streamTask.execute(new String[]{audioItem.uri});
						return;
					}
					showTrackInfo(audioItem, Download.empty());
					return;
				}
				this.pendingItem = audioItem;
				// Shared listener for asset and remote fetches; it fills the fields and shows
				// dialog 2 on the handler thread.
				InfoLoadTask.TrackInfoListener infoListener = new InfoLoadTask.TrackInfoListener() {
					@Override
					public void onTrackInfoLoaded(final String title, final String artist, final String album, final String year) {
						trackInfoTask = null;
						pendingItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public final void run() {
									removeDialog(3);
									// An empty or missing tag title falls back to the playlist
									// title.
									trackInfoTitle = title != null && title.length() > 0 ? title : audioItem.title;
									trackInfoAlbum = album;
									trackInfoArtist = artist;
									trackInfoYear = year;
									// A blank stream section and the item's own description are
									// used for these kinds.
									trackInfoShoutcast = "";
									trackInfoDescription = audioItem.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(2);
								}
							});
						}
					}
				};
				if (audioItem.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(infoListener);
					trackInfoTask = assetTask;
					try {
						String uri = audioItem.uri;
						String folder = playlist != null ? playlist.folder : null;
						// Asset paths are prefixed with the playlist folder when it is set; for
						// example folder "sounds" and uri "a.mp3" give "sounds/a.mp3", and an
						// empty folder gives "a.mp3".
						String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
						return;
					} catch (IOException localIOException) {
						// If the asset cannot be opened, the dialog still opens with empty
						// metadata.
						localIOException.printStackTrace();
						trackInfoTask = null;
						this.pendingItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public final void run() {
									showTrackInfo(audioItem, Download.empty());
								}
							});
						}
						return;
					}
				}
				// Any other item is read from its uri in the background.
				RemoteInfoTask remoteTask = new RemoteInfoTask(infoListener);
				trackInfoTask = remoteTask;
				remoteTask.execute(new String[]{audioItem.uri});
				return;
			}
			// With no pending item, for example after recreation without one, the progress dialog
			// is removed again.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(3);
					}
				});
			}
		}
	}

	/**
	 * Request code 50 returns from the write-settings screen; if access is now granted, the
	 * pending sound request runs again and may go on to ask for storage permission.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingSoundType != -1 && pendingSoundItem != -1) {
					setRingtoneWithPermission(pendingSoundType, pendingSoundItem);
				}
			} else {
				pendingSoundType = -1;
				pendingSoundItem = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 0 is TelephonyManager.PHONE_TYPE_NONE; a missing manager is treated as a phone.
	 */
	private boolean isPhoneDevice() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
		return telephonyManager == null || telephonyManager.getPhoneType() != 0;
	}

	/**
	 * Checks in order that storage is mounted, a playlist exists, the index is valid, the item is
	 * not live and, for ringtones, the device has telephony, then asks SetRingtoneService to apply
	 * it.
	 */
	private void setSystemSound(int position, int ringtoneType) {
		if (isStorageMounted()) {
			if (playlist != null) {
				AudioItem audioItem;
				if (playlist.isValidIndex(position)) {
					audioItem = playlist.getItem(position);
				} else {
					audioItem = null;
				}
				if (audioItem != null) {
					if (audioItem.type.isLive()) {
						Toast.makeText(this,
								getString(com.mivorio.dev661033.app727779.R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG)
								.show();
						return;
					}
					if (!isPhoneDevice() && ringtoneType == 1) {
						Toast.makeText(this, com.mivorio.dev661033.app727779.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
								.show();
						return;
					}
					// The service receives the item, the playlist folder and the RingtoneManager
					// type.
					Intent localIntent = new Intent(this, SetRingtoneService.class);
					localIntent.putExtra("com.mivorio.dev661033.app727779.SetRingtoneService.AUDIO_ITEM", audioItem);
					localIntent.putExtra("com.mivorio.dev661033.app727779.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					localIntent.putExtra("com.mivorio.dev661033.app727779.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(localIntent);
					return;
				}
				Toast.makeText(this, com.mivorio.dev661033.app727779.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
						.show();
				return;
			}
			Toast.makeText(this, com.mivorio.dev661033.app727779.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this,
				getString(com.mivorio.dev661033.app727779.R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
	}

	/**
	 * Maps 4 to the alarm name, 1 to ringtone and 2 to notification; any other type throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int ringtoneType) {
		if (ringtoneType != 4) {
			switch (ringtoneType) {
				case 1:
					return getString(com.mivorio.dev661033.app727779.R.string.ringtone);
				case 2:
					return getString(com.mivorio.dev661033.app727779.R.string.notification_sound);
				default:
					throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
			}
		}
		return getString(com.mivorio.dev661033.app727779.R.string.alarm_sound);
	}

	/**
	 * "mounted" is Environment.MEDIA_MOUNTED.
	 */
	private static boolean isStorageMounted() {
		return "mounted".equals(Environment.getExternalStorageState());
	}

	/**
	 * Builds listening_to text for an item: the title with any artist, album and year in brackets,
	 * plus the uri for remote items; for example title "Song", artist "A" and year "1999" give
	 * "Song (A, 1999)".
	 */
	private String buildListeningText(AudioItem item) {
		String text = "";
		if (item != null) {
			String songTitle = item.title;
			if (songTitle != null && songTitle.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					String displayTitle = songTitle + " (";
					if (hasArtist) {
						String withArtist = displayTitle + artist;
						displayTitle = hasAlbum ? withArtist + ", " + album : withArtist;
						if (hasYear) {
							displayTitle = displayTitle + ", " + year;
						}
					} else if (hasAlbum) {
						displayTitle = displayTitle + album;
						if (hasYear) {
							displayTitle = displayTitle + ", " + year;
						}
					} else if (hasYear) {
						displayTitle = displayTitle + year;
					}
					songTitle = displayTitle + ")";
				}
				// A remote item gets a space and its uri appended after the title.
				text = item.isRemote() ? (songTitle.length() > 0 ? songTitle + " " : songTitle) + item.uri : songTitle;
			} else {
				// Without a title the uri alone is used, and with neither the text stays empty.
				String url = item.uri;
				if (url != null && url.length() > 0) {
					text = item.uri;
				}
			}
		}
		return getString(com.mivorio.dev661033.app727779.R.string.listening_to, text);
	}

	/**
	 * Dispatches the player buttons; play, pause and stop do nothing while the service is unknown.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == com.mivorio.dev661033.app727779.R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Plays the local cursor's track, or index 0 when there is no playlist.
					intent.putExtra("com.mivorio.dev661033.app727779.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev661033.app727779.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
					return;
				}
			} else if (id == com.mivorio.dev661033.app727779.R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					return;
				}
			} else if (id == com.mivorio.dev661033.app727779.R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					return;
				}
			} else {
				// Prev and next go to the service while it plays this list; otherwise they only
				// move the local cursor and refresh the rows.
				if (id == com.mivorio.dev661033.app727779.R.id.prev) {
					if (hasActivePlaylist()) {
						startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
						return;
					}
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
						return;
					}
					Toast.makeText(this, com.mivorio.dev661033.app727779.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					return;
				}
				if (id == com.mivorio.dev661033.app727779.R.id.next) {
					if (hasActivePlaylist()) {
						startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
						return;
					}
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
						return;
					}
					Toast.makeText(this, com.mivorio.dev661033.app727779.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					return;
				}
				// Toggles between SEQUENTIAL and SHUFFLE and shows the matching message.
				if (id == com.mivorio.dev661033.app727779.R.id.indicator_shuffle) {
					if (getPlaylistMode() == Playlist.PlayMode.SEQUENTIAL) {
						setPlaylistMode(Playlist.PlayMode.SHUFFLE, getString(com.mivorio.dev661033.app727779.R.string.audio_shuffle_is_on));
						return;
					}
					setPlaylistMode(Playlist.PlayMode.SEQUENTIAL, getString(com.mivorio.dev661033.app727779.R.string.audio_shuffle_is_off));
					return;
				}
				// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
				if (id == com.mivorio.dev661033.app727779.R.id.indicator_repeat) {
					Playlist.RepeatMode repeatMode = getRepeatMode();
					switch (repeatMode) {
						case OFF:
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
									getString(com.mivorio.dev661033.app727779.R.string.repeating_current_song));
							return;
						case ONE_TRACK:
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
									getString(com.mivorio.dev661033.app727779.R.string.repeating_all_songs));
							return;
						case ALL_TRACKS:
							setRepeatMode(Playlist.RepeatMode.OFF, getString(com.mivorio.dev661033.app727779.R.string.repeat_is_off));
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Puts a progress view in the refresh item's action slot.
	 */
	private void showRefreshProgress() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			startProgressWhenActionReady = false;
			return;
		}
		// The menu is not created yet; start the progress once it is
		startProgressWhenActionReady = true;
	}

	/**
	 * Removes the spinner and any deferred request.
	 */
	private void hideRefreshProgress() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
		}
		startProgressWhenActionReady = false;
	}

	/**
	 * Syncs the seek bar, times, title and buttons with the service when it plays this list, and
	 * shows the no-track state otherwise.
	 */
	private void refreshPlaybackUi() {
		// Looked up on each call because onStop clears the cached reference.
		seekBar = (SeekBar) findViewById(com.mivorio.dev661033.app727779.R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && hasActivePlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when the view is not cached, nothing was shown
					// yet, or it reads no_track, so newer now-playing text is not overwritten.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(com.mivorio.dev661033.app727779.R.string.no_track))) {
						setTrackTitle(audioService.getTrackTitle());
					}
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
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
					// Polling starts only while playing; progressUpdater then keeps itself going.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				// A fresh listener is installed on each call; user drags seek only while the list
				// is active, but the label follows the thumb either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (hasActivePlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(formatTime(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar) {}

					@Override
					public final void onStopTrackingTouch(SeekBar bar) {}
				});
				updatePlayButtons(audioService.isPlaying());
				return;
			}
			// The inactive branch disables the bar, clears the times and title and stops blinking.
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(com.mivorio.dev661033.app727779.R.string.no_track));
			stopTimeBlink();
			RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Asks the manager to load the JSON playlist no older than maxAgeMillis; the result arrives as
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent tempIntent = new Intent("com.mivorio.dev661033.app727779.Audio247554.PlaylistManager.action.LOAD", null,
				this, Audio247554_PlaylistManager.class);
		tempIntent.putExtra("com.mivorio.dev661033.app727779.PlaylistManager.extra.FILENAME", "Audio247554_playlist.json");
		tempIntent.putExtra("com.mivorio.dev661033.app727779.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(tempIntent);
	}

	/**
	 * The playlist is handed over through the manager's shared static slot before the SAVE request
	 * starts.
	 */
	private void savePlaylistFile() {
		Intent tempIntent = new Intent("com.mivorio.dev661033.app727779.Audio247554.PlaylistManager.action.SAVE", null,
				this, Audio247554_PlaylistManager.class);
		tempIntent.putExtra("com.mivorio.dev661033.app727779.PlaylistManager.extra.FILENAME", "Audio247554_playlist.json");
		Audio247554_PlaylistManager.setSharedPlaylist(playlist);
		startService(tempIntent);
	}

	/**
	 * Exactly one of play and pause is visible; pause shows only while playing and this list is
	 * active.
	 */
	private void updatePlayButtons(boolean playing) {
		boolean showPause = playing && hasActivePlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(com.mivorio.dev661033.app727779.R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(8);
			} else {
				playButton.setVisibility(0);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(com.mivorio.dev661033.app727779.R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(0);
				return;
			}
			pauseButton.setVisibility(8);
		}
	}

	/**
	 * Shuffle off uses the inactive tint and shuffle on the control tint.
	 */
	private void updateShuffleIcon(Playlist.PlayMode mode) {
		ImageButton localImageButton = (ImageButton) findViewById(com.mivorio.dev661033.app727779.R.id.indicator_shuffle);
		if (localImageButton != null) {
			switch (mode) {
				case SEQUENTIAL:
					localImageButton.setImageDrawable(getResources()
							.getDrawable(com.mivorio.dev661033.app727779.R.drawable.ic_shuffle_black_24dp));
					localImageButton.setColorFilter(inactiveControlColor, PorterDuff.Mode.SRC_IN);
					return;
				case SHUFFLE:
					localImageButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
					return;
				default:
					localImageButton.setImageDrawable(getResources()
							.getDrawable(com.mivorio.dev661033.app727779.R.drawable.ic_shuffle_black_24dp));
					localImageButton.setColorFilter(inactiveControlColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one icon, and both ONE_TRACK and ALL_TRACKS end tinted with
	 * controlColor; OFF and other modes use the inactive tint.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView localImageView = (ImageView) findViewById(com.mivorio.dev661033.app727779.R.id.indicator_repeat);
		if (localImageView != null) {
			switch (mode) {
				case OFF:
					localImageView.setImageDrawable(getResources()
							.getDrawable(com.mivorio.dev661033.app727779.R.drawable.ic_repeat_black_24dp));
					localImageView.setColorFilter(inactiveControlColor, PorterDuff.Mode.SRC_IN);
					return;
				case ONE_TRACK:
					localImageView.setImageDrawable(getResources()
							.getDrawable(com.mivorio.dev661033.app727779.R.drawable.ic_repeat_one_black_24dp));
					localImageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
					return;
				case ALL_TRACKS:
					localImageView.setImageDrawable(getResources()
							.getDrawable(com.mivorio.dev661033.app727779.R.drawable.ic_repeat_black_24dp));
					localImageView.setColorFilter(ThemeUtils.getAttrColor(this, com.mivorio.dev661033.app727779.R.attr.colorPrimary));
					localImageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
					return;
				default:
					localImageView.setImageDrawable(getResources()
							.getDrawable(com.mivorio.dev661033.app727779.R.drawable.ic_repeat_black_24dp));
					localImageView.setColorFilter(inactiveControlColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Empty or null messages are ignored; the shared toast is created on first use.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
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
	 * Finds the view lazily and caches it; nothing is shown if the layout lacks it.
	 */
	private void setTotalTime(String timeStr) {
		if (timeTotalView == null) {
			timeTotalView = (TextView) findViewById(com.mivorio.dev661033.app727779.R.id.time_total);
		}
		if (timeTotalView != null) {
			timeTotalView.setText(timeStr);
		}
	}

	private void setCurrentTime(String timeStr) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(com.mivorio.dev661033.app727779.R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(timeStr);
		}
	}

	/**
	 * Records the text in statusText even when the view is missing, so it is still saved and
	 * restored.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(com.mivorio.dev661033.app727779.R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Does nothing until setCurrentTime has cached the label; afterwards the blinking stops with
	 * the label visible.
	 */
	private void stopTimeBlink() {
		if (timeBlinker != null && timeCurrentView != null) {
			timeBlinker.stop();
			timeCurrentView.setVisibility(0);
		}
	}

	/**
	 * Needs a bound cache service and a non-empty name; the path comes from the service and the
	 * file must exist.
	 */
	private boolean isCachedFilePresent(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Fills the dialog fields for a live stream: the title, plus status, listener counts and
	 * bitrate when real metadata is present.
	 */
	private void fillStreamInfo(AudioItem item, Download metadata) {
		// Download.empty() is compared by reference. Matching it, or null, yields the title
		// alone and a blank stream section.
		if (metadata != null && metadata != Download.empty()) {
			// For example title "Radio" and song "Tune" give "Radio", a blank line, then "Tune".
			String lineSeparator = System.getProperty("line.separator");
			if (metadata.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}
			// streamStatus 0 selects the offline text and any other value the online text.
			trackInfoShoutcast = new StringBuilder()
					.append(getString(metadata.streamStatus != 0 ? com.mivorio.dev661033.app727779.R.string.metadata_status_online
					: com.mivorio.dev661033.app727779.R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(com.mivorio.dev661033.app727779.R.string.metadata_current_listeners,
					Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(lineSeparator)
					.append(getString(com.mivorio.dev661033.app727779.R.string.metadata_peak_listeners,
					Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
					.append(getString(com.mivorio.dev661033.app727779.R.string.metadata_max_listeners,
					Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
					.append(getString(com.mivorio.dev661033.app727779.R.string.metadata_bitrate,
					Integer.valueOf(metadata.bitrate))).toString();
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		// Artist, album and year are cleared so those sections stay hidden for streams.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	private static String formatTime(int millis) {
		return TimeFormatter.format(millis);
	}

	/**
	 * Looks up the bar if needed, then sets it and the label back to zero.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(com.mivorio.dev661033.app727779.R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	private void startTimeBlink() {
		if (timeBlinker != null) {
			timeBlinker.start();
		}
	}

	// Hands a freshly loaded playlist to the service, keeping the track it is currently on
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Returns early without changing the service when the service's list neither matches the
		// current local list nor isSameAs the new one.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkState();
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// If the service's index is missing or points at a different track than it is
					// playing, the track is searched in the new list by item and then by uri,
					// giving -1 when not found.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
					// Only a valid index is applied; otherwise the new list keeps its own cursor.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes over the service's playback state before the hand-over.
				newPlaylist.state = audioService.getPlaybackState();
			}
			// With no service list the new list is installed directly.
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

	/**
	 * Both icons use the stored modes, or the fallbacks in getPlaylistMode and getRepeatMode.
	 */
	private void updateModeIcons() {
		updateShuffleIcon(getPlaylistMode());
		updateRepeatIcon(getRepeatMode());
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
	protected void onUserLeaveHint() {}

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
	 * Applies results from the playlist manager: loaded or expanded lists replace the local one, a
	 * missing file triggers expansion, and an ERROR_EXPANDING status hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean loaded = "com.mivorio.dev661033.app727779.Audio247554.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action);
			boolean updateService = true;
			if (loaded) {
				// Checked before the local playlist is replaced, so the service is updated only
				// when it has no list or one that isSameAs the previous local list.
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					updateService = false;
				}
				// Stored modes are read before the swap so they apply to the incoming list.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlayMode playMode = getPlaylistMode();
				Playlist loadedPlaylist = Audio247554_PlaylistManager.getSharedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playMode = playMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateModeIcons();
					// The adopted list is written back to the JSON file.
					savePlaylistFile();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
					refreshPlaybackUi();
					if (audioService != null && hasActivePlaylist()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startTimeBlink();
					}
				}
				return;
			}
			// No usable saved file exists, so the list is rebuilt from resources.
			if ("com.mivorio.dev661033.app727779.Audio247554.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				expandPlaylist();
				return;
			}
			// Same adoption as a load, without saving or refreshing playback UI, and the spinner
			// is hidden at the end.
			if ("com.mivorio.dev661033.app727779.Audio247554.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					updateService = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlayMode playMode = getPlaylistMode();
				Playlist loadedPlaylist = Audio247554_PlaylistManager.getSharedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playMode = playMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateModeIcons();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}
				hideRefreshProgress();
				return;
			}
			// The status extra must name a PlaylistStatus constant; saving and loading errors are
			// ignored, and only an expansion error hides the spinner.
			if (!"com.mivorio.dev661033.app727779.Audio247554.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev661033.app727779.Audio247554.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev661033.app727779.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_SAVING:
							return;
						case ERROR_LOADING:
							return;
						case ERROR_EXPANDING:
							hideRefreshProgress();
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
	 * Mirrors service broadcasts in the UI, but only while the service plays this list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!hasActivePlaylist()) {
				return;
			}
			if ("com.mivorio.dev661033.app727779.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev661033.app727779.extra.STATE");
				intent.getIntExtra("com.mivorio.dev661033.app727779.extra.PLAYER_TYPE", 0);
				// The state extra must name a PlaybackState constant.
				switch (AudioService.PlaybackState.valueOf(state)) {
					// Preparing shows the pause button at once and resets the position to 0:00.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getTrackTitle());
						}
						updatePlayButtons(true);
						stopTimeBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					// Stopped resets the bar and blanks the title unless it already reads
					// no_track.
					case Stopped:
						resetSeekBar();
						updatePlayButtons(false);
						stopTimeBlink();
						if (statusText != null
								&& !statusText.equals(getString(com.mivorio.dev661033.app727779.R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					// Playing redraws the full UI, which also restarts position polling.
					case Playing:
						refreshPlaybackUi();
						updatePlayButtons(true);
						stopTimeBlink();
						break;
					// Paused shows play and blinks the time label.
					case Paused:
						updatePlayButtons(false);
						startTimeBlink();
						break;
					default:
						break;
				}
				// Rows are refreshed after every state change.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			// Moves the bar and label to the position sent by the service, 0 when the extra is
			// missing.
			if ("com.mivorio.dev661033.app727779.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev661033.app727779.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(formatTime(position));
				}
				return;
			}
			// Empty text becomes no_track; while the service is stopped, new text is blanked
			// unless the title reads no_track.
			if ("com.mivorio.dev661033.app727779.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.mivorio.dev661033.app727779.extra.NOW_PLAYING_TEXT");
				if (nowPlaying != null && nowPlaying.length() != 0) {
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
							&& statusText != null
							&& !statusText.equals(getString(com.mivorio.dev661033.app727779.R.string.no_track))) {
						nowPlaying = "";
					}
				} else {
					nowPlaying = getString(com.mivorio.dev661033.app727779.R.string.no_track);
				}
				setTrackTitle(nowPlaying);
				return;
			}
			// Only ERROR changes the title, to the message when one is sent; TRACK_CHANGED is
			// received without effect.
			if (!"com.mivorio.dev661033.app727779.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev661033.app727779.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev661033.app727779.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	// Brings the cache states of the playlist items in line with the files and the player
	final class SearchTask extends AsyncTask {
		/**
		 * Must be set before execution, since doInBackground reads the playlist and both services
		 * through it without a null check.
		 */
		Audio247554 activity;

		/**
		 * Refreshes the rows only when not cancelled and something changed.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		/**
		 * Walks the playlist off the main thread, fixing each item's cached flag and cache state;
		 * with the audio service known it also syncs the playing item's state.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			if (currentPlaylist != null && activity.audioCacheService != null) {
				// The cache setting and the setting for resuming queued downloads decide how
				// cached and queued items are treated.
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isResumeQueuedEnabled();
				if (activity.audioService != null) {
					boolean sameList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// Items are compared against the service's current item only when it plays
					// this list, and against AudioItem.empty() otherwise.
					AudioItem currentItem = sameList ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
					changed = false;
					for (int index = 0; index < size && !isCancelled(); index++) {
						AudioItem audioItem = activity.playlist.getItem(index);
						if (audioItem != null) {
							String uri = audioItem.uri;
							boolean isCurrent = audioItem.isSameTrack(currentItem);
							if (activity.audioCacheService.contains(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								// A cached item whose file is gone, or whose caching is disabled,
								// loses its cached flag; for example a deleted file sets cached
								// false and changed true.
								if (cacheItem.cached) {
									if (!(cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName))) {
										activity.audioCacheService.setCached(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// A downloaded item becomes cached when its file exists and
									// caching is on, and falls back to NONE otherwise.
									if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
										activity.audioCacheService.setCached(uri, true);
									} else {
										activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued remote, non-live items are downloaded when resuming is
								// enabled; items left PLAYING or STREAMING that are not the
								// current track become STOPPED.
								if (autoDownload && state == CacheItem.CacheState.QUEUED) {
									if (audioItem.isRemote() && !audioItem.type.isLive()) {
										activity.audioCacheService.download(audioItem.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!sameList || !isCurrent)) {
									activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current track takes STREAMING or PLAYING while playing, or
							// PAUSED while paused.
							if (sameList && isCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
									}
								} else {
									if (!activity.audioService.isPaused()) {
										// Neither playing nor paused leaves the item unchanged and
										// does not count as a change.
										continue;
									}
									activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
								}
								changed = true;
							}
						}
					}
				} else {
					// Without the audio service only the cached flags and downloaded states are
					// reconciled.
					int size = activity.playlist.size();
					changed = false;
					for (int index = 0; index < size && !isCancelled(); index++) {
						AudioItem audioItem = activity.playlist.getItem(index);
						if (audioItem != null) {
							String uri = audioItem.uri;
							if (activity.audioCacheService.contains(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.cached) {
									if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setCached(uri, false);
								} else {
									// Items that are neither cached nor downloaded are skipped.
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
										activity.audioCacheService.setCached(uri, true);
									} else {
										activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			return changed;
		}

		@Override
		protected final void onCancelled() {}
	}
}
