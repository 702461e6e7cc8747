package com.dalridex.doraemon.ringtones.offline;

/**
 * What the audio cache knows of one track: where its file is, whether it is downloaded, how far
 * it was played and what it is doing.
 */
class CacheItem {

    enum CacheState {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED,
        CANCELLED,
        ERROR
    }

    String filePath = "";
    int index;
    CacheState state = CacheState.NONE;
    boolean downloaded;

    /**
     * The item of a track the cache doesn't hold.
     */
    static CacheItem empty() {
        return new CacheItem();
    }
}
