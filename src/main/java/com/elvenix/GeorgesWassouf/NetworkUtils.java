/*
 * Keeps the application Context in a static so that the static checks can reach
 * ConnectivityManager. init must run before isOnline or isOnWifi.
 */
package com.elvenix.GeorgesWassouf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state for callers without a Context. AudioCacheService hands over the application
 * context when it starts; every caller runs while that service exists.
 */
public class NetworkUtils {
    private static Context context;

    public static void init(Context context) {
        // The application context is kept rather than the caller's, so the static does not hold a
        // service or activity.
        NetworkUtils.context = context.getApplicationContext();
    }

    public static boolean isOnline() {
        NetworkInfo info = getActiveNetwork();
        return info != null && info.isConnected();
    }

    public static boolean isOnWifi() {
        NetworkInfo info = getActiveNetwork();
        // A connected mobile network counts as online but not as Wi-Fi.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static NetworkInfo getActiveNetwork() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager.getActiveNetworkInfo();
    }
}
