/*
 * Listener that ties a Shoutcast info request to the activity and item it was made for, and
 * forwards a loaded result to showTrackInfo.
 */
package com.mivorio.dev629509.app623843;

final class Audio154896ItemLoadCallback implements ShoutcastInfoLoader.ItemLoadListener {
    final Audio154896 owner;
    final AudioItem item;

    Audio154896ItemLoadCallback(Audio154896 audio, AudioItem audioItem) {
        super();
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onItemLoaded(ShoutcastInfo shoutcastInfo) {
        Audio154896.showTrackInfo(owner, item, shoutcastInfo);
    }

    @Override
    public final void onLoadError(String url, int errorCode) {
        // Only these two error codes record the url in lastBadUrl; any other code is ignored.
        if (errorCode == ShoutcastInfoLoader.ERROR_NOT_SHOUTCAST
                || errorCode == ShoutcastInfoLoader.ERROR_IO) {
            owner.lastBadUrl = url;
        }
    }
}
