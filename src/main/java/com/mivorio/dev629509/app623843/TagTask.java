package com.mivorio.dev629509.app623843;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads a track's tags with MediaMetadataRetriever off the UI thread and hands them to a
 * MetadataCallback on the UI thread; null when the source cannot be read or holds no tags.
 * Subclasses give the retriever their kind of source.
 */
abstract class TagTask<P> extends TrackInfoTask<P, TrackMetadata> {
    private final MetadataCallback callback;

    TagTask(MetadataCallback callback) {
        this.callback = callback;
    }

    abstract void setDataSource(MediaMetadataRetriever retriever, P source);

    @SafeVarargs
    @Override
    protected final TrackMetadata doInBackground(P... sources) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            setDataSource(retriever, sources[0]);
            String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            // Vorbis comments, as in the shipped .ogg tracks, carry the year as DATE rather than YEAR.
            if (year == null) {
                year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
            }
            TrackMetadata metadata = new TrackMetadata(
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM), year,
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE));
            boolean tagged = metadata.title != null || metadata.artist != null || metadata.album != null
                    || metadata.year != null || metadata.genre != null;
            return tagged ? metadata : null;
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // Nothing is left to free.
            }
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        callback.onTrackInfo(metadata);
    }
}
