package com.dalridex.doraemon.ringtones.offline;

/**
 * The audio cache's settings, shipped as resources.
 */
final class CachePrefs {

    private CachePrefs() {
    }

    /**
     * Whether tracks may be downloaded into the cache.
     */
    static boolean isEnabled() {
        return AndromoApplication.getInstance().getResources().getBoolean(R.bool.audio_cache_enabled);
    }

    /**
     * Whether queued tracks download without being asked for.
     */
    static boolean isAutoDownload() {
        return AndromoApplication.getInstance().getResources().getBoolean(R.bool.audio_cache_auto_download);
    }
}
