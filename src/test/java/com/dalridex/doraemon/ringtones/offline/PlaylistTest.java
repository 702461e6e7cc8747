/*
 * Checks how a four-track playlist moves between tracks: advance on a track-end or manual trigger,
 * previous, each repeat mode and shuffle. In shuffle mode currentIndex still names a track, while
 * the order of visits comes from shuffleOrder.
 */
package com.dalridex.doraemon.ringtones.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Tracks a to d titled A to D, all of ASSET type with empty descriptions, starting on index 0.
     */
    private static Playlist fourTracks(Playlist.RepeatMode repeat, Playlist.ShuffleMode shuffle) {
        Playlist.Builder builder = new Playlist.Builder("key", "title");
        builder.addTracks(new String[]{"a", "b", "c", "d"}, new String[]{"A", "B", "C", "D"},
                new String[]{"", "", "", ""}, new String[]{"ASSET", "ASSET", "ASSET", "ASSET"});
        builder.repeatMode = repeat;
        builder.shuffleMode = shuffle;
        Playlist playlist = builder.build();
        playlist.setCurrentIndex(0);
        return playlist;
    }

    @Test
    public void advanceWithoutRepeatStopsAfterTheLastTrack() {
        Playlist playlist = fourTracks(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL);
        // On the last track with repeat off, advance fails for both triggers and keeps the index,
        // yet previous still steps back.
        playlist.setCurrentIndex(3);
        assertFalse(playlist.advance(Playlist.Trigger.TRACK_END));
        assertFalse(playlist.advance(Playlist.Trigger.MANUAL));
        assertEquals(3, playlist.currentIndex());
        assertTrue(playlist.previous());
        assertEquals(2, playlist.currentIndex());
    }

    @Test
    public void repeatOneStaysOnTheTrackAtItsEndButNotOnNext() {
        Playlist playlist = fourTracks(Playlist.RepeatMode.ONE_TRACK, Playlist.ShuffleMode.SEQUENTIAL);
        // ONE_TRACK replays only when the track ends; a manual skip still moves on.
        assertTrue(playlist.advance(Playlist.Trigger.TRACK_END));
        assertEquals(0, playlist.currentIndex());
        assertTrue(playlist.advance(Playlist.Trigger.MANUAL));
        assertEquals(1, playlist.currentIndex());
    }

    @Test
    public void repeatAllGoesRoundBothWays() {
        Playlist playlist = fourTracks(Playlist.RepeatMode.ALL_TRACKS, Playlist.ShuffleMode.SEQUENTIAL);
        // ALL_TRACKS wraps both ways: previous from 0 lands on 3, and the end of 3 goes to 0.
        assertTrue(playlist.previous());
        assertEquals(3, playlist.currentIndex());
        assertTrue(playlist.advance(Playlist.Trigger.TRACK_END));
        assertEquals(0, playlist.currentIndex());
    }

    @Test
    public void shufflePlaysEveryTrackOnceInTheShuffledOrder() {
        Playlist playlist = fourTracks(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SHUFFLE);
        // A fixed order makes the run predictable: starting on track 2, the first in the order,
        // advance visits 0, 3 and 1, then returns false because repeat is off.
        playlist.shuffleOrder = new ArrayList<>(Arrays.asList(2, 0, 3, 1));
        playlist.setCurrentIndex(2);
        List<Integer> played = new ArrayList<>(List.of(2));
        while (playlist.advance(Playlist.Trigger.TRACK_END)) {
            played.add(playlist.currentIndex());
        }
        assertEquals(Arrays.asList(2, 0, 3, 1), played);

        playlist.shuffle();
        List<Integer> order = new ArrayList<>(playlist.shuffleOrder);
        // Sorting the new random order must give 0 to 3, so each track appears exactly once.
        order.sort(null);
        assertEquals(Arrays.asList(0, 1, 2, 3), order);
    }
}
