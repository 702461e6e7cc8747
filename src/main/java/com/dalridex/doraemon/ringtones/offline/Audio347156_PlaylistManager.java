/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * announces each outcome by broadcast. A loaded or expanded playlist is kept in a static field so
 * other code in the process can read it. Each phase is held in a volatile field and also persisted
 * to private SharedPreferences, so the static helpers can query it without a service instance.
 * CANCEL is handled on the main thread in onStartCommand by flagging the service and the in-flight
 * file or builder, and the worker checks these after its blocking step. Expanding needs a playlist
 * already set by a load or setCurrentPlaylist, and it may chain into a save.
 */
package com.dalridex.doraemon.ringtones.offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.dalridex.doraemon.ringtones.offline.Playlist.Builder;
import com.dalridex.doraemon.ringtones.offline.Playlist.PlaylistFile;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass that loads, expands and saves playlists
 * on a separate handler thread and reports the results through broadcasts.
 * 
 * @see android.app.IntentService
 */
public class Audio347156_PlaylistManager extends IntentService {
	
	/**
	 * Current, singleton instance, playlist for the application.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Playlist file of the current load or save operation.
	 */
	private volatile PlaylistFile playlistFile;
	
	/**
	 * Builder of the current expand operation.
	 */
	private volatile Builder expander;

	/**
	 * Set when a cancel request arrives.
	 */
	private volatile boolean cancelled;
	
	/**
	 * The current playlist load, save, or expand status.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Getter
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Setter
	 */
	static void setCurrentPlaylist(Playlist p) {
		// Called from the worker thread after a successful load or expand, replacing whatever
		// playlist was there before.
		currentPlaylist = p;
	}
	
