package com.obratix.pikatansikatanlondo;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a {@link Playlist}: a bundled asset file, a remote audio file or a live
 * stream. Parcelable, so it can travel in a Bundle or an Intent.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of track, as named in a screen's track types array ("file", "remote", "live").
     */
    public enum TrackType {
        FILE, REMOTE, LIVE;

        /**
         * @return true for a live stream, which has no duration and cannot be downloaded
         */
        public boolean isLiveStream() {
            return this == LIVE;
        }

        /**
         * Parses a track types array value case-insensitively. An unknown or empty value
         * means REMOTE for an http(s) uri, FILE otherwise.
         *
         * @param value the type name, or null
         * @param uri   the track's uri, or null
         * @return the type, never null
         */
        static TrackType of(String value, String uri) {
            if (value != null) {
                for (TrackType type : values()) {
                    if (type.name().equalsIgnoreCase(value.trim())) {
                        return type;
                    }
                }
            }
            return isHttp(uri) ? REMOTE : FILE;
        }
    }

    private static final AudioItem EMPTY = new AudioItem(null, null, null, null);

    public String uri;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    public TrackType type;

    /**
     * @param uri         an asset file name relative to the playlist folder, or a URL
     * @param title       the title, or null
     * @param description the description, or null
     * @param typeName    the track type name, parsed by {@link TrackType#of}
     */
    AudioItem(String uri, String title, String description, String typeName) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = TrackType.of(typeName, uri);
    }

    private AudioItem(Parcel in) {
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        album = in.readString();
        artist = in.readString();
        year = in.readString();
        type = TrackType.valueOf(in.readString());
    }

    /**
     * @return a placeholder item that is the same as no real item
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * Null-safe {@link #isSameAs}: two nulls are the same, a null and an item are not.
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.isSameAs(b));
    }

    /**
     * Compares by uri, so copies of a track in different playlists are the same.
     *
     * @param other the item to compare with, or null
     * @return true if both have the same uri
     */
    public boolean isSameAs(AudioItem other) {
        return other != null && uri != null && uri.equals(other.uri);
    }

    /**
     * @return true for a file bundled in the app's assets
     */
    public boolean isAsset() {
        return type == TrackType.FILE;
    }

    /**
     * @return true if the uri is an http(s) URL, which can be downloaded to the cache
     */
    public boolean isRemote() {
        return isHttp(uri);
    }

    /**
     * @return true if the item has a URL worth sharing
     */
    public boolean hasUrl() {
        return isRemote();
    }

    private static boolean isHttp(String uri) {
        if (uri == null) {
            return false;
        }
        String lower = uri.toLowerCase(Locale.US);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        out.writeString(type.name());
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
