package com.dalridex.doraemon.ringtones.offline;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Serves as the click listener for the player buttons and as the track click and context menu
 * listener for the list, because refreshList passes this activity to the PlaylistAdapter in all
 * three roles.
 */
public class Audio347156 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {

    /**
     * Context menu group ids. Each menu entry is added with the track position as its item id, so
     * onContextItemSelected reads the action from the group and the track from the id. The
     * ringtone, notification and alarm ids are also used as permission request codes in
     * saveToStorage and are matched again in onRequestPermissionsResult.
     */
    private static final int CONTEXT_MENU_SET_RINGTONE_GROUP_ID = 1;
    private static final int CONTEXT_MENU_SET_NOTIFICATION_SOUND_GROUP_ID = 2;
    private static final int CONTEXT_MENU_SET_ALARM_SOUND_GROUP_ID = 3;
    private static final int CONTEXT_MENU_SHARE_GROUP_ID = 4;
    private static final int CONTEXT_MENU_TRACK_INFO_GROUP_ID = 6;
    private static final int CONTEXT_MENU_PLAY_GROUP_ID = 11;
    private static final int CONTEXT_MENU_DOWNLOAD_GROUP_ID = 12;
    private static final int CONTEXT_MENU_STOP_DOWNLOAD_GROUP_ID = 13;
    private static final int CONTEXT_MENU_PLAY_TRACK_GROUP_ID = 14;
    private static final int CONTEXT_MENU_PLAY_TRACK_ALT_GROUP_ID = 15;
    private static final int CONTEXT_MENU_PAUSE_GROUP_ID = 16;
    private static final int CONTEXT_MENU_STOP_GROUP_ID = 17;
    private static final int CONTEXT_MENU_REWIND_GROUP_ID = 18;
    private static final int CONTEXT_MENU_DELETE_GROUP_ID = 19;
    /**
     * Ids passed to showDialog, onCreateDialog and onPrepareDialog for the track info dialog and
     * for the progress dialog shown while that info is fetched.
     */
    static final int TRACK_INFO_DIALOG_ID = 2;
    static final int TRACK_INFO_PROGRESS_DIALOG_ID = 3;
    /**
     * Request code for the system write-settings screen, checked in onActivityResult. It must
     * differ from the group ids 1 to 3 that serve as storage permission request codes.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS_PERMISSION = 50;
    /**
     * -1 means the theme color has not been read yet. onCreate fills it once from AppSettings, and
     * share texts pass it to getAppTitle when no track can be described.
     */
    int defaultColor = -1;
    private static boolean firstLaunch = true;
    /**
     * Static, so one helper is shared by every instance of this screen and answers
     * isParentReachable.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
    /**
     * When true, the list comes from the playlist manager: it is saved in onStop, reloaded or
     * expanded in onRestart, and kept across recreation under PlaylistIsExpandable.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to be played once both the list and the service are ready. onCreate clears
     * it, and refreshList or onServiceConnected clears it again after acting on it.
     */
    private boolean pendingPlayback;
    /**
     * Set to true when a configuration change retains state, and reset to false in onPause.
     */
    private boolean configRetained;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh spinner that was asked for before the options menu existed.
     * onCreateOptionsMenu starts it, and the value is saved across recreation.
     */
    private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true only for lists from
     * the playlist manager.
     */
    private boolean needRefreshAction;
    // Sound request (context menu group id) and track index waiting for a permission
    private int pendingType = -1;
    /**
     * -1 in both fields means no request is waiting. They are cleared on every cancel, refusal and
     * completion path.
     */
    private int pendingIndex = -1;
    /**
     * The list this screen shows and acts on. Manager broadcasts replace it, and
     * onServiceConnected swaps in the service's own instance when the two match, so both sides
     * then share one object.
     */
    private Playlist playlist;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Applies playback service broadcasts to the controls. Every action is ignored unless the
     * service's list matches this screen's, so playback started from another list never moves
     * these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.dalridex.doraemon.ringtones.offline.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.dalridex.doraemon.ringtones.offline.extra.STATE");
                intent.getIntExtra("com.dalridex.doraemon.ringtones.offline.extra.PLAYER_TYPE", 0);
                // The state extra must name a PlaybackState constant, because valueOf throws on
                // null or on any other text.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // A new track is being prepared: show its title, a solid time text, a zero bar
                    // and 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    // updateSeekBar re-reads duration and position and restarts the once-a-second
                    // progress updater.
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // While paused, the current time text blinks, as it also does when the service
                    // connects or a list loads in the paused state.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    // The title is cleared only when it is not already showing the no-track text,
                    // so that placeholder stays visible.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }
                // The whole list is redrawn so that the adapter's per-row state follows the new
                // playback state.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dalridex.doraemon.ringtones.offline.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position uses the same unit as the seek bar's maximum, which
                    // updateSeekBar sets from getDuration, so it can be written straight into the
                    // bar and formatted as time.
                    final int seekPosition = intent.getIntExtra("com.dalridex.doraemon.ringtones.offline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.dalridex.doraemon.ringtones.offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.dalridex.doraemon.ringtones.offline.extra.NOW_PLAYING_TEXT");
                // Missing or empty text falls back to the no-track string. With the service
                // stopped, any other text is blanked unless the title already shows that
                // placeholder.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.dalridex.doraemon.ringtones.offline.broadcast.TRACK_CHANGED".equals(action)) {
                // do nothing

            } else if ("com.dalridex.doraemon.ringtones.offline.broadcast.ERROR".equals(action)) {
                // Errors reuse the title line, and a broadcast without a message leaves the title
                // unchanged.
                final String errorMessage = intent.getStringExtra("com.dalridex.doraemon.ringtones.offline.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Registered in onStart and unregistered in onStop for the two SetRingtoneService result
     * actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.dalridex.doraemon.ringtones.offline.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.dalridex.doraemon.ringtones.offline.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Applies the playlist manager's results: a loaded or expanded list replaces the field, an
     * absent saved list triggers an expand, and an expand error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.dalridex.doraemon.ringtones.offline.Audio347156.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the field is replaced, because matches must compare the service's
                // list with the list the screen showed until now. The service is only synced when
                // it has no list or was playing this one.
                boolean syncWithService = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)) {
                        syncWithService = true;
                    }
                }
                // Read before the swap, so the new list takes the user's stored modes and not the
                // modes saved with the list.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager returns its result through this static holder, not through the
                // intent.
                final Playlist loadedPlaylist = Audio347156_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // applyPlaylist runs before refreshList, so the selected index already points
                    // at the service's current track when the adapter gets the list.
                    applyPlaylist(playlist);
                    refreshList();
                    refreshModes();
                    // Saved back at once, so the file also carries the current modes.
                    savePlaylist();
                    if (syncWithService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isCurrentPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.dalridex.doraemon.ringtones.offline.Audio347156.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so the list is rebuilt from resources. The expand
                // request also asks the manager to save afterwards.
                expandPlaylist();
            } else if ("com.dalridex.doraemon.ringtones.offline.Audio347156.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a loaded list except for the save, which the expand request
                // already asked for.
                boolean syncWithService = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)) {
                        syncWithService = true;
                    }
                }
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist loadedPlaylist = Audio347156_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(playlist);
                    refreshList();
                    refreshModes();
                    if (syncWithService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Runs whether or not a list arrived, so the spinner stops after every expand
                // result.
                stopRefreshAnimation();
            } else if ("com.dalridex.doraemon.ringtones.offline.Audio347156.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // do nothing

            } else if ("com.dalridex.doraemon.ringtones.offline.Audio347156.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String errorStatus = intent.getStringExtra("com.dalridex.doraemon.ringtones.offline.PlaylistManager.extra.STATUS");
                if (errorStatus != null) {
                    // The status extra must name a PlaylistStatus constant, because valueOf throws
                    // on any other text.
                    final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(errorStatus);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }
    private AudioCacheService cacheService;
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    /**
     * Reconciles the cache service's record for each track with the files on storage and with what
     * the playback service is doing. It runs at most once per start: startCacheSync creates it
     * only while the field is null, and onStop cancels it and clears the field.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Must be set before execute, because doInBackground reads the playlist and both services
         * through it.
         */
        Audio347156 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Becomes true on any record change, so that onPostExecute redraws the list only when
            // something changed.
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                final String state = Environment.getExternalStorageState();
                // When storage is neither mounted nor mounted read-only, no cached file can be
                // confirmed, so every downloaded flag below is cleared.
                final boolean ok = Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
                final boolean autoDownload = CachePrefs.isAutoDownload();
                if (activity.audioService != null) {
                    // Get current playing/paused track, if any
                    final boolean currentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem playingItem = null;
                    if (currentPlaylist) {
                        playingItem = activity.audioService.getCurrentItem();
                    } else {
                        playingItem = AudioItem.empty();
                    }
                    final int playlistSize = activity.playlist.size();
                    // Checks for cancellation on each pass, so that onStop can end a long loop
                    // early.
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.itemAt(i);
                        if (item == null) {
                            continue;
                        }
                        final String url = item.uri;
                        boolean sameName = false;
                        // Rows are matched to the service's track by comparing what
                        // AudioItem.nameOf gives for both uris, ignoring case. Any null uri leaves
                        // sameName false.
                        if (playingItem != null && item.uri != null && playingItem.uri != null) {
                            final String name1 = AudioItem.nameOf(item.uri);
                            final String name2 = AudioItem.nameOf(playingItem.uri);
                            sameName = name1.equalsIgnoreCase(name2);
                        }
                        // Drop missing files, start queued downloads and stop tracks that are not playing anymore
                        if (activity.cacheService.contains(url)) {
                            final CacheItem cacheItem = activity.cacheService.getItem(url);
                            // A row marked downloaded loses that mark when its file is gone or
                            // storage cannot be read.
                            if (cacheItem.downloaded && !(ok && activity.isCachedFile(url))) {
                                activity.cacheService.setDownloaded(url, false);
                                changed = true;
                            }
                            final CacheItem.CacheState cacheState = cacheItem.state;
                            // Queued rows start downloading only with auto-download on, and only
                            // for downloadable tracks that are not streams. The arguments are the
                            // same ones the Download menu entry uses.
                            if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable()) {
                                    if (!item.type.isStream()) {
                                        activity.cacheService.startDownload(
                                                item.uri, false, false);
                                    }
                                }
                            } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                // A row still marked playing or streaming that is not the
                                // service's track, or that belongs to a list the service is not
                                // playing, is set to STOPPED.
                                if (!currentPlaylist || !sameName) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // Change status of current playing/paused track
                        if (currentPlaylist && sameName) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // audioService == null
                    // For each cached item, check if file exists
                    final int playlistSize = activity.playlist.size();
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.itemAt(i);
                        if (item == null) {
                            continue;
                        }
                        final String url = item.uri;
                        if (activity.cacheService.contains(url)) {
                            final CacheItem cacheItem = activity.cacheService.getItem(url);
                            if (cacheItem.downloaded && !(ok && activity.isCachedFile(url))) {
                                activity.cacheService.setDownloaded(url, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            // Boxed as a Boolean, which onPostExecute casts back.
            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            final Boolean changedResult = (Boolean)result;
            // A cancelled task skips the redraw, because onStop may already have left the screen.
            if (!isCancelled() && changedResult && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
    /**
     * Null means no sync has run since the last onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /** Starts the cache sync once per start of the screen, when both the list and the cache service are there. */
    private void startCacheSync() {
        // Called both when the cache service connects and from refreshList. Whichever comes second
        // starts the task, since it needs both the list and the cache service.
        if (cacheSyncTask == null && playlist != null && cacheService != null) {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }
    private boolean cacheBound;
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog. It is saved in onSaveInstanceState, reset to 0 for
     * new info, and applied when the description is shown.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by the track info dialog. setTrackInfo fills them, and they are saved across
     * recreation so the dialog can be rebuilt.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The metadata lookup in progress. It is cancelled in onDestroy, in cancelFallbackTrackInfo
     * and when the progress dialog is cancelled.
     */
    InfoTask infoTask;
    /**
     * The track whose info is being fetched. Callbacks compare it by identity with their own item,
     * so clearing or replacing it makes a late result show only an error toast. It is saved as
     * GettingTrackInfo.
     */
    AudioItem infoItem;
    /**
     * True while the info dialog is meant to be visible. OK and cancel clear it, and onCreate
     * restores it to decide how old a loaded list may be.
     */
    boolean showingTrackInfo;
    /**
     * Builds "audio_event" by lowercasing "Audio" and appending "_event".
     */
    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * The binding flag is set before bindService, so onStart does not bind twice while a
     * connection is still on its way. onStop unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    /**
     * Last text put in the title. It is compared against the no-track string and restored after
     * recreation.
     */
    private String statusText;

    private int toolbarColor;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheLoader pendingCacheLoad;

    /**
     * Switches for the ringtone, notification, alarm and share context menu entries and for the
     * share action in the toolbar. Each entry is both hidden and refused when its switch is off.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * A single toast is reused, so a new message replaces the one showing instead of queuing
     * behind it.
     */
    private Toast toast = null;
    /**
     * Colors of active and inactive controls. applyColorTheme sets both, and the shuffle and
     * repeat indicators pick between them.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * Display rotation read in onCreate.
     */
    private int lastRotation = -1;

    /**
     * The view is looked up lazily and cached. playTrack and onStop reset the cache to null, and
     * updateSeekBar treats a null view as "title not set yet".
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Selects the track locally and then, with a service present, gives the service this list and
     * a play intent for the index. With no service or no item at that position nothing is started.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        // The item is checked in the adapter's list, which normally is the same object as the
        // field.
        final PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
        final AudioItem item = playlistAdapter != null
                ? (playlistAdapter.playlist != null ? playlistAdapter.playlist.itemAt(position) : null) : null;
        if (item == null) {

        } else if (audioService != null) {
            // The service gets the list before the play intent, so that TRACK_INDEX is taken
            // against this list.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoStart(false);
            // Start the service
            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dalridex.doraemon.ringtones.offline.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the cached title view makes the next updateSeekBar take the title from the
            // service.
            titleView = null;
            // The first play also binds, so the service's state reaches this screen. When already
            // bound, the bar is refreshed at once.
            if (!serviceBound) {
                serviceBinding = true;
                this.bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }
    /**
     * On connect, keeps the service reference and pairs the lists. An empty service receives this
     * list, and a matching one replaces the field, so both sides work on the same object.
     */
    private ServiceConnection playbackConnection = new ServiceConnection(){
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            final ServiceBinder binder = (ServiceBinder)service;
            // The binder holds the service in serviceRef, which is read once per connection.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                // Autostart is turned off so that handing over the list does not start playback by
                // itself.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.matches(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    // The adapter must see the swapped object too, or its rows would show the old
                    // list's index and state.
                    final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A playback request that waited for the service is served here with the first
                // track.
                if (pendingPlayback) {
                    playTrack(0);
                    pendingPlayback = false;
                }
            }
            refreshModes();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    /**
     * On connect, makes sure the cache service works on this screen's cache file and then starts
     * the cache sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection(){
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            final ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;
            if ("Audio347156_cache.dat".length() > 0) {
                // No file loaded yet: load this screen's file. Another screen's file loaded: save
                // that file first and park this name in pendingFilename. Same file: clear
                // pendingFilename.
                if (cacheService.loadedFilename == null || cacheService.loadedFilename.length() == 0) {
                    cacheService.loadCache("Audio347156_cache.dat");
                } else if (!"Audio347156_cache.dat".equals(cacheService.loadedFilename)) {
                    cacheService.pendingFilename = "Audio347156_cache.dat";
                    cacheService.saveCache(cacheService.loadedFilename);
                } else {
                    cacheService.pendingFilename = "";
                }
            }
            startCacheSync();
        }
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingCacheLoad = null;
        }
    };
    /**
     * Each run flips the current time text between visible and invisible and toggles blinkVisible,
     * so successive runs alternate. stopBlinking ends this and leaves the text visible.
     */
    private BlinkHandler blinker = new BlinkHandler(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    /**
     * Writes the service position to the bar and time text, then reposts itself after 1000 ms only
     * while the service is playing. A pause or stop therefore ends the loop on its next run.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                final int pos = audioService.getPosition();
                // -1 stands for "no position". The bar is given -1, which ProgressBar clamps to
                // its minimum, and the time text shows 0:00.
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                } else {
                    seekBar.setProgress(pos);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio347156_activity_title);
    }
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    /**
     * Decided by the shared static helper, using "material" as its second argument.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * True whenever the service holds a list matching this screen's, whatever the playback state.
     * Most UI updates and commands check this first.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }
    private void startBlinking() {
        if (blinker != null) {
            final BlinkHandler blinkHandler = blinker;
            // The running flag keeps repeated pause events from posting the task more than once.
            if (!blinkHandler.running) {
                blinkHandler.handler.postDelayed(blinkHandler.task, blinkHandler.interval);
                blinkHandler.running = true;
            }
        }
    }
    private void stopBlinking() {
        // Without a current time view nothing is done, not even clearing the running flag.
        if (blinker != null && currentTimeView != null) {
            final BlinkHandler blinkHandler = blinker;
            blinkHandler.handler.removeCallbacks(blinkHandler.task);
            blinkHandler.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }
    /**
     * Looks up the bar again on every call, because onStop drops the cached reference. The bar is
     * enabled and filled from the service only while this list is the service's, and disabled
     * otherwise.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The maximum is the duration, and positions from broadcasts and the updater
                    // use the same unit.
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    String currentTime = "";
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        currentTime = TimeFormatter.format(pos);
                    } else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTime(currentTime);
                    String totalTime = "";
                    int dur = audioService.getDuration();
                    // -1 means unknown duration and shows 0:00. For example, with a duration of
                    // 90000 and a position of -1 the bar max becomes 90000, progress 0 and both
                    // texts come from TimeFormatter or 0:00.
                    if (dur != -1) {
                        totalTime = TimeFormatter.format(dur);
                    } else {
                        totalTime = "0:00";
                    }
                    setTotalTime(totalTime);
                    // Starts the once-a-second updater. A paused service gets no updates until
                    // playing resumes.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener replaces the old one on each call. User drags seek the service
                // only while this list is playing, but the time text follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {

                    }
                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }
    private void refreshModes() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }
    /**
     * A request to show "playing" drops to "not playing" when the service is busy with another
     * list. Exactly one of the play and pause buttons is visible afterwards.
     */
    private void updatePlayPauseButtons(boolean playing) {
        if (playing) {
            playing = isCurrentPlaylistPlaying();
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    /**
     * The menu item may not exist yet, for example during onCreate. progressPending then keeps the
     * request until onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        progressPending = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, new android.widget.ProgressBar(this));
            progressPending = false;
        }
    }
    /**
     * Clears the pending flag too, so the spinner is not restarted when the menu is rebuilt.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressPending = false;
    }
    /**
     * Before API 23 there is no runtime write-settings check, so access is assumed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }
    private Playlist.ShuffleMode getShuffleMode() {
        // Reads the mode stored under PLAYLIST_MODE, defaulting to SEQUENTIAL. The stored text
        // must name a ShuffleMode constant, because valueOf throws on anything else.
        final SharedPreferences prefs = getSharedPreferences("com.dalridex.doraemon.ringtones.offline.AudioActivity", MODE_PRIVATE);
        Playlist.ShuffleMode mode = prefs != null ?
              Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }
    private Playlist.RepeatMode getRepeatMode() {
        // Reads the mode stored under REPEAT_MODE, defaulting to OFF. The stored text must name a
        // RepeatMode constant, because valueOf throws on anything else.
        final SharedPreferences prefs = getSharedPreferences("com.dalridex.doraemon.ringtones.offline.AudioActivity", MODE_PRIVATE);
        Playlist.RepeatMode mode = prefs != null ?
                Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            // Stores the first fully visible row. An empty or unlaid list gives NO_POSITION, which
            // is stored as 0. refreshList scrolls back to this index through listIndex.
            int lastVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (lastVisibleIndex == RecyclerView.NO_POSITION) {
                lastVisibleIndex = 0;
            }
            final SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", lastVisibleIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.currentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns or the refresh expand starts.
                    editor.commit();
                }
            }
        }
    }
    private boolean hasPhoneService() {
        final TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // A missing manager counts as having phone service. Only devices that report
        // PHONE_TYPE_NONE lose the ringtone entry and are refused ringtones.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    private boolean isCachedFile(String uri) {
        // False for an empty or null uri or without the cache service. Otherwise true only when
        // the cache service's file path for the uri exists.
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getFilePath(uri)).exists();
    }
    /**
     * Applies the mode to this list and to the service's list, persists it and optionally shows a
     * toast. Menu choices pass null and get no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        final Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service list copies this list's shuffled order when it is empty or has the
                // same size. For example, with 12 items on each side, both play the same 12-entry
                // order. With sizes that differ it shuffles by itself.
                boolean sameOrder = false;
                if (playlist != null && playlist.shuffleOrder != null) {
                    if (servicePlaylist.items == null || servicePlaylist.items.size() == 0) {
                        sameOrder = true;
                    } else if (playlist.shuffleOrder.size() == servicePlaylist.items.size()) {
                        sameOrder = true;
                    }
                    if (sameOrder) {
                        // A new ArrayList, so later changes to one order do not alter the other.
                        servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                    }
                }

                if (!sameOrder) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        final SharedPreferences prefs = getSharedPreferences("com.dalridex.doraemon.ringtones.offline.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }
    /**
     * SEQUENTIAL and any unknown mode show the shuffle icon in the secondary color. SHUFFLE only
     * recolors the current icon with the primary color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        final ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffle.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    /**
     * Sets the mode on the service and the list, updates the indicator, persists the mode and
     * shows the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        final SharedPreferences prefs = getSharedPreferences("com.dalridex.doraemon.ringtones.offline.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        final ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            // OFF shows the plain icon in the secondary color, ONE_TRACK shows the repeat-one icon
            // and ALL_TRACKS the plain icon, both in the primary color.
            switch (mode) {
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
                    repeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    private void showToast(String message) {
        // Empty or null messages are ignored. Otherwise the single reused toast gets the new text.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }
    /**
     * -1 asks for the primary text color of the toolbar theme; any other value is used as given.
     * The secondary color is derived from the primary one when a toolbar theme exists, and equals
     * it otherwise. onCreate passes -1 and onToolbarSwatchReady the swatch's text color.
     */
    private void applyColorTheme(int color) {
        if (color == -1) {
            final int themeId = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
            // Without a toolbar theme, a -1 call leaves primaryColor at its previous value.
            if (themeId != 0) {
                color = ThemeAttrs.getPrimaryTextColor(ThemeAttrs.getThemedContext(this, themeId));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }
        secondaryColor = primaryColor;
        final int toolbarTheme = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeAttrs.getSecondaryTextColor(ThemeAttrs.getThemedContext(this, toolbarTheme), primaryColor);
        }
        final ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }
        final TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(primaryColor);
        }
        final ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(primaryColor);
        }
    }
    /**
     * Maps a RingtoneManager type to its display name for error toasts. Any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int id = 0;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(id);
    }
    /**
     * Builds share text: title, then album, artist and year in parentheses, then the uri, all
     * wrapped in the listening_to string. For example, title "Song", no album, artist "A", year
     * "1999" and a uri gives "Song (A, 1999) " followed by the uri.
     */
    private String describeTrack(AudioItem item) {
        String desc = "";
        if (item != null && item.title != null && item.title.length() > 0) {
            desc = item.title;
            final String album = item.album;
            final String artist = item.artist;
            final String year = item.year;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            // If track info exists, append it to track description
            if (hasAlbum || hasArtist || hasYear) {
                desc += " (";
                if (hasAlbum) {
                    desc += album;
                    if (hasArtist) {
                        desc += ", " + artist;
                    }
                    if (hasYear) {
                        desc += ", " + year;
                    }
                } else {
                    if (!hasArtist) {
                        if (hasYear) {
                            desc += year;
                        }
                    } else {
                        desc += artist;
                        if (hasYear) {
                            desc += ", " + year;
                        }
                    }
                }
                desc += ")";
            }
            // The uri is appended only when hasUri allows it, after a space when text is already
            // present.
            if (item.hasUri()) {
                if (desc.length() > 0) {
                    desc += " ";
                }
                desc += item.uri;
            }
        } else {
            // Without a title, the uri stands alone. With neither, an empty string goes into the
            // listening_to format.
            if (item != null && item.uri != null && item.uri.length() > 0) {
                desc = item.uri;
            }
        }
        return getString(R.string.listening_to, desc);
    }
    /**
     * Storage permission step for setting a system sound. The group id serves as the request code,
     * so onRequestPermissionsResult knows which sound type was asked for. With the permission
     * already granted the sound is set at once and the pending request is cleared.
     */
    private void saveToStorage(int type, int index) {
        pendingType = type;
        pendingIndex = index;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the platform says a rationale is due, the user first confirms in a dialog. OK
            // requests the permission, while Cancel, any other button or dismissing the dialog
            // drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingType is still the type given to saveToStorage here,
                                // because only the cancel paths reset it.
                                ActivityCompat.requestPermissions(Audio347156.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            switch (type) {
                case CONTEXT_MENU_SET_RINGTONE_GROUP_ID:
                    setSystemSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case CONTEXT_MENU_SET_NOTIFICATION_SOUND_GROUP_ID:
                    setSystemSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case CONTEXT_MENU_SET_ALARM_SOUND_GROUP_ID:
                    setSystemSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingType = -1;
            pendingIndex = -1;
        }
    }
    /**
     * Write-settings step. After confirmation, the system settings screen for this package opens,
     * and onActivityResult continues with the storage step when access was granted.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        pendingType = type;
        pendingIndex = index;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.dalridex.doraemon.ringtones.offline"));
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS_PERMISSION);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }
    /**
     * Both buttons share one listener, which tells them apart by the which argument. Dismissal
     * goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }
    /**
     * Checks, in this order, that storage is mounted, that a list exists, that the index holds an
     * item, that the item is not a stream, and that a ringtone has phone service. The first
     * failure shows a toast and stops. Otherwise SetRingtoneService gets the item, the list's
     * folder and the type.
     */
    private void setSystemSound(int index, int type) {
        final String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            final AudioItem item = playlist.isValidIndex(index) ? playlist.itemAt(index) : null;
            if (item == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else if (item.type.isStream()) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                        getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            } else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            } else {
                final Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.dalridex.doraemon.ringtones.offline.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.dalridex.doraemon.ringtones.offline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.dalridex.doraemon.ringtones.offline.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }
    /**
     * True for a non-null url that differs from lastBadHtml. Stream lookups run only then, and
     * otherwise the info dialog opens with empty stream info.
     */
    private boolean isNewBadHtml(String url) {
        return (url != null && !url.equals(lastBadHtml));
    }

    private void setTrackInfo(AudioItem item, StreamInfo info) {
        // Only real stream info adds the stream name under the title, after two line breaks, plus
        // status, listener counts and bitrate. Anything else keeps the item title alone and an
        // empty stream section.
        if (info != null && info != StreamInfo.empty()) {
            final String lineSep = System.getProperty("line.separator");
            trackInfoTitle = info.getName().length() > 0 ? item.title + lineSep + lineSep + info.getName() : item.title;
            // A non-zero status counts as online.
            trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            trackInfoShoutcast += lineSep + getString(R.string.metadata_current_listeners,
                    info.currentListeners,
                    info.uniqueListeners);
            trackInfoShoutcast += lineSep + getString(R.string.metadata_peak_listeners,
                    info.peakListeners);
            trackInfoShoutcast += lineSep + getString(R.string.metadata_max_listeners,
                    info.maxListeners);
            trackInfoShoutcast += lineSep + getString(R.string.metadata_bitrate,
                    info.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are always reset, so onPrepareDialog hides those sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Set on the main thread from partial HTML callbacks, and saved across recreation under
     * LastBad7Html.
     */
    volatile String lastBadHtml;

    /** Stops a track info lookup still under way, so its late result shows nothing. */
    void cancelFallbackTrackInfo() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        infoItem = null;
    }

    /** Plays on when this screen's list is paused. */
    void resumePlayback() {
        // The first check ensures audioService is not null before isPaused is called.
        if (isCurrentPlaylistPlaying() && audioService.isPaused()) {
            startService(new Intent(audioService.getPlayAction(), null, this, audioService.getClass()));
        }
    }

    /** New track info is shown from its top, as showTrackInfo does. */
    void updateTrackInfo() {
        trackInfoScrollY = 0;
    }

    /**
     * A null result passes null track info to the callback.
     */
    void trackInfoDownloadResult(AudioItem item, DownloadResult result) {
        new TrackInfoCallbackImpl(this, item).onTrackInfo(result != null ? result.trackInfo : null);
    }

    /**
     * Ends a lookup. The task fields are cleared at once, and the dialog work is posted to the
     * main thread so it runs after the current callback. The progress dialog is removed before the
     * info dialog opens.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        infoTask = null;
        infoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Pairs a freshly loaded list with the service. The parameter shadows the field, and both
     * callers assign the field first, so current and playlist are then the same object. The
     * service is given the list in the end whether or not it had one before.
     */
    private void applyPlaylist(Playlist playlist) {
        if (audioService != null && playlist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.init();
                final Playlist current = this.playlist;
                boolean playlistChanged = false;
                // The lists differ in content when any of ten fields differs, compared
                // null-safely. A null field counts as changed, and the same object never does.
                if (current != servicePlaylist) {
                    if (current != null) {
                        playlistChanged = !(NullSafeEquals.areEqual(servicePlaylist.className, current.className) &&
                                NullSafeEquals.areEqual(servicePlaylist.origin, current.origin) &&
                                NullSafeEquals.areEqual(servicePlaylist.key, current.key) &&
                                NullSafeEquals.areEqual(servicePlaylist.folder, current.folder) &&
                                NullSafeEquals.areEqual(servicePlaylist.shuffleMode, current.shuffleMode) &&
                                NullSafeEquals.areEqual(servicePlaylist.savedAt, current.savedAt) &&
                                NullSafeEquals.areEqual(servicePlaylist.repeatMode, current.repeatMode) &&
                                NullSafeEquals.areEqual(servicePlaylist.sourceKey, current.sourceKey) &&
                                NullSafeEquals.areEqual(servicePlaylist.items, current.items) &&
                                NullSafeEquals.areEqual(servicePlaylist.shuffleOrder, current.shuffleOrder));
                    } else {
                        playlistChanged = true;
                    }
                }
                if (playlistChanged) {
                    // A list that does not match the service's leaves the service untouched, so
                    // another screen's playback keeps its own list.
                    if (!servicePlaylist.matches(playlist)) {
                        return;
                    }
                    // Keep the track the service is playing selected in the new list
                    int newIndex = servicePlaylist.currentIndex();
                    if (newIndex == -1 || !AudioItem.isSameTrack(servicePlaylist.itemAt(newIndex), audioService.getCurrentItem())) {
                        final AudioItem serviceItem = audioService.getCurrentItem();
                        newIndex = -1;
                        if (serviceItem != null) {
                            if (playlist.items != null && serviceItem != null) {
                                for (int i = 0, n = playlist.items.size(); i < n; i++) {
                                    if (serviceItem.equals(playlist.items.get(i))) {
                                        newIndex = i;
                                        break;
                                    }
                                }
                            }
                            if (newIndex == -1) {
                                // Second try: match the track by its URI
                                final String serviceItemUri = serviceItem.uri;
                                if (playlist.items != null && serviceItemUri != null) {
                                    int i = 0, n = playlist.items.size();
                                    while (i < n) {
                                        if (serviceItemUri.equalsIgnoreCase(playlist.items.get(i).uri)) {
                                            newIndex = i;
                                            break;
                                        }
                                        i++;
                                    }
                                }
                            }
                        }
                    }
                    // When no match was found, -1 fails isValidIndex, so the list keeps its own
                    // current index.
                    if (playlist.isValidIndex(newIndex)) {
                        playlist.setCurrentIndex(newIndex);
                    }
                }
                // The list takes the service's playback state, so rows show playing or paused
                // correctly.
                playlist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
        }
    }

    @Override
    public void onClick(View v) {
        // Play hands the whole list to the service and plays its current index, or 0 without a
        // list. Pause and stop go to the service as intents.
        if (v != null) {
            final int viewId = v.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.dalridex.doraemon.ringtones.offline.extra.TRACK_INDEX", playlist != null ? playlist.currentIndex() : 0);
                    intent.putExtra("com.dalridex.doraemon.ringtones.offline.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventKey();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // Previous and next go to the service while this list is playing. Otherwise they
                // only move the local selection and redraw the rows.
                if (isCurrentPlaylistPlaying()) {
                    final Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.Trigger.MANUAL);
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE with a toast.
                final Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                final Playlist.RepeatMode mode = getRepeatMode();
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
                // step.
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }
    /**
     * Creates the adapter on first use and later only swaps its list, then scrolls to the row
     * saved by savePlaylistPosition. It also starts the cache sync, which waits for the cache
     * service if needed.
     */
    private void refreshList() {
        startCacheSync();
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            final SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                final int savedIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(savedIndex);
                }
            }
            // A waiting playback request is served only with both the list and the service ready,
            // and then only while the service is loading or is paused on another list. It is
            // cleared once both are present, whether or not it played.
            if (pendingPlayback) {
                if (playlist != null && audioService != null) {
                    boolean sameAsService = playlist.matches(audioService.getPlaylist());
                    if (audioService.isLoading() || (audioService.isPaused() && !sameAsService)) {
                        playTrack(0);
                    }
                    pendingPlayback = false;
                }
            }
        }
    }
    /**
     * Asks the manager to load the saved list file, no older than maxAllowedAge milliseconds. The
     * answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAllowedAge) {
        final Intent intent = new Intent("com.dalridex.doraemon.ringtones.offline.Audio347156.PlaylistManager.action.LOAD", null, this, Audio347156_PlaylistManager.class);
        intent.putExtra("com.dalridex.doraemon.ringtones.offline.PlaylistManager.extra.FILENAME", "Audio347156_playlist.json");
        intent.putExtra("com.dalridex.doraemon.ringtones.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAllowedAge);
        startService(intent);
    }
    /**
     * Rebuilds the list from the four track resource arrays through the manager. An empty list
     * with this screen's key and current modes is placed in the static holder first, and the
     * manager saves the result after expanding. The spinner runs until the expand result or error
     * arrives.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.dalridex.doraemon.ringtones.offline.Audio347156.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio347156_PlaylistManager.class);
        final Playlist.Builder builder = new Playlist.Builder(this);
        builder.key = "Audio347156/playlist_821210_671848_347156";
        builder.origin = Playlist.Origin.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = this.getClass().getName();
        Audio347156_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.dalridex.doraemon.ringtones.offline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio347156_track_files);
        intent.putExtra("com.dalridex.doraemon.ringtones.offline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio347156_track_titles);
        intent.putExtra("com.dalridex.doraemon.ringtones.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio347156_track_descriptions);
        intent.putExtra("com.dalridex.doraemon.ringtones.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio347156_track_types);
        intent.putExtra("com.dalridex.doraemon.ringtones.offline.PlaylistManager.extra.FILENAME", "Audio347156_playlist.json");
        intent.putExtra("com.dalridex.doraemon.ringtones.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }
    /**
     * The list goes into the static holder before the service starts, because the SAVE intent
     * carries only the file name.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.dalridex.doraemon.ringtones.offline.Audio347156.PlaylistManager.action.SAVE", null, this, Audio347156_PlaylistManager.class);
        intent.putExtra("com.dalridex.doraemon.ringtones.offline.PlaylistManager.extra.FILENAME", "Audio347156_playlist.json");
        Audio347156_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio347156_activity_title);
        // Inflates the player controls into the stub. A failed inflate hides the stub.
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        final ImageButton prev = (ImageButton)findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        final ImageButton next = (ImageButton)findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        final ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        final ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }
        // The recycler view must exist in the layout, because it is used right away without a null
        // check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (defaultColor == -1) {
            defaultColor = AppSettings.getThemeColor(this);
        }
        // Set when the track info dialog or its loading is restored
        boolean restored = false;
        // Restores the track info dialog state, the title and the refresh flags saved in
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restored = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            infoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (infoItem != null) {
                restored = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        pendingPlayback = false;
        // Only when the manager is idle does this screen start a load or build the list. Otherwise
        // the running job's broadcast delivers it.
        if (!Audio347156_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 hours. A restored info dialog or lookup passes 0 instead.
                long maxAllowedAge = (!showingTrackInfo && !restored) ? 86400000L : 0L;
                loadPlaylist(maxAllowedAge);
            } else {
                // A list that cannot be expanded is built right here from the four parallel
                // arrays, item i taking file, title, description and type at index i.
                final Playlist.Builder builder = new Playlist.Builder(this);
                builder.key = "Audio347156/playlist_821210_671848_347156";
                builder.status = Playlist.Builder.Status.LOADING;
                final Resources res = getResources();
                final String[] fileArray = res.getStringArray(R.array.Audio347156_track_files);
                final String[] titleArray = res.getStringArray(R.array.Audio347156_track_titles);
                final String[] descArray = res.getStringArray(R.array.Audio347156_track_descriptions);
                final String[] typeArray = res.getStringArray(R.array.Audio347156_track_types);
                builder.items = null;
                builder.status = Playlist.Builder.Status.LOADING;
                // Leaving the block with break fill skips the loaded time and LOADED status.
                // Arrays that are missing or differ in length leave items null but still mark the
                // list LOADED.
                fill: {
                    if (fileArray != null && titleArray != null && descArray != null && typeArray != null
                            && fileArray.length == titleArray.length && fileArray.length == descArray.length
                            && fileArray.length == typeArray.length) {
                        builder.items = new ArrayList<>(fileArray.length);
                        for (int i = 0; i < fileArray.length; i++) {
                            if (builder.status == Playlist.Builder.Status.CANCELLED) {
                                break fill;
                            }
                            // Each type string must name a TrackType constant, because valueOf
                            // throws otherwise.
                            final AudioItem.TrackType trackType = AudioItem.TrackType.valueOf(typeArray[i]);
                            final AudioItem.Builder itemBuilder = new AudioItem.Builder();
                            itemBuilder.uri = fileArray[i];
                            itemBuilder.title = titleArray[i];
                            itemBuilder.description = descArray[i];
                            itemBuilder.type = trackType;
                            builder.items.add(itemBuilder.build());
                        }
                    }
                    builder.loadedAt = System.currentTimeMillis();
                    builder.status = Playlist.Builder.Status.LOADED;
                }
                builder.origin = Playlist.Origin.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.className = this.getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        } else {
            // With the manager busy, a fresh start only works out whether the list can be
            // expanded. A recreated activity keeps the restored flags.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistExpandable;
            }
            if (Audio347156_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Volume keys on this screen control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        applyColorTheme(-1);
    }

    /**
     * Builds the info dialog around an inflated view kept in trackInfoView, and an indeterminate
     * progress dialog whose cancel stops the lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                // Kept so that onPrepareDialog can fill it and onSaveInstanceState can read its
                // scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                dialog = builder.setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                return dialog;

            case TRACK_INFO_PROGRESS_DIALOG_ID:
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            infoItem = null;
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                        }
                    }
                });
                return progressDialog;

        }
        return super.onCreateDialog(id);
    }
    /**
     * Runs on every showDialog. For the info dialog it fills each section and hides empty ones.
     * For the progress dialog it starts the lookup for infoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG_ID) {
            if (showingTrackInfo && trackInfoView != null) {
                final TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or null title shows the track_has_no_title text.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }
                final View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                final View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                final View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                final View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                final View descHeadingView = trackInfoView.findViewById(R.id.description_heading);
                final View descLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descHeadingView != null) {
                        descHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descLine != null) {
                        descLine.setVisibility(View.VISIBLE);
                    }
                    if (descText != null) {
                        descText.setText(trackInfoDescription);
                        descText.setVisibility(View.VISIBLE);
                        // Scrolling is posted so that it applies after layout, and it happens only
                        // when the description section is shown.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descHeadingView != null) {
                        descHeadingView.setVisibility(View.GONE);
                    }
                    if (descLine != null) {
                        descLine.setVisibility(View.GONE);
                    }
                    if (descText != null) {
                        descText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == TRACK_INFO_PROGRESS_DIALOG_ID) {
            final AudioItem item = infoItem;
            if (item != null) {
                // Streams are fetched from their URL only when isNewBadHtml says so. Otherwise the
                // info dialog opens at once with empty stream info.
                if (item.type.isStream()) {
                    if (isNewBadHtml(item.uri)) {
                        infoItem = item;
                        final UrlMetadataListener metadataListener = new UrlMetadataListener() {
                            @Override
                            public final void onPostExecute(final String html, final StreamInfo info) {
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                                            // Only the result for the item still awaited, with
                                            // both HTML and info present, opens the info dialog.
                                            // Anything else clears the lookup and shows an error
                                            // toast.
                                            if (infoItem == item && html != null && info != null) {
                                                showTrackInfo(item, info);
                                            } else {
                                                infoTask = null;
                                                infoItem = null;
                                                Toast.makeText(Audio347156.this, R.string.error_getting_track_info, Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    });
                                }
                            }
                            @Override
                            public final void onPartialHtml(final String html) {
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            // Runs on the main thread through the handler, which
                                            // is the same thread where isNewBadHtml reads the
                                            // field.
                                            lastBadHtml = html;
                                        }
                                    });
                                }
                            }
                        };

                        final UrlMetadataTask urlTask = new UrlMetadataTask(metadataListener);
                        infoTask = urlTask;
                        urlTask.execute(item.uri);
                    } else {
                        showTrackInfo(item, StreamInfo.empty());
                    }
                } else {
                    infoItem = item;
                    final InfoListener listener = new InfoListener() {
                        @Override
                        public final void onPostExecute(final AudioItem newItem, final StreamInfo info) {
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                                        // The identity check drops results of a lookup that was
                                        // cancelled or replaced.
                                        final boolean ok = infoItem == item && newItem != null;
                                        if (ok) {
                                            showTrackInfo(newItem, info);
                                        } else {
                                            infoTask = null;
                                            infoItem = null;
                                            Toast.makeText(Audio347156.this, R.string.error_getting_track_info, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                });
                            }

                        }
                    };
                    // Asset tracks are read through a file descriptor from the app assets, and
                    // other tracks through their uri.
                    if (item.isAsset()) {
                        final AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                        infoTask = assetTask;
                        try {
                            // The asset path is folder/uri, or the uri alone when the folder is
                            // empty or null. For example, folder "sounds" and uri "a.mp3" give
                            // "sounds/a.mp3".
                            String filename = item.uri;
                            String relativePath = playlist.folder;
                            if (relativePath != null && !"".equals(relativePath)) {
                                relativePath += "/" + filename;
                            } else {
                                relativePath = filename;
                            }
                            final AssetFileDescriptor afd = getAssets().openFd(relativePath);
                            assetTask.execute(afd);
                        } catch (final IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            infoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                                        Toast.makeText(Audio347156.this, R.string.error_getting_track_info, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        final StreamMetadataTask streamTask = new StreamMetadataTask(listener);
                        infoTask = streamTask;
                        streamTask.execute(item.uri);
                    }
                }
            } else {
                // With no item to look up, the progress dialog is removed right after it appears.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                        }
                    });
                }
            }
        }
    }
    /**
     * Stops any running lookup and drops the service reference. Unbinding already happened in
     * onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        infoItem = null;
        audioService = null;
    }
    /**
     * The scroll offset is read from the live view only while the info dialog shows. Otherwise the
     * last stored value is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (infoItem != null) {
            outState.putParcelable("GettingTrackInfo", infoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                final View view = trackInfoView.findViewById(R.id.scrollview);
                if (view != null) {
                    trackInfoScrollY = view.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * With sharing on, the share item is pinned to the toolbar with its icon; with sharing off, it
     * is removed. The refresh item is kept only for expandable lists, and a spinner requested
     * earlier starts now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        final MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            final SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();
            if (shuffleModeMenu != null) {
                int id = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = shuffleModeMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        final MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            final SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
            if (repeatModeMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF and any unlisted mode check the off entry.
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                final MenuItem item = repeatModeMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        final int itemId = item.getItemId();
        // Share text prefers the service's track: its title in listening_to, unless it is the
        // no-track text, followed by its uri. Without a service track, the list's current item is
        // described. With nothing at all, the app title is used.
        if (itemId == R.id.share) {
            String desc = "";
            if (audioService != null && audioService.hasTrack()) {
                final String title = audioService.getTrackTitle();
                if (title != null && title.length() > 0) {
                    if (!title.equals(getString(R.string.no_track))) {
                        desc = getString(R.string.listening_to, title);
                    }
                }
                final AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.hasUri()) {
                    if (desc.length() > 0) {
                        desc += " ";
                    }
                    desc += currentItem.uri;
                }
            } else {
                if (playlist != null && playlist.currentIndex() != -1) {
                    desc = describeTrack(playlist.currentItem());
                }
            }
            if (desc.length() == 0) {
                desc = getString(R.string.listening_to, AppSettings.getAppTitle(this, defaultColor));
            }
            final Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, desc);
            startActivity(sendIntent);
            handled = true;
        } else if (itemId == R.id.shuffle_mode_on) {
            // Shuffle choices leave handled false, so the item is also passed to the superclass.
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (itemId == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (itemId == R.id.repeat_mode_single) {
            // Repeat choices are applied and handled only when a list exists. Otherwise they fall
            // through to the superclass.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } else if (itemId == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        } else if (itemId == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        } else if (itemId == R.id.goto_current_track) {
            // Always answers with the no_current_track toast.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        } else if (itemId == R.id.refresh) {
            // The scroll position is saved before the expand, so refreshList can return to it when
            // the new list arrives.
            savePlaylistPosition();
            expandPlaylist();
            getEventKey();
            getActivityTitleForAnalytics();
            handled = true;
        } else if (itemId == R.id.stop) {
            if (audioService != null) {
                final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
        }
        return handled ? true : super.onOptionsItemSelected(item);
    }

    @Override
    public final void onTrackClick(int position) {
        // Negative positions, such as a row no longer in the adapter, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventKey();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onTrackContextMenu(ContextMenu menu, int position) {
        // Only valid positions get a menu. Track info needs an item, and the ringtone entry also
        // needs phone service. Each entry carries the position as its item id.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.itemAt(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_TRACK_INFO_GROUP_ID, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(CONTEXT_MENU_SET_RINGTONE_GROUP_ID, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(CONTEXT_MENU_SET_NOTIFICATION_SOUND_GROUP_ID, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(CONTEXT_MENU_SET_ALARM_SOUND_GROUP_ID, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(CONTEXT_MENU_SHARE_GROUP_ID, position, 0, R.string.audio_context_menu_share);
            }
        }
    }
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track position. -1 marks entries without a position, which go to the
        // superclass.
        int position = item.getItemId();
        if (position != -1) {
            int groupId = item.getGroupId();
            Intent intent = null;
            String title = "";
            switch (groupId) {
                // Sound entries first ask for write-settings access, then for storage access, then
                // set the sound. Each step continues the chain through pendingType and
                // pendingIndex.
                case CONTEXT_MENU_SET_RINGTONE_GROUP_ID:
                    if (ringtoneEnabled) {
                        if (!canWriteSettings()) {
                            requestWriteSettingsPermission(CONTEXT_MENU_SET_RINGTONE_GROUP_ID, position);
                        } else {
                            saveToStorage(CONTEXT_MENU_SET_RINGTONE_GROUP_ID, position);
                        }
                        return true;
                    }
                    break;
                case CONTEXT_MENU_SET_NOTIFICATION_SOUND_GROUP_ID:
                    if (notificationEnabled) {
                        if (!canWriteSettings()) {
                            requestWriteSettingsPermission(CONTEXT_MENU_SET_NOTIFICATION_SOUND_GROUP_ID, position);
                        } else {
                            saveToStorage(CONTEXT_MENU_SET_NOTIFICATION_SOUND_GROUP_ID, position);
                        }
                        return true;
                    }
                    break;
                case CONTEXT_MENU_SET_ALARM_SOUND_GROUP_ID:
                    if (alarmEnabled) {
                        if (!canWriteSettings()) {
                            requestWriteSettingsPermission(CONTEXT_MENU_SET_ALARM_SOUND_GROUP_ID, position);
                        } else {
                            saveToStorage(CONTEXT_MENU_SET_ALARM_SOUND_GROUP_ID, position);
                        }
                        return true;
                    }
                    break;
                case CONTEXT_MENU_SHARE_GROUP_ID:
                    // Shares describeTrack's text for the chosen row, or the app title when that
                    // text is empty. Only a started share returns early. Failures show a toast and
                    // end in the common return true.
                    if (shareEnabled) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.itemAt(position);
                            if (audioItem != null) {
                                title = describeTrack(audioItem);
                                if (title.length() == 0) {
                                    title = getString(R.string.listening_to, AppSettings.getAppTitle(this, defaultColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, title);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                            return true;
                        }
                    }
                    break;
                // Stores the item and opens the progress dialog, whose onPrepareDialog starts the
                // lookup.
                case CONTEXT_MENU_TRACK_INFO_GROUP_ID:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.itemAt(position);
                        if (audioItem != null) {
                            final boolean urlAudio = audioItem.type.isStream();
                            infoItem = audioItem;
                            showDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                        }
                    }
                    return true;
                case CONTEXT_MENU_PLAY_GROUP_ID:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.itemAt(position);
                        // Downloadable, non-stream tracks are downloaded with autoplay, either
                        // through the bound cache service or by an intent when it is not bound.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isStream()) {
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, true);
                            } else {
                                intent = new Intent("com.dalridex.doraemon.ringtones.offline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dalridex.doraemon.ringtones.offline.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.dalridex.doraemon.ringtones.offline.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventKey();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case CONTEXT_MENU_DOWNLOAD_GROUP_ID:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.itemAt(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isStream()) {
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, false);
                            } else {
                                intent = new Intent("com.dalridex.doraemon.ringtones.offline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dalridex.doraemon.ringtones.offline.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.dalridex.doraemon.ringtones.offline.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                            return true;
                        }
                    }
                    break;
                case CONTEXT_MENU_DELETE_GROUP_ID:
                    if (playlist != null) {
                        AudioItem item1 = playlist.itemAt(position);
                        if (item1 != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(item1.uri);
                            } else {
                                intent = new Intent("com.dalridex.doraemon.ringtones.offline.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dalridex.doraemon.ringtones.offline.extra.FROM_URI", item1.uri);
                                startService(intent);
                            }
                            return true;
                        }
                    }
                    break;
                // A download is cancelled only when the cache reports it as DOWNLOADING, and the
                // cancel intent goes to FileDownloader through the cache service.
                case CONTEXT_MENU_STOP_DOWNLOAD_GROUP_ID:
                    if (playlist != null && cacheService != null) {
                        AudioItem item1 = playlist.itemAt(position);
                        if (item1 != null) {
                            final AudioCacheService service = cacheService;
                            final String uri = item1.uri;
                            if (service.cache != null && uri != null && uri.length() > 0) {
                                final CacheItem.CacheState state = service.cache.getStatus(uri);
                                if (state != CacheItem.CacheState.QUEUED && state == CacheItem.CacheState.DOWNLOADING) {
                                    intent = new Intent("com.dalridex.doraemon.ringtones.offline.FileDownloader.action.CANCEL", null, service.getApplicationContext(), FileDownloader.class);
                                    intent.putExtra("com.dalridex.doraemon.ringtones.offline.extra.FROM_URI", uri);
                                    service.startService(intent);
                                    return true;
                                }
                            }
                        }
                    }
                    break;
                case CONTEXT_MENU_PLAY_TRACK_GROUP_ID:
                case CONTEXT_MENU_PLAY_TRACK_ALT_GROUP_ID:
                    playTrack(position);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    break;
                // Pause, stop and rewind act on the service only when it plays this list and the
                // position is playable.
                case CONTEXT_MENU_PAUSE_GROUP_ID:
                    if (audioService != null && playlist != null) {
                        boolean currentTrack = playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(position);
                        if (currentTrack) {
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    break;
                case CONTEXT_MENU_STOP_GROUP_ID:
                    if (audioService != null && playlist != null) {
                        boolean currentTrack = playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(position);
                        if (currentTrack) {
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    break;
                case CONTEXT_MENU_REWIND_GROUP_ID:
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        boolean currentTrack = playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(position);
                        if (currentTrack) {
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);
                            // Rewind seeks the service to 0 and resets the cache service's index
                            // for the file. A track that is not playing only gets the index reset.
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setIndex(playlist.fileAt(position), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setIndex(playlist.fileAt(position), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            // Entries that broke out of the switch still count as handled.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Coming back from the write-settings screen, a granted request moves on to the storage step.
     * A refusal drops the request.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingIndex != -1) {
                    saveToStorage(pendingType, pendingIndex);
                }
            } else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistPosition();
        configRetained = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the group id saveToStorage used. Only a granted permission sets the
        // sound, and the pending request is cleared in every case.
        switch (requestCode) {
            case CONTEXT_MENU_SET_RINGTONE_GROUP_ID:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case CONTEXT_MENU_SET_NOTIFICATION_SOUND_GROUP_ID:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case CONTEXT_MENU_SET_ALARM_SOUND_GROUP_ID:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * A restart re-syncs an expandable list with the manager. An expanded but unsaved list is
     * expanded again, and a saved one is loaded with a 24-hour age limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.reset();
            final PlaylistStatus status = Audio347156_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Binds the playback service with its START action and the cache service, and registers the
     * three receivers. The null and flag checks keep a second onStart from binding or registering
     * twice.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            final Intent intent = new Intent("com.dalridex.doraemon.ringtones.offline.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dalridex.doraemon.ringtones.offline.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.dalridex.doraemon.ringtones.offline.broadcast.STATE_CHANGED");
            filter.addAction("com.dalridex.doraemon.ringtones.offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalridex.doraemon.ringtones.offline.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalridex.doraemon.ringtones.offline.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalridex.doraemon.ringtones.offline.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.dalridex.doraemon.ringtones.offline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalridex.doraemon.ringtones.offline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.dalridex.doraemon.ringtones.offline.Audio347156.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalridex.doraemon.ringtones.offline.Audio347156.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalridex.doraemon.ringtones.offline.Audio347156.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalridex.doraemon.ringtones.offline.Audio347156.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalridex.doraemon.ringtones.offline.Audio347156.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Refreshes the controls at once, while the service may still be connecting.
        // onServiceConnected calls it again.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The list is saved unless the manager is already saving or expanding it.
        if (playlistExpandable && !Audio347156_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // The cache sync is cancelled and forgotten, so the next onStart can start a fresh one.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The cached views are dropped, so that later calls look them up again after the restart.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // -1 means no background swatch, so only the text color is applied.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            final LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyColorTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }
}
