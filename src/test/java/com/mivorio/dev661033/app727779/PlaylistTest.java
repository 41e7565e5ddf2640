/*
 * Tests Playlist's move rules and the Audio247292 playlist manager. The rules covered are next and
 * previous at the ends of the list, the three repeat cases, and shuffle order. For the manager,
 * ask() builds the service, feeds it one action intent and reduces its last broadcast to text such
 * as "PLAYLIST_NOT_LOADED STALE". A receiver on the LocalBroadcastManager, registered before each
 * test, collects those broadcasts. The static current playlist is reset before each test, so
 * manager tests start from no playlist unless they set one.
 */
package com.mivorio.dev661033.app727779;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/** The rules under the players: play order, repeat, the ends of the list, and the playlist manager. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private static final String PM = "com.mivorio.dev661033.app727779.Audio247292.PlaylistManager.";
    private static final String EXTRA = "com.mivorio.dev661033.app727779.PlaylistManager.extra.";
    /**
     * Every broadcast received, in order, so a test can also look at earlier answers.
     */
    private final List<Intent> answers = new ArrayList<>();
    private Context context;

    @Before
    public void listen() {
        context = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(PM + "broadcast." + action);
        }
        // Broadcasts may be delivered through the main looper, which is why ask() idles it before
        // reading answers.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                answers.add(intent);
            }
        }, filter);
        // The current playlist is static, so it is cleared to keep tests apart.
        Audio247292_PlaylistManager.setCurrentPlaylist(null);
    }

    private Playlist tracks(int count) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio247292/test", "Test");
        String[] files = new String[count];
        for (int i = 0; i < count; i++) {
            files[i] = "t" + i + ".wav";
        }
        return builder.addTracks(files, files, new String[count], new String[]{"asset"}).build();
    }

    /**
     * Builds the action from its suffix, handles it on the calling thread and reads the newest
     * answer. For example, a SAVE that succeeds gives "PLAYLIST_SAVED". A LOAD of a missing file
     * gives "PLAYLIST_NOT_LOADED NOT_FOUND". If the call broadcasts nothing, an older answer is
     * read, or with none at all get(-1) throws.
     */
    private String ask(String action, Intent extras) {
        Intent intent = new Intent(PM + "action." + action).putExtras(extras);
        Audio247292_PlaylistManager manager = Robolectric.buildService(Audio247292_PlaylistManager.class, intent).create().get();
        manager.onHandleIntent(intent);
        ShadowLooper.idleMainLooper();
        Intent answer = answers.get(answers.size() - 1);
        String status = answer.getStringExtra(EXTRA + "STATUS");
        return answer.getAction().substring(PM.length() + "broadcast.".length()) + (status != null ? " " + status : "");
    }

    @Test
    public void nextAndPreviousStopAtTheEndsUnlessAllTracksRepeat() {
        Playlist playlist = tracks(3);
        playlist.setCurrentIndex(2);
        // Index 2 is the last of three, so a manual next with repeat off fails and leaves the
        // index at 2.
        assertFalse(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // With all tracks repeating, next from the last index wraps to 0, and previous from 0
        // wraps back to 2.
        assertTrue(playlist.next(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.setCurrentIndex(0);
        // With repeat off, previous at index 0 fails and the index stays at 0.
        assertFalse(playlist.previous());
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void repeatingOneTrackHoldsAtItsEndButNotOnRequest() {
        Playlist playlist = tracks(3);
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        playlist.setCurrentIndex(1);
        // An automatic advance on a repeated track keeps index 1. A manual next still moves to 2.
        assertTrue(playlist.next(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEveryTrackOnceFromTheCurrentOne() {
        Playlist playlist = tracks(8);
        playlist.setCurrentIndex(5);
        playlist.playMode = Playlist.PlayMode.SHUFFLE;
        playlist.shuffle();
        // Shuffling keeps the current track where it is, at index 5.
        assertEquals(5, playlist.getCurrentIndex());
        HashSet<Integer> played = new HashSet<>();
        played.add(5);
        // next() is expected to return true seven times, each time on an index not yet played, and
        // then false.
        while (playlist.next(Playlist.AdvanceReason.AUTOMATIC)) {
            assertTrue(played.add(playlist.getCurrentIndex()));
        }
        assertEquals(8, played.size());
    }

    @Test
    public void managerSavesLoadsAndExpands() {
        Playlist playlist = tracks(2);
        playlist.setCurrentIndex(1);
        Audio247292_PlaylistManager.setCurrentPlaylist(playlist);
        assertEquals("PLAYLIST_SAVED", ask("SAVE", new Intent().putExtra(EXTRA + "FILENAME", "p.json")));
        assertEquals("PLAYLIST_LOADED", ask("LOAD", new Intent().putExtra(EXTRA + "FILENAME", "p.json")));
        Playlist loaded = Audio247292_PlaylistManager.getCurrentPlaylist();
        // Loading gives a new object that holds the same playlist, with the saved current index 1
        // restored, so the current item is t1.wav.
        assertTrue(loaded != playlist && loaded.isSamePlaylist(playlist));
        assertEquals("t1.wav", loaded.getCurrentItem().uri);
        assertEquals(PlaylistStatus.FRESH, Audio247292_PlaylistManager.readStatus(RuntimeEnvironment.getApplication()));

        // Resource array ids stand in for track arrays. With SAVE_AFTER_EXPANDING the manager
        // broadcasts PLAYLIST_EXPANDED and then PLAYLIST_SAVED.
        Intent expand = new Intent().putExtra(EXTRA + "FILES_RES_ID", R.array.Audio247292_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio247292_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio247292_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio247292_track_types)
                .putExtra(EXTRA + "FILENAME", "p.json").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        assertEquals("PLAYLIST_SAVED", ask("EXPAND", expand));
        assertEquals(PM + "broadcast.PLAYLIST_EXPANDED", answers.get(answers.size() - 2).getAction());
        // Index 2 is the first position after the two tracks already present, and it now holds a
        // title from the arrays.
        assertEquals("Two Tones", Audio247292_PlaylistManager.getCurrentPlaylist().getItem(2).title);
    }

    @Test
    public void managerAnswersMissingStaleBrokenAndCancelled() throws Exception {
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", ask("LOAD", new Intent().putExtra(EXTRA + "FILENAME", "none.json")));
        FileWriter old = new FileWriter(new File(context.getFilesDir(), "old.json"));
        // A timestamp of 1000 is far older than the 60000 ms allowed below, so the load answers
        // STALE.
        old.write("{\"timestamp\": 1000, \"tracks\": []}");
        old.close();
        assertEquals("PLAYLIST_NOT_LOADED STALE", ask("LOAD", new Intent().putExtra(EXTRA + "FILENAME", "old.json")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 60000L)));
        FileWriter bad = new FileWriter(new File(context.getFilesDir(), "bad.json"));
        bad.write("not json");
        bad.close();
        // An unreadable file is reported as PLAYLIST_NOT_LOADED with ERROR_LOADING, not as a
        // general ERROR.
        assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", ask("LOAD", new Intent().putExtra(EXTRA + "FILENAME", "bad.json")));
        // With no filename at all the answer is the general ERROR broadcast.
        assertEquals("ERROR ERROR_LOADING", ask("LOAD", new Intent()));
        // With no current playlist, both expanding and saving have nothing to work on and answer
        // ERROR.
        Audio247292_PlaylistManager.setCurrentPlaylist(null);
        assertEquals("ERROR ERROR_EXPANDING", ask("EXPAND", new Intent()));
        assertEquals("ERROR ERROR_SAVING", ask("SAVE", new Intent().putExtra(EXTRA + "FILENAME", "p.json")));

        Intent load = new Intent(PM + "action.LOAD").putExtra(EXTRA + "FILENAME", "old.json");
        Audio247292_PlaylistManager manager = Robolectric.buildService(Audio247292_PlaylistManager.class).create().get();
        // The cancel goes through onStartCommand before the load is handled, so the load answers
        // CANCELLED_LOADING even though old.json exists.
        manager.onStartCommand(new Intent(PM + "action.CANCEL"), 0, 1);
        manager.onHandleIntent(load);
        ShadowLooper.idleMainLooper();
        assertEquals(PlaylistStatus.CANCELLED_LOADING.name(), answers.get(answers.size() - 1).getStringExtra(EXTRA + "STATUS"));
    }
}
