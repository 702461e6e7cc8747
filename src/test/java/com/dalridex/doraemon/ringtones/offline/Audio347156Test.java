/*
 * Each test starts from service instances created in joinTheServices and wired so that the
 * screen's binds reach them. Most tests then open the screen from the launcher and drive it
 * through clicks, menu items and context items. Work the screen hands to services piles up as
 * started intents, which runServices drains by hand, so service effects hold only after a
 * runServices call. Toasts, dialogs, broadcasts and started activities are read back through
 * Robolectric shadows. TRACK_MILLIS sets the duration of every shadowed media player, and the time
 * labels and seek bar reflect it.
 */
package com.dalridex.doraemon.ringtones.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.content.SharedPreferences;
import android.graphics.ColorFilter;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.Arrays;

/**
 * The ringtone screen's jobs, opened from the launcher, with its services run as the system
 * would: started intents are handed to them and binds reach them.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio347156Test {

    /**
     * Every data source the shadow player opens reports 3000 ms, so the total label reads "0:03"
     * and the seek bar max is 3000.
     */
    private static final int TRACK_MILLIS = 3000;

    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService audio;
    private AudioCacheService cache;
    private Audio347156_PlaylistManager manager;
    /** The screen binds with these; Robolectric lists them with the started intents. */
    private final Intent audioBind = new Intent("com.dalridex.doraemon.ringtones.offline.audio.action.START", null, app, AudioService.class);
    /**
     * Must match the screen's bind by filterEquals, or the shadow won't hand the screen this
     * cache's binder.
     */
    private final Intent cacheBind = new Intent(app, AudioCacheService.class);

    @Before
    public void joinTheServices() {
        PathMediaStore.install();
        // With storage mounted, the ringtone copy can reach the public sound folders.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        // Clears the playlist held statically from an earlier test, so each test starts with none
        // loaded.
        Audio347156_PlaylistManager.setCurrentPlaylist(null);
        // The services are created once here and reused by runServices, so state set on them
        // before opening, such as cache statuses, is what the screen sees.
        audio = Robolectric.buildService(AudioService.class).create().get();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        manager = Robolectric.buildIntentService(Audio347156_PlaylistManager.class).create().get();
        // A bind whose intent matches audioBind connects to this audio instance's binder, as the
        // system would return it.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(audioBind, new ComponentName(app, AudioService.class), audio.onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheBind, new ComponentName(app, AudioCacheService.class), cache.onBind(null));
    }

    /** Hands each started intent to its service, until none is left. */
    private void runServices() {
        // Idling first lets posted work and received broadcasts start their services before the
        // queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()) {
            String service = intent.getComponent().getClassName();
            // Bind intents sit in the same queue. They are skipped, since their services already
            // exist and are connected.
            if (intent.filterEquals(audioBind) || intent.filterEquals(cacheBind)) {
                continue;
            } else if (service.equals(Audio347156_PlaylistManager.class.getName())) {
                // Runs on the test thread, so the intent's work is finished before the next intent
                // is taken.
                manager.onHandleIntent(intent);
            } else if (service.equals(AudioService.class.getName())) {
                audio.onStartCommand(intent, 0, 1);
            } else if (service.equals(AudioCacheService.class.getName())) {
                cache.onStartCommand(intent, 0, 1);
            } else if (service.equals(SetRingtoneService.class.getName())) {
                // Each intent gets a new SetRingtoneService built with that intent.
                Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
            }
            // Idling after each intent delivers that service's broadcasts to the screen, which may
            // start further services that the loop then picks up.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private ActivityController<Audio347156> open() {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // The row to click is this screen's place in launcher_classes. The launcher shows
        // launcher_titles at the same positions.
        int position = Arrays.asList(launcher.getResources().getStringArray(R.array.launcher_classes)).indexOf(Audio347156.class.getName());
        LauncherActivityTest.screenList(launcher).performItemClick(null, position, position);
        // The click only records the intent. The screen is built from it, so it gets the same
        // extras a real launch would.
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Audio347156.class.getName(), started.getComponent().getClassName());
        // setup runs create, start, post-create, resume and visible.
        ActivityController<Audio347156> controller = Robolectric.buildActivity(Audio347156.class, started).setup();
        // Drains the playlist and cache work the screen started while opening.
        runServices();
        return controller;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static View row(Audio347156 screen, int position) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // findViewHolderForAdapterPosition gives null for a row that isn't laid out, so row only
        // serves rows on screen.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static final String MANAGER = "com.dalridex.doraemon.ringtones.offline.Audio347156.PlaylistManager.broadcast.";

    private boolean managerSent(String broadcast) {
        // getBroadcastIntents keeps every broadcast sent so far in the test, so this tells whether
        // one was ever sent, not just the latest.
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if (sent.getAction().equals(MANAGER + broadcast)) {
                return true;
            }
        }
        return false;
    }

    private MenuItem longPressItem(Audio347156 screen, int position, String title) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // Builds the menu a long press on the row would show. A null result means no item has that
        // title, which tests use to check that an option is left out.
        row(screen, position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(title)) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private static String sentText(Audio347156 screen) {
        // Takes the next started activity off the queue, so each call checks a new share.
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void opensWithTheTracksExpandedOnceThenLoadedAndGoesUp() {
        ActivityController<Audio347156> first = open();
        Audio347156 screen = first.get();
        RecyclerView list = screen.findViewById(R.id.recycler);
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Chime", text(row(screen, 0), R.id.title));
        assertEquals("A short beep", text(row(screen, 1), R.id.description));
        assertEquals("Ringtones", screen.getTitle().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
        // The first opening finds no saved list, then expands and saves it, all without a load.
        assertTrue(managerSent("PLAYLIST_NOT_LOADED") && managerSent("PLAYLIST_EXPANDED") && managerSent("PLAYLIST_SAVED"));
        assertFalse(managerSent("PLAYLIST_LOADED"));
        first.pause().stop().destroy();
        runServices();

        // With the list saved by the first screen, opening again loads it instead of expanding.
        Audio347156 again = open().get();
        assertTrue(managerSent("PLAYLIST_LOADED"));
        assertEquals("Bell", text(row(again, 2), R.id.title));
        // Up starts the parent screen, the launcher.
        shadowOf(again).clickMenuItem(android.R.id.home);
        assertEquals(LauncherActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void tappingATrackPlaysItAndPausingMakesTheTimeBlink() {
        Audio347156 screen = open().get();
        View root = screen.getWindow().getDecorView();
        row(screen, 1).performClick();
        runServices();

        assertTrue(audio.isPlaying());
        assertEquals("Beep", text(root, R.id.track_title));
        // 3000 ms formats as "0:03".
        assertEquals("0:03", text(root, R.id.time_total));
        assertEquals(TRACK_MILLIS, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals("Playing", text(row(screen, 1), R.id.state));
        // After 1.1 s of main-looper time the position label shows whole seconds, "0:01".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals("0:01", text(root, R.id.time_current));

        screen.findViewById(R.id.pause).performClick();
        runServices();
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals("Paused", text(row(screen, 1), R.id.state));
        View time = screen.findViewById(R.id.time_current);
        // The blink task runs every 500 ms, so two steps of that length find the label in
        // different visibility.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        int blink = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(blink != time.getVisibility());

        screen.findViewById(R.id.play).performClick();
        runServices();
        assertTrue(audio.isPlaying());
        // Resuming play leaves the time label shown, whichever blink phase it was in.
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    @Test
    public void nextPrevSeekAndStopReachTheService() {
        Audio347156 screen = open().get();
        View root = screen.getWindow().getDecorView();
        row(screen, 0).performClick();
        runServices();

        screen.findViewById(R.id.next).performClick();
        runServices();
        assertEquals("Beep", text(root, R.id.track_title));
        screen.findViewById(R.id.prev).performClick();
        runServices();
        assertEquals("Chime", text(root, R.id.track_title));

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // Calls the listener as a user drag would, with fromUser true, at 2000 ms, which is
        // "0:02".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2000, audio.getPosition());
        assertEquals("0:02", text(root, R.id.time_current));

        shadowOf(screen).clickMenuItem(R.id.stop);
        runServices();
        assertEquals(AudioService.PlaybackState.Stopped, audio.getPlaybackState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals("0:00", text(root, R.id.time_current));
    }

    @Test
    public void beforeTheListArrivesNextAndPrevSayThereIsNone() {
        // Built directly, without the launcher or runServices, so no playlist has reached the
        // screen.
        Audio347156 screen = Robolectric.buildActivity(Audio347156.class).setup().get();
        screen.findViewById(R.id.next).performClick();
        assertEquals("There is no playlist", ShadowToast.getTextOfLatestToast());
        // Cleared so that the second check can't be met by the first toast.
        ShadowToast.reset();
        screen.findViewById(R.id.prev).performClick();
        assertEquals("There is no playlist", ShadowToast.getTextOfLatestToast());
    }

    private SharedPreferences modes() {
        // Mode 0 is MODE_PRIVATE. The screen stores its modes under this name.
        return app.getSharedPreferences("com.dalridex.doraemon.ringtones.offline.AudioActivity", 0);
    }

    @Test
    public void shuffleAndRepeatIndicatorsAndMenusSetTheModes() {
        Audio347156 screen = open().get();
        ImageView shuffle = screen.findViewById(R.id.indicator_shuffle);
        // Kept to show that turning shuffle on changes the indicator's tint.
        ColorFilter off = shuffle.getColorFilter();

        shuffle.performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getPlaylist().shuffleMode);
        assertFalse(off.equals(shuffle.getColorFilter()));

        // Each tap moves repeat on one step: off, one track, all tracks, then off again.
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertEquals("OFF", modes().getString("REPEAT_MODE", null));

        // The menu items set the modes directly, without stepping through the cycle.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.getPlaylist().shuffleMode);
        Menu menu = shadowOf(screen).getOptionsMenu();
        // Called by hand so the menu's check marks are refreshed from the modes just set.
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void shareSendsTheCurrentTrackOrTheAppAndTheLongPressedTrack() {
        Audio347156 screen = open().get();
        shadowOf(screen).clickMenuItem(R.id.share);
        // Before any track is tapped, share names Chime, the first row.
        assertEquals("Listening to Chime chime.wav", sentText(screen));

        // The long-pressed row is shared whatever is current.
        screen.onContextItemSelected(longPressItem(screen, 2, "Share"));
        assertEquals("Listening to Bell bell.wav", sentText(screen));

        row(screen, 1).performClick();
        runServices();
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Beep beep.wav", sentText(screen));
    }

    @Test
    public void trackInfoShowsProgressThenTheTitleInTheTracksTagsAndSurvivesRotation() throws Exception {
        // As a device reads the file's tags; each asset is known by its place in the package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        // The asset's descriptor, offset and length form the key the screen's retriever will look
        // up, so the title tag is found.
        AssetFileDescriptor beep = app.getAssets().openFd(PlaylistManagerTest.KEY + "/beep.wav");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(beep.getFileDescriptor(), beep.getStartOffset(), beep.getLength()),
                MediaMetadataRetriever.METADATA_KEY_TITLE, "Beep tag");
        ActivityController<Audio347156> controller = open();
        Audio347156 screen = controller.get();
        screen.onContextItemSelected(longPressItem(screen, 1, "Track info"));
        // A progress dialog stands while the tags are read off the main thread.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);

        GalleryJobsTest.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        assertEquals("Beep tag", text(info, R.id.title_text));
        // Only a title tag was added, so the artist heading is hidden.
        assertEquals(View.GONE, info.findViewById(R.id.artist_heading).getVisibility());

        // The tag dialog must come back, still showing, on the recreated screen.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        View restored = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        assertEquals("Beep tag", text(restored, R.id.title_text));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    /** Whether the app may write system settings, as the user sets it on the settings screen. */
    private void writeSettings(int mode) {
        // Sets the WRITE_SETTINGS app-op for this app's uid, as the system settings toggle would.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    @Test
    public void setAsRingtoneAsksToWriteSettingsThenForStorageThenSetsIt() throws Exception {
        // Errored counts as not allowed, so choosing the option first asks the user to open the
        // settings screen.
        writeSettings(AppOpsManager.MODE_ERRORED);
        Audio347156 screen = open().get();
        screen.onContextItemSelected(longPressItem(screen, 2, "Set as ringtone"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.intent.getAction());

        // Allowed before the result arrives, so the screen's recheck passes and it moves on to the
        // storage permission.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        // Setting a ringtone asks with request code 1; the alarm case below asks with 3.
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        // Runs the SetRingtoneService the granted result started.
        runServices();

        assertEquals("Bell is now your ringtone", ShadowToast.getTextOfLatestToast());
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void afterTheRationaleARefusedPermissionSetsNothingAndWithoutPhoneServiceNoRingtoneIsOffered() {
        Audio347156 screen = open().get();
        // With a rationale due, the screen first shows a dialog whose positive button leads to the
        // request.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        screen.onContextItemSelected(longPressItem(screen, 0, "Set as alarm"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, shadowOf(screen).getLastRequestedPermission().requestCode);
        screen.onRequestPermissionsResult(3, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        // A denied request starts no service at all.
        assertNull(shadowOf(app).getNextStartedService());

        // Without phone service the ringtone option is left out, while notification sound is still
        // offered.
        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertNull(longPressItem(screen, 0, "Set as ringtone"));
        assertNotNull(longPressItem(screen, 0, "Set as notification sound"));
    }

    @Test
    public void refreshExpandsTheListAgainUnderASpinnerThatAnExpandErrorAlsoStops() {
        Audio347156 screen = open().get();
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // The refresh item shows a spinner as its action view while the list expands.
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        runServices();
        // The spinner is removed once the expand broadcasts have reached the screen.
        assertNull(refresh.getActionView());
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());

        shadowOf(screen).clickMenuItem(R.id.refresh);
        // An error broadcast whose status is ERROR_EXPANDING removes the spinner as well.
        screen.sendBroadcast(new Intent(MANAGER + "ERROR").putExtra("com.dalridex.doraemon.ringtones.offline.PlaylistManager.extra.STATUS", "ERROR_EXPANDING"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(refresh.getActionView());
    }

    @Test
    public void comingBackKeepsTheListAndModesAndRotationKeepsTheTitle() {
        ActivityController<Audio347156> controller = open();
        Audio347156 screen = controller.get();
        screen.findViewById(R.id.indicator_shuffle).performClick();
        // Stopping and coming back reloads the saved list instead of expanding it again.
        controller.pause().stop();
        runServices();
        controller.restart().start().resume();
        runServices();
        assertTrue(managerSent("PLAYLIST_LOADED"));
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getPlaylist().shuffleMode);

        row(screen, 2).performClick();
        runServices();
        // The recreated screen shows the current track's title again.
        controller.recreate();
        runServices();
        assertEquals("Bell", text(controller.get().getWindow().getDecorView(), R.id.track_title));
    }

    @Test
    public void goToCurrentTrackShowsItsToast() {
        Audio347156 screen = open().get();
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aLiveStreamIsNotSetAsASound() {
        Audio347156 screen = open().get();
        // A playlist whose only track is a stream, put in place of the loaded one and announced by
        // PLAYLIST_LOADED.
        Playlist.Builder radio = new Playlist.Builder(PlaylistManagerTest.KEY, null);
        radio.addTracks(new String[]{"http://127.0.0.1/radio"}, new String[]{"Radio"}, new String[]{""}, new String[]{"STREAM"});
        Audio347156_PlaylistManager.setCurrentPlaylist(radio.build());
        screen.sendBroadcast(new Intent(MANAGER + "PLAYLIST_LOADED"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        // Granted up front so choosing the option skips the permission request and reaches the
        // stream check.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        screen.onContextItemSelected(longPressItem(screen, 0, "Set as alarm"));
        assertEquals("A live stream can't be set as alarm sound", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void onceTheListAndCacheAreThereStalePlayingMarksStopAndMissingFilesAreDropped() throws Exception {
        // Set before opening: bell is marked playing though nothing plays, and chime is marked
        // downloaded with no file in the cache.
        cache.setStatus("bell.wav", CacheItem.CacheState.PLAYING);
        cache.setDownloaded("chime.wav", true);
        ActivityController<Audio347156> controller = open();
        // Waits until the screen, with the list and the cache both there, turns the stale playing
        // mark into stopped.
        GalleryJobsTest.idleUntil(() -> cache.getStatus("bell.wav") == CacheItem.CacheState.STOPPED);
        assertFalse(cache.getItem("chime.wav").downloaded);

        controller.pause().stop();
        // Stopping the screen leaves both its bound services unbound.
        assertEquals(2, shadowOf(app).getUnboundServiceConnections().size());
    }
}
