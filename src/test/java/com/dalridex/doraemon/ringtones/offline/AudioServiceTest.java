/*
 * Tests the playback service under Robolectric's shadow media player, using a three-track playlist
 * of assets: Chime, Beep and Bell at indexes 0 to 2. Setup binds the service through its binder
 * and hands it the playlist. Each action goes through onStartCommand with a track index, followed
 * by an idle of the main looper. STATE_CHANGED broadcasts are collected in sending order, and the
 * end of a track is simulated by moving the looper's clock past the track length.
 */
package com.dalridex.doraemon.ringtones.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Prefix of every extra name the service reads or broadcasts.
     */
    private static final String EXTRA = "com.dalridex.doraemon.ringtones.offline.extra.";
    /**
     * Length given to every data source by the media info provider; endTrack advances just past
     * it.
     */
    private static final int TRACK_MILLIS = 1000;

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void bindWithTheRingtoneList() {
        // As a device knows its media: each track lasts a second and is prepared at once.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        controller = Robolectric.buildService(AudioService.class).create();
        Intent bind = new Intent("com.dalridex.doraemon.ringtones.offline.audio.action.START", null, app, AudioService.class);
        ServiceBinder<?> binder = (ServiceBinder<?>) controller.get().onBind(bind);
        service = (AudioService) binder.serviceRef.get();
        // The builder gets the playlist key from PlaylistManagerTest and null as its second
        // argument.
        Playlist.Builder tracks = new Playlist.Builder(PlaylistManagerTest.KEY, null);
        // Parallel arrays, one entry per track: file name, title, an empty third value, and the
        // source type ASSET.
        tracks.addTracks(new String[]{"chime.wav", "beep.wav", "bell.wav"}, new String[]{"Chime", "Beep", "Bell"},
                new String[]{"", "", ""}, new String[]{"ASSET", "ASSET", "ASSET"});
        playlist = tracks.build();
        service.setPlaylist(playlist);
    }

    private void send(String action, int trackIndex) {
        // Actions that don't choose a track are sent with index -1.
        service.onStartCommand(new Intent(action, null, app, AudioService.class).putExtra(EXTRA + "TRACK_INDEX", trackIndex), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if (sent.getAction().endsWith("broadcast.STATE_CHANGED")) {
                states.add(sent.getStringExtra(EXTRA + "STATE"));
            }
        }
        return states;
    }

    private void endTrack() {
        // Advances the clock by 1010 ms, 10 ms past the track length, so the completion of the
        // current track fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TRACK_MILLIS + 10));
    }

    @Test
    public void playsTheTrackAskedForAndBroadcastsItsState() {
        send(service.getPlayAction(), 1);

        // Exactly two states, Preparing then Playing, with nothing in between.
        assertEquals(List.of("Preparing", "Playing"), states());
        assertEquals("Beep", service.getTrackTitle());
        // The playlist's current index follows the index that was asked for.
        assertEquals(1, playlist.currentIndex());
        assertEquals(TRACK_MILLIS, service.getDuration());
        // The last NOW_PLAYING_TEXT_CHANGED broadcast wins if several were sent.
        Intent text = null;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if (sent.getAction().endsWith("NOW_PLAYING_TEXT_CHANGED")) {
                text = sent;
            }
        }
        assertEquals("Beep", text.getStringExtra(EXTRA + "NOW_PLAYING_TEXT"));
    }

    @Test
    public void pausePlayNextPreviousSeekAndStopDoWhatTheySay() {
        send(service.getPlayAction(), 0);
        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        // Play with index -1 resumes the paused track (Chime) instead of choosing another.
        send(service.getPlayAction(), -1);
        assertTrue(service.isPlaying());
        assertEquals("Chime", service.getTrackTitle());

        // Next and previous keep the player playing while they move by one track.
        send(service.getNextAction(), -1);
        assertEquals("Beep", service.getTrackTitle());
        assertTrue(service.isPlaying());
        send(service.getPrevAction(), -1);
        assertEquals("Chime", service.getTrackTitle());

        service.seekTo(400);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(400, service.getPosition());
        send(service.getStopAction(), -1);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        // After stop the position reads -1.
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void atATracksEndItGoesOnAsTheRepeatModeSays() {
        send(service.getPlayAction(), 1);
        // In the default repeat mode, the end of Beep moves on to Bell, and the end of the last
        // track leaves no track, with no wrap-around.
        endTrack();
        assertEquals("Bell", service.getTrackTitle());
        endTrack();
        assertFalse(service.hasTrack());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 2);
        // With ONE_TRACK, the end of Bell plays Bell again.
        endTrack();
        assertEquals("Bell", service.getTrackTitle());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // With ALL_TRACKS, the end of Bell, the last track, wraps round to Chime at index 0.
        endTrack();
        assertEquals("Chime", service.getTrackTitle());
    }

    @Test
    public void anAssetThatCantBeOpenedIsAnError() {
        Playlist.Builder missing = new Playlist.Builder(PlaylistManagerTest.KEY, null);
        // One track whose asset file does not exist.
        missing.addTracks(new String[]{"none.wav"}, new String[]{"None"}, new String[]{""}, new String[]{"ASSET"});
        service.setPlaylist(missing.build());

        send(service.getPlayAction(), 0);

        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The error is the newest broadcast of all, with the track title in its message.
        Intent error = sent.get(sent.size() - 1);
        assertEquals("com.dalridex.doraemon.ringtones.offline.broadcast.ERROR", error.getAction());
        assertEquals("Unable to play None", error.getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertFalse(service.hasTrack());
    }
}
