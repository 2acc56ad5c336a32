package com.mivorio.dev629509.app623843;

import android.widget.Toast;

final class Audio154884TrackErrorTask implements Runnable {
	final Audio154884 activity;

	Audio154884TrackErrorTask(final Audio154884 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
