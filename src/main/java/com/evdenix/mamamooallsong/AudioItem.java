/*
 * Value type for a playlist track, passed between components as a Parcelable. Equality uses only
 * url, title and type, so album, artist, year and description may differ between equal items.
 * Helpers classify the track as remote, asset or live stream and normalise URLs for comparison.
 */
package com.evdenix.mamamooallsong;

import android.os.Parcel;
import android.os.Parcelable;

/** One track of a playlist. */
public class AudioItem implements Parcelable {
    /** Kind of track, parsed from the Audio522841_track_types entries "asset", "on_demand", "live_stream". */
    public enum TrackType {
        ASSET, ON_DEMAND, LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * Placeholder whose url, title and description are null, so callers of empty() must not assume
     * that these fields are non-null.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, TrackType.ON_DEMAND);

    public String title;
    public String album;
    public String artist;
    public String year;
    public String description;
    /** A URL for remote tracks, a file name under the playlist's asset folder for assets. */
    public String url;
    public TrackType type;

    public AudioItem(String url, String title, String description, TrackType type) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    protected AudioItem(Parcel in) {
        title = in.readString();
        album = in.readString();
        artist = in.readString();
        year = in.readString();
        description = in.readString();
        url = in.readString();
        String typeName = in.readString();
        // A null type was written as a null name, so it reads back as null; any other name must
        // match a constant, or valueOf throws.
        type = typeName != null ? TrackType.valueOf(typeName) : null;
    }

    /** The shared item that stands for "no track". */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** Both null, or equal items. */
    public static boolean isSame(AudioItem a, AudioItem b) {
        // The identity check covers two nulls; otherwise equals decides, comparing url, title and
        // type.
        return a == b || (a != null && a.equals(b));
    }

    /** The URL without surrounding blanks or a trailing "/", so two spellings of one address compare equal. */
    public static String normalizeUrl(String url) {
        String normalized = url.trim();
        if (normalized.endsWith("/"))
            normalized = normalized.substring(0, normalized.length() - 1);
        return normalized;
    }

    public boolean isRemote() {
        return url != null && (url.regionMatches(true, 0, "http://", 0, 7)
                || url.regionMatches(true, 0, "https://", 0, 8));
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** Remote tracks can be downloaded into the cache; callers leave out live streams. */
    public boolean isDownloadable() {
        // A live stream with an http(s) URL also returns true here.
        return isRemote();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof AudioItem))
            return false;
        AudioItem other = (AudioItem) o;
        return ListUtils.equal(url, other.url) && ListUtils.equal(title, other.title) && type == other.type;
    }

    @Override
    public int hashCode() {
        // Built from the same three fields as equals, so equal items hash alike.
        int hash = url != null ? url.hashCode() : 0;
        hash = 31 * hash + (title != null ? title.hashCode() : 0);
        return 31 * hash + (type != null ? type.hashCode() : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match the Parcel constructor, which reads title, album, artist, year,
        // description, url, then the type name.
        dest.writeString(title);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        dest.writeString(description);
        dest.writeString(url);
        dest.writeString(type != null ? type.name() : null);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
