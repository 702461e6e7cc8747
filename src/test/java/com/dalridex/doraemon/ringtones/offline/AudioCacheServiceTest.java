/*
 * Tests the audio cache service under Robolectric against a local HTTP server that returns the
 * same eight-byte body for every path. The tests cover download, refused type, HTTP error, cancel,
 * delete, and saving and loading the cache records. Each test binds a fresh service, sends actions
 * straight to onStartCommand, then runs by hand any helper IntentService the cache started,
 * because Robolectric only records started services. Results come from the service's status
 * getters and from the newest result broadcast. The handler reads the mutable fields contentType,
 * responseCode and onRequest, so a test changes them before a download to shape the next response.
 */
package com.dalridex.doraemon.ringtones.offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefix for every action, broadcast and extra name; for example command("DOWNLOAD", ...)
     * sends APP + "AudioCache.action.DOWNLOAD".
     */
    private static final String APP = "com.dalridex.doraemon.ringtones.offline.";
    /**
     * Body of every response; the cached file is compared to it byte for byte.
     */
    private static final byte[] TONE = {1, 2, 3, 4, 5, 6, 7, 8};

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    /**
     * Written on the server's thread for each request, so it holds the Accept header of the latest
     * request.
     */
    private String acceptHeader;
    private String contentType = "audio/mpeg";
    private int responseCode = 200;
    /**
     * Runs inside the handler before any header is sent, so a test can act while the downloader is
     * still waiting on the response.
     */
    private Runnable onRequest = () -> { };
    private AudioCacheService cache;

    @Before
    public void startServerAndBind() throws Exception {
        // Port 0 lets the system pick a free port; url() reads the chosen port back from
        // getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            acceptHeader = exchange.getRequestHeaders().getFirst("Accept");
            onRequest.run();
            exchange.getResponseHeaders().set("Content-Type", contentType);
            // The body is written even for a 404, so an error result comes from the status or the
            // type and not from an empty body.
            exchange.sendResponseHeaders(responseCode, TONE.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(TONE);
            }
        });
        server.start();
        cache = bind();
    }

    @After
    public void stopServer() {
        // A delay of 0 stops the server without waiting for open exchanges.
        server.stop(0);
    }

    private AudioCacheService bind() {
        // Only onCreate runs; the service is never started through the controller, so commands
        // reach it through onStartCommand alone.
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        // Keeps the instance the binder's serviceRef points to, the one a bound client would
        // reach.
        return (AudioCacheService) ((ServiceBinder<?>) service.onBind(new Intent())).serviceRef.get();
    }

    private String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/tones/bell.mp3";
    }

    private void command(String action, String extra, String value) {
        // Every command uses start id 1 and carries one string extra, such as FROM_URI with the
        // track URL or FILENAME with a file name.
        cache.onStartCommand(new Intent(APP + "AudioCache.action." + action).putExtra(APP + "extra." + extra, value), 0, 1);
        // Idling the main looper delivers posted work and broadcasts before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the helper service the cache started, as the system would, and delivers its broadcasts. */
    private <S extends IntentService> IntentServiceController<S> started(Class<S> type) {
        // Takes the oldest recorded start off the list, so the assertion checks that the helper
        // started next is of the expected class.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Only create() runs here; the work waits for run(), which leaves room to act between the
        // start and the work.
        return Robolectric.buildIntentService(type, intent).create();
    }

    private void run(IntentServiceController<?> helper) {
        // onHandleIntent runs synchronously on the test thread.
        helper.handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent lastCacheBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            // STATUS_CHANGE broadcasts are skipped so that a later status update cannot hide the
            // result broadcast before it.
            if (sent.get(i).getAction().startsWith(APP + "AudioCache.broadcast.") && !sent.get(i).getAction().endsWith("STATUS_CHANGE")) {
                return sent.get(i);
            }
        }
        // Null when the cache has sent no result broadcast yet.
        return null;
    }

    private File download() {
        command("DOWNLOAD", "FROM_URI", url());
        // The status is QUEUED once the downloader has been started and before it has run.
        assertEquals(CacheItem.CacheState.QUEUED, cache.getStatus(url()));
        run(started(FileDownloader.class));
        // The path comes from the cache even when the download failed, so the file may not exist.
        return new File(cache.getFilePath(url()));
    }

    @Test
    public void downloadFetchesTheTrackIntoTheCacheOnce() throws Exception {
        File file = download();

        assertEquals("audio/*", acceptHeader);
        assertEquals(APP + "AudioCache.broadcast.DOWNLOADED", lastCacheBroadcast().getAction());
        assertArrayEquals(TONE, Files.readAllBytes(file.toPath()));
        assertTrue(cache.getItem(url()).downloaded);
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getStatus(url()));

        // A second download of a cached URL is answered from the cache: READY instead of
        // DOWNLOADED, and no helper is started.
        command("DOWNLOAD", "FROM_URI", url());
        assertEquals(APP + "AudioCache.broadcast.ALREADY_IN_CACHE", lastCacheBroadcast().getAction());
        assertEquals(CacheItem.CacheState.READY, cache.getStatus(url()));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void aRefusedTypeOrAnHttpErrorIsAnError() {
        contentType = "text/html; charset=utf-8";
        File file = download();
        assertEquals(CacheItem.CacheState.ERROR, cache.getStatus(url()));
        // The message quotes the whole header value, charset included.
        assertEquals("Download failed: text/html; charset=utf-8 is not audio", lastCacheBroadcast().getStringExtra(APP + "extra.ERROR_MESSAGE"));
        assertFalse(file.exists());

        contentType = "audio/mpeg";
        // The same URL is downloaded again after an ERROR, this time with an audio type and status
        // 404.
        responseCode = 404;
        download();
        assertEquals(CacheItem.CacheState.ERROR, cache.getStatus(url()));
        assertEquals("Download failed: HTTP 404", lastCacheBroadcast().getStringExtra(APP + "extra.ERROR_MESSAGE"));
    }

    @Test
    public void cancelStopsTheDownload() {
        command("DOWNLOAD", "FROM_URI", url());
        IntentServiceController<FileDownloader> downloader = started(FileDownloader.class);
        // The cancel is set up after the downloader was started but before it runs, so it arrives
        // during the request with start id 2.
        onRequest = () -> downloader.get().onStartCommand(
                new Intent(APP + "FileDownloader.action.CANCEL").putExtra(APP + "extra.FROM_URI", url()), 0, 2);

        run(downloader);

        assertEquals(CacheItem.CacheState.CANCELLED, cache.getStatus(url()));
        // A cancelled download leaves no file behind.
        assertFalse(new File(cache.getFilePath(url())).exists());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        File file = download();
        command("DELETE", "FROM_URI", url());
        // Deletion reports back from another thread, so the test polls with idleUntil instead of a
        // single idle.
        GalleryJobsTest.idleUntil(() -> lastCacheBroadcast().getAction().endsWith("DELETED"));
        assertFalse(file.exists());
        assertFalse(cache.getItem(url()).downloaded);

        // A file already gone: the record is reset and nothing is broadcast.
        download();
        // The file is removed behind the cache's back.
        file.delete();
        command("DELETE", "FROM_URI", url());
        assertEquals(CacheItem.CacheState.READY, cache.getStatus(url()));
        assertFalse(cache.getItem(url()).downloaded);
        // The newest result is still the DOWNLOADED broadcast from the download above, so a DELETE
        // for a missing file sends no result.
        assertEquals(APP + "AudioCache.broadcast.DOWNLOADED", lastCacheBroadcast().getAction());

        // A path that can't be deleted.
        cache.setDownloaded(url(), true);
        // A directory that holds a file cannot be removed with File.delete, so the deletion fails.
        file.mkdirs();
        new File(file, "inside").createNewFile();
        command("DELETE", "FROM_URI", url());
        GalleryJobsTest.idleUntil(() -> lastCacheBroadcast().getAction().endsWith("ERROR"));
        assertEquals("Unable to delete " + file.getAbsolutePath(), lastCacheBroadcast().getStringExtra(APP + "extra.ERROR_MESSAGE"));

        // The service is destroyed before the deletion reports back.
        new File(file, "inside").delete();
        file.delete();
        download();
        // deleteItem is called directly and the service is destroyed at once; the DELETED
        // broadcast still arrives and the file is gone.
        cache.deleteItem(url());
        cache.onDestroy();
        GalleryJobsTest.idleUntil(() -> lastCacheBroadcast().getAction().endsWith("DELETED"));
        assertFalse(file.exists());
    }

    @Test
    public void saveAndLoadKeepTheRecordsInAPrivateFile() {
        // Index 1500 and PAUSED are read back after a reload, which shows they went through the
        // saved file.
        cache.setStatusAt(url(), 1500, CacheItem.CacheState.PAUSED);
        cache.setDownloaded(url(), true);
        command("SAVE_CACHE", "FILENAME", "cache.dat");
        run(started(AudioCacheSaver.class));
        assertEquals(APP + "AudioCache.broadcast.SAVED", lastCacheBroadcast().getAction());

        // A new binding starts with empty records, so anything found after the load came from the
        // file.
        cache = bind();
        command("LOAD_CACHE", "FILENAME", "cache.dat");
        run(started(AudioCacheLoader.class));
        assertEquals(APP + "AudioCache.broadcast.LOADED", lastCacheBroadcast().getAction());
        assertEquals("cache.dat", cache.loadedFilename);
        assertEquals(1500, cache.getItem(url()).index);
        assertEquals(CacheItem.CacheState.PAUSED, cache.getStatus(url()));
        assertTrue(cache.isCached(url()));

        // A load asked for while the file is being saved starts only once the save is done.
        command("SAVE_CACHE", "FILENAME", "cache.dat");
        command("LOAD_CACHE", "FILENAME", "cache.dat");
        IntentServiceController<AudioCacheSaver> saver = started(AudioCacheSaver.class);
        // peek does not consume the list; null means the loader has not been started while the
        // save is pending.
        assertNull(shadowOf(app).peekNextStartedService());
        run(saver);
        run(started(AudioCacheLoader.class));
        assertEquals(APP + "AudioCache.broadcast.LOADED", lastCacheBroadcast().getAction());

        // Loading a file that was never saved ends in an ERROR broadcast.
        command("LOAD_CACHE", "FILENAME", "none.dat");
        run(started(AudioCacheLoader.class));
        assertEquals(APP + "AudioCache.broadcast.ERROR", lastCacheBroadcast().getAction());
    }
}
