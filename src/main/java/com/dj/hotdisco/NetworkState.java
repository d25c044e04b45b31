/*
 * Answers connectivity questions from one ConnectivityManager, fetched through the application
 * Context and kept in a static field shared by all callers.
 */
package com.dj.hotdisco;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Connectivity checks for callers without a Context. init must run first; AudioCacheService does
 * it in onCreate, and the screens only ask while that service is bound.
 */
public final class NetworkState {
    private static ConnectivityManager connectivity;

    private NetworkState() {
    }

    static void init(final Context context) {
        connectivity = (ConnectivityManager) context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public static boolean isOnline() {
        // getActiveNetworkInfo returns null when there is no default network, so both checks test
        // for null before isConnected.
        final NetworkInfo info = connectivity.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isWifiConnected() {
        final NetworkInfo info = connectivity.getActiveNetworkInfo();
        // A connected mobile network gives false here but true in isOnline.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
