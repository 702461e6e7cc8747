/*
 * Holds one playlist's tracks and playback position and works out its play order. Tracks come
 * either from resource arrays through Builder or from a private file through PlaylistFile, whose
 * load and write use one field order. advance and previous walk a play order: the plain index
 * sequence when sequential, or the stored shuffleOrder, rebuilt whenever it is missing or its
 * length no longer matches the tracks. The stored currentIndex may be out of range, and the
 * accessors report that as -1 or null. playbackState is kept here so that list rows can show which
 * track plays.
 */
package com.dalridex.doraemon.ringtones.offline;

import android.content.Context;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A list of tracks with the track in play, its play order and modes. A list is known by its key,
 * which is also the asset folder of its tracks.
 */
public class Playlist {

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum Origin {
        AUTOMATIC
    }

    /**
     * What moves the list on: the user, or the end of a track.
     */
    public enum Trigger {
        MANUAL,
        TRACK_END
    }

    /**
     * Shared by all lists and created lazily by init; shuffle calls init first, so it is set
     * before any use.
     */
    private static Random random;

    // One value: the list's key, which the manager calls its id and the screen its folder.
    final String key;
    final String id;
    final String folder;
    final String title;
    final String album;
    final String artist;
    final String artwork;
    final String genre;
    final String className;
    final String sourceKey;
    final Origin origin;
    final long savedAt;
    final List<AudioItem> items;
    List<Integer> shuffleOrder;
    RepeatMode repeatMode;
    ShuffleMode shuffleMode;
    AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    private int currentIndex;

    private Playlist(String key, String title, String album, String artist, String artwork, String genre,
                     String className, String sourceKey, Origin origin, long savedAt, List<AudioItem> items,
                     RepeatMode repeatMode, ShuffleMode shuffleMode) {
        this.key = key;
        this.id = key;
        this.folder = key;
        this.title = title;
        this.album = album;
        this.artist = artist;
        this.artwork = artwork;
        this.genre = genre;
        this.className = className;
        this.sourceKey = sourceKey;
        this.origin = origin;
        this.savedAt = savedAt;
        // Null tracks and modes become defaults, so the rest of the class can rely on non-null
        // items, repeatMode and shuffleMode.
        this.items = items != null ? items : new ArrayList<AudioItem>();
        this.repeatMode = repeatMode != null ? repeatMode : RepeatMode.OFF;
        this.shuffleMode = shuffleMode != null ? shuffleMode : ShuffleMode.SEQUENTIAL;
        // A list made in shuffle mode gets a fresh order at once; the file constructor then
        // replaces it with the saved one.
        if (this.shuffleMode == ShuffleMode.SHUFFLE) {
            shuffle();
        }
    }

    /**
     * The list a playlist file holds, as it was saved.
     */
    Playlist(PlaylistFile file, Context context, byte unused) {
        this(file.key, file.title, file.album, file.artist, file.artwork, file.genre, file.className,
                file.sourceKey, file.origin, file.timestamp, file.items, file.repeatMode, file.shuffleMode);
        // A saved null order stays null, and playOrder builds a new one the first time it is
        // needed. The saved index is taken as it is, and currentIndex() reports an out-of-range
        // value as -1.
        shuffleOrder = file.shuffleOrder;
        currentIndex = file.currentIndex;
    }

    /**
     * Makes ready what shuffling needs.
     */
    static synchronized void init() {
        if (random == null) {
            random = new Random();
        }
    }

    /**
     * Whether the app lets the list be rebuilt from its track arrays (the Refresh action).
     */
    static boolean isExpandable(Context context) {
        return context.getResources().getBoolean(R.bool.playlist_expandable);
    }

    /**
     * Two lists match when they are the same list: they have one key.
     */
    boolean matches(Playlist other) {
        // Compares keys only, so two lists with one key but different tracks match, and two lists
        // with null keys also match.
        return other != null && NullSafeEquals.areEqual(key, other.key);
    }

    int size() {
        return items.size();
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    AudioItem itemAt(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    int currentIndex() {
        // An out-of-range stored index, including any index on an empty list, reads as -1.
        return isValidIndex(currentIndex) ? currentIndex : -1;
    }

    void setCurrentIndex(int index) {
        // Takes any value; the readers below treat an invalid one as no current track.
        currentIndex = index;
    }

    AudioItem currentItem() {
        return itemAt(currentIndex);
    }

    /**
     * The cache key of a track: its URI.
     */
    String fileAt(int index) {
        AudioItem item = itemAt(index);
        return item != null ? item.uri : null;
    }

    /**
     * Whether the track is the one in play, playing or paused.
     */
    boolean isPlayable(int index) {
        return index == currentIndex() && playbackState != AudioService.PlaybackState.Stopped;
    }

    /**
     * A new random play order of all tracks.
     */
    void shuffle() {
        init();
        // Fills 0 to size-1 and permutes it: for three tracks, for example, [2, 0, 1].
        shuffleOrder = new ArrayList<>(items.size());
        for (int i = 0; i < items.size(); i++) {
            shuffleOrder.add(i);
        }
        Collections.shuffle(shuffleOrder, random);
    }

    private List<Integer> playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // An order whose length differs from the track count, for example after the list
            // gained a track, is thrown away and rebuilt.
            if (shuffleOrder == null || shuffleOrder.size() != items.size()) {
                shuffle();
            }
            return shuffleOrder;
        }
        // The sequential order is rebuilt on each call and never stored, so shuffleOrder is kept
        // across a switch back to shuffle mode.
        List<Integer> order = new ArrayList<>(items.size());
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        return order;
    }

