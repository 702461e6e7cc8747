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
 * Service front for one CacheLoader, normally an AudioCacheMap. Every CacheLoader call is
 * forwarded to that map. Downloads, saves and loads run in separate services (FileDownloader,
 * AudioCacheSaver, AudioCacheLoader), and this class tracks their results through the broadcasts
 * it receives in the inner receivers.
 */
public class AudioCacheService extends Service implements CacheLoader {
    private boolean loading;
    private AudioCacheLoaderReceiver loaderReceiver;
    private String loadingFilename;
    private CacheLoader.Listener listener;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    String loadedFilename = "";
    private boolean saving;
    private String savingFilename;
    String pendingFilename = "";
    /**
     * onCreate swaps this for a fresh map if it is null or AudioCacheMap.EMPTY. onDestroy sets it
     * to null, and a LOADED broadcast replaces it with the parceled map.
     */
    CacheLoader cache = new AudioCacheMap();
    private final Handler handler = new Handler();

    @Override
    public final CacheItem getItem(String str) {
        // After onDestroy the cache is null, so this and the other delegating methods return
        // neutral defaults instead of throwing.
        return this.cache != null ? this.cache.getItem(str) : CacheItem.empty();
    }

    @Override
    public final String getCacheDirPath() {
        return this.cache != null ? this.cache.getCacheDirPath() : "";
    }

    @Override
    public final void setListener(CacheLoader.Listener listener) {
        this.listener = listener;
    }

    @Override
    public final void setIndex(String str, int i) {
        if (this.cache != null) {
            this.cache.setIndex(str, i);
        }
    }

    @Override
    public final void setStatusAt(String str, int i, CacheItem.CacheState cacheState) {
        if (this.cache != null) {
            this.cache.setStatusAt(str, i, cacheState);
        }
    }

    @Override
    public final void setStatus(String str, CacheItem.CacheState cacheState) {
        if (this.cache != null) {
            this.cache.setStatus(str, cacheState);
        }
    }

    @Override
    public final void setFilePath(String str, String str2) {
        if (this.cache != null) {
            this.cache.setFilePath(str, str2);
        }
    }

    @Override
    public final void setDownloaded(String str, boolean downloaded) {
        if (this.cache != null) {
            this.cache.setDownloaded(str, downloaded);
        }
    }

    /**
     * Returns true when a copy already exists or a download was queued. Returns false for a null
     * or empty URI, a null cache, or caching turned off.
     */
    public final boolean startDownload(String str, boolean overwrite, boolean autoplay) {
        if (this.cache == null || str == null || str.length() <= 0) {
            return false;
        }
        // A cached entry whose file is still on disk is reported as READY through
        // ALREADY_IN_CACHE, and no download starts. This path runs even when CachePrefs is
        // disabled.
        if (!overwrite && this.cache.isCached(str)) {
            String filePath = this.cache.getFilePath(str);
            if (new File(filePath).exists()) {
                this.cache.setStatus(str, CacheItem.CacheState.READY);
                Intent intent = new Intent();
                intent.setAction("com.dalridex.doraemon.ringtones.offline.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.dalridex.doraemon.ringtones.offline.extra.FROM_URI", str);
                intent.putExtra("com.dalridex.doraemon.ringtones.offline.extra.TO_PATH", filePath);
                intent.putExtra("com.dalridex.doraemon.ringtones.offline.extra.AUTOPLAY", autoplay);
                sendBroadcast(intent);
                return true;
            }
        }
        // The enabled check comes only after the existing-file check, so files already cached stay
        // playable while caching is turned off.
        if (!CachePrefs.isEnabled()) {
            return false;
        }
        // QUEUED is set first so listeners see the item before the downloader service reports
        // DOWNLOADING.
        this.cache.setStatus(str, CacheItem.CacheState.QUEUED);
        // The downloader writes into this directory, so it must exist before the service starts.
        new File(this.cache.getCacheDirPath()).mkdirs();
        String tempPath = this.cache.getTempPath(str);
        // The entry's path now points at the temp path. TO_PATH below is read back from the cache,
        // so the downloader and the cache agree on the same file.
        this.cache.setFilePath(str, tempPath);
        Intent intent2 = new Intent(this, FileDownloader.class);
        intent2.putExtra("com.dalridex.doraemon.ringtones.offline.extra.FROM_URI", str);
        intent2.putExtra("com.dalridex.doraemon.ringtones.offline.extra.TO_PATH", this.cache.getFilePath(str));
        intent2.putExtra("com.dalridex.doraemon.ringtones.offline.extra.ACCEPT_HEADER", "audio/*");
        intent2.putExtra("com.dalridex.doraemon.ringtones.offline.extra.AUTOPLAY", autoplay);
        // The overwrite argument only skips the cache check above. The downloader is always passed
        // false here.
        intent2.putExtra("com.dalridex.doraemon.ringtones.offline.extra.OVERWRITE", false);
        ArrayList<String> arrayList = new ArrayList<>();
        arrayList.add("text/html");
        // Responses typed text/html are listed as unacceptable, so the downloader can reject a web
        // page served in place of audio.
        intent2.putStringArrayListExtra("com.dalridex.doraemon.ringtones.offline.extra.UNACCEPTABLE_MIME_TYPES", arrayList);
        startService(intent2);
        return true;
    }

