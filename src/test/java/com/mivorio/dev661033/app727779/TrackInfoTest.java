/*
 * Tests the app's track-info tasks against an in-process HTTP server and Robolectric's metadata
 * retriever shadow. setUp makes AsyncTask background work run inline. It also starts a server on a
 * free port that answers only /7.html, with statusPage. Each test executes tasks, then idles the
 * main looper so onPostExecute delivers into results or a local list. The assertions fix three
 * things: how status fields map onto Download, that failures give the shared Download.empty() or
 * an onError call, and how file tags map onto TrackInfo.
 */
package com.mivorio.dev661033.app727779;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Track info: a stream's status page served on 127.0.0.1 by the test, and a file's tags.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class TrackInfoTest {
    private HttpServer server;
    private String statusPage;
    private final List<Download> results = new ArrayList<>();
    /**
     * Collects every Download handed to the shared callback, in delivery order; tests index it by
     * the order their tasks were executed.
     */
    private final MetadataLoaderCallback callback = results::add;

    @Before
    public void setUp() throws Exception {
        // With an inline executor, doInBackground runs inside execute() on the test thread.
        // onPostExecute still waits on the paused main looper until a test idles it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Port 0 lets the system pick a free port, which stream() reads back; backlog 0 takes the
        // system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // stream() points at /live, yet only /7.html is answered, so the tasks are expected to
            // fetch /7.html on the stream's host and port; with statusPage null every path gets
            // 404.
            boolean found = exchange.getRequestURI().getPath().equals("/7.html") && statusPage != null;
            byte[] body = found ? statusPage.getBytes() : new byte[0];
            // A length of -1 tells HttpServer there is no body, so a 404 has an empty reply.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String stream() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
    }

    @Test
    public void streamStatusIsRead() {
        statusPage = "<html><body>12,1,30,100,9,128,Band - Song, Live</body></html>";
        new StreamInfoTask(callback).execute(stream());
        shadowOf(Looper.getMainLooper()).idle();

        Download d = results.get(0);
        assertEquals("Band - Song, Live", d.getSongTitle());
        // Fields map by position. In 12,1,30,100,9,128 the first is currentListeners, then
        // streamStatus, peakListeners, maxListeners, uniqueListeners and bitrate. All text after
        // the sixth comma, commas included, is the title.
        assertEquals(List.of(1, 12, 9, 30, 100, 128),
                List.of(d.streamStatus, d.currentListeners, d.uniqueListeners, d.peakListeners, d.maxListeners, d.bitrate));
    }

    @Test
    public void streamFailuresGiveEmptyOrError() {
        final List<String> errors = new ArrayList<>();
        StreamInfoTask.DownloadCallback downloadCallback = new StreamInfoTask.DownloadCallback() {
            @Override public void onDownloaded(Download download) { }
            @Override public void onError(String html, int errorCode) { errors.add(errorCode + " " + html); }
        };
        // statusPage is still null, so this request gets a 404; since the background runs inline,
        // it is fetched before the next line sets the page.
        new StreamInfoTask(callback).execute(stream());
        statusPage = "<html><body>Invalid password</body></html>";
        new StreamInfoTask(callback).execute(stream());
        // Same page, to a DownloadCallback: the assertion expects one onError carrying the stream
        // URL and code -1.
        new StreamInfoTask(downloadCallback).execute(stream());
        shadowOf(Looper.getMainLooper()).idle();

        // Both failures deliver the one shared Download.empty() instance, so it can be compared by
        // reference.
        assertSame(Download.empty(), results.get(0));
        assertSame(Download.empty(), results.get(1));
        assertEquals(List.of("-1 " + stream()), errors);
    }

    @Test
    public void assetTagsAreRead() throws Exception {
        File file = File.createTempFile("track", ".mp3");
        Files.write(file.toPath(), new byte[64]);
        AssetFileDescriptor afd = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 64);
        // The shadow looks tags up by an equal DataSource, so this key matches only if the task
        // passes the same descriptor, offset 0 and length 64.
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), 0, 64);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Morning Bell");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Ringers");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Chimes");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        final List<TrackInfo> infos = new ArrayList<>();

        // The cast fixes the method reference as a TrackInfoListener.
        new AssetInfoTask((TrackInfoListener) infos::add).execute(afd);
        shadowOf(Looper.getMainLooper()).idle();

        TrackInfo info = infos.get(0);
        // No composer tag was added, and the task is expected to give an empty string for it, not
        // null.
        assertEquals(List.of("Morning Bell", "The Ringers", "Chimes", "1999", ""),
                List.of(info.title, info.artist, info.album, info.year, info.composer));
    }

    @Test
    public void unreadableFileGivesNoInfo() {
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/broken.mp3";
        // The exception is thrown by the retriever shadow for this URL with an empty header map,
        // not by the server.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(url, new HashMap<String, String>()),
                new IllegalArgumentException("no tags"));
        final List<TrackInfo> infos = new ArrayList<>();

        new RemoteInfoTask(callback).execute(url);
        new RemoteInfoTask((TrackInfoListener) infos::add).execute(url);
        shadowOf(Looper.getMainLooper()).idle();

        // A failure reaches a MetadataLoaderCallback as Download.empty() and a TrackInfoListener
        // as null.
        assertSame(Download.empty(), results.get(0));
        assertNull(infos.get(0));
    }
}
