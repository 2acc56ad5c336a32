/*
 * Runnable that removes the activity's dialog 3 and shows the unable_to_get_track_info string as a
 * long toast.
 */
package com.mivorio.dev629509.app623843;

import android.widget.Toast;

final class Audio154840TrackErrorTask implements Runnable {
   final Audio154840 activity;

   Audio154840TrackErrorTask(Audio154840 activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
