/*
 * Holds one playlist track's text, its url and the kind of source it comes from, and carries it
 * between Android components as a Parcelable. Source turns a track-type string into a kind, and
 * the is-methods read that kind: only ASSET is local, only FILE can be downloaded, and only STREAM
 * is live. Two items count as the same when their urls are equal and non-null and their sources
 * match, so titles and tags play no part. The parcel holds seven strings in one fixed order, and
 * the creator reads them back in that order.
 */
package com.elvenix.GeorgesWassouf;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Its url is an asset file name (joined to the playlist's folder) or
 * an http address of a remote file or a live stream.
 */
public class AudioItem implements Parcelable {

    /** Where a track comes from; the track-type strings of the resource arrays name these. */
    public enum Source {
        ASSET, FILE, STREAM;

        public boolean isLive() {
            return this == STREAM;
        }

        /** "asset", "file" or "stream"; anything else is taken as a remote file. */
        static Source fromType(String type) {
            // The match ignores case, so "Stream" gives STREAM; a null type matches no constant
            // and falls through to FILE.
            for (Source source : values()) {
                if (source.name().equalsIgnoreCase(type)) {
                    return source;
                }
            }
            return FILE;
        }
    }

    public String title;
    public String description;
    public String url;
    public String artist;
    public String album;
    public String year;
    public Source source;

    public AudioItem(String title, String description, String url, Source source) {
        this.title = title;
        this.description = description;
        this.url = url;
        this.source = source;
    }

    /** A placeholder that is the same as no other item, itself included. */
    public static AudioItem empty() {
        return new AudioItem("", "", null, Source.FILE);
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    public boolean isRemote() {
        // Both remote kinds, FILE and STREAM, answer true here.
        return source != Source.ASSET;
    }

    /** A remote file can be saved; a live stream and a bundled asset cannot. */
    public boolean isDownloadable() {
        return source == Source.FILE;
    }

    public boolean isSameAs(AudioItem other) {
        // A null url never matches anything, which is what keeps empty() apart from every item,
        // itself included.
        return other != null && url != null && url.equals(other.url) && source == other.source;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // A null first item gives false instead of throwing; a null second item is handled by
        // isSameAs.
        return a != null && a.isSameAs(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(description);
        out.writeString(url);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // The source goes last, as its constant name; the creator reads the fields in exactly this
        // order, so the two must change together.
        out.writeString(source.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The first three strings fill title, description and url in the order they were
            // written; the source stays null only until the last read below.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            // valueOf takes back the constant name that writeToParcel wrote last.
            item.source = Source.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
