/*
 * Immutable track record built through AudioItem.Builder, and parcelable so it can be carried in
 * intents and bundles. Kind decides behaviour: only WEB_FILE is cacheable, only STREAM answers
 * isStream, and ASSET marks a file inside the playlist's assets. equals compares every field,
 * while areSame compares only the kind and the normalized address, to match tracks whose tags
 * differ.
 */
package com.valleno.ftr;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. An asset's uri is a file name inside the playlist's asset folder; the
 * other kinds hold a web address. Items are immutable: AudioItem.Builder makes them.
 */
public final class AudioItem implements Parcelable {
    /**
     * The constant names are the values of the track-types array (R.array.Audio457804_track_types).
     */
    public enum Kind {
        ASSET,
        WEB_FILE,
        STREAM;

        public boolean isStream() {
            return this == STREAM;
        }
    }

    /**
     * Mutable holder with public fields; build copies them into a new immutable AudioItem, and any
     * field left unset stays null.
     */
    public static final class Builder {
        public String uri;
        public String title;
        public String description;
        public String artist;
        public String album;
        public String year;
        public Kind kind;

        public AudioItem build() {
            return new AudioItem(uri, title, description, artist, album, year, kind);
        }
    }

    private static final AudioItem NONE = new AudioItem(null, null, null, null, null, null, null);

    public final String uri;
    public final String title;
    public final String description;
    public final String artist;
    public final String album;
    public final String year;
    public final Kind kind;

    private AudioItem(String uri, String title, String description, String artist, String album, String year, Kind kind) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.kind = kind;
    }

    /**
     * The shared item that stands for "no track": its uri is null, so it is the same as no real
     * item.
     */
    public static AudioItem none() {
        return NONE;
    }

    public boolean isAsset() {
        return kind == Kind.ASSET;
    }

    /**
     * A web file can be downloaded into the cache; a stream never ends, so it cannot.
     */
    public boolean isCacheable() {
        return kind == Kind.WEB_FILE;
    }

    /**
     * Only a web address means something to the person the uri is shared with; an asset name does
     * not.
     */
    public boolean isShareable() {
        if (uri == null) {
            return false;
        }
        String lower = uri.trim().toLowerCase(java.util.Locale.ROOT);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /**
     * Drops surrounding blanks and trailing slashes, so "http://host/a/ " and "http://host/a" are
     * one address. Callers compare the results ignoring case.
     */
    public static String normalize(String uri) {
        if (uri == null) {
            return null;
        }
        String result = uri.trim();
        while (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    /**
     * The same track: same kind and the same address after normalize, ignoring case. Titles and
     * tags may differ, for example between a saved playlist and a freshly expanded one.
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        // The same reference, including both being null, counts as the same track.
        if (a == b) {
            return true;
        }
        // Two different items with no uri are never the same, and items whose kinds differ are not
        // the same even when their addresses are equal.
        if (a == null || b == null || a.kind != b.kind || a.uri == null || b.uri == null) {
            return false;
        }
        return normalize(a.uri).equalsIgnoreCase(normalize(b.uri));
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
        // Unlike areSame, every field must match, so a copy of a track with different tags is not
        // equal.
        return ObjectUtils.equal(uri, other.uri) && ObjectUtils.equal(title, other.title)
                && ObjectUtils.equal(description, other.description) && ObjectUtils.equal(artist, other.artist)
                && ObjectUtils.equal(album, other.album) && ObjectUtils.equal(year, other.year)
                && kind == other.kind;
    }

    @Override
    public int hashCode() {
        // Hashes the same seven fields that equals compares, so items that are equal also have
        // equal hash codes.
        return java.util.Arrays.hashCode(new Object[]{uri, title, description, artist, album, year, kind});
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The fields are written in the order createFromParcel reads them back, and that order
        // must stay the same on both sides; the kind travels as its name, or as null.
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(kind == null ? null : kind.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String uri = in.readString();
            String title = in.readString();
            String description = in.readString();
            String artist = in.readString();
            String album = in.readString();
            String year = in.readString();
            String kind = in.readString();
            // Kind.valueOf throws IllegalArgumentException for a name that is not a Kind constant.
            return new AudioItem(uri, title, description, artist, album, year, kind == null ? null : Kind.valueOf(kind));
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
