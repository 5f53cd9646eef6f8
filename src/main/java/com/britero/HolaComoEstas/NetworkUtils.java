package com.britero.HolaComoEstas;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network checks without a context argument: the application hands its context over once, through
 * init, when it starts.
 */
public class NetworkUtils {
    /**
     * The application context; null until init runs. AudioCacheMap also uses it for its folder.
     */
    static Context appContext;

    /**
     * Called once from the Application's onCreate.
     */
    public static void init(Context context) {
        // The application context is kept rather than the caller's, so the static field holds no
        // activity.
        appContext = context.getApplicationContext();
    }

    /**
     * False when no context has been handed over yet.
     */
    public static boolean isNetworkAvailable() {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isOnWifi() {
        NetworkInfo info = getActiveNetworkInfo();
        // Any other connected type, such as mobile, gives false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static NetworkInfo getActiveNetworkInfo() {
        if (appContext == null) return null;
        ConnectivityManager manager = (ConnectivityManager)appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no service there is no info, and both checks read that as not connected.
        if (manager != null) return manager.getActiveNetworkInfo();
        else return null;
    }
}
