package com.dorvavia.Disco.Radio;

/**
 * Receives the result of FileInfoTask or MetadataLoader on the main thread: the file's tags, or
 * null when they could not be read.
 */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
