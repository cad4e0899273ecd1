/*
 * Answers connectivity questions from static methods by asking ConnectivityManager for the active
 * network through the stored Context, so the context field must be set before either check runs.
 */
package com.valleno.ftr;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state for callers that have no Context at hand.
 */
public final class NetworkUtils {

    /** The app's Context; AudioCacheService.onCreate sets it, before any caller runs. */
    static Context context;

    public static boolean isAvailable() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    public static boolean isWifiConnected() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * Null when no network is active, which both checks turn into false.
     */
    private static NetworkInfo activeNetwork() {
        return ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
    }
}
