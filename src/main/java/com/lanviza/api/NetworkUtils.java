/*
 * Keeps the connectivity and wifi services in static fields so any code can ask about the network
 * without a Context. init must run before the getter or the query give useful answers.
 */
package com.lanviza.api;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

/**
 * The device's network handles, set once per session start.
 */
public class NetworkUtils {
    private static ConnectivityManager connectivityManager;
    private static WifiManager wifiManager;

    /**
     * A later call replaces the handles set by an earlier one.
     */
    public static void init(ConnectivityManager connectivity, WifiManager wifi) {
        connectivityManager = connectivity;
        wifiManager = wifi;
    }

    public static WifiManager getWifiManager() {
        return wifiManager;
    }

    /**
     * True when the active network is a connected wifi network.
     */
    public static boolean isWifiOn() {
        // Before init the null handle throws here, and the catch makes the answer false.
        try {
            NetworkInfo info = connectivityManager.getActiveNetworkInfo();
            return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
        } catch (Exception e) {
            return false;
        }
    }
}
