/*
 * Describes one playlist entry and moves it across process and state boundaries as a Parcelable.
 * Entries are compared by uri, type and title only. The type decides whether an entry may be
 * downloaded, and writeToParcel and CREATOR must handle the fields in the same order.
 */
package com.dorvavia.Disco.Radio;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One entry of a playlist: where the audio is (uri), what kind of entry it is (type) and the
 * texts the screens show. Parcelable, so a screen can keep it in its saved state and hand it to
 * SetRingtoneService.
 */
public class AudioItem implements Parcelable
{
    /**
     * The kind of entry, named after the track type strings of a station's data: "stream" (live
     * stream URL), "playlist" (a .pls or .m3u file URL, expanded into its streams), "asset" (a
     * file in assets/), "remote" (an http file) and "local" (a file path).
     */
    public enum Type
    {
        STREAM, PLAYLIST, ASSET, REMOTE, LOCAL;

        /**
         * @return the type named by a track type string, such as "stream".
         * @throws IllegalArgumentException for a string that names no type.
         */
        public static Type fromString(String name)
        {
            // The name is trimmed and upper-cased in Locale.US, so " Stream " gives STREAM in any
            // device locale. A null name throws NullPointerException.
            return valueOf(name.trim().toUpperCase(Locale.US));
        }

        public boolean isLiveStream()
        {
            return this == STREAM;
        }
    }

    public String uri;
    public Type type;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;

    /**
     * artist, album and year start as null; they are set through the public fields.
     */
    public AudioItem(String uri, String title, String description, Type type)
    {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * @return an item with no uri and no texts, which is the same as no other item.
     */
    public static AudioItem empty()
    {
        return new AudioItem("", "", "", Type.LOCAL);
    }

    /**
     * @return true when both are null or when a is the same as b (see isSameAs).
     */
    public static boolean areSame(AudioItem a, AudioItem b)
    {
        // a == b covers two nulls and the same object; a null a with a non-null b is false.
        return a == b || (a != null && a.isSameAs(b));
    }

    /**
     * @return true when other has the same uri, type and title.
     */
    public boolean isSameAs(AudioItem other)
    {
        // description, artist, album and year are ignored, so an item whose texts were edited
        // still counts as the same entry.
        return other != null &&
            equal(uri, other.uri) &&
            type == other.type &&
            equal(title, other.title);
    }

    /**
     * @return true for a file in the app's assets.
     */
    public boolean isAsset()
    {
        return type == Type.ASSET;
    }

    /**
     * @return true for an http file, which the audio cache can download. Live streams, assets and
     * local files are never downloaded.
     */
    public boolean isDownloadable()
    {
        return type == Type.REMOTE;
    }

    /**
     * @return true when the uri is a web address that can be passed on to others (a stream, an
     * http file or a playlist file URL).
     */
    public boolean hasShareableUri()
    {
        return uri != null &&
            (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    private static boolean equal(String a, String b)
    {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        // The order of these writes is the wire format; createFromParcel must read in exactly this
        // order.
        out.writeString(uri);
        // The type goes by enum name, with null for no type.
        out.writeString(type != null ? type.name() : null);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR =
        new Parcelable.Creator<AudioItem>()
        {
            @Override
            public AudioItem createFromParcel(Parcel in)
            {
                String uri = in.readString();
                String typeName = in.readString();
                AudioItem item = new AudioItem(uri, null, null,
                    typeName != null ? Type.valueOf(typeName) : null);
                item.title = in.readString();
                item.description = in.readString();
                item.artist = in.readString();
                item.album = in.readString();
                item.year = in.readString();
                return item;
            }

            @Override
            public AudioItem[] newArray(int size)
            {
                return new AudioItem[size];
            }
        };
}
