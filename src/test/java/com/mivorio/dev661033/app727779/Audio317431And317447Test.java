package com.mivorio.dev661033.app727779;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;

/**
 * Audio317431 and Audio317447: each plays a track and shows its info, with AudioService run as the
 * device would run it; then each screen's own track-info rules, against a stream status page that
 * the test serves on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio317431And317447Test {
    private static final String STATUS = "<html><body>12,1,30,100,9,128,Band - Song</body></html>";
    private static final String NL = System.lineSeparator();
    private Application app;
    private AudioService audio;
    private HttpServer server;
    private String statusPage;
    private int statusRequests;

    @Before
    public void runServices() {
        app = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Every asset descriptor reads as one file, with these tags.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio Ensemble");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Small Sounds");
        audio = Robolectric.buildService(AudioService.class).create().get();
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.mivorio.dev661033.app727779.audio.action.START", null, app, AudioService.class),
                new ComponentName(app, AudioService.class), audio.onBind(null));
    }

    @After
    public void stopServer() {
        Audio247292Test.TestTracks.arrays.clear();
        if (server != null) server.stop(0);
    }

    // The screen's tracks: a live stream whose status page the test serves, and a file not shipped.
    private void streamAndMissingFile(String screen) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            statusRequests += exchange.getRequestURI().getPath().equals("/7.html") ? 1 : 0;
            String page = statusPage;
            exchange.sendResponseHeaders(page != null ? 200 : 404, page != null ? page.length() : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (page != null) out.write(page.getBytes());
            }
        });
        server.start();
        String live = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
        String[][] arrays = {{"_track_files", live, "gone.wav"}, {"_track_titles", "Harbour Radio", "Gone"},
                {"_track_descriptions", "", "Not shipped."}, {"_track_types", "stream", "asset"}};
        for (String[] array : arrays) {
            int id = app.getResources().getIdentifier(screen + array[0], "array", app.getPackageName());
            Audio247292Test.TestTracks.arrays.put(id, new String[]{array[1], array[2]});
        }
    }

    private <T extends Activity> T open(Class<T> screenClass) {
        T screen = Robolectric.buildActivity(screenClass, new Intent(app, screenClass)).setup().get();
        ShadowLooper.idleMainLooper();
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 2000);
        return screen;
    }

    private void serve() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(AudioService.class.getName())) {
                audio.onStartCommand(intent, 0, 1);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    // An item of a row's context menu (0 is "Track info"); gives the dialog shown last. Robolectric
    // prepares a managed dialog only when it creates it (a device does on every show), so the info
    // dialog of an earlier lookup is dropped first.
    private static Dialog contextItem(Activity screen, int row, int item) {
        screen.removeDialog(2);
        ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(row).itemView.performLongClick();
        ShadowLooper.idleMainLooper();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
        ShadowLooper.idleMainLooper();
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private void playsAndShowsTrackInfo(Class<? extends Activity> screenClass, String... titles) {
        Activity screen = open(screenClass);
        ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(1).itemView.performClick();
        serve();
        assertTrue(audio.isPlaying());
        assertEquals(titles[1], ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        assertEquals("0:03", ((TextView) screen.findViewById(R.id.time_total)).getText().toString());
        screen.findViewById(R.id.next).performClick();
        serve();
        assertEquals(titles[2], audio.getCurrentItem().title);
        Dialog info = contextItem(screen, 2, 0);
        assertEquals(titles[2], text(info, R.id.title_text));
        assertEquals("Mivorio Ensemble", text(info, R.id.artist_text));
        assertEquals("Small Sounds", text(info, R.id.album_text));
        assertEquals(View.GONE, info.findViewById(R.id.year_text).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        contextItem(screen, 0, 1);
        assertEquals("Listening to " + titles[0], shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    private void assertStreamFigures(Dialog info) {
        assertEquals("Harbour Radio" + NL + NL + "Band - Song", text(info, R.id.title_text));
        assertEquals("Online" + NL + "Listeners: 12 (9 unique)" + NL + "Peak listeners: 30" + NL
                + "Maximum listeners: 100" + NL + "Bitrate: 128 kbit/s", text(info, R.id.shoutcast_text));
    }

    @Test
    public void audio317431PlaysAndShowsTrackInfo() {
        playsAndShowsTrackInfo(Audio317431.class, "Evening Chime", "Soft Drone", "Three Steps");
    }

    @Test
    public void audio317447PlaysAndShowsTrackInfo() {
        playsAndShowsTrackInfo(Audio317447.class, "Rain Drop", "Deep Pulse", "Bright Trill");
    }

    @Test
    @Config(shadows = Audio247292Test.TestTracks.class)
    public void audio317431AsksAStreamEachTimeAndShowsNothingForAMissingFile() throws Exception {
        streamAndMissingFile("Audio317431");
        Activity screen = open(Audio317431.class);
        statusPage = STATUS;
        assertStreamFigures(contextItem(screen, 0, 0));
        statusPage = null;
        Dialog info = contextItem(screen, 0, 0);
        assertEquals("Harbour Radio", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        statusPage = STATUS;
        assertStreamFigures(contextItem(screen, 0, 0));
        assertEquals(3, statusRequests);
        assertTrue(contextItem(screen, 1, 0) instanceof ProgressDialog);
    }

    @Test
    @Config(shadows = Audio247292Test.TestTracks.class)
    public void audio317447AsksAFailedStreamOnceAndShowsAMissingFilesTitle() throws Exception {
        streamAndMissingFile("Audio317447");
        Activity screen = open(Audio317447.class);
        statusPage = STATUS;
        assertStreamFigures(contextItem(screen, 0, 0));
        statusPage = null;
        contextItem(screen, 0, 0);
        statusPage = STATUS;
        Dialog info = contextItem(screen, 0, 0);
        assertEquals("Harbour Radio", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals(2, statusRequests);
        info = contextItem(screen, 1, 0);
        assertEquals("Gone", text(info, R.id.title_text));
        assertEquals("Not shipped.", text(info, R.id.description_text));
    }
}
