/*
 * Opens the three audio screens the way the dashboard does and checks that each lists its tracks
 * and shows a track's info dialog from the row context menu. open() clicks the screen's tile and
 * builds the screen from the intent that click started. It then has the PlayerDevice run the
 * services the screen started, such as its playlist manager, and lays out the list. AsyncTasks run
 * inline, so track-info lookups finish inside the menu call. One test serves a live stream whose
 * status lookup fails, and checks the toast and that the lookup is made only once per screen.
 */
package com.mivorio.dev661033.app727779;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** Audio248054, Audio248084 and Audio446940: opened from their tiles, they list their tracks and show a track's info. */
@RunWith(RobolectricTestRunner.class)
public class MissingScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final PlayerDevice device = new PlayerDevice();

    @After
    public void stopServer() {
        device.stop();
    }

    // Opens the screen as its dashboard tile does, and runs the playlist manager it starts.
    private ActivityController<? extends Activity> open(Class<? extends Activity> screen) {
        Dashboard_000 dashboard = Robolectric.buildActivity(Dashboard_000.class).setup().get();
        RecyclerView grid = (RecyclerView) dashboard.findViewById(R.id.recycler);
        grid.measure(0, 0);
        grid.layout(0, 0, 1080, 100000);
        // The tile index is the screen class's position in the classes array; a class not listed
        // gives -1 and a null view holder.
        int tile = Arrays.asList(dashboard.getResources().getStringArray(R.array.activity_000_classes)).indexOf(screen.getName());
        grid.findViewHolderForAdapterPosition(tile).itemView.performClick();
        // Building the screen from the dashboard's started intent opens it exactly as a tile click
        // would.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, shadowOf(dashboard).getNextStartedActivity()).setup();
        // Runs the services the screen started until none is left, so its playlist is loaded
        // before the rows are checked.
        device.serve();
        device.layOut(controller.get());
        return controller;
    }

    // Picks "Track info" from the context menu of the given row.
    private static void askTrackInfo(Activity screen, int row) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // The internal ContextMenuBuilder collects the items the row's context-menu listener adds.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        list.findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        MenuItem trackInfo = menu.getItem(0);
        assertEquals(screen.getString(R.string.audio_context_menu_track_info), trackInfo.getTitle().toString());
        assertTrue(screen.onContextItemSelected(trackInfo));
        // Runs posted work so the info dialog, or the failure toast, is in place when this
        // returns.
        ShadowLooper.idleMainLooper();
    }

    private void listsTracksAndShowsTrackInfo(Class<? extends Activity> screen, String... titles) throws Exception {
        // AsyncTasks run on the calling thread, so a track-info lookup completes within
        // onContextItemSelected.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Activity activity = open(screen).get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        assertEquals(titles.length, list.getAdapter().getItemCount());
        for (int row = 0; row < titles.length; row++) {
            assertEquals(titles[row], ((TextView) list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.row_title)).getText().toString());
        }
        // Row 1 is asked, so the title check below shows the dialog belongs to the chosen row and
        // not the first.
        askTrackInfo(activity, 1);
        assertNull(shadowOf(activity).getDialogById(3));
        Dialog info = shadowOf(activity).getDialogById(2);
        assertTrue(info.isShowing());
        assertEquals(titles[1], ((TextView) info.findViewById(R.id.title_text)).getText().toString());
    }

    @Test
    public void audio248054ListsItsTracksAndShowsATracksInfo() throws Exception {
        listsTracksAndShowsTrackInfo(Audio248054.class, "Evening Chime", "Soft Pulse", "Three Steps");
    }

    @Test
    public void audio248084ListsItsTracksAndShowsATracksInfo() throws Exception {
        listsTracksAndShowsTrackInfo(Audio248084.class, "Falling Tone", "Short Buzz", "Quiet Wave");
    }

    @Test
    public void audio446940ListsItsTracksAndShowsATracksInfo() throws Exception {
        listsTracksAndShowsTrackInfo(Audio446940.class, "High Beep", "Slow Sweep", "Double Knock");
    }

    // A live stream whose status can't be had (served on 127.0.0.1 by the test) ends in the toast;
    // the stream is then not asked again, and its info shows from the playlist alone.
    @Test
    public void aFailedStreamLookupSaysSoAndIsNotMadeAgain() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Starts the test server. "/live" has no page there, so a request for it gets a 404.
        String stream = device.url("/live");
        for (Class<? extends Activity> screen : Arrays.asList(Audio248054.class, Audio248084.class, Audio446940.class)) {
            // The screen's manager finds this fresh saved playlist, holding one live stream.
            String name = screen.getSimpleName();
            // Saves a playlist named after the screen, "<Screen>_playlist.json", with one track of
            // type "stream", which the screen's manager picks up on open.
            new Playlist.PlaylistFile(new Playlist.PlaylistBuilder(name + "/playlist_1", "")
                    .addTracks(new String[]{stream}, new String[]{"Radio"}, new String[]{""}, new String[]{"stream"}).build())
                    .write(app, name + "_playlist.json");
            ShadowToast.reset();
            Activity activity = open(screen).get();
            askTrackInfo(activity, 0);
            assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
            // After a failed lookup neither dialog is shown; only the toast reports it.
            assertNull(shadowOf(activity).getDialogById(3));
            assertNull(shadowOf(activity).getDialogById(2));
            // The second request for the same row makes no new lookup, and the dialog falls back
            // to the playlist title.
            askTrackInfo(activity, 0);
            assertEquals("Radio", ((TextView) shadowOf(activity).getDialogById(2).findViewById(R.id.title_text)).getText().toString());
        }
        // Three screens with one request each and none on the second ask. Every request was for
        // the same path, not for "/live" itself.
        assertEquals(Arrays.asList("/7.html", "/7.html", "/7.html"), device.asked);
    }
}
