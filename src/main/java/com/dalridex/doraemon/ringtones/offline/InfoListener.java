package com.dalridex.doraemon.ringtones.offline;

/**
 * Gets a track's tags: the track with them, or null where they could not be read.
 */
interface InfoListener {
    void onPostExecute(AudioItem newItem, StreamInfo info);
}
