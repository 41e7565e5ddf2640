package com.mivorio.dev661033.app727779;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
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
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Audio247295, Audio247554 and Audio248094 opened as their tiles open them, with AudioService run
 * as the device would run it: a tapped track plays, and each screen's track info, read from the
 * asset's tags (every asset descriptor reads as the data source "asset" here), or its own answer
 * when the tags cannot be read.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayersIssue5Test {
    private static final DataSource ASSET = DataSource.toDataSource("asset");
    private Application app;
    private AudioService audio;

    @Before
    public void runServices() {
        app = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 0));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        audio = Robolectric.buildService(AudioService.class).create().get();
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        ShadowApplication shadowApp = shadowOf(app);
        shadowApp.setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.mivorio.dev661033.app727779.audio.action.START", null, app, AudioService.class),
                new ComponentName(app, AudioService.class), audio.onBind(null));
    }

    @After
    public void resetDescriptors() {
        DataSource.reset();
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

    // Taps the row, hands the services that the screen started to AudioService and tells what plays.
    private String tap(Activity screen, int row) {
        ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(row).itemView.performClick();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (AudioService.class.getName().equals(intent.getComponent().getClassName())) {
                audio.onStartCommand(intent, 0, 1);
            }
        }
        ShadowLooper.idleMainLooper();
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
    public void audio247295PlaysATappedTrackAndShowsItsInfo() {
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
    public void audio247295ShowsTheTrackAloneWhenItsTagsCannotBeRead() {
        ShadowMediaMetadataRetriever.addException(ASSET, new IllegalArgumentException("no tags"));
        Dialog dialog = info(open(Audio247295.class), 2);
        assertEquals("Falling Pair", text(dialog, R.id.title_text));
        assertEquals("(hidden)", text(dialog, R.id.shoutcast_text));
    }

    @Test
    public void audio247554PlaysATappedTrackAndShowsItsTags() {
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
    public void audio247554FallsBackToTheTrackTitleWithoutTags() {
        ShadowMediaMetadataRetriever.addException(ASSET, new IllegalArgumentException("no tags"));
        Dialog dialog = info(open(Audio247554.class), 2);
        assertEquals("Tide Bell", text(dialog, R.id.title_text));
        assertEquals("(hidden)", text(dialog, R.id.artist_text));
    }

    @Test
    public void audio248094PlaysATappedTrackAndShowsItsInfo() {
        tag("Steps", "Workshop");
        Audio248094 screen = open(Audio248094.class);
        assertEquals("Fan Whir | Fan Whir", tap(screen, 1));
        assertEquals("Three Steps | Three Steps", tap(screen, 2));
        Dialog dialog = info(screen, 2);
        assertEquals("Three Steps\n\nSteps", text(dialog, R.id.title_text));
        assertEquals("Three rising tones.", text(dialog, R.id.description_text));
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
