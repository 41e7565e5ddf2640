package com.mivorio.dev661033.app727779;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** Audio247292's jobs, with AudioService run as the device would run it. */
@RunWith(RobolectricTestRunner.class)
public class Audio247292Test {
    private Application app;
    private AudioService audio;

    @Before
    public void runServices() {
        app = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 0));
        audio = Robolectric.buildService(AudioService.class).create().get();
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        ShadowApplication shadowApp = shadowOf(app);
        shadowApp.setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.mivorio.dev661033.app727779.audio.action.START", null, app, AudioService.class),
                new ComponentName(app, AudioService.class), audio.onBind(null));
    }

    private ActivityController<Audio247292> open() {
        ActivityController<Audio247292> controller = Robolectric.buildActivity(Audio247292.class).setup();
        ShadowLooper.idleMainLooper();
        RecyclerView list = (RecyclerView) controller.get().findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 2000);
        return controller;
    }

    // Hands the services that the screen started to AudioService, as the device would.
    private void serve() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (AudioService.class.getName().equals(intent.getComponent().getClassName())) {
                audio.onStartCommand(intent, 0, 1);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    private static String text(Audio247292 screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static void tap(Audio247292 screen, int row) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
    }

    @Test
    public void listShowsTheTracksAndATapPlaysOne() {
        Audio247292 screen = open().get();
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Two Tones", ((TextView) list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.row_title)).getText().toString());
        tap(screen, 1);
        serve();
        assertTrue(audio.isPlaying());
        assertEquals("Low Hum", audio.getCurrentItem().title);
        assertEquals("Low Hum", text(screen, R.id.track_title));
        assertEquals("0:04", text(screen, R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void controlsActOnTheServiceAndTheScreenFollows() {
        Audio247292 screen = open().get();
        tap(screen, 0);
        serve();
        screen.findViewById(R.id.pause).performClick();
        serve();
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        screen.findViewById(R.id.play).performClick();
        serve();
        assertTrue(audio.isPlaying());
        screen.findViewById(R.id.next).performClick();
        serve();
        assertEquals("Low Hum", text(screen, R.id.track_title));
        screen.findViewById(R.id.prev).performClick();
        serve();
        assertEquals("Morning Bell", audio.getCurrentItem().title);
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        ShadowLooper.idleMainLooper();
        assertTrue(audio.getCurrentPosition() >= 2000);
        assertEquals("0:02", text(screen, R.id.time_current));
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        serve();
        assertTrue(audio.isStopped());
        assertEquals(screen.getString(R.string.no_track), text(screen, R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatAreKeptAcrossARestart() {
        ActivityController<Audio247292> first = open();
        first.get().findViewById(R.id.indicator_shuffle).performClick();
        first.get().findViewById(R.id.indicator_repeat).performClick();
        first.get().findViewById(R.id.indicator_repeat).performClick();
        first.pause().stop().destroy();
        Audio247292 screen = open().get();
        Menu menu = shadowOf(screen).getOptionsMenu();
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        tap(screen, 2);
        serve();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
        assertEquals(Playlist.PlayMode.SHUFFLE, audio.getPlayMode());
    }

    @Test
    public void goToCurrentScrollsToThePlayingTrack() {
        Audio247292 screen = open().get();
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        tap(screen, 2);
        serve();
        list.layout(0, 0, 1080, 60);
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
        list.measure(0, 0);
        list.layout(0, 0, 1080, 60);
        assertEquals(2, ((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition());
    }

    @Test
    public void shareSendsListeningTo() {
        Audio247292 screen = open().get();
        tap(screen, 0);
        serve();
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Morning Bell", share.getStringExtra(Intent.EXTRA_TEXT));
        assertNull(shadowOf(screen).getNextStartedActivity());
    }
}
