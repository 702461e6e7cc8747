/*
 * Keeps one CacheItem per track URI in a HashMap, creating a record the first time any setter
 * touches a URI. Readers get a throwaway empty item for an unknown URI, so lookups never add
 * records. One binary layout, built by write and read, serves both the private file handled by
 * AudioCacheSaver and AudioCacheLoader and the Parcel, which wraps those bytes in a byte array.
 * The listener hears only status changes and is neither written nor parcelled.
 */
package com.dalridex.doraemon.ringtones.offline;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache's records kept in memory, handed between services as a Parcelable and saved
 * to a file.
 */
class AudioCacheMap implements CacheLoader, Parcelable {

    static final AudioCacheMap EMPTY = new AudioCacheMap();

    private final Map<String, CacheItem> items = new HashMap<>();
    private Listener listener;

    /**
     * Get-or-create: every setter goes through here, so setting any one field of an unknown URI
     * adds a record with the other fields at their defaults.
     */
    private CacheItem itemFor(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    @Override
    public CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // Returning a new empty item instead of storing it keeps contains false for URIs that were
        // only read; changes made to the returned item are lost.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public String getCacheDirPath() {
        // Depends on AndromoApplication.onCreate having stored the instance; the folder sits under
        // the app's external files directory.
        return new File(AndromoApplication.getInstance().getExternalFilesDir(null), "audio_cache").getAbsolutePath();
    }

    @Override
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void setIndex(String uri, int index) {
        itemFor(uri).index = index;
    }

    @Override
    public void setStatusAt(String uri, int index, CacheItem.CacheState state) {
        setIndex(uri, index);
        // The index is set first and silently, so the listener fired by setStatus already sees the
        // new index.
        setStatus(uri, state);
    }

    @Override
    public void setStatus(String uri, CacheItem.CacheState state) {
        itemFor(uri).state = state;
        // Only status changes notify; path, index and download flag change without a call.
        if (listener != null) {
            listener.onStatusChanged(uri, state);
        }
    }

    @Override
    public void setFilePath(String uri, String filePath) {
        itemFor(uri).filePath = filePath;
    }

    @Override
    public void setDownloaded(String uri, boolean downloaded) {
        itemFor(uri).downloaded = downloaded;
    }

    @Override
    public boolean contains(String uri) {
        return items.containsKey(uri);
    }

    @Override
    public boolean isCached(String uri) {
        return getItem(uri).downloaded;
    }

    @Override
    public CacheItem.CacheState getStatus(String uri) {
        return getItem(uri).state;
    }

    @Override
    public String getFilePath(String uri) {
        return getItem(uri).filePath;
    }

    /**
     * The track's file name, prefixed with a hash of its URI so that two tracks of one name
     * don't meet.
     */
    @Override
    public String getFileNameFor(String uri) {
        // For a URI ending in /tone.mp3 the result is the URI's hash in hexadecimal, an
        // underscore, then tone.mp3; a negative hash prints as eight hex digits.
        return Integer.toHexString(uri.hashCode()) + "_" + AudioItem.nameOf(uri);
    }

    @Override
    public String getTempPath(String uri) {
        return new File(getCacheDirPath(), getFileNameFor(uri)).getAbsolutePath();
    }

    void write(DataOutputStream out) throws IOException {
        // Layout: an int count, then for each record the URI, file path, index, state name and
        // downloaded flag; read must take the fields in this same order.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            out.writeUTF(entry.getKey());
            out.writeUTF(entry.getValue().filePath);
            out.writeInt(entry.getValue().index);
            out.writeUTF(entry.getValue().state.name());
            out.writeBoolean(entry.getValue().downloaded);
        }
    }

    static AudioCacheMap read(DataInputStream in) throws IOException {
        AudioCacheMap map = new AudioCacheMap();
        // Reads exactly count records, so a count of zero or less gives an empty map; a URI that
        // appears twice keeps the fields of its last record.
        for (int count = in.readInt(); count > 0; count--) {
            CacheItem item = map.itemFor(in.readUTF());
            item.filePath = in.readUTF();
            item.index = in.readInt();
            // The state is stored by name, so saved data naming a constant CacheState lacks fails
            // here with IllegalArgumentException.
            item.state = CacheItem.CacheState.valueOf(in.readUTF());
            item.downloaded = in.readBoolean();
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * A parcel carries the map as its file does.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // An IOException here, such as from a string too long for writeUTF, is rethrown unchecked
        // because writeToParcel cannot throw checked exceptions.
        try (DataOutputStream data = new DataOutputStream(bytes)) {
            write(data);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        out.writeByteArray(bytes.toByteArray());
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            try (DataInputStream data = new DataInputStream(new ByteArrayInputStream(in.createByteArray()))) {
                return read(data);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
