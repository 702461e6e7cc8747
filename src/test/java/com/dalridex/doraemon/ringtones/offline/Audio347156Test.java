package com.dalridex.doraemon.ringtones.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;

/**
 * The ringtone screen's jobs, opened from the launcher, with its services run as the system
 * would: started intents are handed to them and binds reach them.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio347156Test {

    private static final int TRACK_MILLIS = 3000;

    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService audio;
    private AudioCacheService cache;
    private Audio347156_PlaylistManager manager;
    /** The screen binds with these; Robolectric lists them with the started intents. */
    private final Intent audioBind = new Intent("com.dalridex.doraemon.ringtones.offline.audio.action.START", null, app, AudioService.class);
    private final Intent cacheBind = new Intent(app, AudioCacheService.class);

    @Before
    public void joinTheServices() {
        PathMediaStore.install();
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        Audio347156_PlaylistManager.setCurrentPlaylist(null);
        audio = Robolectric.buildService(AudioService.class).create().get();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        manager = Robolectric.buildIntentService(Audio347156_PlaylistManager.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(audioBind, new ComponentName(app, AudioService.class), audio.onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheBind, new ComponentName(app, AudioCacheService.class), cache.onBind(null));
    }

    /** Hands each started intent to its service, until none is left. */
    private void runServices() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()) {
            String service = intent.getComponent().getClassName();
            if (intent.filterEquals(audioBind) || intent.filterEquals(cacheBind)) {
                continue;
            } else if (service.equals(Audio347156_PlaylistManager.class.getName())) {
                manager.onHandleIntent(intent);
            } else if (service.equals(AudioService.class.getName())) {
                audio.onStartCommand(intent, 0, 1);
            } else if (service.equals(AudioCacheService.class.getName())) {
                cache.onStartCommand(intent, 0, 1);
            } else if (service.equals(SetRingtoneService.class.getName())) {
                Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private ActivityController<Audio347156> open() {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        int position = Arrays.asList(launcher.getResources().getStringArray(R.array.launcher_classes)).indexOf(Audio347156.class.getName());
        LauncherActivityTest.screenList(launcher).performItemClick(null, position, position);
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Audio347156.class.getName(), started.getComponent().getClassName());
        ActivityController<Audio347156> controller = Robolectric.buildActivity(Audio347156.class, started).setup();
        runServices();
        return controller;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static View row(Audio347156 screen, int position) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void opensWithTheTracksAndTheControls() {
        Audio347156 screen = open().get();
        RecyclerView list = screen.findViewById(R.id.recycler);
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Chime", text(row(screen, 0), R.id.title));
        assertEquals("A short beep", text(row(screen, 1), R.id.description));
        assertEquals("Ringtones", screen.getTitle().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }
}
