/*
 * Describes one playlist track, with its texts, uri and source type, and carries it between
 * components as a Parcelable. Type parses the playlist's track_types strings and reports whether a
 * track is live. Two items are the same track when their uri and type match, even if their tags
 * differ. Only REMOTE_FILE items can go into the audio cache.
 */
package com.dj.hotdisco;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. An ASSET item's uri is a file name relative to its playlist's folder
 * (asset path = folder + "/" + uri); the other types carry a full URL.
 */
public class AudioItem implements Parcelable {

    /** Where a track comes from; the track_types array values are given in fromString. */
    public enum Type {
        /**
         * Parcels store the constant's name rather than its ordinal, so createFromParcel relies on
         * the names staying the same.
         */
        ASSET, REMOTE_FILE, LIVE_STREAM, PLAYLIST;

        public boolean isLive() {
            return this == LIVE_STREAM;
        }

        /**
         * Parses a track_types value: "asset", "file", "stream" or "playlist" (a .m3u or .pls
         * list the PlaylistExpander replaces by the tracks it lists).
         */
        public static Type fromString(String s) {
            if ("asset".equals(s)) {
                return ASSET;
            } else if ("file".equals(s)) {
                return REMOTE_FILE;
            } else if ("stream".equals(s)) {
                return LIVE_STREAM;
            } else if ("playlist".equals(s)) {
                return PLAYLIST;
            }
            // Any other string, including null, throws instead of defaulting to ASSET.
            throw new IllegalArgumentException("unknown track type: " + s);
        }
    }

    /**
     * Fields default to "" so an empty() item holds no nulls; the public constructor still stores
     * whatever it is given.
     */
    public String title = "";
    public String artist = "";
    public String album = "";
    public String year = "";
    public String description = "";
    public String uri = "";
    public Type type = Type.ASSET;

    public AudioItem(String uri, Type type, String title, String description) {
        this.uri = uri;
        this.type = type;
        this.title = title;
        this.description = description;
    }

    private AudioItem() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, so a new field must be added at
     * the same position in both.
     */
    private AudioItem(Parcel in) {
        title = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        description = in.readString();
        uri = in.readString();
        type = Type.valueOf(in.readString());
    }

    /** An item with empty texts and no uri. */
    public static AudioItem empty() {
        return new AudioItem();
    }

    /** Null-safe isSameTrack: two nulls are the same, a null and an item are not. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        if (a == null || b == null) {
            // Reached only when at least one side is null, so this is true only when both are.
            return a == b;
        }
        return a.isSameTrack(b);
    }

    public boolean hasUrl() {
        // Checks only that a uri is set; an ASSET item's uri is a file name, not a URL.
        return uri != null && uri.length() > 0;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    public boolean isCacheable() {
        return type == Type.REMOTE_FILE;
    }

    /** Same uri and same type. */
    public boolean isSameTrack(AudioItem other) {
        // Tags are ignored, and the same URL given as REMOTE_FILE and as LIVE_STREAM counts as two
        // different tracks.
        return other != null && type == other.type
                && (uri == null ? other.uri == null : uri.equals(other.uri));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(description);
        dest.writeString(uri);
        dest.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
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
