package com.britero.HolaComoEstas;

import android.util.Log;

/**
 * Stand-in for the analytics service, which is not part of this project: events go to the log.
 */
final class Analytics {
    private Analytics() {
    }

    static void logEvent(String category, String action, String label) {
        Log.i("Analytics", category + " / " + action + " / " + label);
    }
}
