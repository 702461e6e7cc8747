package com.dalridex.doraemon.ringtones.offline;

import android.widget.Toast;

final class TrackInfoFailureTask implements Runnable {
	final Audio347156 owner;

	TrackInfoFailureTask(Audio347156 activity) {
		owner = activity;
	}

	@Override
	public final void run() {
		// Dismisses the progress dialog and reports the failure with a toast; no track info dialog is opened.
		owner.removeDialog(Audio347156.TRACK_INFO_PROGRESS_DIALOG_ID);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
