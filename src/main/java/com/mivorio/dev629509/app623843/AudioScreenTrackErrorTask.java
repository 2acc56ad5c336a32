/*
 * Runnable that removes an Audio154876 screen's dialog 3 and shows the unable_to_get_track_info
 * string as a long toast.
 */
package com.mivorio.dev629509.app623843;

import android.widget.Toast;

final class AudioScreenTrackErrorTask implements Runnable {
    final Audio154876 owner;

    AudioScreenTrackErrorTask(Audio154876 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