    /**
     * Sends the generic ERROR broadcast with an empty FILE extra. Receivers cannot tell from it
     * which item failed.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.dalridex.doraemon.ringtones.offline.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.dalridex.doraemon.ringtones.offline.extra.FILE", "");
        sendBroadcast(intent);
    }

    /**
     * Every status change on the cache ends up here through the listener installed in onCreate or
     * after a load. STATUS carries the enum name, so receivers must parse it with
     * CacheState.valueOf.
     */
    final void broadcastStatus(String str, CacheItem.CacheState cacheState) {
        Intent intent = new Intent();
        intent.setAction("com.dalridex.doraemon.ringtones.offline.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.dalridex.doraemon.ringtones.offline.extra.STATUS", cacheState.name());
        intent.putExtra("com.dalridex.doraemon.ringtones.offline.extra.FILE", str);
        sendBroadcast(intent);
    }

    @Override
    public final boolean contains(String str) {
        return this.cache != null && this.cache.contains(str);
    }

    @Override
    public final boolean isCached(String str) {
        return this.cache != null && this.cache.isCached(str);
    }

    @Override
    public final CacheItem.CacheState getStatus(String str) {
        return this.cache == null ? CacheItem.CacheState.NONE : this.cache.getStatus(str);
    }

    @Override
    public final String getFilePath(String str) {
        return this.cache != null ? this.cache.getFilePath(str) : "";
    }

    @Override
    public final String getFileNameFor(String str) {
        return this.cache != null ? this.cache.getFileNameFor(str) : "";
    }

    @Override
    public final String getTempPath(String str) {
        return this.cache != null ? this.cache.getTempPath(str) : "";
    }

    /**
     * Ignores empty names and a repeat request for the file already being saved. A save to a
     * different name starts even while another is running, and savingFilename then tracks only the
     * newest one.
     */
    final void saveCache(String str) {
        if (str == null || str.length() <= 0 || this.cache == null || str.equals(this.savingFilename)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheSaver.class);
        // The extra is put as AudioCacheMap, so this cast requires the cache to be that type.
        intent.putExtra("com.dalridex.doraemon.ringtones.offline.extra.AUDIO_CACHE", (AudioCacheMap) this.cache);
        intent.putExtra("com.dalridex.doraemon.ringtones.offline.extra.FILENAME", str);
        this.saving = true;
        this.savingFilename = str;
        startService(intent);
    }

