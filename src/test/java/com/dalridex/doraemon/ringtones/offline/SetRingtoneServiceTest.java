/*
 * Runs the ringtone service on one intent per case and checks what it leaves: the last broadcast,
 * the file copied into the public folder for the sound type, the default sound URI and the toast
 * text. The path-based media store is installed before each test so the service's insert gets a
 * row URI back.
 */
package com.dalridex.doraemon.ringtones.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    private static final String NAME = "com.dalridex.doraemon.ringtones.offline.SetRingtoneService";

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void usePathMediaStore() {
        PathMediaStore.install();
    }

    /** Starts the service as the ringtone screen does and runs its work. */
    private Intent setSound(AudioItem item, int type) {
        // The extras carry the track, the asset folder its file is read from and the
        // RingtoneManager sound type.
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(NAME + ".AUDIO_ITEM", item)
                .putExtra(NAME + ".AUDIO_FOLDER", PlaylistManagerTest.KEY)
                .putExtra(NAME + ".RINGTONE_TYPE", type);
        // handleIntent does the work on the test thread; idling the main looper then runs whatever
        // it posted there before the results are read.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    /**
     * The uri is the file name inside the asset folder.
     */
    private static AudioItem track(String file, String title) {
        AudioItem.Builder builder = new AudioItem.Builder();
        builder.uri = file;
        builder.title = title;
        return builder.build();
    }

    @Test
    public void setsTheTrackAsEachKindOfSound() throws Exception {
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] names = {"ringtone", "notification sound", "alarm sound"};
        // The copy must be exactly as long as the asset, so a partial copy fails.
        long size = app.getAssets().openFd(PlaylistManagerTest.KEY + "/bell.wav").getLength();
        // The three arrays line up by index: sound type, public folder and the name used in the
        // toast.
        for (int i = 0; i < types.length; i++) {
            Intent result = setSound(track("bell.wav", "Bell"), types[i]);

            assertEquals(NAME + ".RINGTONE_SET", result.getAction());
            assertEquals(size, new File(Environment.getExternalStoragePublicDirectory(folders[i]), "bell.wav").length());
            // Rows of the installed store have this form: the external audio URI with an id
            // appended.
            assertTrue(RingtoneManager.getActualDefaultRingtoneUri(app, types[i]).toString().startsWith("content://media/external/audio/media/"));
            assertEquals("Bell is now your " + names[i], ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void aTrackThatCantBeReadIsAnErrorAndSetsNothing() {
        // A file that can't be read: the service reports ERROR and leaves the ringtone default
        // unset.
        Intent result = setSound(track("none.wav", "None"), RingtoneManager.TYPE_RINGTONE);

        assertEquals(NAME + ".ERROR", result.getAction());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        assertEquals("Unable to set the ringtone", ShadowToast.getTextOfLatestToast());
    }
}
