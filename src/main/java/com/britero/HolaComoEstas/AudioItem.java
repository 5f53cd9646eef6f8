package com.britero.HolaComoEstas;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a live stream, a remote file or a file in the app's assets.
 */
public class AudioItem implements Parcelable {

    /**
     * The names of these constants are the values of the track types array.
     */
    public enum AudioType {
        /**
         * Renaming a constant breaks valueOf in createFromParcel and the reading of the track
         * types array.
         */
        LIVE_STREAM,
        REMOTE_FILE,
        ASSET;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * Shared and with public fields, so a change to it shows in every result of empty().
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, AudioType.REMOTE_FILE);

    public String uri;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    public AudioType type;

    AudioItem(String uri, String title, String description, AudioType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * The shared item with no URI, which matches no track.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * True when both are null or equal.
     */
    public static boolean sameItem(AudioItem a, AudioItem b) {
        // Two nulls are equal through a == b.
        return a == b || (a != null && a.equals(b));
    }

    /**
     * Trims the URI and drops a trailing slash, so "http://a/" and "http://a" compare alike; null
     * gives "".
     */
    public static String normalizeUri(String uri) {
        if (uri == null) {
            return "";
        }
        String normalized = uri.trim();
        if (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized;
    }

    public boolean isRemote() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /**
     * Only remote files can be downloaded; a live stream never ends.
     */
    public boolean isDownloadable() {
        // type must be non-null for a remote URI.
        return isRemote() && !type.isLiveStream();
    }

    public boolean isAsset() {
        return type == AudioType.ASSET;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return NullSafe.areEqual(uri, other.uri) && NullSafe.areEqual(title, other.title)
                && NullSafe.areEqual(description, other.description)
                && NullSafe.areEqual(album, other.album) && NullSafe.areEqual(artist, other.artist)
                && NullSafe.areEqual(year, other.year) && type == other.type;
    }

    @Override
    public int hashCode() {
        // Only the URI is hashed. That stays consistent with equals, since equal items share a
        // URI.
        return uri == null ? 0 : uri.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the reads in createFromParcel. type must be non-null.
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        dest.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so uri, title and description are read in
            // the order they were written.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            // Throws IllegalArgumentException for a name that is not a constant.
            item.type = AudioType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    public static class Builder {
        public String uri;
        public String title;
        public String description;
        public AudioType type;

        public AudioItem build() {
            return new AudioItem(uri, title, description, type);
        }
    }
}
