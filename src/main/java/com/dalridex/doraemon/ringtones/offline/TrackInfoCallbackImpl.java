package com.dalridex.doraemon.ringtones.offline;

final class TrackInfoCallbackImpl implements TrackInfoCallback {
	final Audio347156 owner;
	final AudioItem item;

	TrackInfoCallbackImpl(Audio347156 activity, AudioItem audioItem) {
		owner = activity;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// The progress dialog is dismissed and the pending fallback is cancelled first, so the fallback
		// cannot also show the info dialog.
		owner.removeDialog(Audio347156.TRACK_INFO_PROGRESS_DIALOG_ID);
		owner.cancelFallbackTrackInfo();

		owner.trackInfoTitle = item.title;
		// A null result still shows the dialog, with only the title and description filled in.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfo();
		// The fields must be set and updateTrackInfo called before the info dialog is shown.
		owner.showingTrackInfo = true;

		owner.resumePlayback();
		owner.showDialog(Audio347156.TRACK_INFO_DIALOG_ID);
	}
}
