/*
 * Static listening preferences; getPlayerType ignores its context and always returns STREAM, so
 * every station plays its entries as streams.
 */
package com.dorvavia.Disco.Radio;

import android.content.Context;

/**
 * The listening preferences a station reads when it starts.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /**
     * The player type the stations play with. The app has no setting for it, so it is always
     * STREAM.
     */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
