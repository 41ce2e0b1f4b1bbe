package com.lorvedex.bestlagureligiopick;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/** One track of a playlist: an asset of the playlist's folder, a remote file or a live stream. */
public class AudioItem implements Parcelable {
    private static final AudioItem EMPTY = new AudioItem("", "", "", null, null, null, TrackType.ASSET);

    /** Asset file name relative to the playlist's folder, or a remote URL. */
    public final String uri;
    public final String title;
    public final String description;
    public final String artist;
    public final String album;
    public final String year;
    public final TrackType type;

    public AudioItem(String uri, String title, String description, String artist, String album, String year,
            TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.type = type;
    }

    /**
     * Track types, spelled in the {@code Audio5253NN_track_types} arrays as "asset", "file", "stream" and "m3u".
     * An M3U entry is a list of further tracks, one uri per line, which the playlist expander reads.
     */
    public enum TrackType {
        ASSET("asset"), FILE("file"), STREAM("stream"), M3U("m3u");

        final String value;

        TrackType(String value) {
            this.value = value;
        }

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /** The type named by {@code value}; a blank or unknown one is taken from the uri. */
        static TrackType of(String value, String uri) {
            for (TrackType t : values()) {
                if (t.value.equalsIgnoreCase(value == null ? "" : value.trim())) return t;
            }
            if (uri != null && uri.toLowerCase(java.util.Locale.ROOT).endsWith(".m3u")) return M3U;
            return hasScheme(uri) ? FILE : ASSET;
        }
    }

    static boolean hasScheme(String uri) {
        return uri != null && Uri.parse(uri).getScheme() != null;
    }

    /** The shared item that stands for "no item". */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** True when both are null, or both name the same track of the same type. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        if (a == b) return true;
        if (a == null || b == null) return false;
        return TextUtils.equals(a.uri, b.uri) && TextUtils.equals(a.title, b.title) && a.type == b.type;
    }

    /** A file bundled in the assets under the playlist's folder. */
    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** A remote file that can be downloaded to the cache (live streams cannot). */
    public boolean isCacheable() {
        return type == TrackType.FILE;
    }

    /** The uri means something outside the app (http, https, ...), so it can be shown and shared. */
    public boolean hasShareableUri() {
        return !isAsset() && hasScheme(uri);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in.readString(), in.readString(), in.readString(), in.readString(),
                    in.readString(), in.readString(), TrackType.valueOf(in.readString()));
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
