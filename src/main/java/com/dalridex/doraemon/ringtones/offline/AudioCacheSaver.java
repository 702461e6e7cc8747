/*
 * Runs on the IntentService worker thread: it writes the AUDIO_CACHE map from the intent into the
 * named private file in AudioCacheMap's layout, then broadcasts SAVED or ERROR with the file name.
 */
package com.dalridex.doraemon.ringtones.offline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Saves the audio cache's records to a private file of the app.
 */
public class AudioCacheSaver extends IntentService {

    private static final String EXTRA = "com.dalridex.doraemon.ringtones.offline.extra.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA + "FILENAME");
        AudioCacheMap cache = intent.getParcelableExtra(EXTRA + "AUDIO_CACHE");
        String result = "SAVED";
        // MODE_PRIVATE replaces any earlier file of that name; closing in try-with-resources
        // flushes the buffer, and a failure there also turns the result into ERROR.
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE)))) {
            cache.write(out);
        } catch (IOException e) {
            result = "ERROR";
        }
        sendBroadcast(new Intent("com.dalridex.doraemon.ringtones.offline.AudioCacheSaver.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA + "FILENAME", filename));
    }
}
