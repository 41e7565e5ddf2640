package com.mivorio.dev661033.app727779;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * The README's start command: plays the device under Robolectric. It starts Dashboard_000 as the
 * launcher intent does and prints what the screen shows; with -Dtile=N it taps tile N (from 1) and
 * prints the screen that opened.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.mivorio.dev661033.app727779", Dashboard_000.class.getName());
        Dashboard_000 dashboard = Robolectric.buildActivity(Dashboard_000.class, launcher).setup().get();
        RecyclerView grid = (RecyclerView) dashboard.findViewById(R.id.recycler);
        grid.measure(0, 0);
        grid.layout(0, 0, 1080, 100000);
        System.out.println("Screen: " + dashboard.getTitle());
        for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
            TextView title = (TextView) grid.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.item_title);
            System.out.println("  tile " + (i + 1) + ": " + title.getText());
        }
        String tile = System.getProperty("tile");
        if (tile == null || tile.isEmpty()) return;
        grid.findViewHolderForAdapterPosition(Integer.parseInt(tile) - 1).itemView.performClick();
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(dashboard).getNextStartedActivity();
        System.out.println("Tapped tile " + tile + ": opened " + started.getComponent().getClassName());
        Activity screen = open(started);
        System.out.println("Screen: " + screen.getTitle());
        WebView page = (WebView) screen.findViewById(R.id.webView1);
        if (page != null) System.out.println("Page: " + shadowOf(page).getLastLoadedUrl());
    }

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
