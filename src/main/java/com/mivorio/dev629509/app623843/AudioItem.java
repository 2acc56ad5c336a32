package com.mivorio.dev629509.app623843;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist: where it is (an asset name in the playlist's folder, or a URL), its
 * texts and tags, and the kind of entry its track type names.
 */
public class AudioItem implements Parcelable {

    /** The kind of an entry, as a screen's track types array names it. */
    public enum TrackType {
        ASSET, REMOTE, STREAM, PLAYLIST;

        /** The type that a types array value (asset, remote, stream or playlist) names. */
        public static TrackType parse(String value) {
            return valueOf(value.trim().toUpperCase(Locale.ROOT));
        }

        /** The types array value of this type. */
        public String value() {
            return name().toLowerCase(Locale.ROOT);
        }

        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    /** The shared stand-in item: it has no URL, so it is the same as no track. */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, null);

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String type = in.readString();
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    type == null ? null : TrackType.valueOf(type));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.genre = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    public String url;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public String genre;
    public TrackType type;

    AudioItem(String url, String title, String description, TrackType type) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    /** Null-safe: two nulls, or one item twice, are the same; otherwise as {@link #isSame}. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.isSame(b));
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** A web URL: a downloadable track or a live stream. */
    public boolean isRemote() {
        return type == TrackType.REMOTE || type == TrackType.STREAM;
    }

    /** A remote track that can go into the cache; live streams never do. */
    public boolean isDownloadable() {
        return type == TrackType.REMOTE;
    }

    /** The same track, by its URL; the empty item is the same as none. */
    public boolean isSame(AudioItem other) {
        return other != null && url != null && url.equals(other.url);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(type == null ? null : type.name());
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(genre);
    }
}
