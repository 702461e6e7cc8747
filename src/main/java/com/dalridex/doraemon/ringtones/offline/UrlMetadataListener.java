package com.dalridex.doraemon.ringtones.offline;

/**
 * Gets a live stream's status: the server's status page and what it says, both null on failure.
 */
interface UrlMetadataListener {
    void onPostExecute(String html, StreamInfo info);

    /**
     * The status page of the stream at this URL came back incomplete.
     */
    void onPartialHtml(String url);
}