    /**
     * Moves to the next track in play order. At a track's end, ONE_TRACK stays on it; past the
     * last track, ALL_TRACKS goes round to the first. Returns false when there is no next track.
     */
    boolean advance(Trigger trigger) {
        if (items.isEmpty()) {
            return false;
        }
        // Only a track's end repeats it, so a manual skip under ONE_TRACK still moves on; the
        // index check sends an invalid position down the normal path instead.
        if (trigger == Trigger.TRACK_END && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        List<Integer> order = playOrder();
        // indexOf gives -1 when the current index is not in the order, so next is 0 and play
        // starts at the order's first track. Example: with order [2, 0, 1] and current 1, the
        // position is 2 and next is 3, which is not below 3, so OFF returns false and ALL_TRACKS
        // goes to track 2.
        int next = order.indexOf(currentIndex) + 1;
        if (next >= order.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            next = 0;
        }
        currentIndex = order.get(next);
        return true;
    }

    /**
     * Moves to the previous track in play order; before the first, ALL_TRACKS goes round to the
     * last. Returns false when there is no previous track.
     */
    boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        List<Integer> order = playOrder();
        // With no valid current track indexOf gives -1 and previous is -2, so only ALL_TRACKS
        // moves, to the last track of the order; otherwise the call returns false.
        int previous = order.indexOf(currentIndex) - 1;
        if (previous < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            previous = order.size() - 1;
        }
        currentIndex = order.get(previous);
        return true;
    }

    /**
     * Builds a list from parallel resource arrays. status and state are volatile, so a cancel made
     * on another thread is seen by the loop in addTracks.
     */
    public static final class Builder {

        enum Status {
            LOADING,
            LOADED,
            CANCELLED
        }

        enum BuildState {
            PENDING,
            RUNNING,
            DONE,
            CANCELLED
        }

        String key;
        String title;
        String album;
        String artist;
        String artwork;
        String genre;
        String className;
        Origin origin;
        RepeatMode repeatMode;
        ShuffleMode shuffleMode;
        List<AudioItem> items;
        long loadedAt;
        volatile Status status;
        volatile BuildState state = BuildState.PENDING;

        Builder(Context context) {
            // Only this constructor records a class name, that of the context's class; the other
            // one records key and title instead.
            className = context.getClass().getName();
        }

        Builder(String id, String title) {
            this.key = id;
            this.title = title;
        }

