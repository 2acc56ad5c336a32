/*
 * Receives ShoutcastInfoLoader results for one AudioItem on an Audio154857 screen: a successful
 * load goes with the item to Audio154857.showTrackInfo, while a matching error code only records
 * the failing URL in the owner's lastBadUrl field.
 */
package com.mivorio.dev629509.app623843;

final class AudioItemLoadCallback implements ShoutcastInfoLoader.ItemLoadListener {
    final Audio154857 owner;
    final AudioItem item;

    AudioItemLoadCallback(Audio154857 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onItemLoaded(ShoutcastInfo shoutcastInfo) {
        Audio154857.showTrackInfo(this.owner, this.item, shoutcastInfo);
    }

    @Override
    public final void onLoadError(String url, int resultCode) {
        // Only result codes -3 and -1 keep the URL; any other error code is ignored.
        if (resultCode == ShoutcastInfoLoader.ERROR_NOT_SHOUTCAST
                || resultCode == ShoutcastInfoLoader.ERROR_IO) {
            this.owner.lastBadUrl = url;
        }
    }
}
