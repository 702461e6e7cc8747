/*
 * Drives the playlist manager by calling its intent handler directly with EXPAND, SAVE, LOAD and
 * CANCEL intents. Each test then checks the last broadcast, the status the manager reports for the
 * app and the list it holds as current. The current list is set and read through static methods,
 * so it outlives a single service object and is cleared before every test. A load here finds a
 * list only after a save to the same file name in the same test; otherwise it ends as NOT_FOUND,
 * STALE or CANCELLED_LOADING.
 */
package com.dalridex.doraemon.ringtones.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Also the asset folder of the tracks, so the other tests reuse it to open bell.wav and
     * beep.wav and as the ringtone service's audio folder.
     */
    static final String KEY = "Audio347156/playlist_821210_671848_347156";
    /**
     * Actions are PREFIX plus action.NAME and broadcasts PREFIX plus broadcast.NAME; extras use
     * EXTRA, which lacks the Audio347156 part.
     */
    private static final String PREFIX = "com.dalridex.doraemon.ringtones.offline.Audio347156.PlaylistManager.";
    private static final String EXTRA = "com.dalridex.doraemon.ringtones.offline.PlaylistManager.extra.";
    /**
     * The file the manager saves to and loads from; a SAVE without it fails with ERROR_SAVING.
     */
    private static final String FILE = "Audio347156_playlist.json";

    private final Application app = RuntimeEnvironment.getApplication();
    private IntentServiceController<Audio347156_PlaylistManager> manager;

    @Before
    public void startManager() {
        // Cleared before the service is built so a list left by an earlier test can be neither the
        // base of an expand nor the list a failed load leaves in place.
        Audio347156_PlaylistManager.setCurrentPlaylist(null);
        manager = Robolectric.buildIntentService(Audio347156_PlaylistManager.class).create();
    }

    /** The ringtone screen's list, as it hands it to the manager before expanding. */
    static Playlist screenList() {
        // Only key and origin are set; the tracks come later, from the arrays named in the expand
        // intent.
        Playlist.Builder builder = new Playlist.Builder(RuntimeEnvironment.getApplication());
        builder.key = KEY;
        builder.origin = Playlist.Origin.AUTOMATIC;
        return builder.build();
    }

    /**
     * With save set to true the manager also saves to FILE after expanding, so PLAYLIST_SAVED
     * follows PLAYLIST_EXPANDED.
     */
    static Intent expandIntent(boolean save) {
        return new Intent(PREFIX + "action.EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio347156_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio347156_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio347156_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio347156_track_types)
                .putExtra(EXTRA + "FILENAME", FILE)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", save);
    }

    /**
     * A saved list older than maxAge milliseconds loads as STALE; the tests pass a large value
     * where the list must count as fresh.
     */
    private Intent load(long maxAge) {
        return new Intent(PREFIX + "action.LOAD").putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    /** Runs the intent as the manager's worker thread does. */
    private void handle(Intent intent) {
        // Runs on the test thread, so all broadcasts and status changes are in place when this
        // returns.
        manager.get().onHandleIntent(intent);
    }

    private Intent lastBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Throws when nothing was broadcast, since the index is then -1.
        return sent.get(sent.size() - 1);
    }

    private void assertLastBroadcast(String action, PlaylistStatus status) {
        assertEquals(PREFIX + "broadcast." + action, lastBroadcast().getAction());
        if (status != null) {
            assertEquals(status.name(), lastBroadcast().getStringExtra(EXTRA + "STATUS"));
        }
        // A null status checks only the action; otherwise the broadcast's STATUS extra and the
        // status the manager reports must both be that status.
        assertEquals(status != null ? status : Audio347156_PlaylistManager.getStatus(app), Audio347156_PlaylistManager.getStatus(app));
    }

    @Test
    public void loadWithoutASavedListIsNotFound() {
        handle(load(86400000L));
        assertLastBroadcast("PLAYLIST_NOT_LOADED", PlaylistStatus.NOT_FOUND);
    }

    @Test
    public void expandBuildsTheListFromTheArraysAndSavesIt() {
        Audio347156_PlaylistManager.setCurrentPlaylist(screenList());
        handle(expandIntent(true));

        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The expand is the first broadcast and names the list by its key; the save comes last.
        assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", sent.get(0).getAction());
        assertEquals(KEY, sent.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertLastBroadcast("PLAYLIST_SAVED", null);
        assertEquals(PlaylistStatus.SAVED, Audio347156_PlaylistManager.getStatus(app));
        Playlist expanded = Audio347156_PlaylistManager.getCurrentPlaylist();
        assertEquals(3, expanded.size());
        assertEquals("Beep", expanded.itemAt(1).title);
        assertEquals(KEY, expanded.folder);
    }

    @Test
    public void savedListLoadsBackWithTracksIndexOrderAndModes() {
        Audio347156_PlaylistManager.setCurrentPlaylist(screenList());
        // Expanded without saving, so the only save is the explicit SAVE made after modes, order
        // and index are changed.
        handle(expandIntent(false));
        Playlist saved = Audio347156_PlaylistManager.getCurrentPlaylist();
        saved.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        saved.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        saved.shuffle();
        saved.setCurrentIndex(2);
        handle(new Intent(PREFIX + "action.SAVE").putExtra(EXTRA + "FILENAME", FILE));
        assertLastBroadcast("PLAYLIST_SAVED", null);

        // Cleared so the list checked below can only come from the file.
        Audio347156_PlaylistManager.setCurrentPlaylist(null);
        handle(load(86400000L));

        assertLastBroadcast("PLAYLIST_LOADED", null);
        assertEquals(PlaylistStatus.FRESH, Audio347156_PlaylistManager.getStatus(app));
        Playlist loaded = Audio347156_PlaylistManager.getCurrentPlaylist();
        assertEquals(saved.items, loaded.items);
        assertEquals(2, loaded.currentIndex());
        assertEquals(saved.shuffleOrder, loaded.shuffleOrder);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals(true, loaded.matches(saved));
    }

    @Test
    public void aListOlderThanTheMaxAgeIsStale() throws Exception {
        Audio347156_PlaylistManager.setCurrentPlaylist(screenList());
        handle(expandIntent(true));
        // Makes the saved file older than the 5 ms max age of the load below.
        Thread.sleep(20);

        handle(load(5));

        assertLastBroadcast("PLAYLIST_NOT_LOADED", PlaylistStatus.STALE);
    }

    @Test
    public void expandWithoutABaseListAndSaveWithoutAFileAreErrors() {
        // No base list is set, since the @Before step cleared it.
        handle(expandIntent(true));
        assertLastBroadcast("ERROR", PlaylistStatus.ERROR_EXPANDING);

        Audio347156_PlaylistManager.setCurrentPlaylist(screenList());
        handle(new Intent(PREFIX + "action.SAVE"));
        assertLastBroadcast("ERROR", PlaylistStatus.ERROR_SAVING);
    }

    @Test
    public void cancelStopsALoad() {
        Playlist base = screenList();
        Audio347156_PlaylistManager.setCurrentPlaylist(base);
        // CANCEL goes through onStartCommand, with start id 2, before the load; the load then ends
        // as cancelled and the very same base object stays current.
        manager.get().onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 2);

        handle(load(86400000L));
        assertLastBroadcast("ERROR", PlaylistStatus.CANCELLED_LOADING);
        assertSame(base, Audio347156_PlaylistManager.getCurrentPlaylist());
    }
}
