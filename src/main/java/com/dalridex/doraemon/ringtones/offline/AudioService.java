/*
 * Owns one MediaPlayer, rebuilt for every track. Clients bind to set the Playlist and query state,
 * and send start intents whose action selects play, pause, stop, previous or next. Each play call
 * releases the old player, prepares the new track asynchronously and starts it in onPrepared;
 * completion asks the playlist for the next track, and errors stop playback. Every state change is
 * copied into the playlist and broadcast as STATE_CHANGED.
 */
package com.dalridex.doraemon.ringtones.offline;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays a playlist with MediaPlayer. Started with an action to play, pause, stop or move through
 * the list, and bound to hand it the list; it tells its clients what it does by broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    private static final String ACTION = "com.dalridex.doraemon.ringtones.offline.audio.action.";
    private static final String BROADCAST = "com.dalridex.doraemon.ringtones.offline.broadcast.";
    private static final String EXTRA = "com.dalridex.doraemon.ringtones.offline.extra.";

    /**
     * Where, in milliseconds, the next track that is prepared starts.
     */
    int startPosition;
    private boolean autoStart;
    private Playlist playlist;
    private MediaPlayer player;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;

    String getPlayAction() {
        return ACTION + "PLAY";
    }

    String getPauseAction() {
        return ACTION + "PAUSE";
    }

    String getStopAction() {
        return ACTION + "STOP";
    }

    String getPrevAction() {
        return ACTION + "PREV";
    }

    String getNextAction() {
        return ACTION + "NEXT";
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder built on this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or unknown action does nothing; START_NOT_STICKY means the system won't
        // restart the service with a null intent after killing it.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
            // Resume rather than restart: a paused player continues from its position when no
            // index, or the current index, is asked for; any other index loads that track.
            if (state == PlaybackState.Paused && (index == -1 || index == playlist.currentIndex())) {
                player.start();
                setState(PlaybackState.Playing);
            } else if (playlist != null) {
                play(index != -1 ? index : playlist.currentIndex());
            }
        } else if (getPauseAction().equals(action)) {
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action)) {
            // advance and previous move the playlist's index and report whether there is a track
            // to go to; when they return false, playback is left as it is.
            if (playlist != null && playlist.advance(Playlist.Trigger.MANUAL)) {
                play(playlist.currentIndex());
            }
        } else if (getPrevAction().equals(action)) {
            if (playlist != null && playlist.previous()) {
                play(playlist.currentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        stop();
        super.onDestroy();
    }

    Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Takes the list to play; with auto start on, its current track starts at once.
     */
    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Without auto start the list is only stored; a current index of -1 is treated as no
        // selection, so nothing plays.
        if (autoStart && playlist != null && playlist.currentIndex() != -1) {
            play(playlist.currentIndex());
        }
    }

    void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    PlaybackState getPlaybackState() {
        return state;
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    String getTrackTitle() {
        return currentItem != null && currentItem.title != null ? currentItem.title : "";
    }

    boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    boolean isLoading() {
        return state == PlaybackState.Preparing;
    }

    boolean isStreaming() {
        return isPlaying() && currentItem.type.isStream();
    }

    /**
     * Whether a track is prepared, playing or paused.
     */
    boolean hasTrack() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    /**
     * The position in the track, in milliseconds, or -1 with no track prepared.
     */
    int getPosition() {
        // Preparing is excluded, so the player is asked for position or duration only once a track
        // is prepared.
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    void seekTo(int position) {
        if (hasTrack()) {
            player.seekTo(position);
            // Listeners get the requested position rather than the player's, since MediaPlayer
            // completes a seek asynchronously.
            broadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", position));
        }
    }

    /**
     * Prepares the list's track at the index and plays it once prepared. Asset tracks are read
     * from the list's folder, other tracks by their path or URL.
     */
    private void play(int index) {
        AudioItem item = playlist.itemAt(index);
        // An index the playlist can't resolve leaves the current player and track untouched.
        if (item == null) {
            return;
        }
        // The old player is released before a new one is made, so the service holds one
        // MediaPlayer at a time.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = item;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // MediaPlayer allows the descriptor to be closed once setDataSource returns, so
                // try-with-resources closes it before preparing; offset and length select the
                // track's bytes.
                try (AssetFileDescriptor asset = getAssets().openFd(playlist.folder + "/" + item.uri)) {
                    player.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
                }
            } else {
                player.setDataSource(item.uri);
            }
            // State and track broadcasts go out before prepareAsync, so clients show Preparing and
            // the new title while the player loads.
            setState(PlaybackState.Preparing);
            broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
            broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", getTrackTitle()));
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException e) {
            // Any setup failure releases the player, moves to Stopped and broadcasts ERROR with
            // the track's title in the message.
            fail(getString(R.string.error_playing_track, item.title));
        }
    }

    private void stop() {
        releasePlayer();
        // Only a real change of state is broadcast, so repeated stops stay quiet.
        if (state != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void fail(String message) {
        stop();
        broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // The playlist keeps its own copy of the state, so code holding just the list can read
            // it.
            playlist.playbackState = newState;
        }
        broadcast(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name()));
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // startPosition applies to one prepare only; resetting it makes later tracks start at the
        // beginning.
        if (startPosition > 0) {
            mp.seekTo(startPosition);
            startPosition = 0;
        }
        mp.start();
        setState(PlaybackState.Playing);
    }

    /**
     * At a track's end, plays on as the repeat and shuffle modes say, or stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // Auto advance uses TRACK_END; when the playlist has nowhere to go, the player is released
        // and the state becomes Stopped.
        if (playlist != null && playlist.advance(Playlist.Trigger.TRACK_END)) {
            play(playlist.currentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail(getString(R.string.error_playing_track, currentItem.title));
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion and move to the next track.
        return true;
    }
}
