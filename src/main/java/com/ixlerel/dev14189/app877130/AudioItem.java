package com.ixlerel.dev14189.app877130;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a {@link Playlist}. Parcelable, so it travels in intents and the saved instance
 * state. For an asset the url is relative to the playlist's folder.
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track comes from: a file packaged in the app's assets, a remote file or a live
     * stream.
     */
    public enum Source {
        ASSET, REMOTE_FILE, LIVE_STREAM;

        public boolean isLive() {
            return this == LIVE_STREAM;
        }
    }

    public String title;
    public String url;
    public String description;
    public String artist;
    public String album;
    public String year;
    public Source source;

    public AudioItem(String url, String title, String description, Source source) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    public static AudioItem empty() {
        return new AudioItem("", "", "", Source.ASSET);
    }

    /**
     * True for remote files and live streams.
     */
    public boolean isRemote() {
        return source == Source.REMOTE_FILE || source == Source.LIVE_STREAM;
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    public boolean hasTitle() {
        return !TextUtils.isEmpty(title);
    }

    /**
     * Same url, source and title.
     */
    public boolean isSameAs(AudioItem other) {
        return other != null && TextUtils.equals(url, other.url) && source == other.source
                && TextUtils.equals(title, other.title);
    }

    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.isSameAs(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(source == null ? null : source.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            String source = in.readString();
            item.source = source == null ? null : Source.valueOf(source);
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
