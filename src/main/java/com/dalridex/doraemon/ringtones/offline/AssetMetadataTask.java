package com.dalridex.doraemon.ringtones.offline;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of a track in the app's assets.
 */
class AssetMetadataTask extends InfoTask<AssetFileDescriptor, AudioItem> {

    private final InfoListener listener;

    AssetMetadataTask(InfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected AudioItem doInBackground(AssetFileDescriptor... assets) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(assets[0].getFileDescriptor(), assets[0].getStartOffset(), assets[0].getLength());
            return StreamMetadataTask.tags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            StreamMetadataTask.release(retriever);
        }
    }

    @Override
    protected void onPostExecute(AudioItem item) {
        listener.onPostExecute(item, StreamInfo.empty());
    }
}
