/*
 * Runs each metadata task on a prepared source and reads what its listener got from the shared
 * result array. The asset and file tasks read tags through Robolectric's fake metadata retriever,
 * which answers only for data sources registered in the test, with tags or an exception. The URL
 * task fetches a status page from a small HTTP server on the loopback address. run waits for the
 * background result and drains the main looper, so listener calls have happened before any assert.
 */
package com.dalridex.doraemon.ringtones.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {

    private HttpServer server;

    /** What a task handed its listener. */
    private final Object[] result = new Object[3];

    private final InfoListener infoListener = (newItem, info) -> {
        result[0] = newItem;
        result[1] = info;
    };

    private final UrlMetadataListener urlListener = new UrlMetadataListener() {
        @Override
        public void onPostExecute(String html, StreamInfo info) {
            result[0] = html;
            result[1] = info;
        }

        @Override
        public void onPartialHtml(String url) {
            result[2] = url;
        }
    };

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    private static <R> void run(InfoTask<?, R> task) throws Exception {
        // get blocks until the background work is done; idling the main looper then runs what the
        // task posted there.
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A stream server on this machine whose status page answers with the code and body. */
    private String streamUrl(int code, String body) throws Exception {
        // Port 0 lets the system pick a free port, read back below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only /7.html is served although the returned URL ends in /stream, so the task must ask
        // the stream's host for that page; other paths get a 404.
        server.createContext("/7.html", exchange -> {
            // ISO-8859-1 gives one byte per character, so the length sent matches the body.
            byte[] bytes = body.getBytes(StandardCharsets.ISO_8859_1);
            exchange.sendResponseHeaders(code, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    @Test
    public void assetTaskReadsTheTracksTagsAndFailsOnAnUnreadableOne() throws Exception {
        AssetFileDescriptor asset = RuntimeEnvironment.getApplication().getAssets().openFd(PlaylistManagerTest.KEY + "/bell.wav");
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        // Keyed by the descriptor, offset and length the asset yields, so the retriever answers
        // with these tags when the task opens that asset.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Bell");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Doraemon");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1979");

        AssetMetadataTask task = new AssetMetadataTask(infoListener);
        task.execute(asset);
        run(task);

        AudioItem tagged = (AudioItem) result[0];
        assertEquals("Bell", tagged.title);
        assertEquals("Doraemon", tagged.artist);
        assertEquals("1979", tagged.year);
        // An asset has no stream info, and the task hands over the shared empty one instead of
        // null.
        assertSame(StreamInfo.empty(), result[1]);

        AssetFileDescriptor unreadable = RuntimeEnvironment.getApplication().getAssets().openFd(PlaylistManagerTest.KEY + "/beep.wav");
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(unreadable.getFileDescriptor(),
                unreadable.getStartOffset(), unreadable.getLength()), new IllegalArgumentException());
        task = new AssetMetadataTask(infoListener);
        task.execute(unreadable);
        run(task);
        // Slot 0 still held the Bell item, so null here shows the listener was called again with
        // no item.
        assertNull(result[0]);
    }

    @Test
    public void streamTaskReadsTheTagsOfAFileAndFailsOnAnUnreadableOne() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata("/sdcard/Ringtones/bell.wav", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/sdcard/broken.wav"), new IllegalArgumentException());

        StreamMetadataTask task = new StreamMetadataTask(infoListener);
        task.execute("/sdcard/Ringtones/bell.wav");
        run(task);
        assertEquals("Tones", ((AudioItem) result[0]).album);

        task = new StreamMetadataTask(infoListener);
        task.execute("/sdcard/broken.wav");
        run(task);
        // As with the asset, null replaces the earlier item, so the failing task did call the
        // listener.
        assertNull(result[0]);
    }

    @Test
    public void urlTaskParsesTheStatusPage() throws Exception {
        // Between the body tags: current listeners 12, status 1, peak 40, max 100, unique 9,
        // bitrate 128, then all after the sixth comma as the name, its own comma included.
        String page = "<html><body>12,1,40,100,9,128,Doraemon no Uta, live</body></html>";
        UrlMetadataTask task = new UrlMetadataTask(urlListener);
        task.execute(streamUrl(200, page));
        run(task);

        StreamInfo info = (StreamInfo) result[1];
        assertEquals(page, result[0]);
        assertEquals(12, info.currentListeners);
        assertEquals(1, info.status);
        assertEquals(40, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(9, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Doraemon no Uta, live", info.getName());
    }

    @Test
    public void urlTaskFailsOnAServerErrorAndReportsAnIncompletePage() throws Exception {
        UrlMetadataTask task = new UrlMetadataTask(urlListener);
        task.execute(streamUrl(500, "error"));
        run(task);
        // A 500 answer leaves no page, no info and no partial-page URL.
        assertNull(result[0]);
        assertNull(result[1]);
        assertNull(result[2]);
        stopServer();

        // Only three fields, short of the six numbers before the name, so the page is incomplete:
        // no info, and onPartialHtml gets the URL the task was given.
        String url = streamUrl(200, "<html><body>12,1,40</body></html>");
        task = new UrlMetadataTask(urlListener);
        task.execute(url);
        run(task);
        assertNull(result[1]);
        assertEquals(url, result[2]);
    }
}
