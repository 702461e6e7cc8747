package com.dalridex.doraemon.ringtones.offline;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads a track's tags with MediaMetadataRetriever and hands the listener the track with its
 * title, artist, album and year, or null where they could not be read.
 */
abstract class MetadataTask<Source> extends InfoTask<Source, AudioItem> {

    private final InfoListener listener;

    MetadataTask(InfoListener listener) {
        this.listener = listener;
    }

    /**
     * Points the retriever at the track.
     */
    abstract void setDataSource(MediaMetadataRetriever retriever, Source source);

    @Override
    protected AudioItem doInBackground(Source... sources) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            setDataSource(retriever, sources[0]);
            AudioItem.Builder item = new AudioItem.Builder();
            item.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            item.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            item.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            item.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            return item.build();
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException | RuntimeException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(AudioItem item) {
        listener.onPostExecute(item, StreamInfo.empty());
    }
}
