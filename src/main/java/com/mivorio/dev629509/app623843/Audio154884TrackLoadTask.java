package com.mivorio.dev629509.app623843;

final class Audio154884TrackLoadTask implements Runnable {
	final Audio154884 outer;
	final AudioItem item;

	Audio154884TrackLoadTask(final Audio154884 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		// Fallback when no track info is available: shows only the title and URL.
		outer.removeDialog(3);
		Audio154884.clearLoadingState(outer);
		Audio154884.prepareTrackInfo(outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoGenre = "";
		outer.trackInfoComment = "";
		outer.trackInfoUrl = item.url;
		Audio154884.updateTrackInfoViews(outer);
		outer.trackInfoReady = true;
		outer.showDialog(2);
	}
}