    /**
     * Same guard as saveCache. Only one load per filename is tracked, and a newer load replaces
     * loadingFilename. While a save runs, the load waits in pendingFilename.
     */
    final void loadCache(String str) {
        if (str == null || str.length() <= 0 || this.cache == null || str.equals(this.loadingFilename)) {
            return;
        }
        if (this.saving) {
            this.pendingFilename = str;
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.dalridex.doraemon.ringtones.offline.extra.FILENAME", str);
        this.loading = true;
        this.loadingFilename = str;
        startService(intent);
        // A load that was waiting for this name has now started, so it is no longer pending.
        if (str.equals(this.pendingFilename)) {
            this.pendingFilename = "";
        }
    }

    /**
     * True means the request was accepted, not that the file is gone. The deletion result arrives
     * later as a DELETED or ERROR broadcast. An empty stored path returns true and changes
     * nothing.
     */
    public final boolean deleteItem(final String str) {
        if (this.cache == null || str == null || str.length() <= 0 || !CachePrefs.isEnabled()) {
            return false;
        }
        if (!this.cache.isCached(str)) {
            return false;
        }
        String filePath = this.cache.getFilePath(str);
        if (filePath == null || filePath.length() <= 0) {
            return true;
        }
        // The file is already missing, so only the cache entry is reset to not downloaded and
        // READY, and no broadcast is sent.
        if (!new File(filePath).exists()) {
            this.cache.setDownloaded(str, false);
            this.cache.setStatus(str, CacheItem.CacheState.READY);
            return true;
        }
        // The deletion runs as an async task. The callback can fire after onDestroy, when the
        // cache field is null, so it marks the map it was started on.
        final CacheLoader cache = this.cache;
        new FileDeleteTask(new FileDeleteTask.Callback() {
            @Override
            public final void onDeleted(boolean deleted) {
                Intent intent;
                Intent intent2;
                // On success the entry stays in the cache but is marked not downloaded, so a later
                // startDownload fetches it again.
                if (deleted) {
                    cache.setDownloaded(str, false);
                    cache.setStatus(str, CacheItem.CacheState.READY);
                    AudioCacheService audioCacheService = AudioCacheService.this;
                    String str2 = str;
                    String str3 = filePath;
                    intent2 = new Intent();
                    intent2.setAction("com.dalridex.doraemon.ringtones.offline.AudioCache.broadcast.DELETED");
                    intent2.addCategory("android.intent.category.DEFAULT");
                    intent2.putExtra("com.dalridex.doraemon.ringtones.offline.extra.FROM_URI", str2);
                    intent2.putExtra("com.dalridex.doraemon.ringtones.offline.extra.TO_PATH", str3);
                    audioCacheService.sendBroadcast(intent2);
                    return;
                }
                AudioCacheService audioCacheService2 = AudioCacheService.this;
                String str4 = str;
                // The error message names the path that could not be deleted. FILE carries the
                // URI.
                String string = AudioCacheService.this.getString(R.string.unable_to_delete_file, filePath);
                intent = new Intent();
                intent.setAction("com.dalridex.doraemon.ringtones.offline.AudioCache.broadcast.ERROR");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.dalridex.doraemon.ringtones.offline.extra.ERROR_MESSAGE", string);
                intent.putExtra("com.dalridex.doraemon.ringtones.offline.extra.FILE", str4);
                audioCacheService2.sendBroadcast(intent);
            }
        }).execute(filePath);
        return true;
    }

    final void broadcastCancelled(String str) {
        Intent intent = new Intent();
        intent.setAction("com.dalridex.doraemon.ringtones.offline.AudioCache.broadcast.CANCELLED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.dalridex.doraemon.ringtones.offline.extra.FILENAME", str);
        sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder wrapping this service, so clients call the methods above
        // directly.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when a client binds again after all
        // clients have unbound.
        return true;
    }

    @Override
    public void onCreate() {
        if (this.cache == null || this.cache == AudioCacheMap.EMPTY) {
            this.cache = new AudioCacheMap();
        }
        // Status changes are broadcast first, then passed to the client listener if one is set.
        // The LOADED handler attaches the same kind of listener to a newly loaded map.
        this.cache.setListener(new CacheLoader.Listener() {
            @Override
            public final void onStatusChanged(String str, CacheItem.CacheState cacheState) {
                AudioCacheService.this.broadcastStatus(str, cacheState);
                if (AudioCacheService.this.listener != null) {
                    AudioCacheService.this.listener.onStatusChanged(str, cacheState);
                }
            }
        });
        // Each receiver is registered only if its field is null, so a second onCreate on the same
        // instance does not register it twice.
        if (this.downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dalridex.doraemon.ringtones.offline.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.dalridex.doraemon.ringtones.offline.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.dalridex.doraemon.ringtones.offline.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.dalridex.doraemon.ringtones.offline.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                registerLocalReceiver(this.downloaderReceiver, intentFilter);
            }
        }
        if (this.saverReceiver == null) {
            IntentFilter intentFilter2 = new IntentFilter("com.dalridex.doraemon.ringtones.offline.AudioCacheSaver.broadcast.SAVED");
            intentFilter2.addAction("com.dalridex.doraemon.ringtones.offline.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter2.addAction("com.dalridex.doraemon.ringtones.offline.AudioCacheSaver.broadcast.ERROR");
            intentFilter2.addCategory("android.intent.category.DEFAULT");
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                registerLocalReceiver(this.saverReceiver, intentFilter2);
                // Save state is reset only when the receiver is first registered, because results
                // of a save started earlier would not reach this instance.
                this.saving = false;
                this.savingFilename = "";
            }
        }
        if (this.loaderReceiver == null) {
            IntentFilter intentFilter3 = new IntentFilter("com.dalridex.doraemon.ringtones.offline.AudioCacheLoader.broadcast.LOADED");
            intentFilter3.addAction("com.dalridex.doraemon.ringtones.offline.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter3.addAction("com.dalridex.doraemon.ringtones.offline.AudioCacheLoader.broadcast.ERROR");
            intentFilter3.addCategory("android.intent.category.DEFAULT");
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                registerLocalReceiver(this.loaderReceiver, intentFilter3);
                this.loading = false;
                this.loadingFilename = "";
            }
        }
    }

