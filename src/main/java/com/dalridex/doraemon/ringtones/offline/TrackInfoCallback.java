package com.dalridex.doraemon.ringtones.offline;

/**
 * Receives a track's info, or null when none was found.
 */
interface TrackInfoCallback {

    void onTrackInfo(TrackInfo trackInfo);
}
