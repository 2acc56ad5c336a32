package com.mivorio.dev629509.app623843;

final class Audio154884$18 implements Runnable {
	final Audio154884 outer;
	final AudioItem item;

	Audio154884$18(final Audio154884 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		// Fallback when no track info is available: shows only the title and URL.
		outer.removeDialog(3);
		Audio154884.access$5300(outer);
		Audio154884.access$5500(outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoGenre = "";
		outer.trackInfoComment = "";
		outer.trackInfoUrl = item.url;
		Audio154884.access$5100(outer);
		outer.trackInfoReady = true;
		outer.showDialog(2);
	}
}
