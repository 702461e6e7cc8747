/*
 * Passes download results for one audio item to the activity. On error code -3 or -1 it keeps the
 * returned HTML in the activity's lastBadHtml and ignores any other code.
 */
package com.dalridex.doraemon.ringtones.offline;

final class TrackDownloadListener implements TrackInfoDownloader.DownloadListener {
	final Audio347156 owner;
	final AudioItem item;

	TrackDownloadListener(Audio347156 activity, AudioItem audioItem) {
		owner = activity;
		item = audioItem;
	}

	@Override
	public final void onResult(DownloadResult result) {
		owner.trackInfoDownloadResult(item, result);
	}
	
	@Override
	public final void onError(String html, int errorCode) {
		if (errorCode == -3
			|| errorCode == -1) {
			owner.lastBadHtml = html;
		}
	}

}
