/*
 * Takes fetched metadata for an AudioItem, fills the activity's track-info fields from it and the
 * item, then removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev629509.app623843;

final class Audio154884TrackInfoCallback implements MetadataCallback {
	final Audio154884 activity;
	final AudioItem item;

	Audio154884TrackInfoCallback(final Audio154884 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackMetadata trackInfo) {
		activity.removeDialog(3);
		Audio154884.clearLoadingState(activity);
		activity.trackInfoTitle = item.title;
		// Null metadata yields empty artist, album and genre; the comment is always empty.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoGenre = trackInfo.genre;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoGenre = "";
		}
		activity.trackInfoComment = "";
		activity.trackInfoUrl = item.url;
		Audio154884.updateTrackInfoViews(activity);
		// The ready flag is set after the views are updated and before prepareTrackInfo and
		// showDialog run.
		activity.trackInfoReady = true;
		Audio154884.prepareTrackInfo(activity);
		activity.showDialog(2);
	}
}