	/**
	 * Reads the value setStatus persisted, and returns UNKNOWN when no status has been written
	 * yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		SharedPreferences pref;
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		
		// The preference file name and the STATUS key must match those in setStatus, or this
		// always reads UNKNOWN.
		if ((pref = context.getSharedPreferences(
				"com.dalridex.doraemon.ringtones.offline.Audio347156.PlaylistManager",
				Context.MODE_PRIVATE)) != null) {
			if (pref.contains("STATUS")) {
				ret = PlaylistStatus.valueOf(pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}

		return ret;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING also counts as loading here, just as it counts as saving in isSavingOrExpanding.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus p = getStatus(context);
		return p == PlaylistStatus.LOADING || p == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus p = getStatus(context);
		return p == PlaylistStatus.SAVING || p == PlaylistStatus.EXPANDING;
	}

	public Audio347156_PlaylistManager() {
		// The name is given to the IntentService worker thread.
		super("Audio347156_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * The STATUS extra carries the status current at call time, so setStatus must run first;
	 * receivers use it to tell, for example, CANCELLED_LOADING from ERROR_LOADING.
	 */
	private void broadcastError(final String fileName, final String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent
			.setAction("com.dalridex.doraemon.ringtones.offline.Audio347156.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.dalridex.doraemon.ringtones.offline.PlaylistManager.extra.STATUS",
				status.name());
		if (fileName != null)
			broadcastIntent.putExtra("com.dalridex.doraemon.ringtones.offline.PlaylistManager.extra.FILENAME",
					fileName);
		if (playlistId != null)
			broadcastIntent.putExtra("com.dalridex.doraemon.ringtones.offline.PlaylistManager.extra.PLAYLIST_ID",
					playlistId);
		sendBroadcast(broadcastIntent);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel reaches the
		// current job at once instead of waiting behind it.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.dalridex.doraemon.ringtones.offline.Audio347156.PlaylistManager.action.CANCEL".equals(action)) {

				// Nothing in this class clears the flag, so every later request this instance
				// handles also sees it.
				cancelled = true;

				if (playlistFile != null) {
					playlistFile.state = PlaylistFile.FileState.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}

				// stopSelf with no start id asks the service to stop even while requests are
				// queued, and onDestroy then cancels any work still marked as running.
				stopSelf();
			}
		}

		// The CANCEL intent is still queued through super, and it reaches onHandleIntent, where it
		// does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		Intent broadcastIntent;

		if (intent != null) {
			final String action = intent.getAction();
			String filePath;

			if ("com.dalridex.doraemon.ringtones.offline.Audio347156.PlaylistManager.action.LOAD".equals(action)) {
				Playlist playlist;
				long maxAge;

				setStatus(PlaylistStatus.LOADING);

				filePath = intent
					.getStringExtra("com.dalridex.doraemon.ringtones.offline.PlaylistManager.extra.FILENAME");

				// The default is 86,400,000 ms; a value of 0 or less turns off the age check in
				// loadPlaylist.
				maxAge = intent
					.getLongExtra("com.dalridex.doraemon.ringtones.offline.PlaylistManager.extra.MAX_AGE_MILLISECS",
									// Default max age: 24 hours,
									// in milliseconds
									24 * 60 * 60
											* 1000);

				// A missing or empty path fails before any file access, with no FILENAME extra for
				// a null path.
				if (filePath == null || "".equals(filePath)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filePath, null);
				} else {
					// Broadcast result
					playlist = loadPlaylist(filePath, maxAge);
					
					// The check runs after the load returns and covers three sources: the flag,
					// this load's file, and a builder left over from an earlier expand.
					if (cancelled
						|| playlistFile != null && playlistFile.isCancelled()
						|| expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filePath, null);
					} else {
						// The status set inside loadPlaylist (STALE, NOT_FOUND or ERROR_LOADING)
						// is sent along so receivers can tell why nothing was loaded.
						if (playlist == null) {
							broadcastIntent = new Intent();
							broadcastIntent
								.setAction("com.dalridex.doraemon.ringtones.offline.Audio347156.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(
									"com.dalridex.doraemon.ringtones.offline.PlaylistManager.extra.STATUS",
									status.name());
							broadcastIntent
								.putExtra("com.dalridex.doraemon.ringtones.offline.PlaylistManager.extra.FILENAME",
										filePath);
							sendBroadcast(broadcastIntent);
						} else {
							if (playlist != null) {
								broadcastIntent = new Intent();
								broadcastIntent
									.setAction("com.dalridex.doraemon.ringtones.offline.Audio347156.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcastIntent
										.addCategory(Intent.CATEGORY_DEFAULT);
								// Make the loaded playlist
								// globally accessible within our
								// process using a static field.
								setCurrentPlaylist(playlist);
								broadcastIntent.putExtra(
										"com.dalridex.doraemon.ringtones.offline.PlaylistManager.extra.FILENAME",
										filePath);
								sendBroadcast(broadcastIntent);
							}
						}
					}
				}
			} else if ("com.dalridex.doraemon.ringtones.offline.Audio347156.PlaylistManager.action.EXPAND".equals(action)) {
				Playlist basePlaylist, playlist;
				int filesResId, titlesResId, descriptionsResId, trackTypesResId;
				boolean saveAfterExpand;
				String playlistId;

				// Starting at null sends every path that builds nothing to the error branch.
				playlist = null;

				basePlaylist = getCurrentPlaylist();
				setStatus(PlaylistStatus.EXPANDING);

				// See if base playlist is valid.
				if ((basePlaylist) != null) {
					playlistId = basePlaylist.id;
					filesResId = intent.getIntExtra(
						"com.dalridex.doraemon.ringtones.offline.PlaylistManager.extra.FILES_RES_ID", 0);
					titlesResId = intent.getIntExtra(
						"com.dalridex.doraemon.ringtones.offline.PlaylistManager.extra.TITLES_RES_ID", 0);
					descriptionsResId = intent
						.getIntExtra(
							"com.dalridex.doraemon.ringtones.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
							0);
					trackTypesResId = intent
						.getIntExtra(
							"com.dalridex.doraemon.ringtones.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					filePath = intent
						.getStringExtra("com.dalridex.doraemon.ringtones.offline.PlaylistManager.extra.FILENAME");
					// An empty path turns saving off, but a missing path passes this check and
					// savePlaylist later reports ERROR_SAVING.
					saveAfterExpand = !"".equals(filePath)
						&& intent.getBooleanExtra(
							"com.dalridex.doraemon.ringtones.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
							false);

					// A cancel that arrives before building is reported here, and no builder is
					// created.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
					} else {
						Resources res = getResources();
						if (res != null) {
							// Stored in the field so onStartCommand and onDestroy can cancel it
							// mid-build; the tracks come from four parallel string arrays.
							expander = new Builder(
								basePlaylist.id,
								basePlaylist.title);
							if (expander != null) {
								String[] files = res
									.getStringArray(filesResId);
								String[] titles = res
									.getStringArray(titlesResId);
								String[] description = res
									.getStringArray(descriptionsResId);
								String[] trackTypes = res
									.getStringArray(trackTypesResId);

								expander.album = basePlaylist.album;
								expander.artist = basePlaylist.artist;
								expander.artwork = basePlaylist.artwork;
								expander.genre = basePlaylist.genre;
								playlist = expander.addTracks(
										files, titles,
										description,
										trackTypes).build();
							}
						}
					}

					// A builder cancel takes precedence even if build returned a playlist, so a
					// cancelled result is never published.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {

							broadcastIntent = new Intent();
							broadcastIntent
								.setAction("com.dalridex.doraemon.ringtones.offline.Audio347156.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);

							// Make the expanded playlist globally accessible
							// within our process using a static field.
							setCurrentPlaylist(playlist);
							broadcastIntent.putExtra(
								"com.dalridex.doraemon.ringtones.offline.PlaylistManager.extra.PLAYLIST_ID",
								playlist.id);
							sendBroadcast(broadcastIntent);
						}

						// The save runs on the same thread after the EXPANDED broadcast, so
						// receivers get EXPANDED first and then SAVED or ERROR.
						if (saveAfterExpand == true) {
							savePlaylist(playlist, filePath);
						}
					}
					// A cancel seen before building has been reported already.
					else if (!cancelled) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// With no base playlist the error carries neither a file name nor a playlist
					// id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.dalridex.doraemon.ringtones.offline.Audio347156.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// This saves the static playlist; a null playlist or a missing path ends in
				// ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), intent
					.getStringExtra("com.dalridex.doraemon.ringtones.offline.PlaylistManager.extra.FILENAME"));
			} else if ("com.dalridex.doraemon.ringtones.offline.Audio347156.PlaylistManager.action.CANCEL".equals(action)) {
				// Handled in onStartCommand
			}
		}
	}
	
	/**
	 * The file is kept in the field so a cancel can reach it. Its age is the time taken before
	 * loading minus its stored timestamp. Example: maxAge 86,400,000 and a 25-hour-old file give
	 * 90,000,000, so STALE and null. A cancelled or FAILED file also returns null and leaves the
	 * status as LOADING.
	 */
	private Playlist loadPlaylist(final String fileName, final long maxAge) {
		long fileAgeInMilliSecs;
		Playlist playlist;

		playlist = null;
		playlistFile = new PlaylistFile();
		if (playlistFile != null) {
			try {
				// The time is taken before load, so the time spent loading does not count toward
				// the file's age.
				fileAgeInMilliSecs = System.currentTimeMillis();

				playlistFile.load(this, fileName);

				if (!playlistFile.isCancelled()
					&& playlistFile.state != PlaylistFile.FileState.FAILED) {
					fileAgeInMilliSecs = fileAgeInMilliSecs - playlistFile.timestamp;
					if (maxAge > 0
						&& (fileAgeInMilliSecs < 0 || fileAgeInMilliSecs > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = new Playlist(playlistFile, this, (byte) 0);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				
			} catch (FileNotFoundException e) {
				// This catch must come before IOException because FileNotFoundException is its
				// subclass.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Writes the playlist to an app-private file, and openFileOutput in MODE_PRIVATE replaces any
	 * existing content. The file is kept in the field so onDestroy can see that a save is in
	 * progress.
	 */
	private void savePlaylist(Playlist p, String filePath) {
		DataOutputStream dataOutStream;
		PlaylistFile file;
		
		if (p != null && filePath != null && !"".equals(filePath)) {
			setStatus(PlaylistStatus.SAVING);
			file = (playlistFile = new PlaylistFile(p));
			if (file == null) {
				return;
			}
			try {

				file.state = PlaylistFile.FileState.SAVING;

				dataOutStream = null;
				try {
					dataOutStream = new DataOutputStream(
						new BufferedOutputStream(openFileOutput(filePath, Context.MODE_PRIVATE))
						);

					file.write(dataOutStream);
					// A failure in flush or close in the finally block still reaches the outer
					// catch, so the state can read DONE while the status ends as ERROR_SAVING.
					file.state = PlaylistFile.FileState.DONE;
				} catch(IOException e) {
					file.state = PlaylistFile.FileState.FAILED;
					throw(e);
				} finally {
					if (dataOutStream != null) {
						try {
							dataOutStream.flush();
							dataOutStream.close();
						} catch(IOException e) {
							throw(e);
						}
					}
				}
					
				setStatus(PlaylistStatus.SAVED);
				
				Intent broadcastIntent = new Intent();
				broadcastIntent
					.setAction("com.dalridex.doraemon.ringtones.offline.Audio347156.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent
						.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent
						.putExtra("com.dalridex.doraemon.ringtones.offline.PlaylistManager.extra.FILENAME",
								filePath);
				sendBroadcast(broadcastIntent);
				// Returning here skips the error tail, which is reached only for bad arguments or
				// an IOException.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filePath, null);
	}

	/**
	 * The field is updated first for this instance, then written with commit, which blocks the
	 * calling thread until the value is stored so getStatus reads it at once.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		SharedPreferences pref;
		SharedPreferences.Editor editor;

		status = newStatus;
		if ((pref = getSharedPreferences(
				"com.dalridex.doraemon.ringtones.offline.Audio347156.PlaylistManager",
				Context.MODE_PRIVATE)) != null) {
			if ((editor = pref.edit()) != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	@Override
	public void onDestroy() {		
		// An in-flight load is marked cancelled, but while the status is SAVING the file is left
		// alone so its write can finish.
		if (status != PlaylistStatus.SAVING && playlistFile != null) {
			if (playlistFile.state == PlaylistFile.FileState.LOADING
				|| playlistFile.state == PlaylistFile.FileState.SAVING) {
				playlistFile.state = PlaylistFile.FileState.CANCELLED;
			}
		}
		if (expander != null
			&& (expander.state == Builder.BuildState.PENDING
			|| expander.state == Builder.BuildState.RUNNING)) {
			expander.cancel();
		}

		super.onDestroy();
	}
}
