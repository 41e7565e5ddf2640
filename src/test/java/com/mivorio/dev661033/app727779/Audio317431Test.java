package com.mivorio.dev661033.app727779;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/** Audio317431 from its tile's intent, with AudioService run as the device would run it. */
@RunWith(RobolectricTestRunner.class)
public class Audio317431Test {
    private Application app;
    private AudioService audio;
    private HttpServer server;
    private String statusPage;
    private final List<String> asked = new ArrayList<>();

    @Before
    public void runServices() {
        app = RuntimeEnvironment.getApplication();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // Every asset descriptor reads as one file, tagged as the tracks are.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        DataSource asset = DataSource.toDataSource("asset");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio Ensemble");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Quiet Hours");
        audio = Robolectric.buildService(AudioService.class).create().get();
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        ShadowApplication shadowApp = shadowOf(app);
        shadowApp.setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.mivorio.dev661033.app727779.audio.action.START", null, app, AudioService.class),
                new ComponentName(app, AudioService.class), audio.onBind(null));
    }

    // A stream's status page, served on this machine by the test.
    private String stream() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            asked.add(exchange.getRequestURI().getPath());
            byte[] body = statusPage != null ? statusPage.getBytes() : new byte[0];
            exchange.sendResponseHeaders(statusPage != null ? 200 : 404, statusPage != null ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    private Audio317431 open() {
        Audio317431 screen = Robolectric.buildActivity(Audio317431.class, new Intent(app, Audio317431.class)).setup().get();
        ShadowLooper.idleMainLooper();
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 2000);
        return screen;
    }

    private void serve() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (AudioService.class.getName().equals(intent.getComponent().getClassName())) {
                audio.onStartCommand(intent, 0, 1);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    // Track info for an item, as the context menu asks for it. Robolectric prepares a managed
    // dialog only when it creates it (a device does on every show), so the last one is dropped.
    private static Dialog lookUp(Audio317431 screen, AudioItem item) {
        screen.removeDialog(2);
        screen.trackInfoItem = item;
        screen.showDialog(3);
        ShadowLooper.idleMainLooper();
        return ShadowDialog.getLatestDialog();
    }

    private static void pick(Audio317431 screen, int group, int row) {
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void aTappedTrackPlaysAndShowsItsInfo() {
        Audio317431 screen = open();
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        assertEquals(3, list.getAdapter().getItemCount());
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        serve();
        assertTrue(audio.isPlaying());
        assertEquals("Soft Drone", text(screen.getWindow().getDecorView(), R.id.track_title));
        assertEquals("0:03", text(screen.getWindow().getDecorView(), R.id.time_total));
        screen.findViewById(R.id.next).performClick();
        serve();
        assertEquals("Three Steps", audio.getCurrentItem().title);

        pick(screen, 6, 2);
        View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        assertEquals("Three Steps", text(info, R.id.title_text));
        assertEquals("Mivorio Ensemble", text(info, R.id.artist_text));
        assertEquals("Quiet Hours", text(info, R.id.album_text));
        assertEquals(View.GONE, info.findViewById(R.id.year_text).getVisibility());
        assertEquals("Three tones climbing.", text(info, R.id.description_text));

        pick(screen, 4, 0);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals("Listening to Evening Chime", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void streamFiguresShowAndFailedLookupsShowTheTitleOnly() throws Exception {
        Audio317431 screen = open();
        String live = stream();
        statusPage = "<html><body>12,1,30,100,9,128,Band - Song</body></html>";
        View info = lookUp(screen, new AudioItem(live, "Radio", "", AudioItem.Type.STREAM)).findViewById(R.id.scrollview);
        String nl = System.lineSeparator();
        assertEquals("Radio" + nl + nl + "Band - Song", text(info, R.id.title_text));
        assertEquals("Online" + nl + "Listeners: 12 (9 unique)" + nl + "Peak listeners: 30" + nl
                + "Maximum listeners: 100" + nl + "Bitrate: 128 kbit/s", text(info, R.id.shoutcast_text));
        statusPage = null;
        info = lookUp(screen, new AudioItem(live, "Radio", "", AudioItem.Type.STREAM)).findViewById(R.id.scrollview);
        assertEquals("Radio", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals(2, asked.size());

        // A missing file ends the lookup with no info shown after the progress dialog.
        Dialog last = lookUp(screen, new AudioItem("gone.wav", "Gone", "", AudioItem.Type.ASSET));
        assertTrue(last instanceof ProgressDialog);
        assertNull(screen.trackInfoItem);
        assertNull(screen.infoTask);
    }
}
