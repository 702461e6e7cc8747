package com.dalridex.doraemon.ringtones.offline;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track from a file path or a URL.
 */
class StreamMetadataTask extends InfoTask<String, AudioItem> {

    private final InfoListener listener;

    StreamMetadataTask(InfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected AudioItem doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (uris[0].contains("://")) {
                retriever.setDataSource(uris[0], new HashMap<String, String>());
            } else {
                retriever.setDataSource(uris[0]);
            }
            return tags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(AudioItem item) {
        listener.onPostExecute(item, StreamInfo.empty());
    }

    /**
     * A track with the title, artist, album and year the retriever found.
     */
    static AudioItem tags(MediaMetadataRetriever retriever) {
        AudioItem.Builder item = new AudioItem.Builder();
        item.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        item.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        item.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        item.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return item.build();
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException | RuntimeException ignored) {
        }
    }
}
