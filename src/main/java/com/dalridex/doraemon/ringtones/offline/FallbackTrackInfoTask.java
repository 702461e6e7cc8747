/*
 * Shows the track info dialog using only the item's own title and description, with artist, album,
 * year and shoutcast set empty. Before that it dismisses the progress dialog, cancels the pending
 * fallback and resumes playback.
 */
package com.dalridex.doraemon.ringtones.offline;

final class FallbackTrackInfoTask implements Runnable {
	final Audio347156 owner;
	final AudioItem item;

	FallbackTrackInfoTask(Audio347156 activity, AudioItem audioItem) {
		owner = activity;
		item = audioItem;
	}

	@Override
	public final void run() {
		owner.removeDialog(Audio347156.TRACK_INFO_PROGRESS_DIALOG_ID);
		
		owner.cancelFallbackTrackInfo();
		owner.resumePlayback();
		
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfo();
		owner.showingTrackInfo = true;

		owner.showDialog(Audio347156.TRACK_INFO_DIALOG_ID);
	}
}
