package com.mivorio.dev629509.app623843;

import android.widget.Toast;

final class Audio154884TrackErrorTask implements Runnable {
	final Audio154884 outer;

	Audio154884TrackErrorTask(final Audio154884 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
