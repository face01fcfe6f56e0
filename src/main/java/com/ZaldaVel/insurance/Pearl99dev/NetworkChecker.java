package com.ZaldaVel.insurance.Pearl99dev;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state for the download cache, read from the connectivity service of the application
 * context that the app hands over where it starts its components (setContext).
 */
public final class NetworkChecker {

    private static Context context;

    private NetworkChecker() {
    }

    public static void setContext(Context context) {
        NetworkChecker.context = context.getApplicationContext();
    }

    /**
     * True while the active network is connected.
     */
    public static boolean isAvailable() {
        if (context == null) {
            return false;
        }
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    /**
     * True once the app has handed over its context. Cached files stay usable offline, so this
     * does not wait for a connection.
     */
    public static boolean canCache() {
        return context != null;
    }

    /**
     * Downloads need a connected network.
     */
    public static boolean canDownload() {
        return isAvailable();
    }
}
