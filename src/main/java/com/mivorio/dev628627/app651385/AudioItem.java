package com.mivorio.dev628627.app651385;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One playlist entry: an asset file, a live stream or a downloadable remote file. Built by
 * Playlist from the four track arrays; the text fields may be filled later from track metadata.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of an entry, named in R.array.*_track_types by {@link #typeName}.
     */
    public enum StreamType {
        /** A file in the APK assets, opened as playlist.folder + "/" + url (url alone when the folder is empty). */
        ASSET("asset"),
        /** A live stream. */
        STREAM("stream"),
        /** A remote file that may be downloaded to the cache. */
        FILE("file"),
        /** A remote .pls or .m3u playlist that expanding replaces by the live streams it lists. */
        PLAYLIST("playlist");

        public final String typeName;

        StreamType(String typeName) {
            this.typeName = typeName;
        }

        public boolean isLive() {
            return this == STREAM;
        }

        /** The kind named by a track-type value; null for an unknown value. */
        public static StreamType fromTypeName(String name) {
            for (StreamType type : values()) {
                if (type.typeName.equalsIgnoreCase(name == null ? "" : name.trim())) {
                    return type;
                }
            }
            return null;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", StreamType.ASSET);

    public String url;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public StreamType stream;

    public AudioItem(String url, String title, String description, StreamType stream) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.stream = stream;
    }

    protected AudioItem(Parcel in) {
        url = in.readString();
        title = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        stream = StreamType.values()[in.readInt()];
    }

    /** The shared "no item" sentinel: never the same track as any item. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return stream == StreamType.ASSET;
    }

    public boolean isDownloadable() {
        return stream == StreamType.FILE;
    }

    /** True when url is a remote address worth showing or sharing; an asset path is not. */
    public boolean showsUrl() {
        return (stream == StreamType.STREAM || stream == StreamType.FILE) && !TextUtils.isEmpty(url);
    }

    /** Same url, kind, title and description; false for null and for the empty() sentinel. */
    public boolean isSameTrack(AudioItem other) {
        return other != null && this != EMPTY && other != EMPTY && stream == other.stream
                && TextUtils.equals(url, other.url) && TextUtils.equals(title, other.title)
                && TextUtils.equals(description, other.description);
    }

    public static boolean isSame(AudioItem a, AudioItem b) {
        return a != null && a.isSameTrack(b);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeInt(stream.ordinal());
    }

    @Override
    public int describeContents() {
        return 0;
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
