package com.dalridex.doraemon.ringtones.offline;

/**
 * The audio cache's records, one per track URI.
 */
interface CacheLoader {

    interface Listener {
        void onStatusChanged(String uri, CacheItem.CacheState state);
    }

    CacheItem getItem(String uri);

    /**
     * The folder the cached files go to.
     */
    String getCacheDirPath();

    void setListener(Listener listener);

    /**
     * Where playback of the track stands.
     */
    void setIndex(String uri, int index);

    void setStatusAt(String uri, int index, CacheItem.CacheState state);

    void setStatus(String uri, CacheItem.CacheState state);

    void setFilePath(String uri, String filePath);

    void setDownloaded(String uri, boolean downloaded);

    boolean contains(String uri);

    /**
     * Whether the track's file has been downloaded.
     */
    boolean isCached(String uri);

    CacheItem.CacheState getStatus(String uri);

    String getFilePath(String uri);

    String getFileNameFor(String uri);

    /**
     * The path a download of the track is written to.
     */
    String getTempPath(String uri);
}
