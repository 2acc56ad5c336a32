package com.mivorio.dev629509.app623843;

/**
 * Forwards a loaded audio item to the activity and keeps the message for codes -3 and -1.
 */
final class Audio154840$16 implements ShoutcastInfoLoader.ItemLoadListener {
   final Audio154840 activity;
   final AudioItem item;

   Audio154840$16(Audio154840 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onItemLoaded(ShoutcastInfo loadedItem) {
      Audio154840.access$3300(this.activity, this.item, loadedItem);
   }

   @Override
   public final void onLoadError(String message, int code) {
      // Other status codes leave loadErrorMessage untouched.
      if(code == -3 || code == -1) {
         this.activity.loadErrorMessage = message;
      }

   }
}
