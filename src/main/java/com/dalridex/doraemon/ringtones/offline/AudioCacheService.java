/*
 * Runs an Android service that fronts an audio download cache. Queries and updates pass through to
 * a CacheLoader map held in cache, while downloads, saves and loads go to separate worker services
 * started by intent. Receivers registered in onCreate take the workers' result broadcasts, update
 * item states and send them on under this service's own AudioCache actions. The saving and loading
 * flags and filenames decide which worker results are accepted, and pendingFilename holds back a
 * load until a running save ends. onDestroy unregisters the receivers, asks for a save under
 * loadedFilename and then drops the map.
 */
package com.dalridex.doraemon.ringtones.offline;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Serves CacheLoader calls for bound clients and takes intent actions through onStartCommand.
 * Status changes reach outside code in two ways: as a STATUS_CHANGE broadcast and through the
 * listener set with setListener.
 */
public class AudioCacheService extends Service implements CacheLoader {
    private boolean loading;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Filename of the load now running, or empty when none runs. Loader results for any other
     * filename are ignored, and loadCache refuses to start this same filename again.
     */
    private String loadingFilename;
    /**
     * Outside listener. The map's own listener calls it after each STATUS_CHANGE broadcast has
     * been sent.
     */
    private CacheLoader.Listener listener;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Filename of the last load that succeeded, which onDestroy uses as its save target. While it
     * is still empty, that save is skipped by the guard in saveCache.
     */
    String loadedFilename = "";
    /**
     * True from the moment a saver service starts until its SAVED, CANCELLED or ERROR result
     * arrives. While it is true, loadCache defers loads into pendingFilename.
     */
    private boolean saving;
    /**
     * Matches saver results to the current save. Calling saveCache again with the same name is
     * ignored, while a different name replaces this value, so the earlier save's result then goes
     * unmatched.
     */
    private String savingFilename;
    /**
     * A load that was asked for during a save. It is replayed once the save ends, and it is empty
     * when nothing waits.
     */
    String pendingFilename = "";
    /**
     * Begins as a fresh map and is swapped for the parcelled map on each LOADED result. onDestroy
     * sets it to null, which every delegating method checks for.
     */
    CacheLoader cache = new AudioCacheMap();
    private final Handler handler = new Handler();

    /**
     * Each CacheLoader override here passes the call on to cache. Once onDestroy has cleared
     * cache, the getters return a neutral value (an empty item, an empty string, false, or NONE)
     * and the setters do nothing.
     */
    @Override
    public final CacheItem getItem(String uri) {
        return this.cache != null ? this.cache.getItem(uri) : CacheItem.empty();
    }

    @Override
    public final String getCacheDirPath() {
        return this.cache != null ? this.cache.getCacheDirPath() : "";
    }

    /**
     * Stores the listener on the service, not on the map, so it survives when a load replaces the
     * map and installs a new forwarding listener.
     */
    @Override
    public final void setListener(CacheLoader.Listener listener) {
        this.listener = listener;
    }

    @Override
    public final void setIndex(String uri, int index) {
        if (this.cache != null) {
            this.cache.setIndex(uri, index);
        }
    }

    @Override
    public final void setStatusAt(String uri, int index, CacheItem.CacheState cacheState) {
        if (this.cache != null) {
            this.cache.setStatusAt(uri, index, cacheState);
        }
    }

    @Override
    public final void setStatus(String uri, CacheItem.CacheState cacheState) {
        if (this.cache != null) {
            this.cache.setStatus(uri, cacheState);
        }
    }

    @Override
    public final void setFilePath(String uri, String filePath) {
        if (this.cache != null) {
            this.cache.setFilePath(uri, filePath);
        }
    }

    @Override
    public final void setDownloaded(String uri, boolean downloaded) {
        if (this.cache != null) {
            this.cache.setDownloaded(uri, downloaded);
        }
    }

