/*
 * Exercises the Audio247292 player screen end to end under Robolectric, with a PlayerDevice object
 * standing in for the phone: each test binds its AudioService and AudioCacheService beforehand and
 * stops it afterwards. Screens are opened through the device, driven by clicks, menu items and
 * seek bar changes, and the result is checked both in the service's state and in the views the
 * screen shows. After each action a test calls device.serve() before asserting, so the work that
 * action started has run. The last two tests swap in their own track arrays through the TestTracks
 * shadow and files the device puts at its page paths.
 */
package com.mivorio.dev661033.app727779;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

/** Audio247292's jobs, with AudioService run as the device would run it. */
@RunWith(RobolectricTestRunner.class)
public class Audio247292Test {
    /**
     * Served as a track's file and compared byte for byte with the cached copy; playback in
     * Robolectric never decodes it.
     */
    private static final byte[] TRACK = "ID3 pretend audio bytes".getBytes();
    private final PlayerDevice device = new PlayerDevice();
    private AudioService audio;
    private AudioCacheService cache;

    @Before
    public void runServices() {
        // The services are taken from the device only after binding, so every test sees the
        // instances the screen talks to.
        device.bindServices(4000);
        audio = device.audio;
        cache = device.cache;
    }

    @After
    public void stopServer() {
        device.stop();
    }

    /** The screen's track arrays as a test gives them (its tracks on the test's server), while set. */
    @Implements(Resources.class)
    public static class TestTracks extends ShadowResources {
        static final Map<Integer, String[]> arrays = new HashMap<>();
        @RealObject Resources resources;

        @Implementation
        protected String[] getStringArray(int id) {
            // An id with no test array falls through to the real resource, so the screen's other
            // arrays and strings still load.
            String[] array = arrays.get(id);
            return array != null ? array : reflector(ResourcesDirect.class, resources).getStringArray(id);
        }

        @ForType(Resources.class)
        interface ResourcesDirect {
            @Direct String[] getStringArray(int id);
        }
    }

    private static void tracks(String[] files, String[] titles, String[] types) {
        TestTracks.arrays.put(R.array.Audio247292_track_files, files);
        TestTracks.arrays.put(R.array.Audio247292_track_titles, titles);
        // The descriptions are all null; addTracks takes descriptions[i] as it stands, so each
        // track's description stays null.
        TestTracks.arrays.put(R.array.Audio247292_track_descriptions, new String[files.length]);
        TestTracks.arrays.put(R.array.Audio247292_track_types, types);
    }

    private static String text(Audio247292 screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static void tap(Audio247292 screen, int row) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
    }

