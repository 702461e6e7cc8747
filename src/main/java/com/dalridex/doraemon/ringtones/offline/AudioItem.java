/*
 * Immutable description of one track, built through Builder, which defaults to ASSET, or the
 * package constructor, and passed between components as a Parcelable. Equality compares all seven
 * fields. The helper predicates classify an item by type and URI; an item with no URI, like the
 * one empty() returns, fails hasUri and never matches in isSameTrack.
 */
package com.dalridex.doraemon.ringtones.offline;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset under the list's folder, a file, a URL or a live stream.
 */
public class AudioItem implements Parcelable {

    public enum TrackType {
        ASSET,
        FILE,
        URL,
        STREAM;

        boolean isStream() {
            return this == STREAM;
        }
    }

    public final String uri;
    public final String title;
    public final String description;
    public final TrackType type;
    public final String album;
    public final String artist;
    public final String year;

    public static final class Builder {
        String uri;
        String title;
        String description;
        TrackType type = TrackType.ASSET;
        String album;
        String artist;
        String year;

        AudioItem build() {
            return new AudioItem(uri, title, description, type, album, artist, year);
        }
    }

    AudioItem(String uri, String title, String description, TrackType type, String album, String artist, String year) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
        this.album = album;
        this.artist = artist;
        this.year = year;
    }

    /**
     * The item that stands for "no track".
     */
    static AudioItem empty() {
        return new AudioItem(null, null, null, TrackType.ASSET, null, null, null);
    }

    /**
     * The file name of a path or URL: what follows its last '/'.
     */
    static String nameOf(String uri) {
        // Example: "songs/a/tone.mp3" gives "tone.mp3"; a string with no slash comes back whole,
        // since lastIndexOf returns -1 and the substring starts at 0, and a trailing slash gives
        // an empty name.
        return uri.substring(uri.lastIndexOf('/') + 1);
    }

    static boolean isSameTrack(AudioItem a, AudioItem b) {
        // Tracks match on URI and type alone, so differing titles or tags still count as the same
        // track; a null item or null URI never matches.
        return a != null && b != null && a.uri != null && a.uri.equals(b.uri) && a.type == b.type;
    }

    boolean isAsset() {
        return type == TrackType.ASSET;
    }

    boolean isDownloadable() {
        // Assets and files are local; only a URL or stream with a non-empty URI qualifies.
        return hasUri() && (type == TrackType.URL || type == TrackType.STREAM);
    }

    boolean hasUri() {
        return uri != null && uri.length() > 0;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return NullSafeEquals.areEqual(uri, other.uri) && NullSafeEquals.areEqual(title, other.title)
                && NullSafeEquals.areEqual(description, other.description) && type == other.type
                && NullSafeEquals.areEqual(album, other.album) && NullSafeEquals.areEqual(artist, other.artist)
                && NullSafeEquals.areEqual(year, other.year);
    }

    @Override
    public int hashCode() {
        // Hashing only the URI stays consistent with equals, which also requires equal URIs.
        return uri == null ? 0 : uri.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Fields go out in a fixed order with the type written as its name; createFromParcel reads
        // them back in exactly this order.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(type.name());
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in.readString(), in.readString(), in.readString(), TrackType.valueOf(in.readString()),
                    in.readString(), in.readString(), in.readString());
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
