package com.mivorio.dev629509.app623843;

/**
 * The tags of a track as MediaMetadataRetriever reads them; a tag the track lacks is null.
 */
public final class TrackMetadata {
    public final String title;
    public final String artist;
    public final String album;
    public final String year;
    public final String genre;

    TrackMetadata(String title, String artist, String album, String year, String genre) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.genre = genre;
    }
}
