package com.mivorio.dev661033.app727779;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Audio247295, Audio247554 and Audio248094 opened as their tiles open them, with AudioService run
 * as the device would run it: a tapped track plays, and each screen's track info, read from the
 * asset's tags (every asset descriptor reads as the data source "asset" here), or its own answer
 * when the tags cannot be read; a remote list served on 127.0.0.1 that refresh expands, and an offline
 * copy that then plays.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayersIssue5Test {
    private static final DataSource ASSET = DataSource.toDataSource("asset");
    private Application app;
    private AudioService audio;
    private AudioCacheService cache;
    private HttpServer server;
    private String list = "";

    @Before
    public void runServices() {
        app = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 0));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        audio = Robolectric.buildService(AudioService.class).create().get();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        ShadowApplication shadowApp = shadowOf(app);
        shadowApp.setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.mivorio.dev661033.app727779.audio.action.START", null, app, AudioService.class),
                new ComponentName(app, AudioService.class), audio.onBind(null));
    }

    @After
    public void resetDescriptors() {
        DataSource.reset();
        Audio247292Test.TestTracks.arrays.clear();
        if (server != null) server.stop(0);
    }

    private static void tag(String title, String artist) {
        ShadowMediaMetadataRetriever.addMetadata(ASSET, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
        ShadowMediaMetadataRetriever.addMetadata(ASSET, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
    }

    private <T extends Activity> T open(Class<T> screenClass) {
        T screen = Robolectric.buildActivity(screenClass).setup().get();
        ShadowLooper.idleMainLooper();
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 2000);
        return screen;
    }

    // Runs the services that the screen (or a service) started, as the device would.
    private void serve() throws Exception {
        Intent intent;
        ShadowLooper.idleMainLooper();
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                audio.onStartCommand(intent, 0, 1);
            } else if (name.equals(AudioCacheService.class.getName()) && intent.getAction() != null) {
                cache.onStartCommand(intent, 0, 1);
            } else if (name.endsWith("_PlaylistManager") || name.equals(FileDownloader.class.getName())) {
                Class<? extends IntentService> service = Class.forName(name).asSubclass(IntentService.class);
                Method handle = service.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(Robolectric.buildService(service, intent).create().get(), intent);
            }
            ShadowLooper.idleMainLooper();
        }
    }

    // The screen's tracks: one remote .m3u list served by the test, which refresh reads again with
    // a second track; "Download and play" (group 11, not offered by the menu) of that track keeps a
    // copy that then plays.
    private void refreshAndDownload(Class<? extends Activity> screenClass, String name) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = exchange.getRequestURI().getPath().endsWith(".m3u") ? list.getBytes() : "ID3 audio".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        String host = "http://127.0.0.1:" + server.getAddress().getPort();
        list = "#EXTINF:4,Far Bell\n" + host + "/far.mp3\n";
        for (String array : new String[]{"files", "titles", "descriptions", "types"}) {
            String[] value = {array.equals("files") ? host + "/list.m3u" : array.equals("types") ? "playlist" : "Bells"};
            Audio247292Test.TestTracks.arrays.put(app.getResources().getIdentifier(name + "_track_" + array, "array", app.getPackageName()), value);
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Activity screen = open(screenClass);
        serve();
        PlaylistAdapter rows = (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        assertEquals(1, rows.getItemCount());
        list += "#EXTINF:4,Near Bell\n" + host + "/near.mp3\n";
        screen.onOptionsItemSelected(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh));
        serve();
        assertEquals("Near Bell", ((AudioItem) rows.getItem(1)).title);

        String near = host + "/near.mp3";
        ShadowMediaPlayer.setMediaInfoProvider(source ->
                source.equals(DataSource.toDataSource(cache.getItemPath(near))) ? new ShadowMediaPlayer.MediaInfo(4000, 0) : null);
        RoboMenuItem download = new RoboMenuItem(1);
        download.setGroupId(11);
        screen.onContextItemSelected(download);
        serve();
        assertEquals("ID3 audio", new String(Files.readAllBytes(Paths.get(cache.getItemPath(near)))));
        assertTrue(audio.isPlaying());
        assertEquals("Near Bell", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
    }

    // Taps the row, runs the services and tells what plays.
    private String tap(Activity screen, int row) throws Exception {
        ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(row).itemView.performClick();
        serve();
        assertTrue(audio.isPlaying());
        return audio.getCurrentItem().title + " | " + ((TextView) screen.findViewById(R.id.track_title)).getText();
    }

    // Picks "Track info" from the row's context menu; gives the last dialog shown.
    private static Dialog info(Activity screen, int row) {
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(6);
        screen.onContextItemSelected(item);
        ShadowLooper.idleMainLooper();
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "(hidden)";
    }

    @Test
    public void audio247295PlaysATappedTrackAndShowsItsInfo() throws Exception {
        tag("Drone", "Mivorio Ensemble");
        Audio247295 screen = open(Audio247295.class);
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
        ShadowMediaMetadataRetriever.addException(ASSET, new IllegalArgumentException("no tags"));
        Dialog dialog = info(open(Audio247295.class), 2);
        assertEquals("Falling Pair", text(dialog, R.id.title_text));
        assertEquals("(hidden)", text(dialog, R.id.shoutcast_text));
    }

    @Test
    public void audio247554PlaysATappedTrackAndShowsItsTags() throws Exception {
        tag("Horn", "Coastline");
        Audio247554 screen = open(Audio247554.class);
        assertEquals("Gull Call | Gull Call", tap(screen, 1));
        assertEquals("Harbour Horn | Harbour Horn", tap(screen, 0));
        Dialog dialog = info(screen, 0);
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
        Dialog dialog = info(open(Audio247554.class), 2);
        assertEquals("Tide Bell", text(dialog, R.id.title_text));
        assertEquals("(hidden)", text(dialog, R.id.artist_text));
    }

    @Test
    public void audio248094PlaysATappedTrackAndShowsItsInfo() throws Exception {
        tag("Steps", "Workshop");
        Audio248094 screen = open(Audio248094.class);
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
        Audio248094 screen = open(Audio248094.class);
        info(screen, 0);
        assertFalse(screen.showingTrackInfo);
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
