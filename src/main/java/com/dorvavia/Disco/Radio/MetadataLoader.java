/*
 * Reads a TrackInfo from an asset's audio with MediaMetadataRetriever and hands it to a callback.
 * doInBackground points the retriever at the descriptor's byte range and reads the tags. Whatever
 * happens, it then releases the retriever and closes the descriptor. onPostExecute passes the
 * result, which may be null, to the callback unless dropListener has cleared it first.
 */
package com.dorvavia.Disco.Radio;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset: execute(getAssets().openFd(path)). The descriptor is closed when
 * read. The callback gets the tags, or null when the asset cannot be read.
 */
public class MetadataLoader extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    private TrackInfoCallback callback;

    public MetadataLoader(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... descriptors) {
        // Only the first descriptor is read; a call with no arguments gives null.
        AssetFileDescriptor descriptor = descriptors.length > 0 ? descriptors[0] : null;
        if (descriptor == null) {
            return null;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                    descriptor.getLength());
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // Nothing is left to read from it.
            }
            try {
                descriptor.close();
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
