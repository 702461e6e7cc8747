package com.dalridex.doraemon.ringtones.offline;

/**
 * What a lookup found about a track.
 */
final class TrackInfo {

    final String artist;
    final String album;
    final String year;

    TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
