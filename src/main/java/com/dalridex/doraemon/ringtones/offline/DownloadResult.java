package com.dalridex.doraemon.ringtones.offline;

/**
 * The outcome of a track info download: the info found, or null.
 */
final class DownloadResult {

    final TrackInfo trackInfo;

    DownloadResult(TrackInfo trackInfo) {
        this.trackInfo = trackInfo;
    }
}
