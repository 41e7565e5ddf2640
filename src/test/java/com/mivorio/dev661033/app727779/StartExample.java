/*
 * Drives the app's launcher screen under Robolectric and prints it. It can then follow one tile
 * into the next screen and that screen's track list. The test must call bindServices before it
 * builds the tapped screen, because that screen binds during setup. bindServices fills the
 * services map and registers those same instances with ShadowApplication. serve later sends
 * started-service intents to them, so it runs after every step that may start a service. The final
 * state is read from the map's AudioService instance, the one the screens were bound to.
 */
package com.mivorio.dev661033.app727779;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * The README's start command: plays the device under Robolectric. It starts Dashboard_000 as the
 * launcher intent does and prints what the screen shows; with -Dtile=N it taps tile N (from 1) and
 * prints the screen that opened. For a player screen it then does the device's part (runs the services
 * that the screen binds or starts, gives MediaPlayer's shadow each track's length), prints the tracks
 * and taps the first one.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    // The app's bound services (every plain Service in the manifest), by class name.
    private final Map<String, Service> services = new HashMap<>();

    @Test
    public void start() throws Exception {
        // The launcher's action and category plus an explicit class name, so Dashboard_000
        // receives the same intent a home-screen launch would give it.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.mivorio.dev661033.app727779", Dashboard_000.class.getName());
        // setup() takes the activity through create, start, postCreate, resume and visible, so the
        // grid's adapter is attached before it is read.
        Dashboard_000 dashboard = Robolectric.buildActivity(Dashboard_000.class, launcher).setup().get();
        RecyclerView grid = (RecyclerView) dashboard.findViewById(R.id.recycler);
        grid.measure(0, 0);
        // An unspecified measure and a 100000-pixel-tall layout let the RecyclerView bind a view
        // holder for every item; findViewHolderForAdapterPosition gives null for rows not laid
        // out.
        grid.layout(0, 0, 1080, 100000);
        System.out.println("Screen: " + dashboard.getTitle());
        for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
            // Each tile's view is expected to hold an R.id.item_title TextView.
            TextView title = (TextView) grid.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.item_title);
            System.out.println("  tile " + (i + 1) + ": " + title.getText());
        }
        String tile = System.getProperty("tile");
        // Without -Dtile, or with it empty, the run ends after listing the tiles.
        if (tile == null || tile.isEmpty()) return;
        // Tile numbers start at 1, so -Dtile=3 taps adapter position 2; a value that is not a
        // number throws NumberFormatException.
        grid.findViewHolderForAdapterPosition(Integer.parseInt(tile) - 1).itemView.performClick();
        // The click handler may post its work, so the main looper is drained before reading what
        // it started.
        ShadowLooper.idleMainLooper();
        // Robolectric records startActivity calls instead of launching them; this takes the first
        // recorded intent, which is null if the tap started nothing.
        Intent started = shadowOf(dashboard).getNextStartedActivity();
        System.out.println("Tapped tile " + tile + ": opened " + started.getComponent().getClassName());
        // Must come before open: the new screen binds during setup, and only binders registered
        // here answer those calls.
        bindServices();
        Activity screen = open(started);
        System.out.println("Screen: " + screen.getTitle());
        WebView page = (WebView) screen.findViewById(R.id.webView1);
        // ShadowWebView keeps the last URL passed to loadUrl, so this shows what the screen
        // loaded.
        if (page != null) System.out.println("Page: " + shadowOf(page).getLastLoadedUrl());
        RecyclerView tracks = (RecyclerView) screen.findViewById(R.id.recycler);
        // Screens without the recycler end the run here.
        if (tracks == null) return;
        // Runs the services the screen started during setup before the track list is laid out and
        // read.
        serve();
        tracks.measure(0, 0);
        tracks.layout(0, 0, 1080, 100000);
        for (int i = 0; i < tracks.getAdapter().getItemCount(); i++) {
            // firstText gives the row's first text, depth first, rather than reading a fixed view
            // id.
            System.out.println("  track " + (i + 1) + ": " + firstText(tracks.findViewHolderForAdapterPosition(i).itemView));
        }
        tracks.findViewHolderForAdapterPosition(0).itemView.performClick();
        // Runs whatever the tap started, such as AudioService's start command, so the state
        // printed below reflects the tap.
        serve();
        AudioService audio = (AudioService) services.get(AudioService.class.getName());
        // The duration comes from the 4000 ms length bindServices gives every MediaPlayer data
        // source.
        System.out.println("Tapped track 1: " + audio.getState() + " " + audio.getNowPlayingText()
                + " (" + TimeFormatter.format(audio.getDuration()) + ")");
    }

    // Creates the app's plain services and hands each to a screen that binds it: by its plain
    // intent, and AudioService for the actions the players bind it with. MediaPlayer's shadow is
    // given each track's length (4 s).
    private void bindServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication shadowApp = shadowOf(app);
        // MediaInfo(4000, 0) gives every data source a 4000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 0));
        for (ServiceInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services) {
            Class<?> type = loaded(info.name);
            // Classes not on the classpath are skipped, and IntentServices are left to serve,
            // which builds a new one per intent.
            if (type == null || IntentService.class.isAssignableFrom(type)) continue;
            // create() runs onCreate once; this instance is reused for every bind and start that
            // follows.
            Service service = Robolectric.buildService(type.asSubclass(Service.class)).create().get();
            services.put(info.name, service);
            ComponentName name = new ComponentName(app, info.name);
            // Answers a bind whose intent holds only this component with this service's binder;
            // onBind receives null here.
            shadowApp.setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(name), name, service.onBind(null));
            // AudioService also becomes the default answer for bind intents not registered above,
            // so a bind by action reaches the same instance.
            if (service instanceof AudioService) shadowApp.setComponentNameAndServiceForBindService(name, service.onBind(null));
        }
    }

    // Runs what the screen (or a service) started, as the device would, until nothing is left: a
    // bound service gets its start command, an IntentService its intent. A plain bind intent is no
    // start.
    private void serve() throws Exception {
        Intent intent;
        // Drains the main looper first so startService calls posted by earlier steps are recorded.
        ShadowLooper.idleMainLooper();
        // Recorded intents are popped in order, and services started while one is handled are
        // picked up by later passes, so the loop ends only when nothing new was started.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Service bound = services.get(intent.getComponent().getClassName());
            if (bound != null) {
                // filterEquals ignores extras, so an intent naming only the component counts as a
                // bind and is skipped. One with an action, data or category goes to
                // onStartCommand, always with flags 0 and startId 1.
                if (!intent.filterEquals(new Intent().setComponent(intent.getComponent()))) bound.onStartCommand(intent, 0, 1);
            } else {
                // A component not in the map gets a fresh instance, built with the intent and
                // created; asSubclass throws ClassCastException if the class is no Service.
                Service worker = Robolectric.buildService(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class), intent).create().get();
                Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                // onHandleIntent is protected, so it is reached by reflection; invoke dispatches
                // to the subclass's override and runs it synchronously on the test thread.
                handle.invoke(worker, intent);
            }
            // Lets results the service posted to the main thread run before the next intent is
            // taken.
            ShadowLooper.idleMainLooper();
        }
    }

    // The class, or null while it is not in the build yet.
    private static Class<?> loaded(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException ex) {
            return null;
        }
    }

    /**
     * Searches depth first in child order and returns the first TextView's text (subclasses count
     * too), or null when the tree has none.
     */
    private static String firstText(View view) {
        if (view instanceof TextView) return ((TextView) view).getText().toString();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String text = firstText(((ViewGroup) view).getChildAt(i));
            if (text != null) return text;
        }
        return null;
    }

    /**
     * Builds and sets up the activity the intent names, with that intent, then drains the looper
     * so posted startup work has run; a class that is no Activity throws ClassCastException.
     */
    private static Activity open(Intent intent) {
        try {
            Class<? extends Activity> screenClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity screen = Robolectric.buildActivity(screenClass, intent).setup().get();
            ShadowLooper.idleMainLooper();
            return screen;
        } catch (ClassNotFoundException ex) {
            throw new IllegalStateException(intent.getComponent().getClassName() + " is not in the build yet", ex);
        }
    }
}
