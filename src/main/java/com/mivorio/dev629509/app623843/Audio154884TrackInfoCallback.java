package com.mivorio.dev629509.app623843;

final class Audio154884TrackInfoCallback implements MetadataCallback {
	final Audio154884 outer;
	final AudioItem item;

	Audio154884TrackInfoCallback(final Audio154884 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackMetadata trackInfo) {
		// Dialog 3 is dismissed before dialog 2 is shown with the collected fields.
		outer.removeDialog(3);
		Audio154884.clearLoadingState(outer);
		outer.trackInfoTitle = item.title;
		// A null trackInfo still opens the dialog, with empty artist, album and genre fields.
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoGenre = trackInfo.genre;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoGenre = "";
		}
		outer.trackInfoComment = "";
		outer.trackInfoUrl = item.url;
		Audio154884.updateTrackInfoViews(outer);
		// Set before showDialog so that dialog creation sees the fields as filled.
		outer.trackInfoReady = true;
		Audio154884.prepareTrackInfo(outer);
		outer.showDialog(2);
	}
}
