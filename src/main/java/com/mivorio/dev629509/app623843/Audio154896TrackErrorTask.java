/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev629509.app623843;

import android.widget.Toast;

final class Audio154896TrackErrorTask implements Runnable {
    final Audio154896 owner;

    Audio154896TrackErrorTask(Audio154896 audio) {
        super();
        owner = audio;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
