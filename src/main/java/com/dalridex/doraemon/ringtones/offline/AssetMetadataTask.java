/*
 * Points a MediaMetadataRetriever at a track inside the app's assets so the shared MetadataTask
 * can read its tags.
 */
package com.dalridex.doraemon.ringtones.offline;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of a track in the app's assets.
 */
class AssetMetadataTask extends MetadataTask<AssetFileDescriptor> {

    AssetMetadataTask(InfoListener listener) {
        super(listener);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor asset) {
        // The start offset and length keep the retriever to this track's bytes within the
        // descriptor's file.
        retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
    }
}
