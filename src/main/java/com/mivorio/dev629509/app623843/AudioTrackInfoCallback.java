/*
 * Handles a finished metadata lookup for an Audio154857 screen by filling its track-info fields
 * from the item and the metadata, then refreshing the views and showing dialog 2.
 */
package com.mivorio.dev629509.app623843;

final class AudioTrackInfoCallback implements MetadataCallback {
    final Audio154857 owner;
    final AudioItem item;

    AudioTrackInfoCallback(Audio154857 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackMetadata metadata) {
        this.owner.removeDialog(3);
        Audio154857.clearLoadingState(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, with artist, album and year left empty.
        if (metadata != null) {
            this.owner.trackInfoArtist = metadata.artist;
            this.owner.trackInfoAlbum = metadata.album;
            this.owner.trackInfoYear = metadata.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Audio154857.updateTrackInfoViews(this.owner);
        this.owner.showingTrackInfo = true;
        // prepareTrackInfo runs here after the fields and views are set, whereas
        // AudioTrackLoadTask calls it before.
        Audio154857.prepareTrackInfo(this.owner);
        this.owner.showDialog(2);
    }
}
