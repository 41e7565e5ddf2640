/*
 * Shows a playlist of audio tracks in a RecyclerView and drives playback through a bound
 * AudioService, while a bound AudioCacheService holds per-track download and cache records.
 * onStart binds both services and registers three in-process receivers, and onStop saves an
 * expandable playlist, unbinds and unregisters them, so service updates reach the screen only
 * between those two calls. The playlist is either built directly from resource arrays or, when
 * expandable, loaded and expanded in the background by Audio248110_PlaylistManager, which returns
 * it through a static shared slot and a PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast. Shuffle
 * and repeat modes persist in private SharedPreferences and are mirrored into both the local and
 * the service playlist. Context menu actions send ringtone export through write-settings and
 * storage permission prompts, and send track info through cancellable background tasks shown in
 * managed dialogs.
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
import android.content.res.AssetManager;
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
 * Registers itself as the click listener for every transport button and as both PlaylistAdapter
 * callbacks, so row taps arrive in onItemSelected and long-press menus in onCreateItemContextMenu,
 * each with the row's list position.
 */
public class Audio248110 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	private static boolean firstRun = true;
	/**
	 * Static, so one checker is shared by every instance of this activity; isParentReachable
	 * passes it this activity and the key "material".
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics() { return "Audio"; }

	@Override
	protected String getActivityTitleForAnalytics() { return getString(R.string.Audio248110_activity_title); }

	/**
	 * Obtained in onCreate and used by onStart and onStop to register and unregister the three
	 * in-process receivers, so it has to be set before the first onStart.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Base colour from the toolbar swatch, painted behind the music controls; it stays 0 until
	 * onToolbarSwatchReady supplies a colour other than -1.
	 */
	private int toolbarColor;

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio248110_activity_title);

		// The controls come from a stub. With the inflated id set to -1 (View.NO_ID), the inflated
		// root keeps the id declared in the music_controls layout instead of taking one from the
		// stub.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(-1);
			View v = stub.inflate();
			if (v == null) stub.setVisibility(View.GONE);
		}

		// Buttons are cached in fields only when found; updatePlayPauseButtons repeats the same
		// lazy lookup, so a view missing here is looked up again later.
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);

		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);

		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) button.setOnClickListener(this);

		button = (ImageButton) findViewById(R.id.next);
		if (button != null) button.setOnClickListener(this);

		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) button.setOnClickListener(this);

		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) button.setOnClickListener(this);

		// recyclerView is used without a null check, so the audio_main layout has to contain
		// R.id.recycler.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// howShowTrackInfo becomes true when a track-info fetch was running at save time
		// (pendingTrack was saved); below, it makes the playlist load use a maximum age of 0
		// instead of one day.
		boolean howShowTrackInfo = false;
		// Each key read here is written by onSaveInstanceState under the same spelling, including
		// "LastBad7Html"; renaming one side silently loses that value after rotation or process
		// death.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrack != null) howShowTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// setTrackTitle also writes statusText back, so the title label is restored before the
			// service reconnects.
			if (statusText != null) setTrackTitle(statusText);
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent startedIntent = getIntent();
		// The auto-play request is read only on a fresh start. After recreation savedInstanceState
		// is non-null, so a rotation does not restart the track. -1 means no request.
		if (savedInstanceState == null && startedIntent != null) {
			autoPlayIndex = startedIntent.getIntExtra("AutoPlayTrack", -1);
			startedIntent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// While the playlist manager is still busy, no second load is sent, and the playlist
		// arrives later through PlaylistManagerReceiver. Expandability is recomputed only on a
		// fresh start; otherwise it came back from the saved state.
		if (Audio248110_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio248110_track_types, R.array.Audio248110_track_files);
				needRefreshAction = playlistExpandable;
			}
			// Only an expansion shows the refresh spinner. If the menu does not exist yet,
			// showRefreshIndicator defers it through startProgressWhenReady.
			if (Audio248110_PlaylistManager.isExpanding(this)) {
				showRefreshIndicator();
			}
		} else {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio248110_track_types, R.array.Audio248110_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// The maximum age is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, when no track
				// info is on screen or being fetched; otherwise 0 is passed.
				long maxAgeMillis = !showingTrackInfo && !howShowTrackInfo ? 24L * 60 * 60 * 1000 : 0;
				requestPlaylistLoad(maxAgeMillis);
			} else {
				// A playlist that is not expandable is built directly from the resource arrays.
				// The asset folder must match the one in expandPlaylist, since track info and
				// ringtone export both prefix asset names with playlist.folder.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Audio248110/playlist_4";
				builder = builder.withTracks(this, R.array.Audio248110_track_files, R.array.Audio248110_track_titles,
						R.array.Audio248110_track_descriptions, R.array.Audio248110_track_types);
				builder.createMode = Playlist.PlaylistCreateMode.AUTOMATIC;
				// Play and repeat modes come from preferences first, so a playlist built here
				// starts in the modes the user last chose.
				builder.playMode = getPlaylistMode();
				builder.repeatMode = getRepeatMode();
				builder.activityClassName = getClass().getName();
				playlist = builder.build();
				// updatePlaylistAdapter attaches the list and, if the service is already bound,
				// carries out any pending auto-play.
				updatePlaylistAdapter();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, layout);

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			// The rotation at creation time is stored in startupRotation; a null display leaves it
			// at -1.
			startupRotation = display.getRotation();
		}

		// -1 selects the theme's control colour; onToolbarSwatchReady calls this again with the
		// swatch's active colour.
		applyColorTheme(-1);
	}

	/**
	 * A base colour of -1 means no swatch colour. Opaque white, 0xFFFFFFFF, is the same int and is
	 * treated the same way. The active colour goes to applyColorTheme, where -1 again falls back
	 * to the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int baseColor, int activeColor)
	{
		if (baseColor != -1) {
			toolbarColor = baseColor;

			LinearLayout controlBox = (LinearLayout) findViewById(R.id.music_controls);
			if (controlBox != null) controlBox.setBackgroundColor(toolbarColor);
		}

		applyColorTheme(activeColor);
	}

	/**
	 * Fallback ARGB colours (white with alpha 0xdf) used until applyColorTheme resolves the theme.
	 */
	private int accentColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;

	/**
	 * Play, pause, previous, next, the title and both time texts take accentColor; only the
	 * shuffle and repeat indicators take inactiveColor, and updateShuffleIndicator and
	 * updateRepeatIndicator later retint them per mode. With no override and no toolbar_theme
	 * attribute (id 0), accentColor keeps its previous value.
	 */
	private void applyColorTheme(int overrideColor)
	{
		if (overrideColor == -1) {
			int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				accentColor = ThemeUtils.getControlColor(ThemeUtils.getThemeStyle(this, themeResId));
			}
		} else {
			accentColor = overrideColor;
		}

		// inactiveColor starts equal to accentColor and is replaced only when the toolbar theme
		// resolves; accentColor is passed to getAccentColor as its second argument.
		inactiveColor = accentColor;
		int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			inactiveColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, themeResId), accentColor);
		}

		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		TextView title = (TextView) findViewById(R.id.track_title);
		if (title != null) title.setTextColor(accentColor);

		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) currentTime.setTextColor(accentColor);

		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null) prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null) next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) totalTime.setTextColor(accentColor);
	}

	/**
	 * Yields "audio_event".
	 */
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected boolean isDetailActivity() { return false; }

	@Override
	protected boolean isToolbarEnabled() { return true; }

	@Override
	public void onStart()
	{
		super.onStart();

		// Re-read on every start, so a preference changed while the screen was stopped takes
		// effect.
		streamType = PodcastPreferences.getPlayerType(this);

		// serviceBinding blocks a second bindService while a connection is still pending. onStop
		// clears both flags after unbinding, so each start/stop cycle binds once.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;

			Intent intent = new Intent("com.mivorio.dev661033.app727779.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev661033.app727779.extra.PLAYER_TYPE", 0);
			// BIND_AUTO_CREATE creates the service if needed; the START action and player type 0
			// travel in the bind intent.
			bindService(intent, serviceConnection, BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			// cacheBound turns true only in cacheServiceConnection.onServiceConnected.
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only while its field is null. onStop unregisters
		// it and nulls the field, so each start/stop cycle registers each receiver once.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app727779.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev661033.app727779.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev661033.app727779.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev661033.app727779.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev661033.app727779.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) broadcastManager.registerReceiver(audioReceiver, filter);
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app727779.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev661033.app727779.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app727779.Audio248110.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev661033.app727779.Audio248110.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev661033.app727779.Audio248110.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev661033.app727779.Audio248110.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev661033.app727779.Audio248110.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) broadcastManager.registerReceiver(playlistReceiver, filter);
		}

		// If audioService is still null here, the idle state is shown; onServiceConnected calls
		// this again once the service is bound.
		updatePlaybackUi();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only expandable playlists are refreshed on return. An EXPANDED status re-runs the
		// expansion, SAVED requests a load with a one-day (86,400,000 ms) maximum age, and any
		// other status leaves the current list as it is.
		if (playlistExpandable) {
			AdManager.resume();

			PlaylistStatus status = Audio248110_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				requestPlaylistLoad(24L * 60 * 60 * 1000);
			}
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// The scroll position, the playback state name and the current index are written on every
		// pause, so restoreListScroll can reopen the list where it was.
		saveListState();
		retainingConfig = false;
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, layout);
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// Skipped while the manager is saving or expanding, so onStop never queues a save on top
		// of one that is already running; expansion is requested with SAVE_AFTER_EXPANDING set.
		if (playlistExpandable && !Audio248110_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// A running cache scan is cancelled; its onPostExecute checks isCancelled and then skips
		// the list refresh.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// serviceBinding is cleared together with serviceBound, so the next onStart binds again.
		// audioService itself is kept until onDestroy.
		if (serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheServiceConnection);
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

		// Dropping the cached views ends the progressRunnable loop, which reschedules only while
		// seekBar is non-null, and makes updatePlaybackUi treat the title as unset.
		titleView = null;
		seekBar = null;

		// This also clears startProgressWhenReady, so no spinner reappears when the menu is
		// rebuilt.
		hideRefreshIndicator();
	}

	@Override
	public void onDestroy()
	{
		// cancel(true) may interrupt the fetch thread; pendingTrack is cleared along with it.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrack = null;

		audioService = null;

		super.onDestroy();
	}

	/**
	 * Set true when the framework asks for a non-configuration instance during a configuration
	 * change, and cleared again in onPause.
	 */
	private boolean retainingConfig;

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// pendingTrack is saved only while a fetch is running; its presence on restore sets
		// howShowTrackInfo in onCreate.
		if (pendingTrack != null) outState.putParcelable("GettingTrackInfo", pendingTrack);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is shown; otherwise no
		// offset is saved, and onCreate reads the default 0.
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
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Applies the mode to the service, the local playlist, the indicator and the preferences, then
	 * shows the optional toast; a null or empty message shows nothing.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
	{
		if (audioService != null) audioService.setRepeatMode(repeatMode);
		if (playlist != null) playlist.repeatMode = repeatMode;
		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getActivityPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Stored by enum name and parsed back with valueOf, so renaming a RepeatMode
				// constant makes a stored value throw IllegalArgumentException on the next read.
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) showToast(toastMessage);
	}

	/**
	 * Choosing SHUFFLE reshuffles the local playlist every time, even if it was already shuffled.
	 * The mode name is stored and read back with valueOf, as for the repeat mode.
	 */
	private void setPlaylistMode(Playlist.PlayMode playlistMode, String toastMessage)
	{
		if (playlist != null) {
			playlist.playMode = playlistMode;
			if (playlistMode == Playlist.PlayMode.SHUFFLE) playlist.shuffle();
		}

		Playlist audioPlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (audioPlaylist != null) {
			audioPlaylist.playMode = playlistMode;
			if (playlistMode == Playlist.PlayMode.SHUFFLE) {
				// The service's playlist is shuffled separately only when there is no local
				// playlist or hasSameOrder reports a different order; otherwise it is left
				// untouched.
				if (playlist == null || !audioPlaylist.hasSameOrder(playlist)) {
					audioPlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(playlistMode);

		SharedPreferences prefs = getActivityPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", playlistMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) showToast(toastMessage);
	}

	/**
	 * Shared by both mode setters and loaders. It is a separate file from the activity's
	 * getPreferences file, which holds the list position.
	 */
	private SharedPreferences getActivityPrefs()
	{
		return getSharedPreferences("com.mivorio.dev661033.app727779.AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.RepeatMode loadSavedRepeatMode()
	{
		SharedPreferences prefs = getActivityPrefs();
		// A missing key yields OFF; a null prefs object yields null, which getRepeatMode then
		// resolves.
		return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
	}

	private Playlist.PlayMode loadSavedPlaylistMode()
	{
		SharedPreferences prefs = getActivityPrefs();
		return prefs != null ? Playlist.PlayMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlayMode.SEQUENTIAL.name())) : null;
	}

	/**
	 * The stored preference wins whenever preferences are available, because loadSavedRepeatMode
	 * then returns a default rather than null; the playlist, service and OFF fallbacks apply only
	 * when preferences are unavailable.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
		if (repeatMode == null) {
			if (playlist != null) repeatMode = playlist.repeatMode;
			else if (audioService != null) repeatMode = audioService.getRepeatMode();
			else repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	/**
	 * Same order as getRepeatMode: the stored value, then the playlist, then the service, then
	 * SEQUENTIAL.
	 */
	private Playlist.PlayMode getPlaylistMode()
	{
		Playlist.PlayMode playlistMode = loadSavedPlaylistMode();
		if (playlistMode == null) {
			if (playlist != null) playlistMode = playlist.playMode;
			else if (audioService != null) playlistMode = audioService.getPlayMode();
			else playlistMode = Playlist.PlayMode.SEQUENTIAL;
		}
		return playlistMode;
	}

	private AudioCacheService cacheService;

	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// The cast requires the binder to be a ServiceBinder; serviceRef.get() supplies the
			// service instance, which is then given the two fixed cache file names.
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.mergeAndDelete("Audio248110_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			// progressUpdater is cleared together with the binding.
			progressUpdater = null;
		}
	};

	private AudioService audioService;
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * These flags gate both the context-menu entries added in onCreateItemContextMenu and their
	 * handling in onContextItemSelected; of the four, only sharing starts enabled.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Overwritten from PodcastPreferences in onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;

	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// On connect the UI is refreshed first, then the service and activity playlists are
			// reconciled, then any queued auto-play runs, and finally the indicators show the
			// stored modes.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			updatePlaybackUi();
			// A paused track from this playlist starts the time label blinking again.
			if (Audio248110.this.audioService != null && isPlaylistActive() && Audio248110.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) blinkTimer.start();
			}

			if (playlist != null && audioService != null) {
				Playlist audioPlaylist = Audio248110.this.audioService.getPlaylist();
				// An empty service gets this playlist, with auto-play off and retries reset. If
				// the service already holds an equal playlist, its instance replaces the local one
				// and the adapter's, so later index and state changes act on the object the
				// service uses. A different non-empty playlist in the service is left alone.
				if (audioPlaylist == null || audioPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.isSameAs(audioPlaylist)) {
					playlist = audioPlaylist;
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) adapter.setPlaylist(audioPlaylist);
				}

				// autoPlayIndex is used once here and reset to -1; a plain autoPlayPending starts
				// from track 0. Unlike updatePlaylistAdapter, no check for a stopped or paused
				// service is made.
				if (autoPlayIndex >= 0) {
					playTrackAt(autoPlayIndex);
					autoPlayIndex = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrackAt(0);
					autoPlayPending = false;
				}
			}

			updateShuffleIndicator(getPlaylistMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			serviceBound = false;
		}
	};

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Created on the main thread together with the activity, so runnables posted from task
	 * callbacks do their dialog and toast work on the UI thread.
	 */
	private final Handler handler = new Handler();
	private boolean blinkVisible = false;
	private TextView currentTimeView;
	private SeekBar seekBar;
	private TextView totalTimeView;
	private TextView titleView;
	private String statusText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private boolean cacheBound;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioServiceReceiver audioReceiver;
	private MetadataLoader progressUpdater;
	private MenuItem refreshMenuItem;
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;
	/**
	 * True while the track-info dialog is open. onTrackInfoLoaded sets it, the dialog's OK and
	 * cancel handlers clear it, and it is saved across recreation.
	 */
	boolean showingTrackInfo;
	private boolean playlistExpandable;
	private boolean autoPlayPending;
	private int autoPlayIndex = -1;
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	/**
	 * Passed to ShareUtils.getDefaultTitle when no share text can be built.
	 */
	int lastSelectedIndex = -1;

	/**
	 * Texts shown by the track-info dialog: onTrackInfoLoaded fills them, onPrepareDialog renders
	 * them, and onSaveInstanceState and onCreate carry them across recreation. A null or empty
	 * field hides its section.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Carry a context-menu action (1 ringtone, 2 notification, 3 alarm) and its track index across
	 * the permission prompt and the write-settings screen; -1 in either means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemId = -1;

	/**
	 * The track whose info is being fetched. It is set before DIALOG_GETTING_TRACK_INFO is shown
	 * and cleared when loading ends, fails or is cancelled.
	 */
	AudioItem pendingTrack;
	InfoLoadTask trackInfoTask;
	/**
	 * A live track whose uri equals this value skips the network fetch and shows only its title
	 * and description; in this class the value is only restored from saved state.
	 */
	volatile String lastBadHtml;
	/**
	 * Managed-dialog ids for showDialog. onCreateDialog builds each dialog once per activity
	 * instance, and onPrepareDialog runs on every show.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	private int startupRotation = -1;

	// toggles the current time label while playback is paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			// Each tick shows the label when blinkVisible is true and hides it otherwise, then
			// flips the flag, so the label alternates; stopTimeBlink forces it visible again.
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

	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			// Reschedules itself every 1000 ms while the service reports playing, and stops when
			// playback stops or onStop nulls seekBar. A position of -1 sets progress -1, which
			// SeekBar clamps to 0, and shows "0:00".
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				}
			}
		}
	};

	//region Main List

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private Playlist playlist;

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist, so the adapter and
	 * its view holders survive reloads; the saved scroll position is then reapplied.
	 */
	private void updatePlaylistAdapter()
	{
		if (recyclerView == null) return;

		if (recyclerView.getAdapter() == null) {
			int itemLayoutResId = R.layout.audio_list_row_audio248110;
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, itemLayoutResId));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) adapter.setPlaylist(playlist);
		}

		restoreListScroll();

		// Pending auto-play runs only when both the playlist and the service exist; otherwise
		// onServiceConnected handles it. A track is played only if the service is stopped, or
		// paused on a different playlist, so a track already playing or paused here is not
		// interrupted; the request is cleared either way.
		if (playlist != null && audioService != null) {
			if (autoPlayIndex >= 0) {
				Playlist audioPlaylist = audioService.getPlaylist();
				boolean samePlaylist = playlist.isSameAs(audioPlaylist);
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrackAt(autoPlayIndex);
				}
				autoPlayIndex = -1;
				autoPlayPending = false;
			} else if (autoPlayPending) {
				Playlist audioPlaylist = audioService.getPlaylist();
				boolean samePlaylist = playlist.isSameAs(audioPlaylist);
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrackAt(0);
				}
				autoPlayPending = false;
			}
		}
	}

	@Override
	public final void onItemSelected(final int index)
	{
		// Negative positions, such as -1, are ignored.
		if (index < 0) return;
		playTrackAt(index);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Marks the position current. Then, if the adapter has an item there and the service exists,
	 * it hands the whole playlist to the service and starts its play action with TRACK_INDEX;
	 * startService keeps the service running after the activity unbinds. titleView is nulled so
	 * the next updatePlaybackUi rewrites the title, and without a binding the same intent is used
	 * to bind.
	 */
	private void playTrackAt(int position)
	{
		if (playlist != null) playlist.setCurrentIndex(position);
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev661033.app727779.extra.TRACK_INDEX", position);
			startService(intent);

			titleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, serviceConnection, BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	private void restoreListScroll()
	{
		// getPreferences is the activity's own private file, separate from getActivityPrefs;
		// position 0 is used when nothing was saved.
		SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
		if (settings != null) {
			int index = settings.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	private void saveListState()
	{
		if (layoutManager == null) return;

		int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
		// -1 from findFirstCompletelyVisibleItemPosition, which means no row is fully visible (for
		// example an empty list), is stored as 0.
		if (firstVisible == -1) firstVisible = 0;

		SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putInt("listIndex", firstVisible);
				if (playlist != null) {
					// playerState and currentTrack are written together with the list position,
					// but only when a playlist exists.
					editor.putString("playerState", playlist.state.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	//endregion

	//region Menu

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// With sharing on, the share action is pinned to the toolbar with its icon; otherwise it
		// is removed.
		if (shareMenuEnabled) {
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

		// The refresh item is kept only when needRefreshAction is set. If a refresh started before
		// the menu was built, startProgressWhenReady is set and the spinner is attached now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshIndicator();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.PlayMode playlistMode = getPlaylistMode();
				// SEQUENTIAL checks the off entry; any other play mode checks the on entry.
				int itemId = playlistMode == Playlist.PlayMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem subItem = subMenu.findItem(itemId);
				if (subItem != null) subItem.setChecked(true);
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Off is preselected, so an unmatched mode still checks a valid entry.
				int itemId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case OFF:
						itemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
				}
				MenuItem subItem = subMenu.findItem(itemId);
				if (subItem != null) subItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		// The shuffle entries leave handled false, so they are also passed to super after the mode
		// is applied; the repeat entries count as handled only when a playlist exists.
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.share:
				// The share text is the service's title, unless it is the no_track placeholder,
				// plus the item URL when it is remote. Failing that, the local current track is
				// used; if still empty, a default title for lastSelectedIndex.
				String sharedMessage = "";
				if (audioService != null && audioService.hasTrack()) {

					String tmpTitle = audioService.getTitle();
					if (tmpTitle != null && tmpTitle.length() > 0 && !tmpTitle.equals(getString(R.string.no_track))) {
						sharedMessage += getString(R.string.listening_to, tmpTitle);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (sharedMessage.length() > 0) sharedMessage += " ";
						sharedMessage += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					sharedMessage = describeTrack(playlist.getCurrentItem());
				}
				if (sharedMessage.length() == 0) {
					sharedMessage = getString(R.string.listening_to, ShareUtils.getDefaultTitle(this, lastSelectedIndex));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, sharedMessage);
				startActivity(shareIntent);
				handled = true;
				break;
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
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.PlayMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.PlayMode.SHUFFLE, null);
				break;
			case R.id.stop:
				// Stop is sent to the service as a start command, and the item counts as handled
				// even when there is no service.
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			case R.id.refresh:
				// The scroll position is saved first, so the rebuilt list reopens at the same row.
				saveListState();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();

				handled = true;
				break;
		}

		if (!handled) return super.onOptionsItemSelected(item);

		return true;
	}

	//endregion

	//region Context Menu

	private boolean isPlaylistActive()
	{
		// Controls act on the service, and AudioServiceReceiver reacts, only when this playlist
		// isSameAs the service's playlist; with no service or no playlist this is false.
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index)
	{
		// The group id carries the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share)
		// and the item id carries the row index, which onContextItemSelected reads back. The
		// ringtone entry also requires hasVoiceService.
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneAllowed && hasVoiceService()) {
				menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
			}

			if (notificationAllowed) {
				menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}

			if (alarmAllowed) {
				menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}

			if (shareAllowed) {
				menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		// -1 cannot be a row index, so such items belong to other menus and go to super.
		if (itemId == -1) return super.onContextItemSelected(item);

		int groupId = item.getGroupId();
		// pendingTrack has to be stored before showDialog, because onPrepareDialog reads it to
		// start the fetch.
		if (groupId == 6) {
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					pendingTrack = audioItem;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
		} else {
			boolean restart;
			Intent intent;
			switch (groupId) {
				// Sound-setting actions run in order: write-settings access (requestWriteSettings,
				// then onActivityResult), then storage permission (requestStoragePermission), then
				// setAsRingtone.
				case 1: // Ringtone
					if (ringtoneAllowed) {
						if (canWriteSettings()) {
							requestStoragePermission(1, itemId);
						} else {
							requestWriteSettings(1, itemId);
						}
					}
					break;
				case 2: // Notification
					if (notificationAllowed) {
						if (canWriteSettings()) {
							requestStoragePermission(2, itemId);
						} else {
							requestWriteSettings(2, itemId);
						}
					}
					break;
				case 3: // Alarm
					if (alarmAllowed) {
						if (canWriteSettings()) {
							requestStoragePermission(3, itemId);
						} else {
							requestWriteSettings(3, itemId);
						}
					}
					break;
				case 4:
					intent = null;
					if (shareAllowed) {
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(itemId);
							if (audioItem != null) {
								// describeTrack always wraps its text in R.string.listening_to, so
								// the fallback applies only if that formatted text is empty.
								String sharedMessage = describeTrack(audioItem);
								if (sharedMessage.length() == 0) {
									sharedMessage = getString(R.string.listening_to, ShareUtils.getDefaultTitle(this, lastSelectedIndex));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, sharedMessage);
							} else {
								Toast.makeText(Audio248110.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(Audio248110.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				case 11:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						// Download-then-play for a remote, non-live track: the play command is
						// wrapped in a PendingIntent and passed to the cache service, either
						// through enqueueDownload or through the DOWNLOAD action with AUTOPLAY set
						// to true.
						if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLive()) {
							// Fresh request codes from IdGenerator keep the PendingIntents apart.
							// PendingIntent matching ignores extras, so two play intents that
							// differ only in TRACK_INDEX would otherwise share one PendingIntent.
							int rc = IdGenerator.next();
							Playlist audioPlaylist = playlist;
							String trackTitle = audioItem.title;
							Intent playIntent = new Intent("com.mivorio.dev661033.app727779.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.mivorio.dev661033.app727779.extra.TRACK_INDEX", itemId);
							playIntent.putExtra("com.mivorio.dev661033.app727779.extra.PLAYER_TYPE", 0);
							if (audioPlaylist != null) {
								playIntent.putExtra("com.mivorio.dev661033.app727779.extra.PLAYLIST_ID", audioPlaylist.id);
							}
							String prefix = Audio248110_PlaylistManager.getActionPrefix();
							playIntent.putExtra("com.mivorio.dev661033.app727779.extra.PLAYLIST_MANAGER_PREFIX", prefix);

							if (trackTitle != null && !trackTitle.isEmpty()) {
								playIntent.putExtra("com.mivorio.dev661033.app727779.extra.TITLE", trackTitle);
							}

							// A second PendingIntent wraps the manager's load intent for the saved
							// playlist file and goes along as an extra, with its own request code.
							Intent loadIntent = Audio248110_PlaylistManager.createLoadIntent(this, "Audio248110_playlist.json");
							int r = IdGenerator.next();
							PendingIntent loadPendingIntent = PendingIntent.getService(this, r, loadIntent, 0);
							playIntent.putExtra("com.mivorio.dev661033.app727779.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

							PendingIntent pendingIntent = PendingIntent.getService(this, rc, playIntent, 0);
							if (pendingIntent != null) {
								// A bound cache service is called directly; otherwise the same
								// request is sent as a DOWNLOAD start command with AUTOPLAY true
								// and the play PendingIntent.
								if (cacheService != null) {
									cacheService.enqueueDownload(audioItem.uri, false, true, pendingIntent);
								} else {
									intent = new Intent("com.mivorio.dev661033.app727779.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivorio.dev661033.app727779.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.mivorio.dev661033.app727779.extra.AUTOPLAY", true);
									intent.putExtra("com.mivorio.dev661033.app727779.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(intent);
								}

								getEventName();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				case 12:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						// Download only: the same routing as above, with AUTOPLAY false and no
						// play intent.
						if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLive()) {
							if (cacheService != null) {
								cacheService.download(audioItem.uri);
							} else {
								intent = new Intent("com.mivorio.dev661033.app727779.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev661033.app727779.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.mivorio.dev661033.app727779.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				case 13:
					if (playlist != null) {
						// Cancelling needs the bound service; without it nothing happens.
						if (cacheService != null) {
							AudioItem audioItem = playlist.getItem(itemId);
							if (audioItem != null) {
								cacheService.cancelDownload(audioItem.uri);
							}
						}
					}
					break;
				case 14:
					playTrackAt(itemId);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case 15:
					playTrackAt(itemId);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case 16:
					// Pause (16), stop (17) and restart (18) reach the service only when the row
					// is the current track of the active playlist.
					if (audioService != null && playlist != null) {
						boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
						if (isSamePlaylist && playlist.isCurrentIndex(itemId)) {
							audioService.retryCount = 0;
							audioService.setAutoPlay(false);
							intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				case 17:
					if (audioService != null && playlist != null) {
						boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
						if (isSamePlaylist && playlist.isCurrentIndex(itemId)) {
							audioService.retryCount = 0;
							audioService.setAutoPlay(false);
							intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				case 18:
					// Restart seeks the playing track to 0 and, when the cache service is bound,
					// resets the stored progress for that row; for any other row only the stored
					// progress is reset. The list is redrawn only when something was reset.
					if (audioService != null && playlist != null) {
						restart = false;
						boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
						if (isSamePlaylist && playlist.isCurrentIndex(itemId)) {
							audioService.retryCount = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (cacheService != null) cacheService.setItemProgress(playlist.getItemUrl(itemId), 0);
							restart = true;
						} else if (cacheService != null) {
							cacheService.setItemProgress(playlist.getItemUrl(itemId), 0);
							restart = true;
						}
						if (restart) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) adapter.notifyDataSetChanged();
						}
					}
					break;
				case 19:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							// Deletion falls back to a DELETE start command when the cache service
							// is not bound.
							if (cacheService != null) {
								cacheService.deleteCachedFile(audioItem.uri);
							} else {
								intent = new Intent("com.mivorio.dev661033.app727779.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev661033.app727779.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
		}

		return true;
	}

	private void requestStoragePermission(int type, int index)
	{
		// The pending action is recorded first, because both the rationale dialog and
		// onRequestPermissionsResult read it later. The request code equals the type (1 to 3),
		// which onRequestPermissionsResult switches on. When storage access is already granted,
		// the sound is set at once and the pending values are cleared.
		this.pendingRequestCode = type;
		this.pendingItemId = index;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// The rationale is shown only when the system reports that one should be; OK then asks
			// again, and cancel or dismissal clears the pending action.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio248110.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingItemId = -1;
								break;
							default:
								pendingRequestCode = -1;
								pendingItemId = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingItemId = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
			return;
		}

		switch (type) {
			case 1:
				setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsRingtone(index, RingtoneManager.TYPE_ALARM);
				break;
		}
		pendingRequestCode = -1;
		pendingItemId = -1;
	}

	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener)
	{
		// One listener serves both buttons and tells them apart by which.
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults)
	{
		// requestCode is the action type, and the track index comes from pendingItemId. An empty
		// grantResults (an interrupted request) or a denial sets nothing, and the pending values
		// are cleared in every case.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(this.pendingItemId, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					setAsRingtone(this.pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					setAsRingtone(this.pendingItemId, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		this.pendingRequestCode = -1;
		this.pendingItemId = -1;
	}

	/**
	 * Request code for the system write-settings screen, checked in onActivityResult; it stays
	 * outside the permission codes 1 to 3.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	private void requestWriteSettings(int type, int index)
	{
		// Explains the need, then on OK opens ACTION_MANAGE_WRITE_SETTINGS for this package and
		// waits for onActivityResult; cancel or dismissal clears the pending action.
		this.pendingRequestCode = type;
		this.pendingItemId = index;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev661033.app727779"));
								startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingItemId = -1;
								break;
							default:
								pendingRequestCode = -1;
								pendingItemId = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingItemId = -1;
					}
				});
	}

	private boolean canWriteSettings()
	{
		boolean result = true;
		// Before API 23 (M) this access is granted at install, so true is returned without asking.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode) {
			// Returning from the settings screen re-checks access. If it was granted and an action
			// is still pending, the flow continues to the storage step; if it was refused, the
			// pending action is dropped.
			case REQUEST_WRITE_SETTINGS:
				if (canWriteSettings()) {
					if (pendingRequestCode != -1 && pendingItemId != -1)
						requestStoragePermission(pendingRequestCode, pendingItemId);
				} else {
					pendingRequestCode = -1;
					pendingItemId = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	void onTrackInfoLoaded(final AudioItem item, final Download download)
	{
		// Runs from the info-task callbacks. The task and the pending track are cleared at once,
		// and the dialog and field work is posted to handler so it happens on the UI thread.
		trackInfoTask = null;
		pendingTrack = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					// Download.empty() is compared by reference. With a result, the title gains
					// the description after a blank line: title "Radio" and description "Jazz"
					// give "Radio", two line separators, then "Jazz". The status block lists
					// online or offline (any non-zero streamStatus counts as online), listeners,
					// peak, maximum and bitrate, one per line.
					if (download != null && download != Download.empty()) {
						String eol = System.getProperty("line.separator");
						if (download.getDescription().length() > 0) {
							trackInfoTitle = item.title + eol + eol + download.getDescription();
						} else {
							trackInfoTitle = item.title;
						}
						trackInfoShoutcast =
								getString(download.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
										+ eol
										+ getString(R.string.metadata_current_listeners, download.currentListeners, download.uniqueListeners)
										+ eol
										+ getString(R.string.metadata_peak_listeners, download.peakListeners)
										+ eol
										+ getString(R.string.metadata_max_listeners, download.maxListeners)
										+ eol
										+ getString(R.string.metadata_bitrate, download.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					// Artist, album and year are cleared so their sections hide, and the scroll
					// offset restarts at 0 before the dialog is shown.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					isNewHtml(item.uri);
				}
			});
		}
	}

	private boolean isNewHtml(String url)
	{
		// False for a null url; otherwise true unless the url equals lastBadHtml, and a null
		// lastBadHtml never matches.
		return url != null && !url.equals(lastBadHtml);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id) {
			case DIALOG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				// The view is inflated only when the dialog is first created, and it is kept in
				// trackInfoView for onPrepareDialog and onSaveInstanceState.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the spinner cancels a running fetch and forgets the track; with no
				// task running, the cancel changes nothing here.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrack = null;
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

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		// DIALOG_TRACK_INFO fills the view from the trackInfo fields. DIALOG_GETTING_TRACK_INFO
		// starts the fetch, so each time the spinner is shown, including when the framework shows
		// it again after recreation with pendingTrack restored, a new task runs.
		switch (id) {
			case DIALOG_TRACK_INFO:
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						// An empty title falls back to track_has_no_title. Each of the following
						// sections shows its heading, divider and text only when its field is
						// non-empty.
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							titleText.setText(trackInfoTitle);
						} else {
							titleText.setText(getString(R.string.track_has_no_title));
						}
					}

					View heading;
					View line;
					TextView text;

					heading = trackInfoView.findViewById(R.id.artist_heading);
					line = trackInfoView.findViewById(R.id.artist_line);
					text = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (text != null) {
							text.setText(trackInfoArtist);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (text != null) text.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					text = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (text != null) {
							text.setText(trackInfoAlbum);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (text != null) text.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					text = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (text != null) {
							text.setText(trackInfoYear);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (text != null) text.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (text != null) {
							text.setText(trackInfoShoutcast);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (text != null) text.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					text = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (text != null) {
							text.setText(trackInfoDescription);
							text.setVisibility(View.VISIBLE);

							// The saved scroll offset is applied in a post, so it runs after the
							// text has been laid out; an immediate scrollTo would have no content
							// height to scroll into.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (text != null) text.setVisibility(View.GONE);
					}
				}
				break;
			case DIALOG_GETTING_TRACK_INFO:
				final AudioItem track = pendingTrack;
				if (track != null) {
					// Live streams use StreamInfoTask unless their uri equals lastBadHtml; in that
					// case an empty result is delivered at once, without a network request.
					if (track.type.isLive()) {
						if (isNewHtml(track.uri)) {
							pendingTrack = track;

							StreamInfoTask.Callback streamCallback = new StreamInfoTask.Callback() {
								public void onInfoLoaded(final Download download)
								{
									onTrackInfoLoaded(track, download);
								}

								public void onInfoFailed()
								{
									trackInfoTask = null;
									pendingTrack = null;
									if (handler != null) {
										handler.post(new Runnable() {
											@Override
											public void run(){
												removeDialog(DIALOG_GETTING_TRACK_INFO);
												Toast.makeText(Audio248110.this, R.string.error_getting_stream_info, Toast.LENGTH_LONG).show();
											}
										});
									}
								}

								public void onLoadCanceled()
								{
								}
							};
							StreamInfoTask streamTask = new StreamInfoTask(streamCallback);
							trackInfoTask = streamTask;
							streamTask.execute(track.uri);
						} else {
							onTrackInfoLoaded(track, Download.empty());
						}
					} else {
						// Other tracks read their metadata either from a bundled asset
						// (AssetInfoTask on a file descriptor) or from the remote uri
						// (RemoteInfoTask); both use this callback.
						pendingTrack = track;

						InfoLoadTask.Callback callback = new InfoLoadTask.Callback() {
							public void onInfoLoaded(Download download)
							{
								onTrackInfoLoaded(track, download);
							}

							public void onInfoFailed()
							{
								trackInfoTask = null;
								pendingTrack = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run(){
											removeDialog(DIALOG_GETTING_TRACK_INFO);
											Toast.makeText(Audio248110.this, R.string.error_getting_stream_info, Toast.LENGTH_LONG).show();
										}
									});
								}
							}

							public void onLoadCanceled()
							{

							}
						};

						if (track.isAsset()) {
							AssetInfoTask assetTask = new AssetInfoTask(callback);
							trackInfoTask = assetTask;
							try {
								// Asset names are relative to playlist.folder. With the
								// folder "Audio248110", a url of "a.mp3" opens
								// "Audio248110/a.mp3". A null or empty folder leaves
								// the url as is.
								String assetName = track.uri;
								String assetFolder = playlist != null ? playlist.folder : null;
								if (assetFolder != null && !"".equals(assetFolder)) {
									assetName = assetFolder + "/" + assetName;
								}
								AssetManager assetManager = getAssets();
								// openFd throws an IOException when the asset is missing or is
								// stored compressed.
								AssetFileDescriptor assetFileDescriptor = assetManager.openFd(assetName);
								assetTask.execute(assetFileDescriptor);
							} catch (IOException e) {
								// The error path mirrors onInfoFailed: clear the task and track,
								// then remove the dialog and toast on the handler.
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrack = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run(){
											removeDialog(DIALOG_GETTING_TRACK_INFO);
											Toast.makeText(Audio248110.this, R.string.error_getting_stream_info, Toast.LENGTH_LONG).show();
										}
									});
								}
							}
						} else {
							RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
							trackInfoTask = remoteTask;
							remoteTask.execute(track.uri);
						}
					}
				} else {
					// A null pendingTrack closes the spinner and shows an error toast.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run(){
								removeDialog(DIALOG_GETTING_TRACK_INFO);
								Toast.makeText(Audio248110.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						});
					}
				}
				break;
		}
	}

	private boolean hasVoiceService()
	{
		// A missing TelephonyManager counts as voice-capable; only PHONE_TYPE_NONE, as on devices
		// without telephony, returns false.
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void setAsRingtone(int itemId, int type)
	{
		// Checks run in order: external storage mounted, playlist present, valid index and item,
		// not a live stream, and for ringtones a voice-capable device. Only then does
		// SetRingtoneService get the item, the playlist folder and the RingtoneManager type; every
		// failure ends in a toast.
		if (isExternalStorageMounted()) {

			AudioItem audioItem = null;

			if (playlist != null) {

				if (playlist.isValidIndex(itemId)) {
					audioItem = playlist.getItem(itemId);
				}

				if (audioItem != null) {
					if (audioItem.type.isLive()) {

						String toastMessage = getString(R.string.unable_to_set_live_stream, getRingtoneLabel(type));
						Toast.makeText(Audio248110.this, toastMessage, Toast.LENGTH_LONG).show();

					} else if (!hasVoiceService() && type == RingtoneManager.TYPE_RINGTONE) {

						Toast.makeText(Audio248110.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

					} else {

						Intent intent = new Intent(Audio248110.this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev661033.app727779.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.mivorio.dev661033.app727779.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev661033.app727779.SetRingtoneService.RINGTONE_TYPE", type);

						startService(intent);
					}
				} else {

					Toast.makeText(Audio248110.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}

			} else {

				Toast.makeText(Audio248110.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}

		} else {

			String toastMessage = getString(R.string.unable_to_set_no_external_storage, getRingtoneLabel(type));
			Toast.makeText(Audio248110.this, toastMessage, Toast.LENGTH_LONG).show();
		}
	}

	private String getRingtoneLabel(int type)
	{
		// Only the three RingtoneManager types used by setAsRingtone are accepted; anything else
		// throws IllegalArgumentException.
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Builds "title (artist, album, year)" from the parts present. For example, title "Intro",
	 * artist "Band", album "Live" and no year give "Intro (Band, Live)". The URL is appended when
	 * the item is remote; with no title, the URL alone is used. The result always goes through
	 * R.string.listening_to, even when the message part is empty.
	 */
	private String describeTrack(AudioItem audioItem)
	{
		String shareMessage = "";
		if (audioItem != null) {
			String tmpTitle = audioItem.title;
			if (tmpTitle != null && tmpTitle.length() > 0) {
				String tmpArtist = audioItem.artist;
				String tmpAlbum = audioItem.album;
				String tmpYear = audioItem.year;

				boolean hasArtist = tmpArtist != null && tmpArtist.length() > 0;
				boolean hasAlbum = tmpAlbum != null && tmpAlbum.length() > 0;
				boolean hasYear = tmpYear != null && tmpYear.length() > 0;

				if (hasArtist || hasAlbum || hasYear) {
					tmpTitle += " (";
					if (hasArtist) {
						tmpTitle += tmpArtist;
						if (hasAlbum) tmpTitle += ", " + tmpAlbum;
						if (hasYear) tmpTitle += ", " + tmpYear;
					} else if (hasAlbum) {
						tmpTitle += tmpAlbum;
						if (hasYear) tmpTitle += ", " + tmpYear;
					} else if (hasYear) {
						tmpTitle += tmpYear;
					}
					tmpTitle += ")";
				}

				shareMessage = tmpTitle;
				if (audioItem.isRemote()) {
					if (shareMessage.length() > 0) shareMessage += " ";
					shareMessage += audioItem.uri;
				}
			} else {
				String tmpUrl = audioItem.uri;
				if (tmpUrl != null) {
					if (tmpUrl.length() > 0) shareMessage = audioItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, shareMessage);
	}

	//endregion

	//region Controls

	@Override
	public void onClick(View view)
	{
		// Null views are ignored, and each branch below matches one control id.
		if (view == null) return;

		int id = view.getId();
		Intent intent;
		if (id == R.id.play) {
			// Play hands the current playlist to the service and starts the play action at its
			// current index, or at 0 with no playlist; it does nothing until the service is bound.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;

				intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev661033.app727779.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev661033.app727779.extra.PLAYER_TYPE", 0);
				startService(intent);

				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			// Previous and next go through the service only when it is playing this playlist;
			// otherwise they move the local cursor and redraw the list without starting playback.
			if (isPlaylistActive()) {
				intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.moveToPrevious();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.next) {
			if (isPlaylistActive()) {
				intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			// Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new
			// state.
			if (getPlaylistMode() == Playlist.PlayMode.SEQUENTIAL) {
				setPlaylistMode(Playlist.PlayMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaylistMode(Playlist.PlayMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			String message;
			Playlist.RepeatMode repeatMode = getRepeatMode();
			// Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
			// the new mode.
			switch (repeatMode) {
				case OFF:
					message = getString(R.string.repeating_current_song);
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
					break;
				case ONE_TRACK:
					message = getString(R.string.repeating_all_songs);
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
					break;
				case ALL_TRACKS:
					message = getString(R.string.repeat_is_off);
					setRepeatMode(Playlist.RepeatMode.OFF, message);
					break;
			}
		}
	}

	//endregion

	//region Refresh

	private void showRefreshIndicator()
	{
		// If the menu item exists, its action view becomes the progress layout. Otherwise
		// startProgressWhenReady remembers the request for onCreateOptionsMenu, and the flag is
		// saved across recreation.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void hideRefreshIndicator()
	{
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		startProgressWhenReady = false;
	}

	//endregion

	private void updatePlaybackUi()
	{
		// The seek bar is looked up on every call, since onStop drops it. With this playlist
		// active and a track loaded, the method sets the range, title, position and total time,
		// and starts progressRunnable while playing; with no active playlist everything resets to
		// "0:00" and the no_track title, and the list is redrawn.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlaylistActive()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is refreshed from the service only when the label was dropped or
					// shows nothing or the no_track text, so a now-playing text from
					// NOW_PLAYING_TEXT_CHANGED is not overwritten.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getTitle());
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

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// A user drag seeks the service only while this playlist is active, but the time
				// label follows the drag in any case; progress changes made in code are ignored.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser && audioService != null) {
							if (isPlaylistActive()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTimeBlink();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}
	}

	private void requestPlaylistLoad(long maxAgeMillis)
	{
		// The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter makes
		// PlaylistManagerReceiver call expandPlaylist.
		Intent intent = new Intent("com.mivorio.dev661033.app727779.Audio248110.PlaylistManager.action.LOAD", null, this, Audio248110_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev661033.app727779.PlaylistManager.extra.FILENAME", "Audio248110_playlist.json");
		intent.putExtra("com.mivorio.dev661033.app727779.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	private void expandPlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev661033.app727779.Audio248110.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio248110_PlaylistManager.class);

		// The manager gets a playlist with this screen's id and modes but no withTracks call, and
		// the track resource array ids go in the intent. The result comes back as
		// PLAYLIST_EXPANDED, and the spinner runs until then or until an ERROR_EXPANDING status.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audio248110/playlist_4";
		builder.createMode = Playlist.PlaylistCreateMode.AUTOMATIC;
		builder.playMode = getPlaylistMode();
		builder.repeatMode = getRepeatMode();
		builder.activityClassName = getClass().getName();
		Audio248110_PlaylistManager.setSharedPlaylist(builder.build());

		intent.putExtra("com.mivorio.dev661033.app727779.PlaylistManager.extra.FILES_RES_ID", R.array.Audio248110_track_files);
		intent.putExtra("com.mivorio.dev661033.app727779.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio248110_track_titles);
		intent.putExtra("com.mivorio.dev661033.app727779.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio248110_track_descriptions);
		intent.putExtra("com.mivorio.dev661033.app727779.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio248110_track_types);
		intent.putExtra("com.mivorio.dev661033.app727779.PlaylistManager.extra.FILENAME", "Audio248110_playlist.json");
		intent.putExtra("com.mivorio.dev661033.app727779.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		showRefreshIndicator();
	}

	private void savePlaylist()
	{
		// Only the file name goes in the intent; the playlist is placed in the manager's static
		// shared slot before the service is started.
		Intent intent = new Intent("com.mivorio.dev661033.app727779.Audio248110.PlaylistManager.action.SAVE", null, this, Audio248110_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev661033.app727779.PlaylistManager.extra.FILENAME", "Audio248110_playlist.json");
		Audio248110_PlaylistManager.setSharedPlaylist(playlist);
		startService(intent);
	}

	private void updatePlayPauseButtons(boolean show)
	{
		// Pause shows only when playing is requested and this playlist is active; when both
		// buttons exist, exactly one of them is visible.
		show = show && isPlaylistActive();
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) playButton.setVisibility(show ? View.GONE : View.VISIBLE);

		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	private void updateShuffleIndicator(Playlist.PlayMode playlistMode)
	{
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			// SHUFFLE keeps the current drawable and tints it with accentColor; SEQUENTIAL and any
			// other mode reset the icon and use inactiveColor.
			switch (playlistMode) {
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
		if (button != null) {
			// ONE_TRACK swaps in the repeat-one icon. ALL_TRACKS keeps the plain icon but ends
			// with the accent tint, which marks it as on.
			switch (repeatMode) {
				case OFF:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					button.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
					button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * One Toast is reused, so quick successive toggles replace its text rather than queuing
	 * several messages.
	 */
	private Toast toast = null;

	private void showToast(String message)
	{
		if (message == null || message.length() <= 0) return;

		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (toast != null) {
			toast.setText(message);
			toast.show();
		}
	}

	private void setTotalTime(String text)
	{
		// The time and title views are looked up lazily and cached; a missing view makes the call
		// do nothing.
		if (totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null) totalTimeView.setText(text);
	}

	private void setCurrentTime(String text)
	{
		if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) currentTimeView.setText(text);
	}

	private void setTrackTitle(String text)
	{
		// statusText is updated even when the view is missing, so the text is still saved and
		// restored with the instance state.
		statusText = text;
		if (titleView == null) titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) titleView.setText(text);
	}

	private void stopTimeBlink()
	{
		// Leaves the label visible, so a stop during the hidden half of a blink does not leave it
		// blank; does nothing until currentTimeView has been found.
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	// hands the freshly loaded playlist to the service, keeping its current track where possible
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Does nothing without a service or a new playlist. A service with no playlist simply
		// receives the new one with retries reset.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkState();
				// If the service plays a playlist that matches neither the local one nor the new
				// one, the service is left untouched; when it matches the local playlist, the
				// index lookup is skipped.
				if (!servicePlaylist.matches((Object) playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// The service's own index is kept when its item is the service's current
					// track; otherwise that track is looked up in the new playlist, by item and
					// then by uri. Example: if index 3 no longer holds the current item and that
					// item is at 5 in the new playlist, index 5 becomes current. An index still -1
					// or out of range leaves the new playlist's index unchanged.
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
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The service's playback state is copied into the new playlist before it is handed
				// over.
				newPlaylist.state = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

	/**
	 * Background pass that reconciles the cache record of every track with the files on disk and
	 * with current playback, returning true when anything changed so that onPostExecute can redraw
	 * the list. owner has to be assigned before execute, because doInBackground reads owner's
	 * fields without a null check.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio248110 owner;

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected Object doInBackground(Object[] params)
		{
			boolean found = false;
			if (owner.playlist != null && owner.cacheService != null) {
				// With caching disabled, fileExists stays false, so every cached record is
				// unflagged and every DOWNLOADED record is reset to NONE.
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean removeQueued = CacheSettings.isResumeQueuedEnabled();
				if (owner.audioService != null) {
					boolean onCurrent = owner.playlist.isSameAs(owner.audioService.getPlaylist());
					// When the service plays another playlist, currentItem becomes
					// AudioItem.empty(), and sameTrack compares against that.
					AudioItem currentItem = onCurrent ? owner.audioService.getCurrentItem() : AudioItem.empty();

					int size = owner.playlist.size();
					for (int index = 0; index < size; ++index) {
						if (isCancelled()) break;

						AudioItem audioItem = owner.playlist.getItem(index);
						if (audioItem == null) continue;

						String url = audioItem.uri;
						boolean sameTrack = audioItem.isSameTrack(currentItem);
						if (owner.cacheService.isItemPresent(url)) {
							CacheItem item = owner.cacheService.getCacheItem(url);
							CacheItem.CacheState state;
							// A cached record whose file is gone loses its cached flag; a
							// DOWNLOADED record gets the flag if its file exists and drops to NONE
							// if not.
							if (item.cached) {
								boolean fileExists = false;
								if (cacheEnabled
										&& owner.cacheService != null && item.fileName != null && item.fileName.length() > 0) {
									File file = new File(owner.cacheService.getItemPath(item.fileName));
									fileExists = file.exists();
								}
								if (!fileExists) {
									owner.cacheService.setItemFlag(url, false);
									found = true;
								}
							} else if (item.state == CacheItem.CacheState.DOWNLOADED) {
								boolean fileExists = false;
								if (cacheEnabled
										&& owner.cacheService != null && item.fileName != null && item.fileName.length() > 0) {
									File file = new File(owner.cacheService.getItemPath(item.fileName));
									fileExists = file.exists();
								}
								if (fileExists) {
									owner.cacheService.setItemFlag(url, true);
								} else {
									owner.cacheService.setItemState(url, CacheItem.CacheState.NONE);
								}
								found = true;
							}

							state = item.state;

							// With the resume-queued setting on, QUEUED remote non-live tracks are
							// downloaded; a PLAYING or STREAMING record that is not the service's
							// current track is marked STOPPED.
							if (removeQueued && state == CacheItem.CacheState.QUEUED) {
								if (audioItem.isRemote() && !audioItem.type.isLive()) {
									owner.cacheService.download(audioItem.uri);
								}
							} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
								if (!onCurrent || !sameTrack) {
									owner.cacheService.setItemState(url, CacheItem.CacheState.STOPPED);
									found = true;
								}
							}
						}
						// The current track's record follows the service: STREAMING or PLAYING
						// while playing, PAUSED while paused.
						if (onCurrent && sameTrack) {
							if (owner.audioService.isPlaying()) {
								if (owner.audioService.isStreaming()) {
									owner.cacheService.setItemState(url, CacheItem.CacheState.STREAMING);
								} else {
									owner.cacheService.setItemState(url, CacheItem.CacheState.PLAYING);
								}
								found = true;
							} else if (owner.audioService.isPaused()) {
								owner.cacheService.setItemState(url, CacheItem.CacheState.PAUSED);
								found = true;
							}
						}
					}
				} else {
					// Without a service only the file checks run. Records with nothing to fix are
					// skipped with continue, so found is set only after a change.
					int size = owner.playlist.size();
					for (int index = 0; index < size; ++index) {
						if (isCancelled()) break;

						AudioItem audioItem = owner.playlist.getItem(index);
						if (audioItem == null) continue;

						String url = audioItem.uri;
						if (owner.cacheService.isItemPresent(url)) {
							CacheItem item = owner.cacheService.getCacheItem(url);
							if (item.cached) {
								boolean fileExists = false;
								if (cacheEnabled
										&& owner.cacheService != null && item.fileName != null && item.fileName.length() > 0) {
									File file = new File(owner.cacheService.getItemPath(item.fileName));
									fileExists = file.exists();
								}
								if (fileExists) continue;
								owner.cacheService.setItemFlag(url, false);
							} else if (item.state == CacheItem.CacheState.DOWNLOADED) {
								boolean fileExists = false;
								if (cacheEnabled
										&& owner.cacheService != null && item.fileName != null && item.fileName.length() > 0) {
									File file = new File(owner.cacheService.getItemPath(item.fileName));
									fileExists = file.exists();
								}
								if (fileExists) {
									owner.cacheService.setItemFlag(url, true);
								} else {
									owner.cacheService.setItemState(url, CacheItem.CacheState.NONE);
								}
							} else {
								continue;
							}
							found = true;
						}
					}
				}
			} else if (owner.playlist != null) {
				AudioCacheService service = owner.cacheService;
			}
			return found;
		}

		@Override
		protected void onPostExecute(Object object)
		{
			// The result of doInBackground is a Boolean; a cancelled task, or a pass with no
			// change, leaves the list alone.
			boolean found = (Boolean) object;
			if (!isCancelled() && found && owner.recyclerView != null) {
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}
	}

	//region BroadcastReceivers

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			String statusText;
			// Every broadcast is ignored unless this playlist is the one the service is playing.
			if (!isPlaylistActive()) return;

			if ("com.mivorio.dev661033.app727779.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev661033.app727779.extra.STATE");
				intent.getIntExtra("com.mivorio.dev661033.app727779.extra.PLAYER_TYPE", 0);
				// stateName has to name a PlaybackState constant, because valueOf throws
				// otherwise.
				switch (AudioService.PlaybackState.valueOf(stateName)) {
					case Stopped:
						// Stopped rewinds the bar and the time label and shows the play button;
						// the title is blanked unless it already shows no_track.
						if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopTimeBlink();
						if (Audio248110.this.statusText != null && !Audio248110.this.statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopTimeBlink();
						break;
					case Paused:
						// Paused shows the play button and starts the time label blinking;
						// Preparing shows the new title and resets the position.
						updatePlayPauseButtons(false);
						if (blinkTimer != null) blinkTimer.start();
						break;
					case Preparing:
						if (audioService != null) setTrackTitle(audioService.getTitle());
						updatePlayPauseButtons(true);
						stopTimeBlink();
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;
				}

				// After any state change the rows are redrawn.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			} else if ("com.mivorio.dev661033.app727779.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev661033.app727779.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev661033.app727779.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// This statusText is a local variable that shadows the field, which is reached
				// through Audio248110.this. An empty text becomes no_track; with the service
				// stopped, a non-empty text is blanked unless the current title is no_track.
				statusText = intent.getStringExtra("com.mivorio.dev661033.app727779.extra.NOW_PLAYING_TEXT");
				if (statusText == null || statusText.length() == 0) {
					statusText = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
						if (Audio248110.this.statusText != null && !Audio248110.this.statusText.equals(getString(R.string.no_track))) {
							statusText = "";
						}
					}
				}
				setTrackTitle(statusText);
			} else if ("com.mivorio.dev661033.app727779.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev661033.app727779.broadcast.ERROR".equals(action)) {
				// An error message replaces the title; a null message leaves it unchanged.
				statusText = intent.getStringExtra("com.mivorio.dev661033.app727779.extra.ERROR_MESSAGE");
				if (statusText != null) {
					setTrackTitle(statusText);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Receives the two result actions of SetRingtoneService; neither outcome changes
			// anything here.
			if ("com.mivorio.dev661033.app727779.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev661033.app727779.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev661033.app727779.Audio248110.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// autoPlay is decided before the local playlist is replaced: it is true when the
				// service has no playlist or holds one that is the same as the old local playlist.
				boolean autoPlay = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlayMode playlistMode = getPlaylistMode();
				// The manager hands the loaded playlist over in its static shared slot. The stored
				// modes override whatever it carried, then the service is synced, the list and
				// indicators are refreshed, and the playlist is saved back.
				Playlist sharedPlaylist = Audio248110_PlaylistManager.getSharedPlaylist();
				if (sharedPlaylist != null) {
					playlist = sharedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playMode = playlistMode;

					syncServicePlaylist(playlist);
					updatePlaylistAdapter();
					updateShuffleIndicator(getPlaylistMode());
					updateRepeatIndicator(getRepeatMode());
					savePlaylist();

					if (autoPlay) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}

					updatePlaybackUi();
					// A paused track from this playlist starts the time label blinking again.
					if (audioService != null && isPlaylistActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) blinkTimer.start();
					}
				}
			} else if ("com.mivorio.dev661033.app727779.Audio248110.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist could be loaded, so the playlist is rebuilt by expansion.
				expandPlaylist();
			} else if ("com.mivorio.dev661033.app727779.Audio248110.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same adoption as for PLAYLIST_LOADED but without saving, since expansion was
				// requested with SAVE_AFTER_EXPANDING; the spinner is hidden even when no playlist
				// arrived.
				boolean autoPlay = false;
				if (audioService != null) {
					Playlist currentPlaylist = audioService.getPlaylist();
					autoPlay = currentPlaylist == null || currentPlaylist.isSameAs(playlist);
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlayMode playlistMode = getPlaylistMode();
				Playlist sharedPlaylist = Audio248110_PlaylistManager.getSharedPlaylist();
				if (sharedPlaylist != null) {
					playlist = sharedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playMode = playlistMode;

					syncServicePlaylist(playlist);
					updatePlaylistAdapter();
					updateShuffleIndicator(getPlaylistMode());
					updateRepeatIndicator(getRepeatMode());

					if (autoPlay) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}

				hideRefreshIndicator();
			} else if ("com.mivorio.dev661033.app727779.Audio248110.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev661033.app727779.Audio248110.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev661033.app727779.PlaylistManager.extra.STATUS");
				if (status != null) {
					// status has to name a PlaylistStatus constant. Only ERROR_EXPANDING removes
					// the spinner, since the spinner is started for expansion.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_LOADING:
							break;
						case ERROR_SAVING:
							break;
						case ERROR_EXPANDING:
							hideRefreshIndicator();
							break;
					}
				}
			}
		}
	}

	//endregion
}
