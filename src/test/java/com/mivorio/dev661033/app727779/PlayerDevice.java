/*
 * Plays the device's part for the player tests. It binds AudioService and AudioCacheService, runs
 * services a screen starts and serves pages over HTTP on 127.0.0.1. bindServices must come before
 * serve() whenever a screen starts AudioService or the cache service, because serve() calls those
 * instances directly. url() starts the server lazily, and every request path is logged to asked in
 * arrival order, 404s included. stop() also clears a static track array shared with
 * Audio247292Test, so it must run after each test.
 */
package com.mivorio.dev661033.app727779;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The device's part in the player tests: AudioService and AudioCacheService bound as the players
 * bind them, the services a screen starts run, and the test's pages served on 127.0.0.1.
 */
class PlayerDevice {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Null until bindServices runs; serve() relies on them being set.
     */
    AudioService audio;
    AudioCacheService cache;
    // The pages the server serves, by path (404 for the others), and the paths asked, in order.
    final Map<String, byte[]> pages = new HashMap<>();
    final List<String> asked = new ArrayList<>();
    private HttpServer server;

    // Gives MediaPlayer's shadow each track's length, creates AudioService and AudioCacheService and
    // hands them to the screens that bind them: AudioService for its start intent, the cache service
    // for any other bind.
    void bindServices(int trackMillis) {
        // Every media source reports trackMillis as its duration, with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(trackMillis, 0));
        audio = Robolectric.buildService(AudioService.class).create().get();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        ShadowApplication shadowApp = shadowOf(app);
        // Any bind to the cache service's component gets the cache's binder.
        shadowApp.setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        // Only a bind using exactly this START intent gets AudioService's binder.
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.mivorio.dev661033.app727779.audio.action.START", null, app, AudioService.class),
                new ComponentName(app, AudioService.class), audio.onBind(null));
    }

    // Drops the test's track arrays and stops the server.
    void stop() {
        // The arrays are static, so without this one test's tracks would leak into the next.
        Audio247292Test.TestTracks.arrays.clear();
        // Stops at once without waiting for open exchanges.
        if (server != null) server.stop(0);
    }

    // Serves body at path from 127.0.0.1 and gives the address.
    String page(String path, byte[] body) throws IOException {
        // A second call for the same path replaces the body served there.
        pages.put(path, body);
        return url(path);
    }

    // How many times the server was asked for path.
    int requests(String path) {
        return Collections.frequency(asked, path);
    }

    // The address of path on the test's server (started on first use).
    String url(String path) throws IOException {
        if (server == null) {
            // Port 0 lets the system pick a free port, and a backlog of 0 takes the default.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                // The path is logged before the lookup, so requests answered 404 are counted as
                // well.
                asked.add(exchange.getRequestURI().getPath());
                byte[] found = pages.get(exchange.getRequestURI().getPath());
                // A length of -1 sends headers with no body, which is what the 404 case needs.
                exchange.sendResponseHeaders(found != null ? 200 : 404, found != null ? found.length : -1);
                try (OutputStream out = exchange.getResponseBody()) {
                    if (found != null) out.write(found);
                }
            });
            server.start();
        }
        // The port is read back from the bound address, since it was chosen at bind time.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    // Opens the screen and lays out its track list.
    <T extends Activity> ActivityController<T> open(Class<T> screen) {
        ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
        // Lets work posted during setup run before the rows are laid out.
        ShadowLooper.idleMainLooper();
        layOut(controller.get());
        return controller;
    }

    // Lays out the track list (1080 x 2000), so that its rows have views.
    void layOut(Activity screen) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 2000);
    }

    // Runs the services that the screen (or a service) started, as the device would, until none is
    // left: AudioService and AudioCacheService get their start commands (the cache service's bind
    // intent is no start), a playlist manager or FileDownloader its intent.
    void serve() {
        Intent intent;
        // Runs posted work first so services started from it are already queued.
        ShadowLooper.idleMainLooper();
        // Each pass handles one started service and then idles the looper. The loop ends only when
        // no service is left, including services started by the ones just run.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                audio.onStartCommand(intent, 0, 1);
            } else if (name.equals(AudioCacheService.class.getName()) && intent.getAction() != null) {
                cache.onStartCommand(intent, 0, 1);
            } else if (name.endsWith("_PlaylistManager") || name.equals(FileDownloader.class.getName())) {
                try {
                    // onHandleIntent is protected on IntentService. Invoking the base method
                    // through reflection still dispatches to the subclass override and runs the
                    // intent synchronously on this thread.
                    Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                    handle.setAccessible(true);
                    handle.invoke(Robolectric.buildService(Class.forName(name).asSubclass(IntentService.class), intent).create().get(), intent);
                } catch (ReflectiveOperationException ex) {
                    // Any lookup or invocation failure fails the test instead of being skipped.
                    throw new IllegalStateException(ex);
                }
            }
            ShadowLooper.idleMainLooper();
        }
    }
}