        /**
         * Adds a track for each file, with the title, description and type of the same index.
         */
        Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Every array must have at least files.length entries, and each type must name an
            // AudioItem.TrackType constant, or the loop throws. A cancel stops the loop between
            // tracks and keeps the tracks made so far; loadedAt is set either way.
            state = BuildState.RUNNING;
            items = new ArrayList<>(files.length);
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                AudioItem.Builder item = new AudioItem.Builder();
                item.uri = files[i];
                item.title = titles[i];
                item.description = descriptions[i];
                item.type = AudioItem.TrackType.valueOf(types[i]);
                items.add(item.build());
            }
            loadedAt = System.currentTimeMillis();
            return this;
        }

        void cancel() {
            state = BuildState.CANCELLED;
            status = Status.CANCELLED;
        }

        boolean isCancelled() {
            return state == BuildState.CANCELLED;
        }

        Playlist build() {
            // A cancelled builder still builds a list, holding the tracks added before the cancel,
            // and its state stays CANCELLED. The built list has no source key.
            if (!isCancelled()) {
                state = BuildState.DONE;
            }
            return new Playlist(key, title, album, artist, artwork, genre, className, null, origin, loadedAt,
                    items, repeatMode, shuffleMode);
        }
    }

    /**
     * A playlist as the app's private file holds it. What write writes, load reads back.
     */
    static final class PlaylistFile {

        enum FileState {
            LOADING,
            SAVING,
            DONE,
            FAILED,
            CANCELLED
        }

        /**
         * Written first; load rejects any other value with an IOException.
         */
        private static final int VERSION = 1;

        volatile FileState state;
        long timestamp;
        String key;
        String title;
        String album;
        String artist;
        String artwork;
        String genre;
        String className;
        String sourceKey;
        Origin origin;
        List<AudioItem> items;
        List<Integer> shuffleOrder;
        RepeatMode repeatMode;
        ShuffleMode shuffleMode;
        int currentIndex;

        PlaylistFile() {
        }

        /**
         * Holds the list's own items and shuffleOrder objects, so a later write reflects changes
         * made to the list in the meantime.
         */
        PlaylistFile(Playlist p) {
            key = p.key;
            title = p.title;
            album = p.album;
            artist = p.artist;
            artwork = p.artwork;
            genre = p.genre;
            className = p.className;
            sourceKey = p.sourceKey;
            origin = p.origin;
            items = p.items;
            shuffleOrder = p.shuffleOrder;
            repeatMode = p.repeatMode;
            shuffleMode = p.shuffleMode;
            currentIndex = p.currentIndex;
        }

        boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        /**
         * Reads the named file of the app's private files. FileNotFoundException where there is
         * none.
         */
        void load(Context context, String name) throws IOException {
            // Fields are read in exactly the order write puts them: version, timestamp, the eight
            // strings, origin, both modes, current index, track count, tracks, then the shuffle
            // count and order.
            state = FileState.LOADING;
            try (DataInputStream in = new DataInputStream(context.openFileInput(name))) {
                if (in.readInt() != VERSION) {
                    throw new IOException("Unknown playlist file version");
                }
                timestamp = in.readLong();
                key = readString(in);
                title = readString(in);
                album = readString(in);
                artist = readString(in);
                artwork = readString(in);
                genre = readString(in);
                className = readString(in);
                sourceKey = readString(in);
                String originName = readString(in);
                origin = originName != null ? Origin.valueOf(originName) : null;
                repeatMode = RepeatMode.valueOf(in.readUTF());
                shuffleMode = ShuffleMode.valueOf(in.readUTF());
                currentIndex = in.readInt();
                int count = in.readInt();
                items = new ArrayList<>(count);
                for (int i = 0; i < count && !isCancelled(); i++) {
                    // Java evaluates arguments left to right, so uri, title, description, type,
                    // album, artist and year are read in the order write wrote them.
                    items.add(new AudioItem(readString(in), readString(in), readString(in),
                            AudioItem.TrackType.valueOf(in.readUTF()), readString(in), readString(in), readString(in)));
                }
                int shuffled = in.readInt();
                // A count of -1 marks a list saved without a shuffle order, which stays null.
                if (shuffled >= 0) {
                    shuffleOrder = new ArrayList<>(shuffled);
                    for (int i = 0; i < shuffled; i++) {
                        shuffleOrder.add(in.readInt());
                    }
                }
            } catch (IOException e) {
                // IOExceptions, including FileNotFoundException and a version mismatch, mark the
                // file FAILED and still reach the caller.
                state = FileState.FAILED;
                throw e;
            }
            // A cancel that arrived during reading is not overwritten by DONE.
            if (!isCancelled()) {
                state = FileState.DONE;
            }
        }

        /**
         * Neither flushes nor closes the stream, which the caller owns. writeUTF throws
         * UTFDataFormatException for a string longer than 65535 encoded bytes.
         */
        void write(DataOutputStream out) throws IOException {
            // The write time becomes the file's timestamp, which a Playlist made from the file
            // keeps as savedAt.
            timestamp = System.currentTimeMillis();
            out.writeInt(VERSION);
            out.writeLong(timestamp);
            writeString(out, key);
            writeString(out, title);
            writeString(out, album);
            writeString(out, artist);
            writeString(out, artwork);
            writeString(out, genre);
            writeString(out, className);
            writeString(out, sourceKey);
            writeString(out, origin != null ? origin.name() : null);
            // The modes are written without a null flag, so both must be non-null.
            out.writeUTF(repeatMode.name());
            out.writeUTF(shuffleMode.name());
            out.writeInt(currentIndex);
            out.writeInt(items.size());
            for (AudioItem item : items) {
                writeString(out, item.uri);
                writeString(out, item.title);
                writeString(out, item.description);
                out.writeUTF(item.type.name());
                writeString(out, item.album);
                writeString(out, item.artist);
                writeString(out, item.year);
            }
            // Writes -1 rather than 0 for a missing order, so that load can tell null from empty.
            out.writeInt(shuffleOrder != null ? shuffleOrder.size() : -1);
            if (shuffleOrder != null) {
                for (int index : shuffleOrder) {
                    out.writeInt(index);
                }
            }
        }

        private static String readString(DataInputStream in) throws IOException {
            // Each string is a presence flag followed, when true, by its UTF text; null is stored
            // as the flag alone.
            return in.readBoolean() ? in.readUTF() : null;
        }

        private static void writeString(DataOutputStream out, String value) throws IOException {
            out.writeBoolean(value != null);
            if (value != null) {
                out.writeUTF(value);
            }
        }
    }
}
