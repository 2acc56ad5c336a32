/*
 * Runnable that shows track info with only the item's title and description, blanks the artist,
 * album, year and Shoutcast fields, then opens dialog 2.
 */
package com.mivorio.dev629509.app623843;

final class Audio154896TrackLoadTask implements Runnable {
    final Audio154896 owner;
    final AudioItem item;

    Audio154896TrackLoadTask(Audio154896 audio, AudioItem audioItem) {
        super();
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio154896.clearLoadingState(owner);
        // Here prepareTrackInfo runs before the fields are filled, whereas the metadata callback
        // calls it after updating the views.
        Audio154896.prepareTrackInfo(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio154896.updateTrackInfoViews(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
