package com.ZaldaVel.insurance.Pearl99dev;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Parcelable, because the screens keep items in bundles and hand them
 * to services in intents.
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track comes from, as named in a playlist's track types array. A file ending in .pls
     * or .m3u is a playlist file whatever its type says.
     */
    public enum Type {
        ASSET, REMOTE_FILE, LIVE_STREAM, PLAYLIST_FILE;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        static Type of(String type, String file) {
            if (isPlaylistFile(file)) {
                return PLAYLIST_FILE;
            }
            return Type.valueOf(type.trim().toUpperCase(java.util.Locale.US));
        }

        static boolean isPlaylistFile(String file) {
            String name = file == null ? "" : file.toLowerCase(java.util.Locale.US);
            return name.endsWith(".pls") || name.endsWith(".m3u");
        }
    }

    public String title;
    public String description;
    public String url;
    public Type type;
    public String artist;
    public String album;
    public String year;

    public AudioItem(String title, String description, String url, Type type) {
        this.title = title;
        this.description = description;
        this.url = url;
        this.type = type;
    }

    protected AudioItem(Parcel in) {
        title = in.readString();
        description = in.readString();
        url = in.readString();
        type = Type.valueOf(in.readString());
        artist = in.readString();
        album = in.readString();
        year = in.readString();
    }

    /**
     * A placeholder that is the same as no real track.
     */
    public static AudioItem empty() {
        return new AudioItem("", "", "", Type.REMOTE_FILE);
    }

    /**
     * A remote file can be downloaded to the cache; assets and live streams can't.
     */
    public boolean isCacheable() {
        return type == Type.REMOTE_FILE;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    public boolean hasShareableUrl() {
        String lower = url == null ? "" : url.toLowerCase(java.util.Locale.US);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /**
     * The same track: the same URL of the same type, whatever the titles say.
     */
    public boolean isSameAs(AudioItem other) {
        return other != null && type == other.type && equal(url, other.url);
    }

    /**
     * Null-safe equality of two items; two nulls are equal.
     */
    public static boolean areEqual(AudioItem a, AudioItem b) {
        return a == null ? b == null : a.equals(b);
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
        return isSameAs(other) && equal(title, other.title) && equal(description, other.description);
    }

    @Override
    public int hashCode() {
        return url == null ? 0 : url.hashCode();
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(url);
        dest.writeString(type.name());
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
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
