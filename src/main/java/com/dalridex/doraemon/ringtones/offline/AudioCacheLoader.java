/*
 * Runs on the IntentService worker thread: it opens the named private file, decodes it with
 * AudioCacheMap.read and broadcasts the result. The reply always echoes FILENAME, so a receiver
 * can tell which file it answers.
 */
package com.dalridex.doraemon.ringtones.offline;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Loads the audio cache's records from a private file of the app and hands them on in the
 * LOADED broadcast.
 */
public class AudioCacheLoader extends IntentService {

    private static final String EXTRA = "com.dalridex.doraemon.ringtones.offline.extra.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA + "FILENAME");
        Intent result = new Intent().addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA + "FILENAME", filename);
        // A missing or unreadable file raises IOException, so the reply becomes ERROR with no
        // AUDIO_CACHE extra; try-with-resources closes the stream either way.
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)))) {
            result.setAction("com.dalridex.doraemon.ringtones.offline.AudioCacheLoader.broadcast.LOADED")
                    .putExtra(EXTRA + "AUDIO_CACHE", AudioCacheMap.read(in));
        } catch (IOException e) {
            result.setAction("com.dalridex.doraemon.ringtones.offline.AudioCacheLoader.broadcast.ERROR");
        }
        sendBroadcast(result);
    }
}
