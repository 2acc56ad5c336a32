package com.mivorio.dev629509.app623843;

final class Audio154896$18 implements Runnable {
    final Audio154896 owner;
    final AudioItem item;

    Audio154896$18(Audio154896 audio, AudioItem audioitem) {
        super();
        owner = audio;
        item = audioitem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio154896.access$5300(owner);
        Audio154896.access$5500(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio154896.access$5100(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
