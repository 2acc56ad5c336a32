package com.mivorio.dev629509.app623843;

import android.widget.Toast;

final class Audio154884$19 implements Runnable {
	final Audio154884 outer;

	Audio154884$19(final Audio154884 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}
}
