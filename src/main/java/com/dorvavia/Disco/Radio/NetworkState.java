package com.dorvavia.Disco.Radio;

/**
 * What the audio cache may rely on. The app does not watch the network and has no setting that
 * limits downloads: a connection is assumed, and a download or stream that fails for want of one
 * reports its own error.
 */
public final class NetworkState {

    private NetworkState() {
    }

    /**
     * Whether a network connection is up, which the cache needs to trust and fetch its files.
     * Always true (see the class comment).
     */
    public static boolean isConnected() {
        return true;
    }

    /**
     * Whether queued downloads may start. Always true (see the class comment).
     */
    public static boolean isDownloadAllowed() {
        return true;
    }
}
