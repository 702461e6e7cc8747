/*
 * Download requests queue on the IntentService worker thread; each one skips the network when the
 * target exists and overwriting isn't asked, checks status and content type, then streams the body
 * to the file. Broadcasts carry the source URL and target path so receivers can match them.
 * Cancelling bypasses the queue and marks the URL for the copy loop.
 */
package com.dalridex.doraemon.ringtones.offline;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads a URL over HTTP into a file, one request at a time, and tells how it goes by
 * broadcasts. CANCEL with the URL stops its download.
 */
public class FileDownloader extends IntentService {

    private static final String NAME = "com.dalridex.doraemon.ringtones.offline.FileDownloader";
    private static final String EXTRA = "com.dalridex.doraemon.ringtones.offline.extra.";

    /**
     * Written on the main thread in onStartCommand and read by the worker thread, hence volatile;
     * only one URL can be marked at a time.
     */
    private volatile String cancelledUri;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && (NAME + ".action.CANCEL").equals(intent.getAction())) {
            cancelledUri = intent.getStringExtra(EXTRA + "FROM_URI");
            // Returning without calling super keeps CANCEL out of the work queue, so it takes
            // effect during the running download instead of after it.
            return START_NOT_STICKY;
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String from = intent.getStringExtra(EXTRA + "FROM_URI");
        File to = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        boolean autoplay = intent.getBooleanExtra(EXTRA + "AUTOPLAY", false);
        if (!intent.getBooleanExtra(EXTRA + "OVERWRITE", false) && to.exists()) {
            // An existing file counts as downloaded: DOWNLOADED goes out at once with the AUTOPLAY
            // flag and nothing is fetched.
            sendBroadcast(broadcast("DOWNLOADED", from, to).putExtra(EXTRA + "AUTOPLAY", autoplay));
            return;
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(from).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            try {
                // Anything but 200, such as 206 or 304, becomes an IOException and is reported as
                // ERROR.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException(getString(R.string.download_failed_http, connection.getResponseCode()));
                }
                String type = connection.getContentType();
                ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
                // Parameters are cut off before comparing, so "audio/mpeg; charset=x" is checked
                // as "audio/mpeg"; a missing header or list skips the check.
                if (type != null && refused != null && refused.contains(type.split(";")[0].trim())) {
                    throw new IOException(getString(R.string.download_failed_type, type));
                }
                sendBroadcast(broadcast("DOWNLOADING", from, to));
                if (copy(connection.getInputStream(), to, from)) {
                    sendBroadcast(broadcast("DOWNLOADED", from, to).putExtra(EXTRA + "AUTOPLAY", autoplay));
                } else {
                    // Clearing the mark lets a later request for the same URL download; the
                    // partial file is removed.
                    cancelledUri = null;
                    to.delete();
                    sendBroadcast(broadcast("CANCELLED", from, to));
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // Any failure removes what was written, so a partial file is not later taken as
            // downloaded by the exists check.
            to.delete();
            sendBroadcast(broadcast("ERROR", from, to).putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage()));
        }
    }

    /**
     * Copies the body into the file; false where the download was cancelled.
     */
    private boolean copy(InputStream body, File to, String from) throws IOException {
        to.getParentFile().mkdirs();
        try (InputStream in = body; OutputStream out = new FileOutputStream(to)) {
            byte[] buffer = new byte[8192];
            int read;
            // The cancel check runs before each read, so a cancel stops the copy within one 8 KB
            // buffer; both streams are closed either way.
            while (!from.equals(cancelledUri) && (read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
        // Checked again after the loop, so a cancel that arrives after the last read still counts
        // as cancelled.
        return !from.equals(cancelledUri);
    }

    private static Intent broadcast(String what, String from, File to) {
        return new Intent(NAME + ".broadcast." + what).addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA + "FROM_URI", from).putExtra(EXTRA + "TO_PATH", to.getAbsolutePath());
    }
}
