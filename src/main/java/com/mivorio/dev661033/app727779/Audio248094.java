/*
 * Shows a playlist of audio tracks in a RecyclerView with play, pause, previous, next, shuffle and
 * repeat controls, and drives a bound AudioService through start intents and direct calls. The
 * playlist is either built at once from four parallel resource arrays or, when those arrays mark
 * it as expandable, loaded or expanded by the Audio248094_PlaylistManager service, which answers
 * with local broadcasts handled by PlaylistManagerReceiver. onStart binds the player and cache
 * services and registers three receivers; onStop saves an expandable playlist, unbinds and
 * unregisters, so every service call must tolerate a null or stale service. Shuffle and repeat
 * modes persist in SharedPreferences, a track info dialog fetches metadata through async tasks,
 * and the row context menu can share a track or, after permission checks, install it as a
 * ringtone, notification or alarm sound.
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
 * The activity passes itself three times to the PlaylistAdapter it creates: once for button
 * clicks, once as the row click listener and once as the context menu listener.
 */
public class Audio248094 extends MivorioActivity
		implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener 
{
	@Override
	public String[] getParentClassNamesArray() { return this.getResources().getStringArray(R.array.activity_000_classes); }
	
	/**
	 * Delegates to the single static parentChecker shared by every instance of this activity.
	 */
	@Override
	protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }
	
	@Override
	protected boolean isToolbarEnabled() { return true; }
	
	@Override
	protected String getActivityTitleForAnalytics() { return getString(R.string.Audio248094_activity_title); }
	
	@Override
	protected String getActivityTypeForAnalytics() { return "Audio"; }
	
	@Override
	protected boolean isDetailActivity() { return false; }
	
	@Override
	protected void setContentView() { setContentView(R.layout.audio_main); }
	
	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

 
	/**
	 * The list shown in the RecyclerView; null until built in onCreate or delivered by the
	 * playlist manager, and replaced by the service's own instance in onServiceConnected when both
	 * describe the same playlist.
	 */
	private Playlist playlist;
	private PlaylistManagerReceiver playlistManagerReceiver;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * True when the resource arrays say the playlist needs the manager service to load or expand
	 * it; it decides whether onRestart and onStop talk to the manager, and it survives recreation
	 * through the saved state.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, track 0 starts as soon as both the playlist and the bound service are available;
	 * onCreate resets it to false.
	 */
	private boolean startPlaybackPending;
	/**
	 * Set when a configuration-change retain begins and cleared again in onPause.
	 */
	private boolean retainingInstance;
	private TextView totalTimeView;
	private TextView currentTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	/**
	 * Controls whether onCreateOptionsMenu keeps the refresh item; it follows playlistExpandable
	 * and is saved across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * Records that the refresh spinner was asked for before refreshItem existed, so
	 * onCreateOptionsMenu can attach it once the menu is built.
	 */
	private boolean progressStartPending;
	private MenuItem refreshItem;
	/**
	 * Last text handed to setTrackTitle; other methods compare it with the no_track string to
	 * decide whether the title may be overwritten or cleared.
	 */
	private String statusText;
	/**
	 * Passed to ShareUtils.getShareName whenever a share has no current track text to describe.
	 */
	int selectedIndex = -1;
	private boolean cacheBound;
	/**
	 * Vertical scroll offset of the track info dialog; captured in onSaveInstanceState, restored
	 * in onPrepareDialog and reset to 0 when fresh info arrives.
	 */
	int trackInfoScrollY;
	/**
	 * This and the following track info strings are filled by applyTrackInfo and rendered by
	 * onPrepareDialog, where a null or empty value hides its whole section.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private MetadataLoader pendingLoad;
	private AudioCacheService audioCacheService;
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted from task
	 * callbacks run on the UI thread.
	 */
	private final Handler handler = new Handler();


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		boolean restoringTrackInfo = false;
		Intent intent;

		// Must be set before onStart, which registers every receiver through this manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio248094_activity_title);
		
		// Swaps the music controls layout into the stub; an inflated id of -1 (View.NO_ID) lets
		// the inflated root keep the id from its own layout file.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(-1);
			View infl = stub.inflate();
			if (infl == null) stub.setVisibility(View.GONE);
		}


		// Buttons are looked up only when not yet cached; all clicks land in onClick, which
		// dispatches on the view id.
		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);
		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) prevButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) nextButton.setOnClickListener(this);
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) shuffleButton.setOnClickListener(this);
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) repeatButton.setOnClickListener(this);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// Row size changes do not resize the RecyclerView itself, so it can skip a relayout when
		// the adapter changes.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		// Restores the values written by onSaveInstanceState under the same keys; a non-null
		// gettingTrackItem means a track info fetch was under way, which changes the load age
		// chosen below.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackItem != null) restoringTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Reapplies the last title text, so the controls show it again before the service
			// reconnects.
			if (statusText != null) setTrackTitle(statusText);
			progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		intent = getIntent();
		// The auto-play request is read only on a fresh launch, so a rotation does not restart the
		// track; -1 means no request.
		if (savedInstanceState == null && intent != null) {
			autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		startPlaybackPending = false;

		// Takes this branch unless the manager is already busy. For an expandable playlist it asks
		// for a load with a maximum age of 24*60*60*1000 = 86,400,000 ms, or 0 while track info is
		// shown or being restored.
		if (!Audio248094_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = 
					Playlist.isExpandable(this, R.array.Audio248094_track_types, R.array.Audio248094_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				requestPlaylistLoad((!showingTrackInfo && !restoringTrackInfo) ? 24 * 60 * 60 * 1000 : 0);
			}
			else {
				// A non-expandable playlist is built here and now from the files, titles,
				// descriptions and types arrays, using the same id string that expandPlaylist
				// uses, with the saved shuffle and repeat modes.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Audio248094/playlist_7";
				Playlist.PlaylistBuilder resourceBuilder =
						builder.addTracks(this, R.array.Audio248094_track_files,
									R.array.Audio248094_track_titles,
									R.array.Audio248094_track_descriptions,
									R.array.Audio248094_track_types);
				resourceBuilder.createMode = Playlist.PlaylistCreateMode.AUTOMATIC;
				resourceBuilder.playMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.activityClassName = this.getClass().getName();
				playlist = resourceBuilder.build();
				// Creates or refreshes the adapter and may start auto-play if the service is
				// already bound; otherwise onServiceConnected does it later.
				updatePlaylistView();
			}
		}
		else {
			// The manager is busy: on a fresh launch the expandable flag is computed here, while
			// after recreation it came from the saved state; the result arrives later through
			// PlaylistManagerReceiver.
			if (savedInstanceState == null) {
				playlistExpandable = 
					Playlist.isExpandable(this, R.array.Audio248094_track_types, R.array.Audio248094_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio248094_PlaylistManager.isExpanding(this)) {
				// At this point refreshItem is still null, so this only sets progressStartPending
				// and the spinner appears when the options menu is created.
				showRefreshAction();
			}
		}

		// Routes the hardware volume keys to the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) lastRotation = display.getRotation();

		// -1 means no swatch color yet, so the accent comes from the toolbar theme's control
		// color.
		applyToolbarColors(-1);
	}
    
	@Override
	protected void onToolbarSwatchReady(int available, int dominantColor) {
		if (available != -1) {
			this.toolbarColor = available;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null) layout.setBackgroundColor(toolbarColor);
		}
		applyToolbarColors(dominantColor);
	}
	
	/**
	 * Sets accentColor from the given color, or from the toolbar theme when the color is -1, and
	 * derives tintColor as a dimmed form of it. Play, pause, prev, next, title and times get the
	 * accent; the shuffle and repeat indicators get the tint, which updateShuffleIcon and
	 * updateRepeatIcon later swap for the accent when a mode is active. If the theme attribute
	 * resolves to 0, accentColor keeps its previous value and tintColor equals it.
	 */
	private void applyToolbarColors(int selectedColor) {
		int themeId;
		
		if (selectedColor != -1) accentColor = selectedColor;
		else {
			themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) accentColor = ThemeUtils.getControlColor(ThemeUtils.getThemedContext(this, themeId));
		}
		
		tintColor = accentColor;
		themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) tintColor = ThemeUtils.getDimmedControlColor(ThemeUtils.getThemedContext(this, themeId), accentColor);
		
		ImageView view = (ImageView)findViewById(R.id.play);
		if (view != null ) view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		view = (ImageView)findViewById(R.id.pause);
		if (view != null) view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		TextView text = (TextView)findViewById(R.id.track_title);
		if (text != null) text.setTextColor(accentColor);
		text = (TextView)findViewById(R.id.time_current);
		if (text != null)text.setTextColor(accentColor);
		view = (ImageView)findViewById(R.id.prev);
		if (view != null) view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		view = (ImageView)findViewById(R.id.next);
		if (view != null) view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		view = (ImageView)findViewById(R.id.indicator_shuffle);
		if (view != null) view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		view = (ImageView)findViewById(R.id.indicator_repeat);
		if (view != null) view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		text = (TextView)findViewById(R.id.time_total);
		if (text != null) text.setTextColor(accentColor);
		
	}
	
	
	/**
	 * Returns "audio_event": lowercasing "Audio" gives "audio", then the suffix is appended.
	 */
	private static String buildEventKey() {
		String event;

		event = "Audio".toLowerCase();
		event += "_event";
		
		return event;
	}
    
	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);
		
		// The two flags prevent a second bind while the first is still pending; onStop clears both
		// once the service has been bound.
		if (!serviceBound && !bindingInProgress) {
			bindingInProgress = true;
			Intent intent = new Intent(
					"com.mivorio.dev661033.app727779.audio.action.START",
					null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev661033.app727779.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// cacheBound becomes true only in cacheConnection.onServiceConnected, which also sets
		// audioCacheService.
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Listen to audio service
		if (audioServiceReceiver == null) {
			// Each receiver is registered only when its field is null, and onStop nulls the field
			// after unregistering, so a receiver is never registered twice.
			IntentFilter playerFilter =
					new IntentFilter("com.mivorio.dev661033.app727779.broadcast.STATE_CHANGED");
			playerFilter.addAction("com.mivorio.dev661033.app727779.broadcast.NOW_PLAYING_TEXT_CHANGED");
			playerFilter.addAction("com.mivorio.dev661033.app727779.broadcast.POSITION_CHANGED");
			playerFilter.addAction("com.mivorio.dev661033.app727779.broadcast.TRACK_CHANGED");
			playerFilter.addAction("com.mivorio.dev661033.app727779.broadcast.ERROR");
			playerFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, playerFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter =
					new IntentFilter("com.mivorio.dev661033.app727779.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev661033.app727779.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		
		if (playlistManagerReceiver == null) {
			IntentFilter filter =
					new IntentFilter(
							"com.mivorio.dev661033.app727779.Audio248094.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev661033.app727779.Audio248094.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev661033.app727779.Audio248094.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev661033.app727779.Audio248094.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev661033.app727779.Audio248094.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		
		// Update UI to current player state
		updatePlaybackUi();
	}
    
	@Override
	protected void onRestart() {
		super.onRestart();
		
		if (playlistExpandable) {
			AdManager.onRestart();
			PlaylistStatus status = Audio248094_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				requestPlaylistLoad(24 * 60 * 60 * 1000);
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

		saveListPosition();
	    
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

		if (playlistExpandable) {
			if (!Audio248094_PlaylistManager.isSavingOrExpanding(this)) requestPlaylistSave();
		}
		
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			bindingInProgress = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		// Stop listening to the audio service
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
		
		// Nulling seekBar ends the progressUpdater loop, which returns when seekBar is null, and
		// nulling titleView makes the next updatePlaybackUi rewrite the title.
		titleView = null;
		seekBar = null;

		hideRefreshAction();
	}
    
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		
		gettingTrackItem = null;

		audioService = null;
		super.onDestroy();
	}
    
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (gettingTrackItem != null) outState.putParcelable("GettingTrackInfo", gettingTrackItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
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
		outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	/**
	 * True from the moment the info dialog is shown until its OK button or cancel clears it.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	

	/**
	 * Background pass that reconciles each playlist item with its AudioCacheService entry and
	 * returns a Boolean telling onPostExecute whether rows must be redrawn. The activity field
	 * must be set before execute, since doInBackground dereferences it without a check. The loop
	 * checks isCancelled before every item, so cancel(true) in onStop stops it between items.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio248094 activity;
		
		@Override
		protected final Object doInBackground(Object[] ignoreThese) {
			boolean changed;
			
			changed = false;
			// A cached entry whose file is missing, or any cached entry while caching is disabled,
			// is marked uncached; a DOWNLOADED entry becomes cached if its file exists and falls
			// back to NONE if not.
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean cachingAllowed = CacheSettings.isEnabled();
				boolean resumeQueued = CacheSettings.isResumeQueuedEnabled();
				if (activity.audioService != null) {
					boolean playerIsOnThisPlaylist =
							activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another playlist, the player item is
					// AudioItem.empty(), which no playlist item is expected to match.
					AudioItem playerItem = playerIsOnThisPlaylist ?
							activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = activity.playlist.itemAt(i);
						if (item != null) {
							String key = item.uri;
							boolean isSameAsPlayerItem = item.isSameAs(playerItem);
							if (activity.audioCacheService.isItemPresent(key)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(key);
								if (cacheItem.cached) {
									boolean hasFile = false;
									if (cachingAllowed) hasFile = isFileCached(activity, cacheItem.fileName);
									if (!hasFile) {
										activity.audioCacheService.setCached(key, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean hasFile = false;
									if (cachingAllowed) hasFile = isFileCached(activity, cacheItem.fileName);
									if (hasFile) activity.audioCacheService.setCached(key, true);
									else activity.audioCacheService.setItemState(key, CacheItem.CacheState.NONE);
									changed = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// With resume enabled, queued remote non-live items are downloaded
								// again; entries still marked PLAYING or STREAMING that are not
								// the service's current item become STOPPED.
								if (resumeQueued && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isRemote() && !item.type.isLive())
										activity.audioCacheService.download(item.uri);
								}
								else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
									if (!playerIsOnThisPlaylist || !isSameAsPlayerItem) {
										activity.audioCacheService.setItemState(key, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The service's current item takes its state from the player:
							// STREAMING or PLAYING while playing, PAUSED while paused, and
							// unchanged otherwise.
							if (playerIsOnThisPlaylist && isSameAsPlayerItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemState(key, CacheItem.CacheState.STREAMING);
									}
									else {
										activity.audioCacheService.setItemState(key, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								}
								else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemState(key, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else {
					// Without a player service only the file presence checks run, so playback
					// states are left as they are.
					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = activity.playlist.itemAt(i);
						if (item != null) {
							String key = item.uri;
							if (activity.audioCacheService.isItemPresent(key)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(key);
								if (cacheItem.cached) {
									boolean hasFile = false;
									if (cachingAllowed) hasFile = isFileCached(activity, cacheItem.fileName);
									if (!hasFile) {
										activity.audioCacheService.setCached(key, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean hasFile = false;
									if (cachingAllowed) hasFile = isFileCached(activity, cacheItem.fileName);
									if (hasFile) activity.audioCacheService.setCached(key, true);
									else activity.audioCacheService.setItemState(key, CacheItem.CacheState.NONE);
									changed = true;
								}
							}
						}
					}
				}
				
			}
			else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
		    }
			
			return changed;
		}

		@Override
		protected final void onPostExecute(Object passedObj) {
			boolean changed = false;
			Boolean passed = (Boolean)passedObj;
			if (passed != null) changed = passed.booleanValue();
			if (!isCancelled() && changed) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled()
		{
		}
	}
	

	/**
	 * Returns false when the cache service is unbound or the file name is null or empty; otherwise
	 * it checks the path that the service builds for that name on disk.
	 */
	private static boolean isFileCached(Audio248094 activity, String filename) {
		boolean exists = false;
		if (activity.audioCacheService != null) {
			if (filename != null && filename.length() > 0) {
				String cachedPath = activity.audioCacheService.getItemPath(filename);
				File cachedFile = new File(cachedPath);
				if (cachedFile.exists()) exists = true;
			}
		}
		return exists;
	}


	/**
	 * Fills the track info fields for the dialog. The check against Download.empty() compares
	 * references, so only that exact instance counts as no data. With stream data the title
	 * becomes the item title, two line separators and the song title, e.g. "Radio" and "Song A"
	 * give "Radio", a blank line and "Song A"; the stream block holds five lines: online or
	 * offline status, current and unique listeners, peak, maximum and bitrate. Artist, album and
	 * year are set empty, so onPrepareDialog hides those sections.
	 */
	private static void applyTrackInfo(
			Audio248094 activity, AudioItem item, Download download) {
		String newLine;

		newLine = System.getProperty("line.separator");
		if (download != null &&
				download != Download.empty()) {
			String songTitle = download.getSongTitle();
			if (songTitle.length() > 0) {
				activity.trackInfoTitle = item.title;
				activity.trackInfoTitle += newLine;
				activity.trackInfoTitle += newLine;
				activity.trackInfoTitle += download.getSongTitle();
			}
			else {
				activity.trackInfoTitle = item.title;
			}
			
			activity.trackInfoShoutcast = activity.getString(
							download.streamStatus != 0 ?
							R.string.metadata_status_online :
							R.string.metadata_status_offline);
			activity.trackInfoShoutcast += newLine;

			activity.trackInfoShoutcast += activity.getString(
					R.string.metadata_current_listeners,
					download.currentListeners, download.uniqueListeners);
			activity.trackInfoShoutcast += newLine;

			activity.trackInfoShoutcast += activity.getString(
					R.string.metadata_peak_listeners, download.peakListeners);
			activity.trackInfoShoutcast += newLine;

			activity.trackInfoShoutcast += activity.getString(
					R.string.metadata_max_listeners, download.maxListeners);
			activity.trackInfoShoutcast += newLine;

			activity.trackInfoShoutcast += activity.getString(
					R.string.metadata_bitrate, download.bitrate);
		}
		else {
			activity.trackInfoTitle = item.title;
			activity.trackInfoShoutcast = "";
		}
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoDescription = item.description;
	}


	/**
	 * Hands a freshly loaded playlist to the service while keeping the service's position. Both
	 * callers assign the new playlist to activity.playlist first, so the isEqualTo test compares
	 * the service playlist with the new one. If they differ and isSamePlaylist also says no, the
	 * service keeps its own playlist and nothing is changed.
	 */
	private static void applyPlaylist(Audio248094 activity, Playlist newPlaylist) {
		if (activity.audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = activity.audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkState();
				if (!servicePlaylist.isEqualTo(activity.playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) return;
					// The service's own index is kept when the item at it is the item being
					// played; otherwise the played item is looked up in the new playlist, first as
					// an object and then by URI, and -1 leaves the new playlist's index as it is.
					int index = servicePlaylist.currentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.itemAt(index),
							activity.audioService.getCurrentItem())) {
						AudioItem item = activity.audioService.getCurrentItem();
						if (item != null) {
							index = newPlaylist.indexOf(item);
							if (index == -1) index = newPlaylist.indexOfUri(item.uri);
						}
						else index = -1;
					}
					if (newPlaylist.isValidIndex(index)) newPlaylist.setCurrentIndex(index);
				}
				// The new playlist inherits the player's playback state, and the retry counter
				// restarts at 0 for it.
				newPlaylist.state = activity.audioService.getPlaybackState();
			}
			activity.audioService.setPlaylist(newPlaylist);
			activity.audioService.retryCount = 0;
		}
	}
    
	/**
	 * Seeds the manager's static slot with an empty playlist carrying this activity's id and
	 * modes, then starts the EXPAND action with the resource ids, the JSON file name and a request
	 * to save after expanding. The finished list comes back through the PLAYLIST_EXPANDED
	 * broadcast, which reads that same static slot.
	 */
	private void expandPlaylist() {
		Intent intent;
		
		intent = 
				new Intent("com.mivorio.dev661033.app727779.Audio248094.PlaylistManager.action.EXPAND",
						null, getApplicationContext(), Audio248094_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audio248094/playlist_7";
		builder.createMode = Playlist.PlaylistCreateMode.AUTOMATIC;
		builder.playMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.activityClassName = this.getClass().getName();
		Audio248094_PlaylistManager.setLoadedPlaylist(builder.build());
		
		intent.putExtra("com.mivorio.dev661033.app727779.PlaylistManager.extra.FILES_RES_ID", R.array.Audio248094_track_files);
		intent.putExtra("com.mivorio.dev661033.app727779.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio248094_track_titles);
		intent.putExtra("com.mivorio.dev661033.app727779.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio248094_track_descriptions);
		intent.putExtra("com.mivorio.dev661033.app727779.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio248094_track_types);
		intent.putExtra("com.mivorio.dev661033.app727779.PlaylistManager.extra.FILENAME", "Audio248094_playlist.json");
		intent.putExtra("com.mivorio.dev661033.app727779.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		showRefreshAction();
	}

	
	/**
	 * Creates the adapter on the first call and swaps the playlist into it later, then restores
	 * the scroll position and handles any deferred auto-play.
	 */
	private void updatePlaylistView() {
		if (recyclerView == null) return;
		
		PlaylistAdapter adapter;
		if (recyclerView.getAdapter() == null) {
			adapter = new PlaylistAdapter(this, this, this,
					playlist, R.layout.audio_list_row_audio248094);
			recyclerView.setAdapter(adapter);
		}
		else {
			adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) adapter.setPlaylist(playlist);
		}
		restoreListPosition();
		
		if (playlist != null && audioService != null) {
			// An auto-play index starts only when the service is stopped, or paused on a different
			// playlist, but it is consumed either way; both values stay set if the service is not
			// bound yet, for onServiceConnected to use.
			if (autoPlayIndex >= 0) {
				boolean equal = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !equal))
					playTrackAt(autoPlayIndex);
				autoPlayIndex = -1;
				startPlaybackPending = false;
			}
			else {
				if (!startPlaybackPending) return;
				boolean equal = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !equal))
					playTrackAt(0);
				startPlaybackPending = false;
			}
		}
	}

	
	@Override
	public final void onItemSelected(int index) {
		if (index < 0) return;
		
		playTrackAt(index);
		
		buildEventKey();
		getActivityTitleForAnalytics();
	}
	
	
	/**
	 * Marks the index as current, pushes the whole playlist to the service and sends the play
	 * action with TRACK_INDEX; the item comes from the adapter, so index must be an adapter
	 * position.
	 */
	private void playTrackAt(int index) {
		AudioItem item = null;
		
		if (playlist != null) playlist.setCurrentIndex(index);
		
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null) item = (AudioItem)adapter.getItem(index);
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoStop(false);
			Intent intent = new Intent(
					audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev661033.app727779.extra.TRACK_INDEX", index);
			startService(intent);
			// With titleView null, updatePlaybackUi writes the new track title instead of keeping
			// the old one.
			titleView = null;
			// If the service is not bound, the play intent also serves to bind it, and the UI is
			// refreshed later by playerConnection.
			if (!serviceBound) {
				bindingInProgress = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else updatePlaybackUi();
		}
	}

	
	/**
	 * A named preferences file for the shuffle and repeat modes, separate from the
	 * activity-private file that restoreListPosition uses.
	 */
	private SharedPreferences getActivityPrefs() {
		SharedPreferences prefs = 
				getSharedPreferences("com.mivorio.dev661033.app727779.AudioActivity", MODE_PRIVATE);
		return prefs;
	}

	
	/**
	 * Applies the repeat mode to the service, the local playlist and the icon, then stores its
	 * enum name; commit writes synchronously. A non-empty message is shown as a toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
		if (audioService != null) audioService.setRepeatMode(mode);
		if (playlist != null) playlist.repeatMode = mode;
		updateRepeatIcon(mode);
		SharedPreferences prefs = getActivityPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0) showToast(msg);
	}

	
	/**
	 * Shuffles the local playlist, then the service playlist only when hasSameOrder reports it
	 * differs from the local one or there is no local playlist, so a matching service list is not
	 * reshuffled into a different order.
	 */
	private void setShuffleMode(Playlist.PlayMode mode, String msg) {
		if (playlist != null) {
			playlist.playMode = mode;
			if (mode == Playlist.PlayMode.SHUFFLE) playlist.shuffle();
		}
		Playlist servicePlaylist = null;
		if (audioService != null) servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null) {
			servicePlaylist.playMode = mode;
			if (mode == Playlist.PlayMode.SHUFFLE) {
				if (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(mode);
		SharedPreferences prefs = getActivityPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0) showToast(msg);
	}
	
	
	/**
	 * The stored preference wins. Because the stored read defaults to OFF, the playlist and
	 * service fallbacks run only when the preferences object is null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = loadSavedRepeatMode();
		if (mode == null) {
			if (playlist != null) mode = playlist.repeatMode;
			else if (audioService != null) mode = audioService.getRepeatMode();
			else mode = Playlist.RepeatMode.OFF;
		}
		return mode;
	}

	
	private Playlist.PlayMode getShuffleMode() {
		Playlist.PlayMode mode = loadSavedShuffleMode();
		if (mode == null) {
			if (playlist != null) mode = playlist.playMode;
			else if (audioService != null) mode = audioService.getPlayMode();
			else mode = Playlist.PlayMode.SEQUENTIAL;
		}
		return mode;
	}
	
	
	/**
	 * valueOf throws IllegalArgumentException if the stored name is not a RepeatMode constant.
	 */
	private Playlist.RepeatMode loadSavedRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getActivityPrefs();
		if (prefs != null) {
			String modeName = prefs.getString(
					"REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(modeName);
		}
		return mode;
	}


	/**
	 * Same as loadSavedRepeatMode, with SEQUENTIAL as the default when nothing is stored.
	 */
	private Playlist.PlayMode loadSavedShuffleMode() {
		Playlist.PlayMode mode = null;
		SharedPreferences prefs = getActivityPrefs();
		if (prefs != null) {
			String modeName = prefs.getString(
					"PLAYLIST_MODE",
					Playlist.PlayMode.SEQUENTIAL.name());
			mode = Playlist.PlayMode.valueOf(modeName);
		}
		return mode;
	}
    
	/**
	 * With nothing stored, the list scrolls to row 0.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) layoutManager.scrollToPosition(index);
		}
	}
    
	private void saveListPosition() {
		SharedPreferences.Editor editor;
		int index;
		
		if (layoutManager != null) {
			// Saves the first fully visible row; when none is fully visible,
			// RecyclerView.NO_POSITION (-1) is saved as 0.
			index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) index = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState", playlist.state.name());
						editor.putInt("currentTrack", playlist.currentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean shown = false;
		
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        
		// shareActionEnabled starts true, so share normally appears as an always-visible toolbar
		// icon; otherwise the item is removed.
		if (shareActionEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

        // Keeps the refresh item only for expandable playlists and remembers it, so a spinner
        // requested earlier through showRefreshAction can be attached now.
        if (needRefreshAction) {
        	refreshItem = menu.findItem(R.id.refresh);
        	if (progressStartPending) showRefreshAction(); 
        }
        else {
        	refreshItem = null;
        	menu.removeItem(R.id.refresh);
        }
        
		shown = super.onCreateOptionsMenu(inflater, menu, false);
		
        return shown;
    }

	
	/**
	 * Runs each time the menu opens and checks the submenu entry that matches the current modes:
	 * SEQUENTIAL checks shuffle off and any other play mode checks shuffle on; ONE_TRACK maps to
	 * single, ALL_TRACKS to all, and anything else to off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		Playlist.RepeatMode repeatMode;
		Playlist.PlayMode playMode;
		MenuItem shuffleItem;
		SubMenu shuffleMenu;
		MenuItem repeatItem;
		SubMenu repeatMenu;
		MenuItem modeItem;
		
		shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			shuffleMenu = shuffleItem.getSubMenu();
			if (shuffleMenu != null) {
				playMode = getShuffleMode();
				modeItem = shuffleMenu.findItem(
						playMode == Playlist.PlayMode.SEQUENTIAL ?
								R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (modeItem != null) modeItem.setChecked(true);
			}
		}
		
		repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			repeatMenu = repeatItem.getSubMenu();
			if (repeatMenu != null) {
				repeatMode = getRepeatMode();
				int modeId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						modeId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						modeId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				modeItem = repeatMenu.findItem(modeId);
				if (modeItem != null) modeItem.setChecked(true);
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}

	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	boolean handled = false;

    	// An item left unhandled here falls through to super; this includes the shuffle entries,
    	// which do not set handled.
    	switch (item.getItemId()) {
    	case R.id.goto_current_track:
    		Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
    		handled = true;
			break;
    	// Saves the scroll position before expansion rebuilds the list.
    	case R.id.refresh:
    		saveListPosition();
    		expandPlaylist();
    		
			buildEventKey();
			getActivityTitleForAnalytics();
    		handled = true;
			break;
    	case R.id.shuffle_mode_on: setShuffleMode(Playlist.PlayMode.SHUFFLE, null); break;
    	case R.id.shuffle_mode_off: setShuffleMode(Playlist.PlayMode.SEQUENTIAL, null); break;
    	// The repeat entries act only when a playlist exists; otherwise the choice goes to super.
    	case R.id.repeat_mode_off:
    		if (playlist != null) {
    			setRepeatMode(Playlist.RepeatMode.OFF, null);
    			handled = true;
    		}
    		break;
    	case R.id.repeat_mode_single:
    		if (playlist != null) {
    			setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
    			handled = true;
    		}
    		break;
    	case R.id.repeat_mode_all:
    		if (playlist != null) {
    			setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
    			handled = true;
    		}
    		break;
		case R.id.stop:
			if (audioService != null) {
				Intent intent =
					new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
				this.startService(intent);
			}
			handled = true;
			break;
		// The share text starts from the service's track title, unless it is the no_track text,
		// with the item URI appended when the item includes a URL. Without a loaded track the
		// local playlist's current item is described instead, and an empty result falls back to
		// the share name.
		case R.id.share:
			String text = "";
			
			if (audioService != null && audioService.hasTrack()) {
				String title = audioService.getTrackTitle();
				if (title != null && title.length() > 0) {
					if (!title.equals(getString(R.string.no_track)))
						text = getString(R.string.listening_to, title);
				}
				AudioItem item2 = audioService.getCurrentItem();
				if (item2 != null) {
					if (item2.includesUrl()) {
						if (text.length() > 0) text += " ";
						text += item2.uri;
					}
				}
			}
			else if (playlist != null) {
				int index = playlist.currentIndex();
				if (index != -1) text = describeNowPlaying(playlist.getCurrentItem());
			}
			if (text.length() == 0) {	// No current track
				text = getString(R.string.listening_to,
						ShareUtils.getShareName(this, selectedIndex));
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(intent);
			handled = true;
			break;
		}
		if (handled || super.onOptionsItemSelected(item)) return true;
		else return false;
	}

	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null &&
					playlist.isSamePlaylist(audioService.getPlaylist());
	}
    
	/**
	 * Each entry's group id selects the action and its item id carries the row index, which
	 * onContextItemSelected reads back. Track info (group 6) is offered only for a non-null item;
	 * ringtone (1) also needs a device with a phone radio; the flags default to share only.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.itemAt(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				
				int group = 6;
				menu.add(group, index, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			if (ringtoneEnabled) {
				if (isPhoneDevice()) {
					int group = 1;
					menu.add(group, index, 0, R.string.audio_context_menu_ringtone);
				}
			}
			if (notificationEnabled) {
				int group = 2;
				menu.add(group, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				int group = 3;
				menu.add(group, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				int group = 4;
				menu.add(group, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * The item id is the row index set in onCreateItemContextMenu, and -1 goes straight to super.
	 * Groups 1 to 3 go first to the system write settings screen when that permission is missing,
	 * and otherwise to the storage permission step.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
		if (index == -1) return super.onContextItemSelected(item);

		Intent intent = null;
		int group = item.getGroupId();
		switch (group) {
		case 1:
			if (ringtoneEnabled) {
				if (canWriteSettings()) requestFileWriteFor(1, index);
				else requestSettingsWriteFor(1, index); 
			}
			break;
		case 2:
			if (notificationEnabled) {
				if (canWriteSettings()) requestFileWriteFor(2, index);
				else requestSettingsWriteFor(2, index); 
			}
			break;
		case 3:
			if (alarmEnabled) {
				if (canWriteSettings()) requestFileWriteFor(3, index);
				else requestSettingsWriteFor(3, index); 
			}
			break;
		case 4:
			if (shareEnabled) {
				AudioItem audioItem = null;
				if (playlist != null) {
					audioItem = playlist.itemAt(index);
					if (audioItem != null) {
						String text;
						
						text = describeNowPlaying(audioItem);
						if (text.length() == 0) {	// No current track
							text =
									getString(R.string.listening_to,
											ShareUtils.getShareName(this, selectedIndex));
						}
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, text);
					}
					else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
				if (intent != null) startActivity(intent);
			}
			break;
		// Showing the progress dialog starts the fetch: onPrepareDialog reads gettingTrackItem and
		// launches the matching task.
		case 6:
			if (playlist != null) {
				AudioItem audioItem = playlist.itemAt(index);
				if (audioItem != null) {
					gettingTrackItem = audioItem;
					this.showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			break;
		// For a remote non-live item, builds a PLAY intent for that index and playlist, plus a
		// load intent for the manager, and wraps both in service PendingIntents with fresh request
		// codes from IdGenerator. The download is then queued with the play intent attached,
		// directly when the cache service is bound and through a DOWNLOAD intent otherwise.
		case 11:
			AudioItem streamItem = null;
			if (playlist != null) {
				streamItem = playlist.itemAt(index);
				if (streamItem != null) {
					if (streamItem.isRemote() && !streamItem.type.isLive()) {
						int requestId = IdGenerator.next();
						
						Playlist currentPlaylist = playlist;
						String eventTitle = streamItem.title;

						intent =
							new Intent("com.mivorio.dev661033.app727779.audio.action.PLAY",
									null, this, AudioService.class);
						intent.putExtra("com.mivorio.dev661033.app727779.extra.TRACK_INDEX", index);
						intent.putExtra("com.mivorio.dev661033.app727779.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null)
							intent.putExtra("com.mivorio.dev661033.app727779.extra.PLAYLIST_ID", currentPlaylist.id);
						intent.putExtra("com.mivorio.dev661033.app727779.extra.PLAYLIST_MANAGER_PREFIX",
								Audio248094_PlaylistManager.getActionPrefix());
						if (eventTitle != null && !eventTitle.isEmpty())
							intent.putExtra("com.mivorio.dev661033.app727779.extra.TITLE", eventTitle);

						Intent loadIntent =
							Audio248094_PlaylistManager.createLoadIntent(
									this,
									"Audio248094_playlist.json");
						intent.putExtra("com.mivorio.dev661033.app727779.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this,
										IdGenerator.next(),
										loadIntent,
										0));
						PendingIntent playIntent =
							PendingIntent.getService(this,
								requestId, intent, 0);
						
						if (playIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.enqueueDownload(
										streamItem.uri, false, true, playIntent);
							}
							else {
								intent = new Intent(
										"com.mivorio.dev661033.app727779.AudioCache.action.DOWNLOAD",	
										null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev661033.app727779.extra.FROM_URI", streamItem.uri);
								intent.putExtra("com.mivorio.dev661033.app727779.extra.AUTOPLAY", true);
								intent.putExtra("com.mivorio.dev661033.app727779.extra.AUTOPLAY_INTENT", playIntent);
								this.startService(intent);
							}

							buildEventKey();
							getActivityTitleForAnalytics();
						}
						else {
							Toast.makeText(this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
			}
			break;
		// Starts a plain download of a remote non-live item without auto-play, through the bound
		// cache service or a start intent when it is not bound.
		case 12:
			if (playlist != null) {
				streamItem = playlist.itemAt(index);
				if (streamItem != null) {
					if (streamItem.isRemote() && !streamItem.type.isLive()) {
						if (audioCacheService != null) {
							audioCacheService.download(streamItem.uri);
						}
						else {
							intent = new Intent(
									"com.mivorio.dev661033.app727779.AudioCache.action.DOWNLOAD",	
									null, this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev661033.app727779.extra.FROM_URI", streamItem.uri);
							intent.putExtra("com.mivorio.dev661033.app727779.extra.AUTOPLAY", false);
							this.startService(intent);
						}
					}
				}
			}
			break;
		// Cancelling needs the bound cache service; without it nothing happens.
		case 13:
			if (playlist != null && audioCacheService != null) {
				streamItem = playlist.itemAt(index);
				if (streamItem != null) {
					audioCacheService.cancelDownload(streamItem.uri);
				}
			}
			break;
		case 14:
			playTrackAt(index);
			
			buildEventKey();
			getActivityTitleForAnalytics();
			break;
		case 15:
			playTrackAt(index);

			buildEventKey();
			getActivityTitleForAnalytics();
			break;
		// Pause and stop act only when the row is the current item of the playlist the service is
		// playing.
		case 16:
			if (audioService != null) {
				if (playlist != null &&
						playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(index)) 
				{
					audioService.retryCount = 0;
					audioService.setAutoStop(false);
					intent =
					  new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					this.startService(intent);
				}
			}
			break;
		case 17:
			if (audioService != null) {
				if (playlist != null &&
						playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(index))
				{
					audioService.retryCount = 0;
					audioService.setAutoStop(false);
					intent = 
					  new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					this.startService(intent);
				}
			}
			break;
		// Restarting the current track seeks the player to 0 and clears its stored progress; for
		// any other row only the stored progress is cleared, and that needs the bound cache
		// service. Rows are redrawn when anything changed.
		case 18:
			RecyclerView.Adapter adapter;
			boolean restart = false;
			if (audioService != null && playlist != null) {
				if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(index))
				{
					audioService.retryCount = 0;
					audioService.setAutoStop(false);
					audioService.seekTo(0);
					if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getItemKey(index), 0);
					}
					restart = true;
				}
				else if (audioCacheService != null) {
					audioCacheService.setItemProgress(playlist.getItemKey(index), 0);
					restart = true;
				}
				if (restart) {
					adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
			}
			break;
		// Deletes the cached file through the bound service, or with a DELETE intent when it is
		// not bound.
		case 19:
			if (playlist != null) {
				streamItem = playlist.itemAt(index);
				if (streamItem != null) {
					if (audioCacheService != null) {
						audioCacheService.deleteCachedFile(streamItem.uri);
					}
					else {
						intent = new Intent(
								"com.mivorio.dev661033.app727779.AudioCache.action.DELETE",	
								null, this.getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev661033.app727779.extra.FROM_URI", streamItem.uri);
						this.startService(intent);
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
	 * Remember which sound action and row are waiting across the permission dialog, the system
	 * permission prompt and the settings screen; -1 means nothing is pending.
	 */
	private int pendingRequestType = -1;
	private int pendingItemId = -1;
	/**
	 * These values are also the context menu group ids 1 to 3 and the permission request codes, so
	 * onRequestPermissionsResult can tell which sound type was asked for.
	 */
	private static final int REQUEST_RINGTONE = 1;
	private static final int REQUEST_NOTIFICATION = 2;
	private static final int REQUEST_ALARM = 3;
	
	
	/**
	 * Stores the pending action first, because the permission answer arrives later in a callback
	 * that gets only the request code. With storage permission already granted, the sound is set
	 * at once and the pending values are cleared.
	 */
	private void requestFileWriteFor(int type, int id) {
	    pendingRequestType = type;
	    pendingItemId = id;
	    if (ContextCompat.checkSelfPermission(
	    		this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
	    			PackageManager.PERMISSION_GRANTED)
	    {
	    	// When Android advises showing a rationale, the request is made only after the user
	    	// presses OK; negative or cancel clears the pending action.
	    	if (ActivityCompat.shouldShowRequestPermissionRationale(
	    			this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
	    	{
	    		showPermissionDialog(getString(R.string.file_save_permission_request),
	    				new DialogInterface.OnClickListener() {
	    					@Override
	    					public final void onClick(DialogInterface dialog, int button) {
	    						switch (button) {
	    						case DialogInterface.BUTTON_POSITIVE:
	    			    			ActivityCompat.requestPermissions(Audio248094.this,
	    			    					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
	    			    					pendingRequestType);
	    							break;
	    						default:
					    		    pendingRequestType = -1;
					    		    pendingItemId = -1;
	    							break;
	    						}
	    					}
	    				}, 
	    				new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
	    		    			pendingRequestType = -1;
	    		    			pendingItemId = -1;
							}
	    				});
	    	}
	    	else {
    			ActivityCompat.requestPermissions(this,
    					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
    					type);
    		}
	    }
	    else {
	    	switch (type) {
	    	case REQUEST_RINGTONE:
				setAsSound(
						id, RingtoneManager.TYPE_RINGTONE);
				break;
	    	case REQUEST_NOTIFICATION:
				setAsSound(
						id, RingtoneManager.TYPE_NOTIFICATION);
				break;
	    	case REQUEST_ALARM:
				setAsSound(
						id, RingtoneManager.TYPE_ALARM);
				break;
	    	}
    		pendingRequestType = -1;
    		pendingItemId = -1;
	    }
	}
	
	
	/**
	 * Both buttons use the same listener, which tells them apart by the button code.
	 */
	private void showPermissionDialog(String msg,
			DialogInterface.OnClickListener onClick,
			DialogInterface.OnCancelListener onCancel) {
		android.support.v7.app.AlertDialog.Builder alert = new android.support.v7.app.AlertDialog.Builder(this);
		alert.setMessage(msg).
		setPositiveButton(android.R.string.ok, onClick).
		setNegativeButton(android.R.string.cancel, onClick).
		setOnCancelListener(onCancel).
		create().
		show();
	}
	
			
	/**
	 * An empty result array is treated like a denial; the item index comes from pendingItemId, and
	 * the pending values are cleared whatever the outcome.
	 */
	@Override
	public void onRequestPermissionsResult(
			int requestCode,
            String permissions[],
            int[] grantResults)
	{
	    switch (requestCode) {
	    case REQUEST_RINGTONE:
	        if (grantResults.length > 0 &&
	        		grantResults[0] == PackageManager.PERMISSION_GRANTED)
	        {
				setAsSound(
						pendingItemId, RingtoneManager.TYPE_RINGTONE);
	        }
	        break;
	    case REQUEST_NOTIFICATION:
	        if (grantResults.length > 0 &&
	        		grantResults[0] == PackageManager.PERMISSION_GRANTED)
	        {
				setAsSound(
						pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
	        }
	        break;
	    case REQUEST_ALARM:
	        if (grantResults.length > 0 &&
	        		grantResults[0] == PackageManager.PERMISSION_GRANTED)
	        {
				setAsSound(
						pendingItemId, RingtoneManager.TYPE_ALARM);
	        }
	        break;
	    default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
	    }
	    pendingRequestType = -1;
	    pendingItemId = -1;
	}
	

	/**
	 * Opens the system screen for modifying settings for this package with request code 50, which
	 * onActivityResult recognises to resume the pending action.
	 */
	private void requestSettingsWriteFor(int type, int id)
	{
	    pendingRequestType = type;
	    pendingItemId = id;
	    showPermissionDialog(getString(R.string.write_settings_permission_request),
	    		new DialogInterface.OnClickListener() {
	    					@Override
	    					public final void onClick(DialogInterface dialog, int button) {
	    						switch (button) {
	    						case DialogInterface.BUTTON_POSITIVE:
					    		    Intent settingsIntent = new Intent(
					    		    		Settings.ACTION_MANAGE_WRITE_SETTINGS);
					    		    settingsIntent.setData(Uri.parse("package:com.mivorio.dev661033.app727779"));
					    		    startActivityForResult(settingsIntent, 50);
	    							break;
	    						default:
					    		    pendingRequestType = -1;
					    		    pendingItemId = -1;
	    							break;
	    						}
	    					}
	    				}, 
	    				new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
	    		    			pendingRequestType = -1;
	    		    			pendingItemId = -1;
							}
	    				});
	}
	

	/**
	 * The write settings permission exists only from API 23 (M) on; earlier versions are treated
	 * as allowed.
	 */
	private boolean canWriteSettings() {
		boolean canDo = true;
		
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canDo = Settings.System.canWrite(this);
		}
		
	    return canDo;
	}

	/**
	 * Ids for the managed dialogs: onCreateDialog builds each one once, onPrepareDialog runs on
	 * every show, and removeDialog discards a dialog so the next show builds it anew.
	 */
	private static final int DIALOG_SHOW_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	
	/**
	 * The fetch whose result is accepted; listeners drop results from any other task, such as a
	 * cancelled one.
	 */
	InfoLoadTask trackInfoTask;
	AudioItem gettingTrackItem;
	/**
	 * Saved and restored with the instance state; isNewHtml compares a live stream's URI with it
	 * to decide whether to query the stream again.
	 */
	volatile String lastBadHtml;
	
	
	/**
	 * May run on a task thread, so the fields are cleared right away and the dialog work is posted
	 * to the main thread handler.
	 */
	void onTrackInfoReady(AudioItem item, Download download) {
		trackInfoTask = null;
		gettingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					Audio248094.this.removeDialog(DIALOG_GETTING_TRACK_INFO);

					applyTrackInfo(Audio248094.this, item, download);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_SHOW_TRACK_INFO);
					
					isNewHtml(item.uri);
				}
			});
		}
	}
	

	/**
	 * Returns false for a null value or one equal to lastBadHtml; while lastBadHtml is null, every
	 * non-null value counts as new.
	 */
	private boolean isNewHtml(String html) {
		boolean isNew = false;
		if (html != null && !html.equals(lastBadHtml)) {
			isNew = true;
		}
		return isNew;
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		// Cancelling the progress dialog cancels the fetch and removes the dialog so the next
		// request builds a fresh one.
		case DIALOG_GETTING_TRACK_INFO: {
			ProgressDialog progressDialog = new ProgressDialog(this);
					progressDialog.setMessage(getString(R.string.getting_track_info));
					progressDialog.setIndeterminate(true);
					progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							if (trackInfoTask != null) {
								trackInfoTask.cancel(true);
								trackInfoTask = null;
								gettingTrackItem = null;
								Audio248094.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						}
				});
			dialog = progressDialog;
			break;
		}
		// The inflated view is kept in a field because onPrepareDialog fills it and
		// onSaveInstanceState reads its scroll offset; both buttons end the showing state.
		case DIALOG_SHOW_TRACK_INFO:
			trackInfoView = LayoutInflater.from(this).inflate(
					R.layout.audio_track_info, null);
			android.support.v7.app.AlertDialog.Builder b =
					new android.support.v7.app.AlertDialog.Builder(this).
						setTitle(R.string.track_info_dialog_title).
						setView(trackInfoView).
						setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						}).
						setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						});
			android.support.v7.app.AlertDialog alertDialog = b.create();
			dialog = alertDialog;
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		TextView textView;		
		View headingView;		
		View headingLineView;

		// Each of the five sections is shown only when its text is non-empty, and its heading and
		// divider are hidden with it; the title alone falls back to the track_has_no_title text.
		if (id == DIALOG_SHOW_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						textView.setText(trackInfoTitle);
					}
					else textView.setText(getString(R.string.track_has_no_title));
				}

				headingView = trackInfoView.findViewById(R.id.artist_heading);
				headingLineView = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (headingView != null) headingView.setVisibility(View.VISIBLE);
					if (headingLineView != null) headingLineView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headingView != null) headingView.setVisibility(View.GONE);
					if (headingLineView != null) headingLineView.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
				
				headingView = trackInfoView.findViewById(R.id.album_heading);
				headingLineView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (headingView != null) headingView.setVisibility(View.VISIBLE);
					if (headingLineView != null) headingLineView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headingView != null) headingView.setVisibility(View.GONE);
					if (headingLineView != null) headingLineView.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
				
				headingView = trackInfoView.findViewById(R.id.year_heading);
				headingLineView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (headingView != null) headingView.setVisibility(View.VISIBLE);
					if (headingLineView != null) headingLineView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headingView != null) headingView.setVisibility(View.GONE);
					if (headingLineView != null) headingLineView.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
				
				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				headingLineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (headingView != null) headingView.setVisibility(View.VISIBLE);
					if (headingLineView != null) headingLineView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headingView != null) headingView.setVisibility(View.GONE);
					if (headingLineView != null) headingLineView.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
				
				headingView = trackInfoView.findViewById(R.id.description_heading);
				headingLineView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (headingView != null) headingView.setVisibility(View.VISIBLE);
					if (headingLineView != null) headingLineView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView =
								(ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posting the scroll lets the view finish its layout first, so the
							// restored offset is not clamped against an empty content height.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (headingView != null) headingView.setVisibility(View.GONE);
					if (headingLineView != null) headingLineView.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
			}
		}
		else if (id == DIALOG_GETTING_TRACK_INFO) {
			if (gettingTrackItem != null) {
				final AudioItem item = gettingTrackItem;
				
				// For a live stream whose URI matches lastBadHtml, no query is made and the dialog
				// shows only the item's own title and description; otherwise a StreamInfoTask
				// queries the stream.
				if (item.type.isLive()) {
					boolean useCache = !isNewHtml(item.uri);
					if (!useCache) {
						gettingTrackItem = item;
						StreamInfoTask task =
								new StreamInfoTask(
										new InfoLoadTask.ResultListener() {
							@Override
							public final void onResult(
									InfoLoadTask callingTask,
									Download download) {
								// The identity check drops results from a task that was cancelled
								// or replaced; an empty Download removes the progress dialog and
								// shows an error toast instead.
								if (callingTask == trackInfoTask) {
									if (download != Download.empty()) {
										onTrackInfoReady(item, download);
									}
									else {
										trackInfoTask = null;
										gettingTrackItem = null;
										if (handler != null) {
											handler.post(new Runnable() {
												@Override
												public final void run() {
													Audio248094.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
													Audio248094.this.showToast(
															Audio248094.this.getString(
																	R.string.error_getting_metadata));
												}
											});
										}
									}
								}
							}
						});
						trackInfoTask = task;
						task.execute(item.uri);
					}
					else {
						onTrackInfoReady(item, Download.empty());
					}
				}
				else {
					gettingTrackItem = item;
					InfoLoadTask.ResultListener info =
							new InfoLoadTask.ResultListener() {
								@Override
								public final void onResult(
										InfoLoadTask callingTask,
										Download download) {
									if (callingTask == trackInfoTask) {
										if (download != Download.empty()) {
											onTrackInfoReady(item, download);
										}
										else {
											trackInfoTask = null;
											gettingTrackItem = null;
											if (handler != null) {
												handler.post(new Runnable() {
													@Override
													public final void run() {
														Audio248094.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
														Audio248094.this.showToast(
																Audio248094.this.getString(
																		R.string.error_getting_metadata));
													}
												});
											}
										}
									}
								}

							};

					// Remote files use RemoteInfoTask; assets use AssetInfoTask on a file
					// descriptor whose path is prefixed by the playlist folder when it has one,
					// e.g. folder "audio" and URI "a.mp3" give "audio/a.mp3".
					if (!item.isAsset()) {
						RemoteInfoTask task = new RemoteInfoTask(info);
						trackInfoTask = task;
						task.execute(item.uri);
					}
					else {
						AssetInfoTask task2 = new AssetInfoTask(info);
						trackInfoTask = task2;
						try {
							String file;
							
							file = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder)) file = folder + "/" + file;
							task2.execute(getAssets().openFd(file));
						}
						catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							gettingTrackItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										Audio248094.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
										Audio248094.this.showToast(
												Audio248094.this.getString(
														R.string.error_getting_metadata));
									}
								});
							}
						}
					}
				}
			}
			else {
				// With no item to describe, only a toast is shown.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public final void run() {
							Audio248094.this.showToast(Audio248094.this.getString(
									R.string.error_no_item_for_track_info));
						}
					});
				}
			}
		}
	}

	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
	    // After the settings screen, a granted permission replays the pending action through the
	    // storage permission step; a refusal drops it.
	    if (requestCode == 50) {
	        if (canWriteSettings()) {
	        	if (pendingRequestType != -1 && pendingItemId != -1) {
		    		requestFileWriteFor(pendingRequestType, pendingItemId);
	        	}
	        }
	        else {
    		    pendingRequestType = -1;
    		    pendingItemId = -1;
	        }
	    }
	    super.onActivityResult(requestCode, resultCode, intent);
	}
	
	
	/**
	 * Devices without a telephony service also count as phones; only PHONE_TYPE_NONE counts as a
	 * device without one.
	 */
	private boolean isPhoneDevice() {
		boolean phone = true;
		TelephonyManager tm =
				(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			int phoneType = tm.getPhoneType();
			if (phoneType == TelephonyManager.PHONE_TYPE_NONE) phone = false;
		}
		return phone;
	}

	
	/**
	 * Checks in order: external storage mounted, a playlist, a valid index and a non-live item,
	 * and for ringtones a phone device. Each failure shows its own toast; on success
	 * SetRingtoneService gets the item, the playlist folder and the sound type.
	 */
	private void setAsSound(int index, int type) {
		
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item;
				
				item = null;
				if (playlist.isValidIndex(index)) {
					item = playlist.itemAt(index);
				}
				if (item != null) {
					if (!item.type.isLive()) {
						if (!isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(
									this, R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						}
						else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev661033.app727779.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.mivorio.dev661033.app727779.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mivorio.dev661033.app727779.SetRingtoneService.RINGTONE_TYPE", type);
							this.startService(intent);
						}
					}
					else {
						Toast.makeText(
								this,
								getString(R.string.unable_to_set_live_stream,
										getTypeLabel(type)),
								Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							getTypeLabel(type)),
					Toast.LENGTH_LONG).show();
		}
	}


    /**
     * Throws IllegalArgumentException for any other type; setAsSound is only called with the three
     * RingtoneManager types named here.
     */
    private CharSequence getTypeLabel(int type) {
    	CharSequence label;
    	
    	switch (type) {
    	case RingtoneManager.TYPE_RINGTONE:
    		label = getString(R.string.ringtone);
    		break;
    	case RingtoneManager.TYPE_NOTIFICATION:
    		label = getString(R.string.notification_sound);
    		break;
    	case RingtoneManager.TYPE_ALARM:
    		label = getString(R.string.alarm_sound);
    		break;
    	default:
    		throw new IllegalArgumentException("Invalid type: " + type);
    	}
    	return label;
    }

    
    public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev661033.app727779.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.mivorio.dev661033.app727779.SetRingtoneService.ERROR".equals(action)) {
			}
		}
    }


    public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
    	
    }
    
    
	/**
	 * Only MEDIA_MOUNTED counts; a card mounted read-only returns false.
	 */
	private static boolean isExternalStorageMounted() {
	    boolean mExternalStorageAvailable = false;
	    String state = Environment.getExternalStorageState();

	    if (Environment.MEDIA_MOUNTED.equals(state)) {
	        // We can read and write the media
	        mExternalStorageAvailable = true;
	    }

	    return mExternalStorageAvailable;
	}
	
	
	/**
	 * Appends whichever of album, artist and year exist in parentheses, e.g. title "Song", album
	 * "Al", no artist and year "1999" give "Song (Al, 1999)", then the URI when the item includes
	 * a URL. An item without a title is described by its URI alone, and the result is always
	 * wrapped in the listening_to format string.
	 */
	private String describeNowPlaying(AudioItem item) {
		String currentSong = "";
		
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean haveAlbum = false;
				boolean haveArtist = false;
				boolean haveYear = false;
				if (album != null && album.length() > 0) haveAlbum = true;
				if (artist != null && artist.length() > 0) haveArtist = true;
				if (year != null && year.length() > 0) haveYear = true;
				if (haveAlbum || haveArtist || haveYear) {
					title += " (";
					if (haveAlbum) {
						title += album;
						if (haveArtist) {
							title += ", ";
							title += artist;
						}
						if (haveYear) {
							title += ", ";
							title += year;
						}
					}
					else if (haveArtist) {
						title += artist;
						if (haveYear) {
							title += ", ";
							title += year;
						}
					}
					else if (haveYear) {
						title += year;
					}
					title += ")";
				}
				currentSong = title;
				if (item.includesUrl()) {
					if (title.length() > 0) currentSong += " ";
					currentSong += item.uri;
				}
			}
			else {
				String url = item.uri;
				if (url != null && url.length() > 0) currentSong = item.uri; 
			}
		}
		currentSong = getString(R.string.listening_to, currentSong);
		return currentSong;
	}
	
	@Override
	public void onClick(View view) {
		Intent intent;
		
		if (view == null) return;
		
		int id = view.getId();
		intent = null;
		if (id == R.id.play) {
			// Play pushes the playlist to the service and starts the current index, or 0 without a
			// playlist.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;
				intent = 
						new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev661033.app727779.extra.TRACK_INDEX",
						playlist != null ? playlist.currentIndex() : 0);
				intent.putExtra("com.mivorio.dev661033.app727779.extra.PLAYER_TYPE", 0);
				this.startService(intent);
				
				buildEventKey();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause) {
			if (audioService != null) {
				intent =
						new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.stop) {
			if (audioService != null) {
				intent =
						new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.prev) {
			// When the service is playing this playlist, prev and next go through the service;
			// otherwise only the local cursor moves and the rows are redrawn, without starting
			// playback.
			if (isPlayingThisPlaylist()) {
				intent =
						new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
				else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				intent = 
						new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else {
				if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
				else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle) {
			Playlist.PlayMode playMode = getShuffleMode();
			if (playMode == Playlist.PlayMode.SEQUENTIAL) {
				setShuffleMode(Playlist.PlayMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			}
			else {
				setShuffleMode(Playlist.PlayMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
			// step.
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode) {
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF,
						getString(R.string.repeat_is_off));
				break;
			}
		}
	}
	
	
	/**
	 * Without a menu item yet, the request is remembered and onCreateOptionsMenu shows the spinner
	 * later.
	 */
	private void showRefreshAction() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			progressStartPending = false;
		}
		else {
			progressStartPending = true;
		}
	}

	
	private void hideRefreshAction() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
		}
		progressStartPending = false;
	}
	
	
	/**
	 * Looks up the seek bar again on every call, because onStop nulls it. While the service plays
	 * this playlist it sets the range, position, times and title and starts the progress loop;
	 * otherwise the controls are reset and the rows are redrawn so no row stays marked as current.
	 */
	private void updatePlaybackUi() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The service title is written only when titleView is null, statusText is null
					// or the title shows no_track, so a title already set by a broadcast is kept.
					if (titleView == null || statusText == null ||	
							statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getTrackTitle());
					}
					int position = audioService.getPosition();
					// A position of -1 is shown as 0 and "0:00"; a duration of -1 is shown as
					// "0:00".
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1)
						setTotalTimeText(TimeFormatter.format(duration));
					else setTotalTimeText("0:00");
					// Starts the one-second progressUpdater loop only while the track is actually
					// playing.
					if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
				}
				else seekBar.setProgress(0);
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
						// Only drags by the user seek the player; progress set by code does not
						// feed back into the service.
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingThisPlaylist()) audioService.seekTo(position);
								setCurrentTimeText(TimeFormatter.format(position));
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
			}
			else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				resetTitleBlink();

				// Refresh the playlist, so the current item is not styled
				// as the current item
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}
	}
	
	
	/**
	 * Handles the manager's results. needsService is decided against the previous playlist, before
	 * it is replaced; the new playlist then takes the stored modes, is handed to the service,
	 * shown, and, after a load, saved back.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.mivorio.dev661033.app727779.Audio248094.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean needsService = false;

				if (audioService != null) {
					if (audioService.getPlaylist() == null ||
							audioService.getPlaylist().isSamePlaylist(playlist))
						needsService = true;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlayMode playMode = getShuffleMode();
				Playlist newPlaylist = Audio248094_PlaylistManager.getLoadedPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playMode = playMode;
					applyPlaylist(Audio248094.this, playlist);
					updatePlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					requestPlaylistSave();
					if (needsService) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
					updatePlaybackUi();
					// When the service is paused on this playlist, the blinking of the current
					// time resumes.
					if (audioService != null && isPlayingThisPlaylist() &&
							audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (titleBlinker != null) titleBlinker.start();
					}
				}
			}
			else if ("com.mivorio.dev661033.app727779.Audio248094.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			}
			else if ("com.mivorio.dev661033.app727779.Audio248094.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean needsService = false;
				if (audioService != null) {
					if (audioService.getPlaylist() == null ||
							audioService.getPlaylist().isSamePlaylist(playlist))
						needsService = true;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlayMode playMode = getShuffleMode();
				Playlist newPlaylist = Audio248094_PlaylistManager.getLoadedPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playMode = playMode;
					applyPlaylist(Audio248094.this, playlist);
					updatePlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (needsService) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}
				hideRefreshAction();
			}
			else if ("com.mivorio.dev661033.app727779.Audio248094.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.mivorio.dev661033.app727779.Audio248094.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status name must match a PlaylistStatus constant, since valueOf throws
				// otherwise; only an expansion error hides the spinner.
				String error = intent.getStringExtra("com.mivorio.dev661033.app727779.PlaylistManager.extra.STATUS");
				if (error != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(error);
					switch (status) {
					case ERROR_EXPANDING:
						hideRefreshAction();
						break;
					case ERROR_LOADING:
						break;
					case ERROR_SAVING:
						break;
					default:
						break;
					}
				}
			}
		}
	}
	
	
    /**
     * maxAge goes to the manager in milliseconds; the answer arrives as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void requestPlaylistLoad(long maxAge) {
	    Intent intent;
	    String filename;
	    
		intent =
			new Intent("com.mivorio.dev661033.app727779.Audio248094.PlaylistManager.action.LOAD", null,
					Audio248094.this, Audio248094_PlaylistManager.class);
		filename = "Audio248094_playlist.json";
		intent.putExtra("com.mivorio.dev661033.app727779.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev661033.app727779.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
    }
    
    
    /**
     * Hands the playlist over through the same static slot that expandPlaylist seeds, then starts
     * the SAVE action for the JSON file.
     */
    private void requestPlaylistSave() {
	    Intent intent;
	    String filename;
    	
		intent =
			new Intent("com.mivorio.dev661033.app727779.Audio248094.PlaylistManager.action.SAVE", null,
					Audio248094.this, Audio248094_PlaylistManager.class);
		filename = "Audio248094_playlist.json";
		intent.putExtra("com.mivorio.dev661033.app727779.PlaylistManager.extra.FILENAME", filename);
		Audio248094_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
    }
	

	/**
	 * Every player broadcast is ignored while the service is on another playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if (!isPlayingThisPlaylist()) return;
			
			if ("com.mivorio.dev661033.app727779.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev661033.app727779.extra.STATE");
				intent.getIntExtra("com.mivorio.dev661033.app727779.extra.PLAYER_TYPE", 0);
				// valueOf throws when the STATE extra is missing or names no PlaybackState
				// constant.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
				case Preparing:
					if (audioService != null) setTrackTitle(audioService.getTrackTitle());
					updatePlayPauseButtons(true);
					resetTitleBlink();
					if (seekBar != null) seekBar.setProgress(0);
					setCurrentTimeText("0:00");
					break;
				case Playing:
					updatePlaybackUi();
					updatePlayPauseButtons(true);
					resetTitleBlink();
					break;
				case Paused:
					updatePlayPauseButtons(false);
					if (titleBlinker != null) titleBlinker.start();
					break;
				// On stop the seek bar is looked up if needed and reset, and the title is blanked
				// unless it already shows no_track.
				case Stopped:
					if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
					if (seekBar != null) seekBar.setProgress(0);
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					resetTitleBlink();
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						setTrackTitle("");
					break;
				default:
					break;
				}
				
				// Refresh the playlist, so the current item is styled correctly
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else if ("com.mivorio.dev661033.app727779.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position;
					
					// A missing position extra moves the bar to 0.
					position = intent.getIntExtra("com.mivorio.dev661033.app727779.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.mivorio.dev661033.app727779.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = 
						intent.getStringExtra("com.mivorio.dev661033.app727779.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track; while the player is stopped and the title is not
				// no_track, new text blanks it instead.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				}
				else {
					if (audioService != null &&
							audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
							statusText != null &&
							!statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}
				setTrackTitle(nowPlayingText);
			}
			else if ("com.mivorio.dev661033.app727779.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.mivorio.dev661033.app727779.broadcast.ERROR".equals(action)) {
				String errorMsg =
						intent.getStringExtra("com.mivorio.dev661033.app727779.extra.ERROR_MESSAGE");
				if (errorMsg != null) setTrackTitle(errorMsg);
			}
		}
	}
	
	
	/**
	 * These getters cache their view; onStop nulls titleView so the next lookup and title write
	 * happen again.
	 */
	private TextView getTotalTimeView() {
		if (totalTimeView == null) 
			totalTimeView = (TextView)findViewById(R.id.time_total);
		return totalTimeView;
	}

	
	private TextView getCurrentTimeView() {
		if (currentTimeView == null) 
			currentTimeView = (TextView)findViewById(R.id.time_current);
		return currentTimeView;
	}

	
	private TextView getTitleView() {
		if (titleView == null) titleView = (TextView)findViewById(R.id.track_title);
		return titleView;
	}
	
	
	/**
	 * Exactly one of play and pause is visible, and pause only while this playlist is the one
	 * playing.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		if (playing && !isPlayingThisPlaylist()) playing = false;
		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			if (playing) playButton.setVisibility(View.GONE);
			else playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			if (playing) pauseButton.setVisibility(View.VISIBLE);
			else pauseButton.setVisibility(View.GONE);
		}
	}
	
	
	/**
	 * Shuffle on keeps the current drawable and only switches to the accent color; off and unknown
	 * modes restore the icon in the dimmed tint.
	 */
	private void updateShuffleIcon(Playlist.PlayMode playMode) {
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null) {
			switch (playMode) {
			case SEQUENTIAL:
				button.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				button.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}
	
	
	/**
	 * One-track repeat uses its own drawable; all-tracks and off share the plain repeat drawable
	 * and differ in color.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
		if (view != null) {
			switch (repeatMode) {
			case OFF:
				view.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				view.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				view.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
				view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				view.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}
	
	/**
	 * One Toast is reused, so a new message replaces the text of the one on screen instead of
	 * queueing another.
	 */
	private Toast toast = null;
	
	private void showToast(String msg) {
		if (msg != null && msg.length() > 0) {
			if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}
	
	
	private void setTotalTimeText(String text) {
		TextView view;
		
		view = getTotalTimeView();
		if (view != null) view.setText(text);
	}
	
	
	private void setCurrentTimeText(String text) {
		TextView view;
		
		view = getCurrentTimeView();
		if (view != null) view.setText(text);
	}
	
	
	/**
	 * statusText is recorded even when the view is missing, so the text survives through the saved
	 * instance state.
	 */
	private void setTrackTitle(String text) {
		TextView view;
		
		statusText = text;
		view = getTitleView();
		if (view != null) view.setText(text);
	}
	

	/**
	 * Each run toggles the visibility of the current time view, which makes the elapsed time blink
	 * while paused; it does nothing until that view has been looked up.
	 */
	private BlinkTimer titleBlinker =
			new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (titleBlinkOn) currentTimeView.setVisibility(View.VISIBLE);
				else currentTimeView.setVisibility(View.INVISIBLE);
				titleBlinkOn = !titleBlinkOn;
			}
		}
	});
	private boolean titleBlinkOn = false;

	
	/**
	 * Stops the blinking and leaves the time visible.
	 */
	private void resetTitleBlink() {
		if (titleBlinker != null && currentTimeView != null) {
			titleBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	
	/**
	 * The binder's serviceRef yields the cache service; on connect it is pointed at the shared
	 * cache file and told to merge in this activity's own cache file.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
	    public final void onServiceConnected(ComponentName className, IBinder binder) {
	    	ServiceBinder serviceBinder;
	    	
	    	serviceBinder = (ServiceBinder)binder;
	    	audioCacheService = (AudioCacheService)serviceBinder.serviceRef.get();
	    	cacheBound = true;
	    	audioCacheService.setCurrentFile("audio_cache.dat");
	    	audioCacheService.mergeAndDelete("Audio248094_cache.dat");
	    }
     
		@Override
	    public final void onServiceDisconnected(ComponentName name) {
	    	// Only the bound flag and the pending loader are cleared; audioCacheService keeps its
	    	// last reference.
	    	cacheBound = false;
	    	metadataLoaderReset();
	    }
	};
	
	
	private void metadataLoaderReset () {
		pendingLoad = null;
	}
	

	/**
	 * Set by playerConnection and nulled only in onDestroy, so it can outlive the binding between
	 * onStop and onStart.
	 */
	private AudioService audioService;
	private boolean serviceBound = false;
	private boolean bindingInProgress = false;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Starting colors, replaced by applyToolbarColors when the toolbar theme attribute resolves.
	 */
	private int tintColor = 0xDFFFFFFF;
	private int accentColor = 0xDFFFFFFF;
	private int toolbarColor;

	
	/**
	 * Replaced with the stored player type in every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	
	private Audio248094.CacheSyncTask cacheTask;
	/**
	 * Switches for the context menu entries: ringtone, notification and alarm start disabled,
	 * share is enabled.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareActionEnabled = true;
	
	
	/**
	 * Connection to the audio player service.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder iBinder) {
			ServiceBinder serviceBinder = (ServiceBinder)iBinder;
			audioService = (AudioService)serviceBinder.serviceRef.get();
			serviceBound = true;
			
			// Update UI
			updatePlaybackUi();
			
			if (audioService != null) {
				if (isPlayingThisPlaylist()) {
					if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (titleBlinker != null) titleBlinker.start();
					}
				}
			}
			
			// When the service already holds a non-empty copy of the same playlist, the activity
			// adopts that instance so both share one current index and state; otherwise the
			// service receives the activity's playlist.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist;
				servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.retryCount = 0;
						audioService.setAutoStop(false);
						PlaylistAdapter adapter;
						adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) adapter.setPlaylist(servicePlaylist);
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoStop(false);
				}
				// Runs any auto-play that updatePlaylistView deferred because the service was not
				// bound yet, giving the explicit index priority over track 0.
				if (autoPlayIndex >= 0) {
					playTrackAt(autoPlayIndex);
					autoPlayIndex = -1;
					startPlaybackPending = false;
				}
				else if (startPlaybackPending) {
					playTrackAt(0);
					startPlaybackPending = false;
				}
			}
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}
		
		// Only serviceBound is cleared, so bindingInProgress stays set and onStart does not bind
		// again until onStop resets it.
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};
	
	/**
	 * Handles player progress updates
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar == null) {
					return;
				}
				int currentPosition = audioService.getPosition();
				if (currentPosition != -1) {
					seekBar.setProgress(currentPosition);
					setCurrentTimeText(
							TimeFormatter.format(currentPosition));
				}
				else {
					seekBar.setProgress(currentPosition);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};
	
	/**
	 * Set from the launch intent in onCreate and consumed by updatePlaylistView or
	 * onServiceConnected, whichever first has both a playlist and a bound service.
	 */
	private int autoPlayIndex = -1;

	@Override
	protected void onUserLeaveHint() {
	}

	private static MivorioActivity.ParentChecker parentChecker =
			new MivorioActivity.ParentChecker();
	
	private static boolean firstLaunch = true;

	/**
	 * Display rotation captured in onCreate; -1 until then.
	 */
	private int lastRotation = -1;

}
