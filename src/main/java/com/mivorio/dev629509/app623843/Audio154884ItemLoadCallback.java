package com.mivorio.dev629509.app623843;

final class Audio154884ItemLoadCallback implements ShoutcastInfoLoader.ItemLoadListener {
	final Audio154884 activity;
	final AudioItem item;

	Audio154884ItemLoadCallback(final Audio154884 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onLoadError(final String url, final int errorCode) {
		// Only error codes -3 and -1 keep the URL; other codes are ignored.
		if (errorCode == ShoutcastInfoLoader.ERROR_NOT_SHOUTCAST
				|| errorCode == ShoutcastInfoLoader.ERROR_IO) {
			activity.lastBadUrl = url;
		}
	}

	@Override
	public final void onItemLoaded(final ShoutcastInfo loadedItem) {
		Audio154884.showTrackInfo(activity, item, loadedItem);
	}
}
