package com.mivorio.dev629509.app623843;

final class Audio154896$17 implements MetadataCallback {
    final Audio154896 owner;
    final AudioItem item;

    Audio154896$17(Audio154896 audio, AudioItem audioitem) {
        super();
        owner = audio;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackMetadata trackmetadata) {
        // Closes dialog 3 before showing track details in dialog 2.
        owner.removeDialog(3);
        Audio154896.access$5300(owner);
        owner.trackInfoTitle = item.title;
        // With no metadata the artist, album and year are blanked so values from an earlier track
        // are not shown.
        if (trackmetadata != null) {
            owner.trackInfoArtist = trackmetadata.artist;
            owner.trackInfoAlbum = trackmetadata.album;
            owner.trackInfoYear = trackmetadata.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Shoutcast info is always cleared because this path handles file metadata.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio154896.access$5100(owner);
        owner.showingTrackInfo = true;
        Audio154896.access$5500(owner);
        owner.showDialog(2);
    }
}
