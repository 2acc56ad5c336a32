/*
 * Metadata callback that fills the activity's track info fields from the item and the metadata,
 * then refreshes the views and shows dialog 2.
 */
package com.mivorio.dev629509.app623843;

final class Audio154896TrackInfoCallback implements MetadataCallback {
    final Audio154896 owner;
    final AudioItem item;

    Audio154896TrackInfoCallback(Audio154896 audio, AudioItem audioItem) {
        super();
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackMetadata metadata) {
        owner.removeDialog(3);
        Audio154896.clearLoadingState(owner);
        owner.trackInfoTitle = item.title;
        // A null metadata result blanks artist, album and year instead of leaving the previous
        // track's values.
        if (metadata != null) {
            owner.trackInfoArtist = metadata.artist;
            owner.trackInfoAlbum = metadata.album;
            owner.trackInfoYear = metadata.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The Shoutcast text is always cleared on this path.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio154896.updateTrackInfoViews(owner);
        owner.showingTrackInfo = true;
        Audio154896.prepareTrackInfo(owner);
        owner.showDialog(2);
    }
}
