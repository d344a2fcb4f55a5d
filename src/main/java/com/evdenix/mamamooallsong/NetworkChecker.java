/*
 * Static helpers over ConnectivityManager's active network. setContext must run before isAvailable
 * or isConnected, since getActiveNetworkInfo calls getSystemService on the stored context. With no
 * active network both checks give false.
 */
package com.evdenix.mamamooallsong;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state for callers that hold no context. AudioApplication hands over the application
 * context at start.
 */
public final class NetworkChecker {
    private static Context context;

    private NetworkChecker() {
    }

    public static void setContext(Context applicationContext) {
        context = applicationContext;
    }

    /** True when there is an active network that is available (it may still be connecting). */
    public static boolean isAvailable() {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isAvailable();
    }

    /** True when the active network is connected and can pass data. */
    public static boolean isConnected() {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * getActiveNetworkInfo needs the ACCESS_NETWORK_STATE permission and returns null when no
     * network is active.
     */
    private static NetworkInfo getActiveNetworkInfo() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager.getActiveNetworkInfo();
    }
}
