/*
 * Tests two player screens through PlayerDevice: playing, skipping to the next track, reading
 * track info and sharing, then how each screen's info lookup treats a live stream whose status
 * page the test adds and removes, and a track file that is not shipped. Every asset descriptor
 * maps to one data source carrying artist and album tags, and the stream tests swap the track
 * arrays through Audio247292Test.TestTracks. contextItem drives the long-press menu itself rather
 * than calling the menu handler. The request count PlayerDevice keeps per path shows whether a
 * screen asks the status page again or remembers a failure.
 */
package com.mivorio.dev661033.app727779;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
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
import org.robolectric.shadows.util.DataSource;

/**
 * Audio317431 and Audio317447: each plays a track and shows its info, with AudioService run as the
 * device would run it; then each screen's own track-info rules, against a stream status page that
 * the test serves on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio317431And317447Test {
    /**
     * Status page body; its figures 12, 9, 30, 100 and 128 and the text "Band - Song" are what
     * assertStreamFigures expects back in the dialog.
     */
    private static final byte[] STATUS = "<html><body>12,1,30,100,9,128,Band - Song</body></html>".getBytes();
    /**
     * These screens join dialog lines with the platform separator, so expected text is built with
     * it rather than with "\n".
     */
    private static final String NL = System.lineSeparator();
    private final Application app = RuntimeEnvironment.getApplication();
    private final PlayerDevice device = new PlayerDevice();
    private AudioService audio;

    @Before
    public void runServices() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Every asset descriptor reads as one file, with these tags.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // These two tags apply to every asset track, so any asset row's info carries this artist
        // and album.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio Ensemble");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Small Sounds");
        device.bindServices(3000);
        audio = device.audio;
    }

    @After
    public void stopServer() {
        device.stop();
    }

    // The screen's tracks: a live stream whose status page the test serves, and a file not shipped.
    private void streamAndMissingFile(String screen) throws Exception {
        String live = device.url("/live");
        // Each entry is an array suffix followed by its value for row 0 and row 1: row 0 is the
        // live stream titled "Harbour Radio" with an empty description, row 1 the asset "gone.wav"
        // titled "Gone".
        String[][] arrays = {{"_track_files", live, "gone.wav"}, {"_track_titles", "Harbour Radio", "Gone"},
                {"_track_descriptions", "", "Not shipped."}, {"_track_types", "stream", "asset"}};
        for (String[] array : arrays) {
            // For example screen "Audio317431" and suffix "_track_files" look up the array
            // resource Audio317431_track_files.
            int id = app.getResources().getIdentifier(screen + array[0], "array", app.getPackageName());
            Audio247292Test.TestTracks.arrays.put(id, new String[]{array[1], array[2]});
        }
    }

    // An item of a row's context menu (0 is "Track info"); gives the dialog shown last. Robolectric
    // prepares a managed dialog only when it creates it (a device does on every show), so the info
    // dialog of an earlier lookup is dropped first.
    private static Dialog contextItem(Activity screen, int row, int item) {
        // Removing the info dialog makes the next Track info create it afresh, so it is prepared
        // with the new lookup's content.
        screen.removeDialog(2);
        ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(row).itemView.performLongClick();
        ShadowLooper.idleMainLooper();
        // The long press shows the context menu as an AlertDialog list, and the item is clicked by
        // its position.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
        ShadowLooper.idleMainLooper();
        // This is the info dialog when the lookup answers, or the progress dialog when none
        // follows it.
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private Dialog playsAndShowsTrackInfo(Class<? extends Activity> screenClass, String... titles) {
        Activity screen = device.open(screenClass).get();
        ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(1).itemView.performClick();
        // Serving lets AudioService prepare and start the tapped track.
        device.serve();
        assertTrue(audio.isPlaying());
        assertEquals(titles[1], ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        assertEquals("0:03", ((TextView) screen.findViewById(R.id.time_total)).getText().toString());
        // Next moves from row 1 to row 2, whose title titles[2] must then be current.
        screen.findViewById(R.id.next).performClick();
        device.serve();
        assertEquals(titles[2], audio.getCurrentItem().title);
        Dialog info = contextItem(screen, 2, 0);
        assertTrue(text(info, R.id.title_text).startsWith(titles[2]));
        // Item 1 of row 0 shares it: the next started activity must carry "Listening to " and that
        // row's title as EXTRA_TEXT.
        contextItem(screen, 0, 1);
        assertEquals("Listening to " + titles[0], shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        return info;
    }

    private void assertStreamFigures(Dialog info) {
        assertEquals("Harbour Radio" + NL + NL + "Band - Song", text(info, R.id.title_text));
        assertEquals("Online" + NL + "Listeners: 12 (9 unique)" + NL + "Peak listeners: 30" + NL
                + "Maximum listeners: 100" + NL + "Bitrate: 128 kbit/s", text(info, R.id.shoutcast_text));
    }

    @Test
    public void audio317431PlaysAndShowsTrackInfo() {
        Dialog info = playsAndShowsTrackInfo(Audio317431.class, "Evening Chime", "Soft Drone", "Three Steps");
        // The title field holds only the track's title here, with the tag values in the artist and
        // album fields.
        assertEquals("Three Steps", text(info, R.id.title_text));
        assertEquals("Mivorio Ensemble", text(info, R.id.artist_text));
        assertEquals("Small Sounds", text(info, R.id.album_text));
        assertEquals(View.GONE, info.findViewById(R.id.year_text).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void audio317447PlaysAndShowsTrackInfo() {
        playsAndShowsTrackInfo(Audio317447.class, "Rain Drop", "Deep Pulse", "Bright Trill");
    }

    @Test
    @Config(shadows = Audio247292Test.TestTracks.class)
    public void audio317431AsksAStreamEachTimeAndShowsNothingForAMissingFile() throws Exception {
        streamAndMissingFile("Audio317431");
        Activity screen = device.open(Audio317431.class).get();
        // The page is served for the first lookup; each later step removes or restores it to see
        // whether the screen asks again.
        device.pages.put("/7.html", STATUS);
        assertStreamFigures(contextItem(screen, 0, 0));
        device.pages.remove("/7.html");
        Dialog info = contextItem(screen, 0, 0);
        assertEquals("Harbour Radio", text(info, R.id.title_text));
        // With the page gone, the stream's title stands alone and the figures field is hidden.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        device.pages.put("/7.html", STATUS);
        assertStreamFigures(contextItem(screen, 0, 0));
        // One request per lookup: this screen does not remember the failed one.
        assertEquals(3, device.requests("/7.html"));
        // The missing file gets no info dialog, so the progress dialog is the last one shown.
        assertTrue(contextItem(screen, 1, 0) instanceof ProgressDialog);
    }

    @Test
    @Config(shadows = Audio247292Test.TestTracks.class)
    public void audio317447AsksAFailedStreamOnceAndShowsAMissingFilesTitle() throws Exception {
        streamAndMissingFile("Audio317447");
        Activity screen = device.open(Audio317447.class).get();
        device.pages.put("/7.html", STATUS);
        assertStreamFigures(contextItem(screen, 0, 0));
        device.pages.remove("/7.html");
        // This lookup fails, and the screen keeps that result.
        contextItem(screen, 0, 0);
        device.pages.put("/7.html", STATUS);
        Dialog info = contextItem(screen, 0, 0);
        assertEquals("Harbour Radio", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        // The third lookup made no request though the page is back: after one failure this screen
        // does not ask the stream again.
        assertEquals(2, device.requests("/7.html"));
        info = contextItem(screen, 1, 0);
        // Unlike Audio317431, a missing file still gets a dialog with its title and description.
        assertEquals("Gone", text(info, R.id.title_text));
        assertEquals("Not shipped.", text(info, R.id.description_text));
    }
}