    /**
     * Returns true when a cache hit was broadcast or a download service was started. It returns
     * false when there is no map, the URI is null or empty, or caching is turned off in
     * CachePrefs.
     */
    public final boolean startDownload(String uri, boolean overwrite, boolean autoplay) {
        if (this.cache == null || uri == null || uri.length() <= 0) {
            return false;
        }
        // The shortcut needs three things: overwrite is false, the map counts the URI as cached,
        // and the recorded file still exists on disk. A cached entry whose file is gone falls
        // through to a new download.
        if (!overwrite && this.cache.isCached(uri)) {
            String filePath = this.cache.getFilePath(uri);
            if (new File(filePath).exists()) {
                this.cache.setStatus(uri, CacheItem.CacheState.READY);
                Intent intent = new Intent();
                intent.setAction("com.dalridex.doraemon.ringtones.offline.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.dalridex.doraemon.ringtones.offline.extra.FROM_URI", uri);
                intent.putExtra("com.dalridex.doraemon.ringtones.offline.extra.TO_PATH", filePath);
                intent.putExtra("com.dalridex.doraemon.ringtones.offline.extra.AUTOPLAY", autoplay);
                sendBroadcast(intent);
                return true;
            }
        }
        // This check comes after the cache-hit branch, so a file already on disk is still reported
        // as ALREADY_IN_CACHE while caching is disabled.
        if (!CachePrefs.isEnabled()) {
            return false;
        }
        // QUEUED is set before the downloader starts. The DOWNLOADING and DOWNLOADED states come
        // later, from FileDownloaderReceiver.
        this.cache.setStatus(uri, CacheItem.CacheState.QUEUED);
        // Creates the cache directory, since the temp path handed to the downloader lies under it.
        new File(this.cache.getCacheDirPath()).mkdirs();
        String tempPath = this.cache.getTempPath(uri);
        // The item's file path becomes the temp path, so the TO_PATH that is sent is that temp
        // path.
        this.cache.setFilePath(uri, tempPath);
        Intent downloadIntent = new Intent(this, FileDownloader.class);
        downloadIntent.putExtra("com.dalridex.doraemon.ringtones.offline.extra.FROM_URI", uri);
        downloadIntent.putExtra("com.dalridex.doraemon.ringtones.offline.extra.TO_PATH", this.cache.getFilePath(uri));
        downloadIntent.putExtra("com.dalridex.doraemon.ringtones.offline.extra.ACCEPT_HEADER", "audio/*");
        downloadIntent.putExtra("com.dalridex.doraemon.ringtones.offline.extra.AUTOPLAY", autoplay);
        // The downloader always receives OVERWRITE false. The overwrite argument only decides
        // whether the cache-hit shortcut above is skipped.
        downloadIntent.putExtra("com.dalridex.doraemon.ringtones.offline.extra.OVERWRITE", false);
        ArrayList<String> unacceptableTypes = new ArrayList<>();
        unacceptableTypes.add("text/html");
        downloadIntent.putStringArrayListExtra("com.dalridex.doraemon.ringtones.offline.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
        startService(downloadIntent);
        return true;
    }

    /**
     * Sends a generic ERROR with an empty FILE and no ERROR_MESSAGE. It serves save and load
     * failures, and downloader errors that came without a message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.dalridex.doraemon.ringtones.offline.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.dalridex.doraemon.ringtones.offline.extra.FILE", "");
        sendBroadcast(intent);
    }

    /**
     * Sends ERROR for one item: the message in ERROR_MESSAGE and the item's URI in FILE.
     */
    final void broadcastError(String message, String uri) {
        Intent intent = new Intent();
        intent.setAction("com.dalridex.doraemon.ringtones.offline.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.dalridex.doraemon.ringtones.offline.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.dalridex.doraemon.ringtones.offline.extra.FILE", uri);
        sendBroadcast(intent);
    }

    /**
     * Sends the state as its enum name, so a receiver can turn it back with
     * CacheItem.CacheState.valueOf.
     */
    final void broadcastStatus(String uri, CacheItem.CacheState cacheState) {
        Intent intent = new Intent();
        intent.setAction("com.dalridex.doraemon.ringtones.offline.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.dalridex.doraemon.ringtones.offline.extra.STATUS", cacheState.name());
        intent.putExtra("com.dalridex.doraemon.ringtones.offline.extra.FILE", uri);
        sendBroadcast(intent);
    }

    @Override
    public final boolean contains(String uri) {
        return this.cache != null && this.cache.contains(uri);
    }

    @Override
    public final boolean isCached(String uri) {
        return this.cache != null && this.cache.isCached(uri);
    }

    @Override
    public final CacheItem.CacheState getStatus(String uri) {
        return this.cache == null ? CacheItem.CacheState.NONE : this.cache.getStatus(uri);
    }

    @Override
    public final String getFilePath(String uri) {
        return this.cache != null ? this.cache.getFilePath(uri) : "";
    }

    @Override
    public final String getFileNameFor(String uri) {
        return this.cache != null ? this.cache.getFileNameFor(uri) : "";
    }

    @Override
    public final String getTempPath(String uri) {
        return this.cache != null ? this.cache.getTempPath(uri) : "";
    }

    /**
     * Ignores a null or empty filename, a missing map, or a save already running for this
     * filename. The map travels as a parcelable extra, so cache must be an AudioCacheMap at this
     * point or the cast fails.
     */
    final void saveCache(String filename) {
        if (filename == null || filename.length() <= 0 || this.cache == null || filename.equals(this.savingFilename)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheSaver.class);
        intent.putExtra("com.dalridex.doraemon.ringtones.offline.extra.AUDIO_CACHE", (AudioCacheMap) this.cache);
        intent.putExtra("com.dalridex.doraemon.ringtones.offline.extra.FILENAME", filename);
        // The saving flag is set before the saver starts, so any load asked for from here until
        // the result arrives is deferred.
        this.saving = true;
        this.savingFilename = filename;
        startService(intent);
    }

    /**
     * Same guard as saveCache. Only one load per filename is tracked, and a newer load replaces
     * loadingFilename. While a save runs, the load waits in pendingFilename.
     */
    final void loadCache(String filename) {
        if (filename == null || filename.length() <= 0 || this.cache == null || filename.equals(this.loadingFilename)) {
            return;
        }
        if (this.saving) {
            this.pendingFilename = filename;
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.dalridex.doraemon.ringtones.offline.extra.FILENAME", filename);
        this.loading = true;
        this.loadingFilename = filename;
        startService(intent);
        // When the load just started is the pending one, pendingFilename is cleared so it is not
        // replayed after a later save.
        if (filename.equals(this.pendingFilename)) {
            this.pendingFilename = "";
        }
    }

    /**
     * Returns false when there is no map, the URI is empty, caching is disabled, or the item is
     * not cached. It returns true in every other case. When the item has no path, nothing is done.
     * When the file is already gone, the item is marked not downloaded and READY at once. When the
     * file exists, true only means the deletion has begun, and its outcome arrives later as a
     * DELETED or ERROR broadcast.
     */
    public final boolean deleteItem(final String uri) {
        if (this.cache == null || uri == null || uri.length() <= 0 || !CachePrefs.isEnabled()) {
            return false;
        }
        if (!this.cache.isCached(uri)) {
            return false;
        }
        String filePath = this.cache.getFilePath(uri);
        if (filePath == null || filePath.length() <= 0) {
            return true;
        }
        if (!new File(filePath).exists()) {
            this.cache.setDownloaded(uri, false);
            this.cache.setStatus(uri, CacheItem.CacheState.READY);
            return true;
        }
        // The deletion runs as an async task. The callback can fire after onDestroy, when the
        // cache field is null, so it marks the map it was started on.
        final CacheLoader cache = this.cache;
        new FileDeleteTask(new FileDeleteTask.Callback() {
            @Override
            public final void onDeleted(boolean deleted) {
                // On success the item stays in the map but is marked not downloaded and READY, and
                // DELETED carries the path that was removed.
                if (deleted) {
                    cache.setDownloaded(uri, false);
                    cache.setStatus(uri, CacheItem.CacheState.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.dalridex.doraemon.ringtones.offline.AudioCache.broadcast.DELETED");
                    intent.addCategory("android.intent.category.DEFAULT");
                    intent.putExtra("com.dalridex.doraemon.ringtones.offline.extra.FROM_URI", uri);
                    intent.putExtra("com.dalridex.doraemon.ringtones.offline.extra.TO_PATH", filePath);
                    AudioCacheService.this.sendBroadcast(intent);
                    return;
                }
                // On failure the message comes from the unable_to_delete_file string resource with
                // the path filled in, and it is sent with the URI.
                String message = AudioCacheService.this.getString(R.string.unable_to_delete_file, filePath);
                AudioCacheService.this.broadcastError(message, uri);
            }
        }).execute(filePath);
        return true;
    }

    /**
     * Saver and loader cancellations share this one action with only FILENAME set, so receivers
     * tell them apart by filename alone.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.dalridex.doraemon.ringtones.offline.AudioCache.broadcast.CANCELLED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.dalridex.doraemon.ringtones.offline.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true makes the system call onRebind, not onBind, when clients bind again after all
     * of them have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onCreate() {
        // Starts a fresh map when the field is null or still AudioCacheMap.EMPTY, so the listener
        // set below is never attached to EMPTY.
        if (this.cache == null || this.cache == AudioCacheMap.EMPTY) {
            this.cache = new AudioCacheMap();
        }
        // Forwards each status change of the map, first as a STATUS_CHANGE broadcast and then to
        // the outside listener. The LOADED branch installs the same forwarding again, because a
        // loaded map is a new object.
        this.cache.setListener(new CacheLoader.Listener() {
            @Override
            public final void onStatusChanged(String uri, CacheItem.CacheState cacheState) {
                AudioCacheService.this.broadcastStatus(uri, cacheState);
                if (AudioCacheService.this.listener != null) {
                    AudioCacheService.this.listener.onStatusChanged(uri, cacheState);
                }
            }
        });
        // Each receiver is registered only when its field is null, so a second onCreate on the
        // same instance does not register it twice.
        if (this.downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.dalridex.doraemon.ringtones.offline.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.dalridex.doraemon.ringtones.offline.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.dalridex.doraemon.ringtones.offline.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.dalridex.doraemon.ringtones.offline.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory("android.intent.category.DEFAULT");
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                registerLocalReceiver(this.downloaderReceiver, downloaderFilter);
            }
        }
        if (this.saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.dalridex.doraemon.ringtones.offline.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.dalridex.doraemon.ringtones.offline.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.dalridex.doraemon.ringtones.offline.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory("android.intent.category.DEFAULT");
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                // Registering the saver receiver also resets the save state, so a flag left over
                // from before cannot block loads.
                registerLocalReceiver(this.saverReceiver, saverFilter);
                this.saving = false;
                this.savingFilename = "";
            }
        }
        if (this.loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.dalridex.doraemon.ringtones.offline.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.dalridex.doraemon.ringtones.offline.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.dalridex.doraemon.ringtones.offline.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory("android.intent.category.DEFAULT");
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                registerLocalReceiver(this.loaderReceiver, loaderFilter);
                this.loading = false;
                this.loadingFilename = "";
            }
        }
    }

    /**
     * From API 33 on, the receiver is registered with RECEIVER_NOT_EXPORTED, so broadcasts from
     * other apps do not reach it. Older versions use the two-argument form.
     */
    private void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Receivers are removed first so no result callback can reach cache after it is cleared. The
     * save has to come before cache is set to null, because saveCache returns early when there is
     * no map.
     */
    @Override
    public void onDestroy() {
        if (this.downloaderReceiver != null) {
            unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.saving = false;
            this.savingFilename = "";
        }
        if (this.loaderReceiver != null) {
            unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loading = false;
            this.loadingFilename = "";
        }
        // Sends the map to be saved under the last loaded filename. If no load has ever finished,
        // loadedFilename is empty and nothing is saved.
        saveCache(this.loadedFilename);
        if (this.cache != null) {
            this.cache.setListener(null);
        }
        this.cache = null;
    }

    /**
     * Handles one action for each start. START exists only to start the service. SAVE_CACHE and
     * LOAD_CACHE fall back to the default cache filename when FILENAME is missing or empty.
     * START_NOT_STICKY means the system does not recreate the service after killing it unless new
     * intents are pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.dalridex.doraemon.ringtones.offline.AudioCache.action.START")) {
            // starting the service is all this action does
        } else if (action.equals("com.dalridex.doraemon.ringtones.offline.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.dalridex.doraemon.ringtones.offline.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                filename = "com.dalridex.doraemon.ringtones.offline_cache.dat";
            }
            saveCache(filename);
        } else if (action.equals("com.dalridex.doraemon.ringtones.offline.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.dalridex.doraemon.ringtones.offline.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                filename = "com.dalridex.doraemon.ringtones.offline_cache.dat";
            }
            loadCache(filename);
        } else if (!action.equals("com.dalridex.doraemon.ringtones.offline.AudioCache.action.SET_ITEM")) {
            if (action.equals("com.dalridex.doraemon.ringtones.offline.AudioCache.action.DOWNLOAD")) {
                String uri = intent.getStringExtra("com.dalridex.doraemon.ringtones.offline.extra.FROM_URI");
                boolean overwrite = intent.getBooleanExtra("com.dalridex.doraemon.ringtones.offline.extra.OVERWRITE", false);
                boolean autoplay = intent.getBooleanExtra("com.dalridex.doraemon.ringtones.offline.extra.AUTOPLAY", false);
                // The result of startDownload is dropped. A refused download sends no broadcast of
                // any kind.
                startDownload(uri, overwrite, autoplay);
            } else if (action.equals("com.dalridex.doraemon.ringtones.offline.AudioCache.action.DELETE")) {
                deleteItem(intent.getStringExtra("com.dalridex.doraemon.ringtones.offline.extra.FROM_URI"));
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Turns downloader broadcasts into item states and AudioCache broadcasts. URIs the current map
     * does not contain are ignored, for example items that were queued in a map a later load has
     * since replaced.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // DOWNLOADING is tested with its own if, so for that action the else-if chain below
            // matches nothing and does no more.
            if ("com.dalridex.doraemon.ringtones.offline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.dalridex.doraemon.ringtones.offline.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && AudioCacheService.this.cache.contains(uri)) {
                    String toPath = intent.getStringExtra("com.dalridex.doraemon.ringtones.offline.extra.TO_PATH");
                    AudioCacheService.this.cache.setStatus(uri, CacheItem.CacheState.DOWNLOADING);
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.dalridex.doraemon.ringtones.offline.AudioCache.broadcast.DOWNLOADING");
                    broadcast.addCategory("android.intent.category.DEFAULT");
                    broadcast.putExtra("com.dalridex.doraemon.ringtones.offline.extra.FROM_URI", uri);
                    broadcast.putExtra("com.dalridex.doraemon.ringtones.offline.extra.TO_PATH", toPath);
                    AudioCacheService.this.sendBroadcast(broadcast);
                }
            }
            // Marks the item downloaded before setting its status to DOWNLOADED. It forwards the
            // TO_PATH the downloader reported and the AUTOPLAY flag it sent back.
            if ("com.dalridex.doraemon.ringtones.offline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.dalridex.doraemon.ringtones.offline.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && AudioCacheService.this.cache.contains(uri)) {
                    String toPath = intent.getStringExtra("com.dalridex.doraemon.ringtones.offline.extra.TO_PATH");
                    AudioCacheService.this.cache.setDownloaded(uri, true);
                    AudioCacheService.this.cache.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
                    boolean autoplay = intent.getBooleanExtra("com.dalridex.doraemon.ringtones.offline.extra.AUTOPLAY", false);
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.dalridex.doraemon.ringtones.offline.AudioCache.broadcast.DOWNLOADED");
                    broadcast.addCategory("android.intent.category.DEFAULT");
                    broadcast.putExtra("com.dalridex.doraemon.ringtones.offline.extra.FROM_URI", uri);
                    broadcast.putExtra("com.dalridex.doraemon.ringtones.offline.extra.TO_PATH", toPath);
                    broadcast.putExtra("com.dalridex.doraemon.ringtones.offline.extra.AUTOPLAY", autoplay);
                    AudioCacheService.this.sendBroadcast(broadcast);
                }
            } else if ("com.dalridex.doraemon.ringtones.offline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.dalridex.doraemon.ringtones.offline.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && AudioCacheService.this.cache.contains(uri)) {
                    AudioCacheService.this.cache.setStatus(uri, CacheItem.CacheState.CANCELLED);
                }
            } else if ("com.dalridex.doraemon.ringtones.offline.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.dalridex.doraemon.ringtones.offline.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && AudioCacheService.this.cache.contains(uri)) {
                    AudioCacheService.this.cache.setStatus(uri, CacheItem.CacheState.ERROR);
                    String errorMessage = intent.getStringExtra("com.dalridex.doraemon.ringtones.offline.extra.ERROR_MESSAGE");
                    // A non-empty downloader message is forwarded in ERROR_MESSAGE, with the URI
                    // in FILE. Otherwise the generic empty error is sent.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        AudioCacheService.this.broadcastError(errorMessage, uri);
                        return;
                    }
                    AudioCacheService.this.broadcastError();
                }
            }
        }
    }

    /**
     * Each of SAVED, CANCELLED and ERROR for the current savingFilename sends its broadcast,
     * clears the save state and then replays any pending load. Results for other filenames are
     * ignored.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalridex.doraemon.ringtones.offline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.dalridex.doraemon.ringtones.offline.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.dalridex.doraemon.ringtones.offline.AudioCache.broadcast.SAVED");
                    broadcast.addCategory("android.intent.category.DEFAULT");
                    broadcast.putExtra("com.dalridex.doraemon.ringtones.offline.extra.FILENAME", filename);
                    AudioCacheService.this.sendBroadcast(broadcast);
                    // The save flag is cleared before the pending load is replayed, or loadCache
                    // would only defer the load again. For example, a load of "b.dat" that arrives
                    // while "a.dat" is saving sets pendingFilename to "b.dat". When SAVED for
                    // "a.dat" arrives, the flag is cleared and then loadCache("b.dat") starts the
                    // loader.
                    AudioCacheService.this.saving = false;
                    AudioCacheService.this.savingFilename = "";
                    if (AudioCacheService.this.pendingFilename != null && AudioCacheService.this.pendingFilename.length() > 0) {
                        AudioCacheService.this.loadCache(AudioCacheService.this.pendingFilename);
                        AudioCacheService.this.pendingFilename = "";
                    }
                }
            } else if ("com.dalridex.doraemon.ringtones.offline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.dalridex.doraemon.ringtones.offline.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.saving = false;
                    AudioCacheService.this.savingFilename = "";
                    if (AudioCacheService.this.pendingFilename != null && AudioCacheService.this.pendingFilename.length() > 0) {
                        AudioCacheService.this.loadCache(AudioCacheService.this.pendingFilename);
                        AudioCacheService.this.pendingFilename = "";
                    }
                }
            } else if ("com.dalridex.doraemon.ringtones.offline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.dalridex.doraemon.ringtones.offline.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.saving = false;
                    AudioCacheService.this.savingFilename = "";
                    if (AudioCacheService.this.pendingFilename != null && AudioCacheService.this.pendingFilename.length() > 0) {
                        AudioCacheService.this.loadCache(AudioCacheService.this.pendingFilename);
                        AudioCacheService.this.pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Takes loader results for the filename in loadingFilename only, and clears the load state for
     * each of its three actions.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalridex.doraemon.ringtones.offline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.dalridex.doraemon.ringtones.offline.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                    // Records the filename so onDestroy saves back to the file that was loaded.
                    AudioCacheService.this.loadedFilename = filename;
                    // The loaded map replaces the current one, so items and states set before it,
                    // such as queued downloads, are no longer seen, and downloader results for
                    // URIs missing from it are ignored.
                    AudioCacheService.this.cache = (AudioCacheMap) intent.getParcelableExtra("com.dalridex.doraemon.ringtones.offline.extra.AUDIO_CACHE");
                    if (filename.equals(AudioCacheService.this.pendingFilename)) {
                        AudioCacheService.this.pendingFilename = "";
                    }
                    // The new map needs its own forwarding listener, because the listener
                    // installed in onCreate stays on the old map.
                    AudioCacheService.this.cache.setListener(new CacheLoader.Listener() {
                        @Override
                        public final void onStatusChanged(String uri, CacheItem.CacheState cacheState) {
                            AudioCacheService.this.broadcastStatus(uri, cacheState);
                            if (AudioCacheService.this.listener != null) {
                                AudioCacheService.this.listener.onStatusChanged(uri, cacheState);
                            }
                        }
                    });
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.dalridex.doraemon.ringtones.offline.AudioCache.broadcast.LOADED");
                    broadcast.addCategory("android.intent.category.DEFAULT");
                    broadcast.putExtra("com.dalridex.doraemon.ringtones.offline.extra.FILENAME", filename);
                    AudioCacheService.this.sendBroadcast(broadcast);
                    AudioCacheService.this.loading = false;
                    AudioCacheService.this.loadingFilename = "";
                }
            } else if ("com.dalridex.doraemon.ringtones.offline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.dalridex.doraemon.ringtones.offline.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.loading = false;
                    AudioCacheService.this.loadingFilename = "";
                }
            } else if ("com.dalridex.doraemon.ringtones.offline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.dalridex.doraemon.ringtones.offline.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loading = false;
                    AudioCacheService.this.loadingFilename = "";
                }
            }
        }
    }
}
