/*
 * Fills the activity's track-info fields for an item without metadata, using only its title and
 * url, then removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev629509.app623843;

final class Audio154884TrackLoadTask implements Runnable {
	final Audio154884 activity;
	final AudioItem item;

	Audio154884TrackLoadTask(final Audio154884 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Audio154884.clearLoadingState(activity);
		// prepareTrackInfo runs here before the fields are set, unlike in the metadata callback.
		Audio154884.prepareTrackInfo(activity);
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoGenre = "";
		activity.trackInfoComment = "";
		activity.trackInfoUrl = item.url;
		Audio154884.updateTrackInfoViews(activity);
		activity.trackInfoReady = true;
		activity.showDialog(2);
	}
}
