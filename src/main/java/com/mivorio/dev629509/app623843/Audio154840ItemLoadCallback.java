package com.mivorio.dev629509.app623843;

/**
 * Forwards a loaded audio item to the activity and keeps the URL for codes -3 and -1.
 */
final class Audio154840ItemLoadCallback implements ShoutcastInfoLoader.ItemLoadListener {
   final Audio154840 activity;
   final AudioItem item;

   Audio154840ItemLoadCallback(Audio154840 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onItemLoaded(ShoutcastInfo loadedItem) {
      Audio154840.showTrackInfo(this.activity, this.item, loadedItem);
   }

   @Override
   public final void onLoadError(String url, int code) {
      // Other status codes leave lastBadUrl untouched.
      if(code == ShoutcastInfoLoader.ERROR_NOT_SHOUTCAST
            || code == ShoutcastInfoLoader.ERROR_IO) {
         this.activity.lastBadUrl = url;
      }

   }
}
