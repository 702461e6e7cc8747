package com.dalridex.doraemon.ringtones.offline;

/**
 * What a live stream's server says of it: listeners, whether it is on air, its bitrate and the
 * song in play.
 */
final class StreamInfo {

    private static final StreamInfo EMPTY = new StreamInfo(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    final int status;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String name;

    StreamInfo(int currentListeners, int status, int peakListeners, int maxListeners, int uniqueListeners,
               int bitrate, String name) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.name = name;
    }

    /**
     * The one "no stream info", which callers tell apart by identity.
     */
    static StreamInfo empty() {
        return EMPTY;
    }

    String getName() {
        return name;
    }
}
