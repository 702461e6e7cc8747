/*
 * Runs as an AsyncTask. doInBackground fetches and parses the page on a worker thread, and
 * onPostExecute hands the result to the listener on the main thread. The html field carries the
 * raw page between the two. The page reaches the listener only when parsing succeeded; otherwise
 * both values are null.
 */
package com.dalridex.doraemon.ringtones.offline;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a SHOUTcast stream's status from its server's 7.html page: one comma-separated line of
 * current listeners, status, peak listeners, max listeners, unique listeners, bitrate and the
 * song title.
 */
class UrlMetadataTask extends InfoTask<String, StreamInfo> {

    private final UrlMetadataListener listener;
    private String html;

    UrlMetadataTask(UrlMetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamInfo doInBackground(String... urls) {
        try {
            URL stream = new URL(urls[0]);
            HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(),
                    stream.getPort(), "/7.html").openConnection();
            // The server sends the stream itself to clients that are not browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return null;
                }
                html = read(connection.getInputStream());
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return null;
        }
        // Tags are stripped before splitting. The limit of 7 keeps commas in the title within the
        // last field: "3,1,9,100,5,128,Song, Part 2" yields the title "Song, Part 2".
        String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        try {
            if (fields.length == 7) {
                return new StreamInfo(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                        Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                        Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
            }
        } catch (NumberFormatException ignored) {
        }
        // Reached when the body has fewer than seven fields or a count isn't a number. The
        // listener is called here on the worker thread, not the main thread.
        listener.onPartialHtml(urls[0]);
        return null;
    }

    @Override
    protected void onPostExecute(StreamInfo info) {
        listener.onPostExecute(info != null ? html : null, info);
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream body = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = body.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // ISO-8859-1 maps each byte to one char, so no byte sequence fails to decode.
            return out.toString("ISO-8859-1");
        }
    }
}
