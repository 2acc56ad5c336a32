package com.mivorio.dev629509.app623843;

final class Audio154896$16 implements ShoutcastInfoLoader.ItemLoadListener {
    final Audio154896 owner;
    final AudioItem item;

    Audio154896$16(Audio154896 audio, AudioItem audioitem) {
        super();
        owner = audio;
        item = audioitem;
    }

    @Override
    public final void onItemLoaded(ShoutcastInfo shoutcastinfo) {
        Audio154896.access$3300(owner, item, shoutcastinfo);
    }

    @Override
    public final void onLoadError(String url, int errorCode) {
        // Only error codes -3 and -1 record the URL as bad; other codes are ignored.
        if (errorCode == -3 || errorCode == -1) {
            owner.lastBadUrl = url;
        }
    }
}
