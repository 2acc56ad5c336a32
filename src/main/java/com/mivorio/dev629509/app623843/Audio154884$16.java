package com.mivorio.dev629509.app623843;

final class Audio154884$16 implements ShoutcastInfoLoader.ItemLoadListener {
	final Audio154884 outer;
	final AudioItem item;

	Audio154884$16(final Audio154884 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onLoadError(final String message, final int errorCode) {
		// Only error codes -3 and -1 keep the message; other codes are ignored.
		if (errorCode == -3 || errorCode == -1) {
			outer.loadErrorMessage = message;
		}
	}

	@Override
	public final void onItemLoaded(final ShoutcastInfo loadedItem) {
		Audio154884.access$3300(outer, item, loadedItem);
	}
}
