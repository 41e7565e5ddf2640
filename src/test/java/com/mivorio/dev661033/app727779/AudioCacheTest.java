/*
 * Runs the cache and ringtone services one intent at a time against a local HttpServer that
 * answers /bell.mp3 with fixed bytes and every other path with 404. Services are built with
 * Robolectric, and runNext calls onHandleIntent directly on the test thread for the next started
 * intent of a class, then idles the main looper so that local broadcasts arrive. A receiver
 * records each broadcast as its action's last segment plus any status extra, and tests compare
 * that list with the expected order. Storage is mounted for every test unless the test removes it.
 */
package com.mivorio.dev661033.app727779;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Offline copies through AudioCacheService and FileDownloader, and sounds through
 * SetRingtoneService, against a server on 127.0.0.1 that the test starts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class AudioCacheTest {
    /**
     * Served body for /bell.mp3; tests compare stored copies with these exact bytes and this
     * length.
     */
    private static final byte[] TRACK = "ID3 pretend audio bytes".getBytes();

    private HttpServer server;
    private Application app;
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which url reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals("/bell.mp3");
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // A length of -1 sends the 404 headers with no body; the body stream is still closed
            // so the exchange ends.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? TRACK.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (found) out.write(TRACK);
            }
        });
        server.start();
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(AudioCacheService.EXTRA_STATUS);
                // The greedy pattern drops everything up to the last dot, so
                // "com.mivorio.dev661033.app727779.SetRingtoneService.RINGTONE_SET" becomes
                // "RINGTONE_SET", and a status change carrying status QUEUED is recorded as
                // "STATUS_CHANGE:QUEUED".
                broadcasts.add(intent.getAction().replaceAll(".*\\.", "") + (status != null ? ":" + status : ""));
            }
        };
        IntentFilter filter = new IntentFilter(AudioCacheService.BROADCAST_DOWNLOADED);
        filter.addAction(AudioCacheService.BROADCAST_ERROR);
        filter.addAction(AudioCacheService.BROADCAST_STATUS_CHANGE);
        filter.addAction(AudioCacheService.BROADCAST_ALREADY_IN_CACHE);
        filter.addAction(AudioCacheService.BROADCAST_LOADED);
        filter.addAction("com.mivorio.dev661033.app727779.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.mivorio.dev661033.app727779.SetRingtoneService.ERROR");
        // An intent matches only a filter holding all its categories, so this admits broadcasts
        // sent with CATEGORY_DEFAULT as well as those with none.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Local broadcasts are delivered through the main looper, which is why runNext and the
        // tests idle it before reading the list.
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Runs the next started service of the given class as the device would. */
    private <T extends android.app.IntentService> void runNext(Class<T> serviceClass) {
        ShadowApplication shadowApp = shadowOf(app);
        Intent intent;
        // Started intents of other classes, such as the loader that startCache starts, are taken
        // off the queue and never run; an empty queue fails with the class name.
        do {
            intent = shadowApp.getNextStartedService();
            assertNotNull("no " + serviceClass.getSimpleName() + " started", intent);
        } while (!intent.getComponent().getClassName().equals(serviceClass.getName()));
        // The service is created for this one intent and its onHandleIntent is called here, on the
        // test thread, rather than on an IntentService worker.
        T service = Robolectric.buildService(serviceClass, intent).create().get();
        if (service instanceof FileDownloader) ((FileDownloader) service).onHandleIntent(intent);
        else if (service instanceof AudioCacheSaver) ((AudioCacheSaver) service).onHandleIntent(intent);
        else if (service instanceof AudioCacheLoader) ((AudioCacheLoader) service).onHandleIntent(intent);
        else ((SetRingtoneService) service).onHandleIntent(intent);
        // Delivers the broadcasts and other main-thread posts the handling made.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AudioCacheService startCache(String cacheFile) {
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // Selects the cache file; as the load step shows, this starts an AudioCacheLoader that
        // runNext either runs or skips.
        cache.setCurrentFile(cacheFile);
        return cache;
    }

    @Test
    public void downloadStoresCopyAndCacheFileKeepsIt() throws Exception {
        AudioCacheService cache = startCache("copy_cache.dat");
        String track = url("/bell.mp3");

        // download accepts the request and marks it queued before any worker runs.
        assertTrue(cache.download(track));
        assertEquals(CacheItem.CacheState.QUEUED, cache.getCacheItem(track).state);
        runNext(FileDownloader.class);

        // One status change per step, in order, followed by the final DOWNLOADED.
        assertEquals(List.of("STATUS_CHANGE:QUEUED", "STATUS_CHANGE:DOWNLOADING", "STATUS_CHANGE:DOWNLOADED",
                "DOWNLOADED"), broadcasts);
        assertTrue(cache.isCached(track));
        assertArrayEquals(TRACK, Files.readAllBytes(new File(cache.getItemPath(track)).toPath()));

        // A second request finds the copy.
        broadcasts.clear();
        assertTrue(cache.download(track));
        // No FileDownloader runs: the copy is found at once, and its broadcasts only need the main
        // looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("STATUS_CHANGE:READY", "ALREADY_IN_CACHE"), broadcasts);
        assertTrue("the download notification goes", shadowOf(cache).isForegroundStopped());

        // Saved, forgotten, and loaded again from the cache file.
        cache.onStartCommand(new Intent(AudioCacheService.ACTION_SAVE_CACHE), 0, 1);
        runNext(AudioCacheSaver.class);
        // Dropping the in-memory map for this file means the checks below can pass only if the
        // loader reads it back from the saved file.
        AudioCacheService.putCacheMap("copy_cache.dat", null);
        startCache("copy_cache.dat");
        runNext(AudioCacheLoader.class);
        AudioCacheMap loaded = AudioCacheService.getCacheMap("copy_cache.dat");
        assertTrue(loaded.isCached(track));
        // The loaded entry keeps the READY state rather than a download step.
        assertEquals(CacheItem.CacheState.READY, loaded.getState(track));
    }

    @Test
    public void failedDownloadMarksError() {
        AudioCacheService cache = startCache("failed_cache.dat");
        String track = url("/missing.mp3");

        cache.download(track);
        // The server answers 404 for this path.
        runNext(FileDownloader.class);

        assertEquals(CacheItem.CacheState.ERROR, cache.getCacheItem(track).state);
        assertFalse(cache.isCached(track));
        assertTrue(broadcasts.contains("ERROR"));
        // No partial file is left at the item's path.
        assertFalse(new File(cache.getItemPath(track)).exists());
    }

    @Test
    public void noStorageNoDownload() {
        AudioCacheService cache = startCache("unmounted_cache.dat");
        // Storage is removed after the cache service starts, so the refusal comes from the check
        // made on the download call.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);

        assertFalse(cache.download(url("/bell.mp3")));
        assertTrue("the download notification goes", shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void aCancelThatMissesTheRunningDownloadReportsNoError() throws Exception {
        AudioCacheService cache = startCache("cancel_cache.dat");
        String track = url("/bell.mp3");

        cache.download(track);
        cache.cancelDownload(track);
        // This first run is the download itself, which completes because the cancel did not reach
        // it.
        runNext(FileDownloader.class);
        // The cancel came before the download began, so it matched nothing and waits in the queue.
        runNext(FileDownloader.class);

        assertFalse(broadcasts.contains("ERROR"));
        // The copy from that run survives the queued cancel.
        assertTrue(cache.isCached(track));
    }

    /** The device's media store: takes the entry and tells its type. */
    public static class MediaStoreStandIn extends ContentProvider {
        /**
         * Last values passed to insert, kept static so the test can read what the service stored.
         */
        static ContentValues inserted;

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return "audio/mpeg"; }
        @Override public Uri insert(Uri uri, ContentValues values) {
            inserted = values;
            // Always answers row id 7, so the new entry's URI ends with /7.
            return ContentUris.withAppendedId(uri, 7);
        }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void setRingtoneCopiesTrackAndSetsIt() {
        // Registered under the "media" authority, this provider receives the service's media store
        // calls.
        Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev661033.app727779.SetRingtoneService.AUDIO_ITEM",
                new AudioItem(url("/bell.mp3"), "Bell", "", AudioItem.Type.REMOTE));
        intent.putExtra("com.mivorio.dev661033.app727779.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_ALARM);
        app.startService(intent);
        runNext(SetRingtoneService.class);

        assertEquals(List.of("RINGTONE_SET"), broadcasts);
        Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM);
        assertTrue(alarm.toString(), alarm.toString().endsWith("media/external/audio/media/7"));
        assertEquals(Boolean.TRUE, MediaStoreStandIn.inserted.getAsBoolean("is_alarm"));
        File copy = new File(MediaStoreStandIn.inserted.getAsString("_data"));
        // The copy sits in a directory named after DIRECTORY_ALARMS, matching TYPE_ALARM.
        assertEquals(Environment.DIRECTORY_ALARMS, copy.getParentFile().getName());
        // Same length as TRACK, so the whole body was copied.
        assertEquals(TRACK.length, copy.length());
    }

    @Test
    public void setRingtoneAnswersErrorForStreamAndMissingFile() {
        // A stream, and a remote file the server answers with 404; neither intent carries a
        // ringtone type extra.
        for (AudioItem item : new AudioItem[]{
                new AudioItem(url("/live"), "Live", "", AudioItem.Type.STREAM),
                new AudioItem(url("/missing.mp3"), "Gone", "", AudioItem.Type.REMOTE)}) {
            Intent intent = new Intent(app, SetRingtoneService.class);
            intent.putExtra("com.mivorio.dev661033.app727779.SetRingtoneService.AUDIO_ITEM", item);
            app.startService(intent);
            runNext(SetRingtoneService.class);
        }
        // One ERROR for each item, in order, and no RINGTONE_SET.
        assertEquals(List.of("ERROR", "ERROR"), broadcasts);
    }
}
