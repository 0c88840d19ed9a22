/*
 * Reads the tags off the main thread with MediaMetadataRetriever and hands them back on the main
 * thread. dropListener clears the callback, so a task that finishes later reports to no one.
 */
package com.dorvavia.Disco.Radio;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote (http) or local file: execute(uri). The callback gets the tags, or
 * null when the file cannot be read (no such file, server down, not an audio file).
 */
public class FileInfoTask extends TrackInfoTask<String, TrackInfo> {
    private TrackInfoCallback callback;

    public FileInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        // Only the first uri is read; any others are ignored.
        String uri = uris.length > 0 ? uris[0] : null;
        if (uri == null) {
            return null;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                // http and https sources are opened with an empty header map.
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri.startsWith("file://") ? uri.substring(7) : uri);
            }
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            // setDataSource throws IllegalArgumentException or RuntimeException for a source it
            // cannot open or read.
            return null;
        } finally {
            try {
                // The retriever is released on every path, including the failing ones.
                retriever.release();
            } catch (IOException e) {
                // Nothing is left to read from it.
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        if (callback != null) {
            callback.onTrackInfo(trackInfo);
        }
    }

    @Override
    protected void dropListener() {
        callback = null;
    }
}