    @Test
    public void listShowsTheTracksAndATapPlaysOne() {
        Audio247292 screen = device.open(Audio247292.class).get();
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Two Tones", ((TextView) list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.row_title)).getText().toString());
        tap(screen, 1);
        device.serve();
        assertTrue(audio.isPlaying());
        assertEquals("Low Hum", audio.getCurrentItem().title);
        assertEquals("Low Hum", text(screen, R.id.track_title));
        // Checks the total time label once the tapped track is playing, not only the title.
        assertEquals("0:04", text(screen, R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void controlsActOnTheServiceAndTheScreenFollows() {
        Audio247292 screen = device.open(Audio247292.class).get();
        tap(screen, 0);
        device.serve();
        screen.findViewById(R.id.pause).performClick();
        device.serve();
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        screen.findViewById(R.id.play).performClick();
        device.serve();
        assertTrue(audio.isPlaying());
        screen.findViewById(R.id.next).performClick();
        device.serve();
        assertEquals("Low Hum", text(screen, R.id.track_title));
        screen.findViewById(R.id.prev).performClick();
        device.serve();
        assertEquals("Morning Bell", audio.getCurrentItem().title);
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Passing fromUser true makes the screen treat this as the user dragging; idling the main
        // looper then lets the seek reach the service and the time label refresh, so 2000 ms shows
        // as 0:02.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        ShadowLooper.idleMainLooper();
        assertTrue(audio.getCurrentPosition() >= 2000);
        assertEquals("0:02", text(screen, R.id.time_current));
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        device.serve();
        assertTrue(audio.isStopped());
        assertEquals(screen.getString(R.string.no_track), text(screen, R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatAreKeptAcrossARestart() {
        ActivityController<Audio247292> first = device.open(Audio247292.class);
        first.get().findViewById(R.id.indicator_shuffle).performClick();
        // Two taps on the repeat indicator must leave repeat on all tracks, as the menu check
        // after the restart requires.
        first.get().findViewById(R.id.indicator_repeat).performClick();
        first.get().findViewById(R.id.indicator_repeat).performClick();
        // Destroying the first screen before opening the second shows that the modes were kept
        // outside that screen, not held in its views.
        first.pause().stop().destroy();
        Audio247292 screen = device.open(Audio247292.class).get();
        Menu menu = shadowOf(screen).getOptionsMenu();
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        tap(screen, 2);
        device.serve();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
        assertEquals(Playlist.PlayMode.SHUFFLE, audio.getPlayMode());
    }

    @Test
    public void shuffleOffPlaysTheListInOrderAgain() {
        Audio247292 screen = device.open(Audio247292.class).get();
        tap(screen, 0);
        device.serve();
        View shuffle = screen.findViewById(R.id.indicator_shuffle);
        // Three null items give the plain order 0,1,2; hasSameOrder compares only the order
        // arrays, so the items are never read.
        Playlist listOrder = new Playlist(java.util.Arrays.asList(new AudioItem[3]));
        // On and off until the dealt order is not the list's own (track 3 after track 1).
        do {
            shuffle.performClick();
            shuffle.performClick();
        } while (audio.getPlaylist().hasSameOrder(listOrder));
        // With shuffle off, next follows the list itself and lands on index 1, even though the
        // order left from the last deal would go to the third track.
        screen.findViewById(R.id.next).performClick();
        device.serve();
        assertEquals("Low Hum", audio.getCurrentItem().title);
        screen.findViewById(R.id.prev).performClick();
        device.serve();
        assertEquals("Morning Bell", audio.getCurrentItem().title);
    }

    @Test
    public void shareSendsListeningTo() {
        Audio247292 screen = device.open(Audio247292.class).get();
        tap(screen, 0);
        device.serve();
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Morning Bell", share.getStringExtra(Intent.EXTRA_TEXT));
        // Only the send intent was started; a second started activity would make this non-null.
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void trackInfoShowsTheTitlesAndDescription() {
        // Running AsyncTasks at once makes the metadata lookup finish within the idleMainLooper
        // calls below.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Every file descriptor source maps to the key "asset", so the title registered on the
        // next line is found when the retriever reads the asset track.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_TITLE, "Bell Song");
        Audio247292 screen = device.open(Audio247292.class).get();
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        ShadowLooper.idleMainLooper();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        ShadowLooper.idleMainLooper();
        View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        // The dialog shows the row's title, a blank line, then the title read from the file's
        // metadata.
        assertEquals("Morning Bell\n\nBell Song", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("A short bright tone.", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
    }

    @Test
    @Config(shadows = TestTracks.class)
    public void downloadKeepsACopyThatThenPlays() throws Exception {
        // page() returns the track's address on the device's server, used both as the track's file
        // and as its key in the cache.
        String track = device.page("/bell.mp3", TRACK);
        tracks(new String[]{track}, new String[]{"Far Bell"}, new String[]{"remote"});
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Audio247292 screen = device.open(Audio247292.class).get();
        // Only the cached path gets a media duration, so playback can only succeed from the
        // downloaded copy; this is also why the test can assert the track is not streaming.
        ShadowMediaPlayer.setMediaInfoProvider(source ->
                source.equals(DataSource.toDataSource(cache.getItemPath(track))) ? new ShadowMediaPlayer.MediaInfo(4000, 0) : null);
        // "Download and play" (group 11): the screen's handler; its context menu doesn't offer it.
        RoboMenuItem download = new RoboMenuItem(0);
        download.setGroupId(11);
        screen.onContextItemSelected(download);
        device.serve();
        // The copy in the cache must hold exactly the bytes the server sent.
        assertArrayEquals(TRACK, Files.readAllBytes(Paths.get(cache.getItemPath(track))));
        assertTrue(audio.isPlaying());
        assertFalse(audio.isStreaming());
        assertEquals("Far Bell", text(screen, R.id.track_title));
    }

    @Test
    @Config(shadows = TestTracks.class)
    public void refreshExpandsTheRemoteList() throws Exception {
        // In the list, #EXTINF gives the title of the address on the line after it, so this entry
        // becomes a remote track named Far Bell.
        String first = "#EXTINF:4,Far Bell\n" + device.page("/bell.mp3", TRACK) + "\n";
        String list = device.page("/list.m3u", first.getBytes());
        // Two entries: an asset track and a playlist entry. addTracks replaces the playlist entry
        // with the tracks its list names instead of adding it as a row.
        tracks(new String[]{"morning_bell.wav", list}, new String[]{"Morning Bell", "Bells"}, new String[]{"asset", "playlist"});
        Audio247292 screen = device.open(Audio247292.class).get();
        device.serve();
        PlaylistAdapter rows = (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        // The two rows are Morning Bell and the one track the list names.
        assertEquals(2, rows.getItemCount());
        // Putting a new body at the same path makes the refresh read a list with a second entry,
        // which should become a third row titled Near Bell.
        device.page("/list.m3u", (first + "#EXTINF:4,Near Bell\n" + device.page("/near.mp3", TRACK) + "\n").getBytes());
        screen.onOptionsItemSelected(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh));
        device.serve();
        assertEquals(3, rows.getItemCount());
        assertEquals("Near Bell", ((AudioItem) rows.getItem(2)).title);
        // A list that can't be read any more fails the refresh and keeps the playlist whole.
        device.pages.remove("/list.m3u");
        screen.onOptionsItemSelected(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh));
        device.serve();
        // The status is read back from the playlist manager, since the failed list makes the
        // builder return no playlist.
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio247292_PlaylistManager.readStatus(screen));
        assertEquals(3, rows.getItemCount());
    }
}
