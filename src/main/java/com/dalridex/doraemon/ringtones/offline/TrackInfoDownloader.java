package com.dalridex.doraemon.ringtones.offline;

/**
 * Downloads a track's info; its listener hears the result or the error.
 */
final class TrackInfoDownloader {

    private TrackInfoDownloader() {
    }

    interface DownloadListener {

        void onResult(DownloadResult result);

        /** The page that came back, and a negative error code. */
        void onError(String html, int errorCode);
    }
}
