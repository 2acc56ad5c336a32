/*
 * Receives fetched track metadata and fills the activity's info fields from it and from the
 * AudioItem. It then refreshes the views and shows dialog 2, after removing dialog 3 and clearing
 * the loading state. A null metadata result still opens the dialog, with artist, album and genre
 * blanked. Title and description always come from the item.
 */
package com.mivorio.dev629509.app623843;

final class Audio154840TrackInfoCallback implements MetadataCallback {
   final Audio154840 activity;
   final AudioItem item;

   Audio154840TrackInfoCallback(Audio154840 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackMetadata info) {
      this.activity.removeDialog(3);
      Audio154840.clearLoadingState(this.activity);
      this.activity.infoTitle = this.item.title;
      if(info != null) {
         this.activity.infoArtist = info.artist;
         this.activity.infoAlbum = info.album;
         this.activity.infoGenre = info.genre;
      } else {
         this.activity.infoArtist = "";
         this.activity.infoAlbum = "";
         this.activity.infoGenre = "";
      }

      this.activity.infoComment = "";
      this.activity.infoDescription = this.item.description;
      Audio154840.updateTrackInfoViews(this.activity);
      this.activity.showTrackInfo = true;
      Audio154840.prepareTrackInfo(this.activity);
      this.activity.showDialog(2);
   }
}
