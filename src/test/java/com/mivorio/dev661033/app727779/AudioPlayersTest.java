/*
 * Checks three more player screens through PlayerDevice: playing a tapped track and showing its
 * info with a title tag, then how each screen handles a stream whose status page fails or answers,
 * an unreadable file and a playlist refresh. Track arrays are replaced through
 * Audio247292Test.TestTracks with one-element arrays built by track, and trackInfo picks Track
 * info from the long-press menu itself. The count PlayerDevice keeps of requests to /7.html shows
 * whether a screen asked the status page again.
 */
package com.mivorio.dev661033.app727779;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;
/**
 * Audio248106, Audio248110 and Audio301097: each plays a track and shows track info, with
 * AudioService run as the device would run it; then each screen's own track-info rules, against a
 * stream status page that the test serves on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioPlayersTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final PlayerDevice device = new PlayerDevice();
    private AudioService audio;

    @Before
    public void runServices() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        device.bindServices(4000);
        audio = device.audio;
    }

    @After
    public void stopServer() {
        device.stop();
    }

    // The screen's one track: file, of type, with this title and description.
    private void track(String screen, String file, String type) {
        // One row per array: the given file and type, with a fixed title and description; e.g.
        // screen "Audio248110" fills Audio248110_track_files with {"missing.wav"}.
        String[][] arrays = {{"_track_files", file}, {"_track_titles", "Harbour Radio"},
                {"_track_descriptions", "Live from the harbour."}, {"_track_types", type}};
        for (String[] array : arrays) {
            int id = app.getResources().getIdentifier(screen + array[0], "array", app.getPackageName());
            Audio247292Test.TestTracks.arrays.put(id, new String[]{array[1]});
        }
    }

    // "Track info" from a row's context menu; gives the dialog shown last (the info dialog, or the
    // progress dialog when none follows it).
    private static Dialog trackInfo(Activity screen, int row) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.findViewHolderForAdapterPosition(row).itemView.performLongClick();
        ShadowLooper.idleMainLooper();
        // Position 0 of the context menu is Track info.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        ShadowLooper.idleMainLooper();
        // The info dialog when the lookup answers; otherwise the progress dialog, which has no
        // title_text, so callers can assert that field is null.
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private void playsAndShowsTrackInfo(Class<? extends Activity> screenClass, String title, String description) {
        // Maps every asset descriptor to one source and gives it the title tag "Tagged", so any
        // asset row's info shows that tag under the track's title.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged");
        Activity screen = device.open(screenClass).get();
        ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(1).itemView.performClick();
        // Serving lets AudioService start the tapped row-1 track.
        device.serve();
        assertTrue(audio.isPlaying());
        assertEquals(title, audio.getCurrentItem().title);
        assertEquals(title, ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        Dialog info = trackInfo(screen, 1);
        // Track title, a blank line, then the tag, e.g. "Night Train\n\nTagged".
        assertEquals(title + "\n\nTagged", text(info, R.id.title_text));
        assertEquals(description, text(info, R.id.description_text));
    }

    @Test
    public void audio248106PlaysAndShowsTrackInfo() {
        playsAndShowsTrackInfo(Audio248106.class, "Night Train", "A low rumble passing by.");
    }

    @Test
    public void audio248110PlaysAndShowsTrackInfo() {
        playsAndShowsTrackInfo(Audio248110.class, "Soft Chime", "One gentle chime.");
    }

    @Test
    public void audio301097PlaysAndShowsTrackInfo() {
        playsAndShowsTrackInfo(Audio301097.class, "Deep Drum", "A deep drum hum.");
    }

    @Test
    @Config(shadows = Audio247292Test.TestTracks.class)
    public void audio248106AsksAFailedStreamOnce() throws Exception {
        // No /7.html page is registered, so this stream's status request fails.
        track("Audio248106", device.url("/live"), "stream");
        Activity screen = device.open(Audio248106.class).get();
        Dialog info = trackInfo(screen, 0);
        assertEquals("Harbour Radio", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        // Dismissing first makes the second lookup show a dialog of its own.
        info.dismiss();
        assertEquals("Harbour Radio", text(trackInfo(screen, 0), R.id.title_text));
        // One request for two lookups: after the failure the screen answers from the track alone
        // without asking again.
        assertEquals(1, device.requests("/7.html"));
    }

    @Test
    @Config(shadows = Audio247292Test.TestTracks.class)
    public void audio248110ToastsWhenInfoCannotBeRead() {
        track("Audio248110", "missing.wav", "asset");
        Activity screen = device.open(Audio248110.class).get();
        // A missing asset yields no info dialog, only the progress dialog.
        assertNull(trackInfo(screen, 0).findViewById(R.id.title_text));
        assertEquals(screen.getString(R.string.error_getting_stream_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    @Config(shadows = Audio247292Test.TestTracks.class)
    public void audio301097ShowsAStreamsStatusAndNothingWhenItFails() throws Exception {
        track("Audio301097", device.url("/live"), "stream");
        device.pages.put("/7.html", "<html><body>12,1,30,100,9,128,Band - Song</body></html>".getBytes());
        Activity screen = device.open(Audio301097.class).get();
        Dialog info = trackInfo(screen, 0);
        // This screen joins lines with "\n" and puts the song text under the stream's title.
        assertEquals("Harbour Radio\n\nBand - Song", text(info, R.id.title_text));
        assertEquals("Online\nListeners: 12 (9 unique)\nPeak listeners: 30\nMaximum listeners: 100\nBitrate: 128 kbit/s",
                text(info, R.id.shoutcast_text));
        info.dismiss();
        // Clearing the pages makes the second status request fail.
        device.pages.clear();
        // When the status page fails this screen shows no info dialog, and it asks again on each
        // lookup, hence two requests.
        assertNull(trackInfo(screen, 0).findViewById(R.id.title_text));
        assertEquals(2, device.requests("/7.html"));
    }

    @Test
    @Config(shadows = Audio247292Test.TestTracks.class)
    public void refreshExpandsTheListThroughEachScreensManager() throws Exception {
        // One-entry playlist text: an EXTINF line with length and title, then the entry's address.
        String first = "#EXTINF:4,Far Bell\n" + device.url("/bell.mp3") + "\n";
        for (Class<? extends Activity> screen : Arrays.<Class<? extends Activity>>asList(Audio248106.class, Audio248110.class, Audio301097.class)) {
            track(screen.getSimpleName(), device.url("/list.m3u"), "playlist");
            // Reset for each screen, since the previous pass left the two-entry list in place.
            device.pages.put("/list.m3u", first.getBytes());
            Activity activity = device.open(screen).get();
            device.serve();
            PlaylistAdapter rows = (PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
            assertEquals(1, rows.getItemCount());
            device.pages.put("/list.m3u", (first + "#EXTINF:4,Near Bell\n" + device.url("/near.mp3") + "\n").getBytes());
            activity.onOptionsItemSelected(shadowOf(activity).getOptionsMenu().findItem(R.id.refresh));
            device.serve();
            // The screen name is the assertion message, so a failure names the screen whose
            // refresh missed the new entry.
            assertEquals(screen.getSimpleName(), "Near Bell", ((AudioItem) rows.getItem(1)).title);
        }
    }
}
