/*
 * Runs on the IntentService worker thread, one intent at a time. onHandleIntent reads the track,
 * its asset folder and the sound type from extras. It then copies the track into the public folder
 * for that type, registers the copy in the media store, and makes that row the system default. Any
 * IOException from the copy skips both later steps and ends in the error broadcast and a failure
 * toast instead. Toasts are posted to the main looper, so they show from the main thread rather
 * than the worker.
 */
package com.dalridex.doraemon.ringtones.offline;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes a track the default ringtone, notification sound or alarm: copies it into the public
 * folder of that kind of sound, adds it to the media store as one, and sets it through
 * RingtoneManager. Tells the result by a broadcast and a toast.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Prefix shared by the extra keys and the broadcast actions, such as NAME + ".AUDIO_ITEM" and
     * NAME + ".RINGTONE_SET". Senders and receivers must build the same strings.
     */
    private static final String NAME = "com.dalridex.doraemon.ringtones.offline.SetRingtoneService";

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(NAME + ".AUDIO_ITEM");
        String folder = intent.getStringExtra(NAME + ".AUDIO_FOLDER");
        // A missing type defaults to TYPE_RINGTONE. Any value other than alarm or notification
        // gets the ringtone label here and the ringtones folder in copyToSoundsFolder.
        int type = intent.getIntExtra(NAME + ".RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String soundName = getString(type == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound
                : type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound : R.string.ringtone);
        try {
            // The copy has to exist before addToMediaStore, because the media store row is looked
            // up and inserted by the copy's absolute path.
            File copy = copyToSoundsFolder(item, folder, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, addToMediaStore(copy, item, type));
            // Sent only after the default was written. A failed copy sends ".ERROR" instead, so a
            // listener hears exactly one of the two.
            sendBroadcast(new Intent(NAME + ".RINGTONE_SET").addCategory(Intent.CATEGORY_DEFAULT));
            toast(getString(R.string.sound_set, item.title, soundName));
        } catch (IOException e) {
            sendBroadcast(new Intent(NAME + ".ERROR").addCategory(Intent.CATEGORY_DEFAULT));
            toast(getString(R.string.unable_to_set_sound, soundName));
        }
    }

    /**
     * The file keeps the name AudioItem.nameOf gives the track's uri. FileOutputStream truncates
     * an existing file of that name, so setting the same track again overwrites the earlier copy.
     */
    private File copyToSoundsFolder(AudioItem item, String folder, int type) throws IOException {
        File target = new File(Environment.getExternalStoragePublicDirectory(
                type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                        : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                        : Environment.DIRECTORY_RINGTONES), AudioItem.nameOf(item.uri));
        // The result of mkdirs is ignored. If the folder can't be made, the FileOutputStream below
        // throws FileNotFoundException, which is an IOException and so reaches the error path in
        // onHandleIntent.
        target.getParentFile().mkdirs();
        // Asset tracks are opened under their folder: folder "tones" with uri "bell.wav" opens
        // "tones/bell.wav", while a null or empty folder opens the uri at the asset root. Other
        // tracks read the uri as a file path. Try-with-resources closes both streams even when the
        // copy fails part way.
        try (InputStream in = item.isAsset()
                ? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri)
                : new FileInputStream(item.uri);
             OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int read;
            // Writes only the count read, so a last chunk shorter than 8192 bytes isn't padded.
            // For example, a 10000-byte file is written as 8192 bytes and then 1808.
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
        return target;
    }

    /**
     * The media store row of the file, marked as the kind of sound; the file itself where the
     * media store gives no row.
     */
    private Uri addToMediaStore(File file, AudioItem item, int type) {
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.TITLE, item.title);
        // Exactly one of the three sound flags can be true, the one matching type. IS_MUSIC is
        // cleared so the copy is filed as a sound rather than a song.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);

        Uri row = null;
        // Looks up a row already holding this path, so setting the same track twice updates that
        // row instead of inserting a second one.
        try (Cursor existing = getContentResolver().query(table, new String[]{MediaStore.Audio.Media._ID},
                MediaStore.Audio.Media.DATA + "=?", new String[]{file.getAbsolutePath()}, null)) {
            if (existing != null && existing.moveToFirst()) {
                // Column 0 is the requested _ID. Appended to the table URI it gives the row's
                // content URI, e.g. ".../audio/media/42".
                row = Uri.withAppendedPath(table, existing.getString(0));
                getContentResolver().update(row, values, null, null);
            }
        }
        if (row == null) {
            // DATA is added only for the insert, since an updated row already has this path.
            values.put(MediaStore.Audio.Media.DATA, file.getAbsolutePath());
            row = getContentResolver().insert(table, values);
        }
        return row != null ? row : Uri.fromFile(file);
    }

    private void toast(final String message) {
        // Posted to the main looper's handler; message is final so the runnable can read it later.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(SetRingtoneService.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }
}
