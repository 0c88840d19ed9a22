/*
 * Answers connectivity questions from a static context that setContext stores. Every query asks
 * the ConnectivityManager afresh, so nothing is cached between calls. With no context or no
 * manager, isConnected gives false, and isDownloadAllowed builds on that answer.
 */
package com.dorvavia.Disco.Radio;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * What the audio cache may rely on, read from the system's ConnectivityManager each time it is
 * asked. AudioCacheService gives it the application context when it is created; until then, and
 * without a ConnectivityManager, there is no network.
 */
public final class NetworkState {

    private static Context context;

    private NetworkState() {
    }

    /**
     * Each call replaces the context used by all later queries in the process.
     */
    static void setContext(Context appContext) {
        context = appContext;
    }

    private static ConnectivityManager manager() {
        return context == null ? null
                : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Whether the active network is connected, which the cache needs to trust and fetch its files.
     */
    public static boolean isConnected() {
        ConnectivityManager manager = manager();
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Whether queued downloads may start: the active network is connected and not metered (Wi-Fi).
     */
    public static boolean isDownloadAllowed() {
        // The && skips the metered check unless isConnected has just found a connected network
        // through a manager.
        return isConnected() && !manager().isActiveNetworkMetered();
    }
}