    /**
     * From Android 13 on, runtime receivers must state whether they are exported. NOT_EXPORTED
     * limits them to broadcasts from this app.
     */
    private void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered and their fields cleared, so onDestroy paired with onCreate
        // leaves none registered.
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
        // The final save runs after the saver receiver is gone, so this instance never sees its
        // SAVED result. If no cache was ever loaded, loadedFilename is empty and nothing is saved.
        saveCache(this.loadedFilename);
        if (this.cache != null) {
            // The listener is detached before the cache is dropped, so nothing from the old map
            // reaches a departing client.
            this.cache.setListener(null);
        }
        this.cache = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Assumes a non-null intent with an action. Every start sends one of the actions below.
        String action = intent.getAction();
        if (action.equals("com.dalridex.doraemon.ringtones.offline.AudioCache.action.START")) {
            // starting the service is all this action does
        } else if (action.equals("com.dalridex.doraemon.ringtones.offline.AudioCache.action.SAVE_CACHE")) {
            String stringExtra = intent.getStringExtra("com.dalridex.doraemon.ringtones.offline.extra.FILENAME");
            if (stringExtra == null || stringExtra.length() == 0) {
                // An empty or missing FILENAME falls back to the default cache file. LOAD_CACHE
                // uses the same name, so a default save and a default load target the same file.
                stringExtra = "com.dalridex.doraemon.ringtones.offline_cache.dat";
            }
            saveCache(stringExtra);
        } else if (action.equals("com.dalridex.doraemon.ringtones.offline.AudioCache.action.LOAD_CACHE")) {
            String stringExtra2 = intent.getStringExtra("com.dalridex.doraemon.ringtones.offline.extra.FILENAME");
            if (stringExtra2 == null || stringExtra2.length() == 0) {
                stringExtra2 = "com.dalridex.doraemon.ringtones.offline_cache.dat";
            }
            loadCache(stringExtra2);
        } else if (!action.equals("com.dalridex.doraemon.ringtones.offline.AudioCache.action.SET_ITEM")) {
            if (action.equals("com.dalridex.doraemon.ringtones.offline.AudioCache.action.DOWNLOAD")) {
                String stringExtra3 = intent.getStringExtra("com.dalridex.doraemon.ringtones.offline.extra.FROM_URI");
                boolean booleanExtra = intent.getBooleanExtra("com.dalridex.doraemon.ringtones.offline.extra.OVERWRITE", false);
                boolean booleanExtra2 = intent.getBooleanExtra("com.dalridex.doraemon.ringtones.offline.extra.AUTOPLAY", false);
                startDownload(stringExtra3, booleanExtra, booleanExtra2);
            } else if (action.equals("com.dalridex.doraemon.ringtones.offline.AudioCache.action.DELETE")) {
                String stringExtra4 = intent.getStringExtra("com.dalridex.doraemon.ringtones.offline.extra.FROM_URI");
                deleteItem(stringExtra4);
            }
        }
        // START_NOT_STICKY
        return 2;
    }

    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The DOWNLOADING check is not part of the else-if chain, but the actions are mutually
            // exclusive, so at most one branch runs.
            String action = intent.getAction();
            if ("com.dalridex.doraemon.ringtones.offline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String stringExtra = intent.getStringExtra("com.dalridex.doraemon.ringtones.offline.extra.FROM_URI");
                // Broadcasts for URIs not in the cache are ignored, for example items removed or a
                // map replaced by a load.
                if (stringExtra != null && stringExtra.length() > 0 && AudioCacheService.this.cache.contains(stringExtra)) {
                    String stringExtra2 = intent.getStringExtra("com.dalridex.doraemon.ringtones.offline.extra.TO_PATH");
                    AudioCacheService.this.cache.setStatus(stringExtra, CacheItem.CacheState.DOWNLOADING);
                    AudioCacheService audioCacheService = AudioCacheService.this;
                    Intent intent2 = new Intent();
                    intent2.setAction("com.dalridex.doraemon.ringtones.offline.AudioCache.broadcast.DOWNLOADING");
                    intent2.addCategory("android.intent.category.DEFAULT");
                    intent2.putExtra("com.dalridex.doraemon.ringtones.offline.extra.FROM_URI", stringExtra);
                    intent2.putExtra("com.dalridex.doraemon.ringtones.offline.extra.TO_PATH", stringExtra2);
                    audioCacheService.sendBroadcast(intent2);
                }
            }
            if ("com.dalridex.doraemon.ringtones.offline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String stringExtra3 = intent.getStringExtra("com.dalridex.doraemon.ringtones.offline.extra.FROM_URI");
                if (stringExtra3 != null && stringExtra3.length() > 0 && AudioCacheService.this.cache.contains(stringExtra3)) {
                    String stringExtra4 = intent.getStringExtra("com.dalridex.doraemon.ringtones.offline.extra.TO_PATH");
                    // The downloaded flag is set before the status, so a listener reacting to
                    // DOWNLOADED already sees it as true.
                    AudioCacheService.this.cache.setDownloaded(stringExtra3, true);
                    AudioCacheService.this.cache.setStatus(stringExtra3, CacheItem.CacheState.DOWNLOADED);
                    // AUTOPLAY is passed through from the downloader so the receiver of DOWNLOADED
                    // can start playback.
                    boolean booleanExtra = intent.getBooleanExtra("com.dalridex.doraemon.ringtones.offline.extra.AUTOPLAY", false);
                    AudioCacheService audioCacheService = AudioCacheService.this;
                    Intent intent3 = new Intent();
                    intent3.setAction("com.dalridex.doraemon.ringtones.offline.AudioCache.broadcast.DOWNLOADED");
                    intent3.addCategory("android.intent.category.DEFAULT");
                    intent3.putExtra("com.dalridex.doraemon.ringtones.offline.extra.FROM_URI", stringExtra3);
                    intent3.putExtra("com.dalridex.doraemon.ringtones.offline.extra.TO_PATH", stringExtra4);
                    intent3.putExtra("com.dalridex.doraemon.ringtones.offline.extra.AUTOPLAY", booleanExtra);
                    audioCacheService.sendBroadcast(intent3);
                }
            } else if ("com.dalridex.doraemon.ringtones.offline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String stringExtra5 = intent.getStringExtra("com.dalridex.doraemon.ringtones.offline.extra.FROM_URI");
                if (stringExtra5 != null && stringExtra5.length() > 0 && AudioCacheService.this.cache.contains(stringExtra5)) {
                    // A cancel only changes the status. The status broadcast is the only notice
                    // sent.
                    AudioCacheService.this.cache.setStatus(stringExtra5, CacheItem.CacheState.CANCELLED);
                }
            } else if ("com.dalridex.doraemon.ringtones.offline.FileDownloader.broadcast.ERROR".equals(action)) {
                String stringExtra6 = intent.getStringExtra("com.dalridex.doraemon.ringtones.offline.extra.FROM_URI");
                if (stringExtra6 != null && stringExtra6.length() > 0 && AudioCacheService.this.cache.contains(stringExtra6)) {
                    AudioCacheService.this.cache.setStatus(stringExtra6, CacheItem.CacheState.ERROR);
                    String stringExtra7 = intent.getStringExtra("com.dalridex.doraemon.ringtones.offline.extra.ERROR_MESSAGE");
                    // A non-empty downloader message is forwarded in ERROR_MESSAGE, with the URI
                    // in FILE. Otherwise the generic empty error is sent.
                    if (stringExtra7 != null && stringExtra7.length() > 0) {
                        AudioCacheService audioCacheService2 = AudioCacheService.this;
                        Intent intent4 = new Intent();
                        intent4.setAction("com.dalridex.doraemon.ringtones.offline.AudioCache.broadcast.ERROR");
                        intent4.addCategory("android.intent.category.DEFAULT");
                        intent4.putExtra("com.dalridex.doraemon.ringtones.offline.extra.ERROR_MESSAGE", stringExtra7);
                        intent4.putExtra("com.dalridex.doraemon.ringtones.offline.extra.FILE", stringExtra6);
                        audioCacheService2.sendBroadcast(intent4);
                        return;
                    }
                    AudioCacheService.this.broadcastError();
                }
            }
        }
    }

    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalridex.doraemon.ringtones.offline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String stringExtra = intent.getStringExtra("com.dalridex.doraemon.ringtones.offline.extra.FILENAME");
                // Results for a filename other than the one being saved are stale and are ignored.
                if (stringExtra != null && stringExtra.equals(AudioCacheService.this.savingFilename)) {
                    AudioCacheService audioCacheService = AudioCacheService.this;
                    Intent intent2 = new Intent();
                    intent2.setAction("com.dalridex.doraemon.ringtones.offline.AudioCache.broadcast.SAVED");
                    intent2.addCategory("android.intent.category.DEFAULT");
                    intent2.putExtra("com.dalridex.doraemon.ringtones.offline.extra.FILENAME", stringExtra);
                    audioCacheService.sendBroadcast(intent2);
                    AudioCacheService.this.saving = false;
                    AudioCacheService.this.savingFilename = "";
                    // A load requested while saving waits in pendingFilename and starts once the
                    // save finishes, whatever its outcome, so it cannot read a half-written file.
                    if (AudioCacheService.this.pendingFilename != null && AudioCacheService.this.pendingFilename.length() > 0) {
                        AudioCacheService.this.loadCache(AudioCacheService.this.pendingFilename);
                        AudioCacheService.this.pendingFilename = "";
                    }
                }
            } else if ("com.dalridex.doraemon.ringtones.offline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String stringExtra2 = intent.getStringExtra("com.dalridex.doraemon.ringtones.offline.extra.FILENAME");
                if (stringExtra2 != null && stringExtra2.equals(AudioCacheService.this.savingFilename)) {
                    AudioCacheService.this.broadcastCancelled(stringExtra2);
                    AudioCacheService.this.saving = false;
                    AudioCacheService.this.savingFilename = "";
                    if (AudioCacheService.this.pendingFilename != null && AudioCacheService.this.pendingFilename.length() > 0) {
                        AudioCacheService.this.loadCache(AudioCacheService.this.pendingFilename);
                        AudioCacheService.this.pendingFilename = "";
                    }
                }
            } else if ("com.dalridex.doraemon.ringtones.offline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String stringExtra3 = intent.getStringExtra("com.dalridex.doraemon.ringtones.offline.extra.FILENAME");
                if (stringExtra3 != null && stringExtra3.equals(AudioCacheService.this.savingFilename)) {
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

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalridex.doraemon.ringtones.offline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String stringExtra = intent.getStringExtra("com.dalridex.doraemon.ringtones.offline.extra.FILENAME");
                if (stringExtra != null && stringExtra.equals(AudioCacheService.this.loadingFilename)) {
                    AudioCacheService.this.loadedFilename = stringExtra;
                    // The whole map is replaced by the parceled copy. Items tracked before the
                    // load are dropped.
                    AudioCacheService.this.cache = (AudioCacheMap) intent.getParcelableExtra("com.dalridex.doraemon.ringtones.offline.extra.AUDIO_CACHE");
                    if (stringExtra.equals(AudioCacheService.this.pendingFilename)) {
                        AudioCacheService.this.pendingFilename = "";
                    }
                    // The listener is attached here so status changes on the loaded map are
                    // broadcast and reach the client.
                    AudioCacheService.this.cache.setListener(new CacheLoader.Listener() {
                        @Override
                        public final void onStatusChanged(String str, CacheItem.CacheState cacheState) {
                            AudioCacheService.this.broadcastStatus(str, cacheState);
                            if (AudioCacheService.this.listener != null) {
                                AudioCacheService.this.listener.onStatusChanged(str, cacheState);
                            }
                        }
                    });
                    AudioCacheService audioCacheService = AudioCacheService.this;
                    Intent intent2 = new Intent();
                    intent2.setAction("com.dalridex.doraemon.ringtones.offline.AudioCache.broadcast.LOADED");
                    intent2.addCategory("android.intent.category.DEFAULT");
                    intent2.putExtra("com.dalridex.doraemon.ringtones.offline.extra.FILENAME", stringExtra);
                    audioCacheService.sendBroadcast(intent2);
                    // Loading flags are cleared only after LOADED is sent, so a new loadCache for
                    // the same name during the broadcast is still ignored.
                    AudioCacheService.this.loading = false;
                    AudioCacheService.this.loadingFilename = "";
                }
            } else if ("com.dalridex.doraemon.ringtones.offline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String stringExtra2 = intent.getStringExtra("com.dalridex.doraemon.ringtones.offline.extra.FILENAME");
                if (stringExtra2 != null && stringExtra2.equals(AudioCacheService.this.loadingFilename)) {
                    // Cancel and error both leave the previous cache in place and only clear the
                    // loading state.
                    AudioCacheService.this.broadcastCancelled(stringExtra2);
                    AudioCacheService.this.loading = false;
                    AudioCacheService.this.loadingFilename = "";
                }
            } else if ("com.dalridex.doraemon.ringtones.offline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String stringExtra3 = intent.getStringExtra("com.dalridex.doraemon.ringtones.offline.extra.FILENAME");
                if (stringExtra3 != null && stringExtra3.equals(AudioCacheService.this.loadingFilename)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loading = false;
                    AudioCacheService.this.loadingFilename = "";
                }
            }
        }
    }
}
