package com.britero.HolaComoEstas;

import android.app.Application;

/**
 * Hands NetworkUtils the application context once at start.
 */
public class App extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // Runs before any activity or service, so NetworkUtils.appContext is set.
        NetworkUtils.init(this);
    }
}
