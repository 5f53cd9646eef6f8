package com.britero.HolaComoEstas;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The resource that a theme attribute names, or 0 when the theme does not set it.
     */
    static int resolveThemeAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        // true follows references through to the final resource.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * A theme's primary text color and accent color, 0 where it sets none.
     */
    static int[] loadThemeColors(Context context, int themeRes) {
        TypedArray a = context.obtainStyledAttributes(themeRes,
                new int[] { android.R.attr.textColorPrimary, R.attr.colorAccent });
        int[] colors = { a.getColor(0, 0), a.getColor(1, 0) };
        // The array must not be read after recycle, so the ints are taken first.
        a.recycle();
        return colors;
    }

    static int getTextColor(int[] colors) {
        return colors[0];
    }

    static int getAccentColor(int[] colors, int fallback) {
        // A theme that sets a fully transparent accent (0) also gets fallback.
        return colors[1] != 0 ? colors[1] : fallback;
    }
}
