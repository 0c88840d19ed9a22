/*
 * Holds four tag strings that read pulls from a MediaMetadataRetriever in one pass; all fields are
 * final, so a TrackInfo never changes after it is built.
 */
package com.dorvavia.Disco.Radio;

import android.media.MediaMetadataRetriever;

/**
 * The tags of a file or asset, as FileInfoTask and MetadataLoader read them. A tag the file does
 * not hold is null.
 */
public final class TrackInfo {
    public final String title;
    public final String artist;
    public final String album;
    public final String year;

    TrackInfo(String title, String artist, String album, String year) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /** The tags of the retriever's data source, which must be set. */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        // Each tag is a separate extractMetadata query; the year stays the string the retriever
        // returns, so nothing here parses it or can fail on its format.
        return new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
    }
}
