package com.britero.HolaComoEstas;

import android.content.Context;

/**
 * The app's titles; this app has one, the app name.
 */
final class AppTitles {
    private AppTitles() {
    }

    /**
     * Always 0, because there is a single title.
     */
    static int getCurrentIndex(Context context) {
        return 0;
    }

    static String getTitle(Context context, int index) {
        return context.getString(R.string.app_name);
    }
}
