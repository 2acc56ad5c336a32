/*
 * Runnable that opens dialog 2 showing only the AudioItem's title and description, with artist,
 * album, genre and comment blanked. Before that, it removes dialog 3 and clears the loading state.
 * Unlike the metadata callback, it calls prepareTrackInfo before the fields are assigned.
 */
package com.mivorio.dev629509.app623843;

final class Audio154840TrackLoadTask implements Runnable {
   final Audio154840 activity;
   final AudioItem item;

   Audio154840TrackLoadTask(Audio154840 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      Audio154840.clearLoadingState(this.activity);
      Audio154840.prepareTrackInfo(this.activity);
      this.activity.infoTitle = this.item.title;
      this.activity.infoArtist = "";
      this.activity.infoAlbum = "";
      this.activity.infoGenre = "";
      this.activity.infoComment = "";
      this.activity.infoDescription = this.item.description;
      Audio154840.updateTrackInfoViews(this.activity);
      this.activity.showTrackInfo = true;
      this.activity.showDialog(2);
   }
}
