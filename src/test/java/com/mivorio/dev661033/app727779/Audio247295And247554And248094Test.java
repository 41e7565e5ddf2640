/*
 * Drives three player screens through PlayerDevice, which binds AudioService and AudioCacheService
 * and runs their pending work whenever serve is called, so each test acts on a screen and then
 * serves before asserting. Every asset file descriptor is mapped to one data source, and tags or a
 * read failure are attached to it, so a single registration decides what every track's info lookup
 * sees. The refresh tests install Audio247292Test.TestTracks so that a screen's track arrays can
 * be replaced with one remote playlist. The helpers tap, info and text turn row taps, context-menu
 * picks and dialog fields into strings for comparison.
 */
package com.mivorio.dev661033.app727779;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Audio247295, Audio247554 and Audio248094 opened as their tiles open them, with AudioService run
 * as the device would run it: a tapped track plays, and each screen's track info, read from the
 * asset's tags (every asset descriptor reads as the data source "asset" here), or its own answer
 * when the tags cannot be read; a remote list served on 127.0.0.1 that refresh expands, and an offline
 * copy that then plays.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio247295And247554And248094Test {
    /**
     * Key under which tag registers tags and the tests register read failures; it matches every
     * shipped track only because runServices maps each descriptor to "asset".
     */
    private static final DataSource ASSET = DataSource.toDataSource("asset");
    private final Application app = RuntimeEnvironment.getApplication();
    private final PlayerDevice device = new PlayerDevice();
    private AudioService audio;
    private AudioCacheService cache;

    @Before
    public void runServices() {
        // Runs each AsyncTask's background work inline on the calling thread, so a lookup is
        // finished once the main looper is idled; the superseded-lookup test replaces this
        // executor to hold lookups back.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Any asset descriptor, whatever its offset, becomes the data source "asset", so the tags
        // set through ASSET reach every shipped track alike.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        device.bindServices(4000);
        audio = device.audio;
        cache = device.cache;
    }

    @After
    public void resetDescriptors() {
        // Undoes the descriptor mapping so it does not carry into later tests, then stops the
        // device's services and server.
        DataSource.reset();
        device.stop();
    }

    private static void tag(String title, String artist) {
        // Both tags go on the one shared source, so every asset track on the screen reads this
        // title and artist.
        ShadowMediaMetadataRetriever.addMetadata(ASSET, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
        ShadowMediaMetadataRetriever.addMetadata(ASSET, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
    }

    // The screen's tracks: one remote .m3u list served by the test, which refresh reads again with
    // a second track; "Download and play" (group 11, not offered by the menu) of that track keeps a
    // copy that then plays.
    private void refreshAndDownload(Class<? extends Activity> screenClass, String name) throws Exception {
        // The value device.page returns is used as the track's address, both inside the list text
        // and later as the key for the cached copy.
        String list = "#EXTINF:4,Far Bell\n" + device.page("/far.mp3", "ID3 audio".getBytes()) + "\n";
        String near = device.page("/near.mp3", "ID3 audio".getBytes());
        String file = device.page("/list.m3u", list.getBytes());
        // Each of the four arrays gets one element: for name "Audio247295" and "files" the
        // resource Audio247295_track_files holds the list's address, "types" holds "playlist", and
        // titles and descriptions hold "Bells".
        for (String array : new String[]{"files", "titles", "descriptions", "types"}) {
            String[] value = {array.equals("files") ? file : array.equals("types") ? "playlist" : "Bells"};
            Audio247292Test.TestTracks.arrays.put(app.getResources().getIdentifier(name + "_track_" + array, "array", app.getPackageName()), value);
        }
        // The download below needs mounted storage; AudioCacheTest shows a download is refused
        // when it is removed.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Activity screen = device.open(screenClass).get();
        // Serving lets the screen fetch and expand the list, giving one row for its one entry.
        device.serve();
        PlaylistAdapter rows = (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        assertEquals(1, rows.getItemCount());
        // The same path now serves two entries, so the second row can only come from reading the
        // list again after refresh.
        device.page("/list.m3u", (list + "#EXTINF:4,Near Bell\n" + near + "\n").getBytes());
        screen.onOptionsItemSelected(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh));
        device.serve();
        assertEquals("Near Bell", ((AudioItem) rows.getItem(1)).title);

        // Only the cached copy's path gets media info (4000 ms long, no preparation delay) and
        // every other source gets none, so playback can succeed only from the downloaded file, not
        // from the remote address.
        ShadowMediaPlayer.setMediaInfoProvider(source ->
                source.equals(DataSource.toDataSource(cache.getItemPath(near))) ? new ShadowMediaPlayer.MediaInfo(4000, 0) : null);
        // The item id carries the row position, 1 here, the Near Bell row; the group id picks the
        // action.
        RoboMenuItem download = new RoboMenuItem(1);
        download.setGroupId(11);
        screen.onContextItemSelected(download);
        device.serve();
        // The copy holds exactly the bytes served for near.mp3.
        assertEquals("ID3 audio", new String(Files.readAllBytes(Paths.get(cache.getItemPath(near)))));
        assertTrue(audio.isPlaying());
        assertEquals("Near Bell", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
    }

    // Taps the row, runs the services and tells what plays.
    private String tap(Activity screen, int row) {
        ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(row).itemView.performClick();
        // Serving runs AudioService so that playback has started before isPlaying is checked.
        device.serve();
        assertTrue(audio.isPlaying());
        // Joins the service's current title with the screen's title label, e.g. "Soft Drone | Soft
        // Drone", so one comparison checks that both agree.
        return audio.getCurrentItem().title + " | " + ((TextView) screen.findViewById(R.id.track_title)).getText();
    }

    // Picks "Track info" from the row's context menu; gives the last dialog shown.
    private static Dialog info(Activity screen, int row) {
        // As in the download step, the item id is the row and group 6 is Track info.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(6);
        screen.onContextItemSelected(item);
        // Idling delivers the lookup's result to the main thread, which shows the info dialog.
        ShadowLooper.idleMainLooper();
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // A field that is not VISIBLE reads as "(hidden)", so a hidden field is told apart from an
        // empty one.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "(hidden)";
    }

    @Test
    public void audio247295PlaysATappedTrackAndShowsItsInfo() throws Exception {
        tag("Drone", "Mivorio Ensemble");
        Audio247295 screen = device.open(Audio247295.class).get();
        // Row 0 and then row 1, so the second tap must switch tracks.
        assertEquals("Evening Chime | Evening Chime", tap(screen, 0));
        assertEquals("Soft Drone | Soft Drone", tap(screen, 1));
        Dialog dialog = info(screen, 1);
        // The file's title comes as the song title under the track's own; artist and album stay hidden.
        assertEquals("Soft Drone\n\nDrone", text(dialog, R.id.title_text));
        assertEquals("(hidden)", text(dialog, R.id.artist_text));
        assertEquals("A short deep drone.", text(dialog, R.id.description_text));
    }

    @Test
    @Config(shadows = Audio247292Test.TestTracks.class)
    public void audio247295RefreshesItsRemoteListAndKeepsACopy() throws Exception {
        refreshAndDownload(Audio247295.class, "Audio247295");
    }

    @Test
    public void audio247295ShowsTheTrackAloneWhenItsTagsCannotBeRead() {
        // Every metadata read of the shared source now throws, so the lookup gets no tags.
        ShadowMediaMetadataRetriever.addException(ASSET, new IllegalArgumentException("no tags"));
        Dialog dialog = info(device.open(Audio247295.class).get(), 2);
        assertEquals("Falling Pair", text(dialog, R.id.title_text));
        // Without tags the title is the track's own and the stream field stays hidden.
        assertEquals("(hidden)", text(dialog, R.id.shoutcast_text));
    }

    @Test
    public void audio247554PlaysATappedTrackAndShowsItsTags() throws Exception {
        tag("Horn", "Coastline");
        Audio247554 screen = device.open(Audio247554.class).get();
        assertEquals("Gull Call | Gull Call", tap(screen, 1));
        assertEquals("Harbour Horn | Harbour Horn", tap(screen, 0));
        Dialog dialog = info(screen, 0);
        // This screen shows the tag title alone, not under the track's title, and shows the artist
        // tag.
        assertEquals("Horn", text(dialog, R.id.title_text));
        assertEquals("Coastline", text(dialog, R.id.artist_text));
        assertEquals("A short low horn.", text(dialog, R.id.description_text));
    }

    @Test
    @Config(shadows = Audio247292Test.TestTracks.class)
    public void audio247554RefreshesItsRemoteListAndKeepsACopy() throws Exception {
        refreshAndDownload(Audio247554.class, "Audio247554");
    }

    @Test
    public void audio247554FallsBackToTheTrackTitleWithoutTags() {
        ShadowMediaMetadataRetriever.addException(ASSET, new IllegalArgumentException("no tags"));
        Dialog dialog = info(device.open(Audio247554.class).get(), 2);
        // With the tags unreadable, the track's own title fills the field and the artist stays
        // hidden.
        assertEquals("Tide Bell", text(dialog, R.id.title_text));
        assertEquals("(hidden)", text(dialog, R.id.artist_text));
    }

    @Test
    public void audio248094PlaysATappedTrackAndShowsItsInfo() throws Exception {
        tag("Steps", "Workshop");
        Audio248094 screen = device.open(Audio248094.class).get();
        assertEquals("Fan Whir | Fan Whir", tap(screen, 1));
        assertEquals("Three Steps | Three Steps", tap(screen, 2));
        Dialog dialog = info(screen, 2);
        assertEquals("Three Steps\n\nSteps", text(dialog, R.id.title_text));
        assertEquals("Three rising tones.", text(dialog, R.id.description_text));
    }

    @Test
    @Config(shadows = Audio247292Test.TestTracks.class)
    public void audio248094RefreshesItsRemoteListAndKeepsACopy() throws Exception {
        refreshAndDownload(Audio248094.class, "Audio248094");
    }

    @Test
    public void audio248094SaysSoWhenTheTagsCannotBeRead() {
        ShadowMediaMetadataRetriever.addException(ASSET, new IllegalArgumentException("no tags"));
        Audio248094 screen = device.open(Audio248094.class).get();
        info(screen, 0);
        // Rather than a dialog with the track alone, this screen shows no info and raises the
        // error toast.
        assertFalse(screen.showingTrackInfo);
        assertEquals(screen.getString(R.string.error_getting_metadata), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void audio248094DropsTheInfoOfASupersededLookup() {
        // Lookups are queued rather than run, so two can be pending at once and then finished in a
        // chosen order.
        List<Runnable> lookups = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(lookups::add);
        Audio248094 screen = device.open(Audio248094.class).get();
        // Starts the lookup for row 1, which stays pending.
        info(screen, 1);
        // The platform prepares the progress dialog (3) on each showDialog, Robolectric only on the first.
        screen.onPrepareDialog(3, info(screen, 2));
        // Runs both pending lookups, row 1's before row 2's.
        lookups.forEach(Runnable::run);
        ShadowLooper.idleMainLooper();
        // The dialog left showing carries row 2's title, the later request, though row 1's lookup
        // finished first.
        assertEquals("Three Steps", text(ShadowDialog.getLatestDialog(), R.id.title_text));
    }
}
