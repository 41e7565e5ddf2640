package com.mivorio.dev661033.app727779;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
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
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Audio248106, Audio248110 and Audio301097: each plays a track and shows track info, with
 * AudioService run as the device would run it; then each screen's own track-info rules, against a
 * stream status page that the test serves on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioPlayersTest {
    private Application app;
    private AudioService audio;
    private HttpServer server;
    private final Map<String, String> pages = new HashMap<>();
    private int statusRequests;

    @Before
    public void runServices() {
        app = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 0));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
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

    // The address of path on the test's server, which serves pages (404 for the others).
    private String url(String path) throws Exception {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                String page = pages.get(exchange.getRequestURI().getPath());
                statusRequests += exchange.getRequestURI().getPath().equals("/7.html") ? 1 : 0;
                exchange.sendResponseHeaders(page != null ? 200 : 404, page != null ? page.length() : -1);
                try (OutputStream out = exchange.getResponseBody()) {
                    if (page != null) out.write(page.getBytes());
                }
            });
            server.start();
        }
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    // The screen's one track: file, of type, with this title and description.
    private void track(String screen, String file, String type) {
        String[][] arrays = {{"_track_files", file}, {"_track_titles", "Harbour Radio"},
                {"_track_descriptions", "Live from the harbour."}, {"_track_types", type}};
        for (String[] array : arrays) {
            int id = app.getResources().getIdentifier(screen + array[0], "array", app.getPackageName());
            Audio247292Test.TestTracks.arrays.put(id, new String[]{array[1]});
        }
    }

    private <T extends Activity> T open(Class<T> screenClass) {
        T screen = Robolectric.buildActivity(screenClass).setup().get();
        ShadowLooper.idleMainLooper();
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 2000);
        return screen;
    }

    // Runs the services that the screen started, as the device would, until none is left.
    private void serve() {
        Intent intent;
        ShadowLooper.idleMainLooper();
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                audio.onStartCommand(intent, 0, 1);
            } else if (name.equals(Audio248106_PlaylistManager.class.getName())) {
                Robolectric.buildService(Audio248106_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
            } else if (name.equals(Audio248110_PlaylistManager.class.getName())) {
                Robolectric.buildService(Audio248110_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
            } else if (name.equals(Audio301097_PlaylistManager.class.getName())) {
                Robolectric.buildService(Audio301097_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
            }
            ShadowLooper.idleMainLooper();
        }
    }

    // "Track info" from a row's context menu; gives the dialog shown last (the info dialog, or the
    // progress dialog when none follows it).
    private static Dialog trackInfo(Activity screen, int row) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.findViewHolderForAdapterPosition(row).itemView.performLongClick();
        ShadowLooper.idleMainLooper();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        ShadowLooper.idleMainLooper();
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private void playsAndShowsTrackInfo(Class<? extends Activity> screenClass, String title, String description) {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged");
        Activity screen = open(screenClass);
        ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(1).itemView.performClick();
        serve();
        assertTrue(audio.isPlaying());
        assertEquals(title, audio.getCurrentItem().title);
        assertEquals(title, ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        Dialog info = trackInfo(screen, 1);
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
        track("Audio248106", url("/live"), "stream");
        Activity screen = open(Audio248106.class);
        Dialog info = trackInfo(screen, 0);
        assertEquals("Harbour Radio", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        info.dismiss();
        assertEquals("Harbour Radio", text(trackInfo(screen, 0), R.id.title_text));
        assertEquals(1, statusRequests);
    }

    @Test
    @Config(shadows = Audio247292Test.TestTracks.class)
    public void audio248110ToastsWhenInfoCannotBeRead() {
        track("Audio248110", "missing.wav", "asset");
        Activity screen = open(Audio248110.class);
        assertNull(trackInfo(screen, 0).findViewById(R.id.title_text));
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    @Config(shadows = Audio247292Test.TestTracks.class)
    public void audio301097ShowsAStreamsStatusAndNothingWhenItFails() throws Exception {
        track("Audio301097", url("/live"), "stream");
        pages.put("/7.html", "<html><body>12,1,30,100,9,128,Band - Song</body></html>");
        Activity screen = open(Audio301097.class);
        Dialog info = trackInfo(screen, 0);
        assertEquals("Harbour Radio\n\nBand - Song", text(info, R.id.title_text));
        assertEquals("Online\nListeners: 12 (9 unique)\nPeak listeners: 30\nMaximum listeners: 100\nBitrate: 128 kbit/s",
                text(info, R.id.shoutcast_text));
        info.dismiss();
        pages.clear();
        assertNull(trackInfo(screen, 0).findViewById(R.id.title_text));
        assertEquals(2, statusRequests);
    }

    @Test
    @Config(shadows = Audio247292Test.TestTracks.class)
    public void refreshExpandsTheListThroughEachScreensManager() throws Exception {
        String first = "#EXTINF:4,Far Bell\n" + url("/bell.mp3") + "\n";
        for (Class<? extends Activity> screen : Arrays.<Class<? extends Activity>>asList(Audio248106.class, Audio248110.class, Audio301097.class)) {
            track(screen.getSimpleName(), url("/list.m3u"), "playlist");
            pages.put("/list.m3u", first);
            Activity activity = open(screen);
            serve();
            PlaylistAdapter rows = (PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
            assertEquals(1, rows.getItemCount());
            pages.put("/list.m3u", first + "#EXTINF:4,Near Bell\n" + url("/near.mp3") + "\n");
            activity.onOptionsItemSelected(shadowOf(activity).getOptionsMenu().findItem(R.id.refresh));
            serve();
            assertEquals(screen.getSimpleName(), "Near Bell", ((AudioItem) rows.getItem(1)).title);
        }
    }
}
