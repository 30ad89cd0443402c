package com.ixlerel.dev14189.app877130;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Screen and theme helpers shared by the player screens and ColumnGridLayoutManager.
 */
public final class DeviceUtils {

    private DeviceUtils() {
    }

    /** True on large and extra-large screens. */
    public static boolean isLargeScreen(Context context) {
        final int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /** Screen width in pixels. */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /** The resource id that a theme attribute points at, or 0 when it is unset. */
    public static int resolveThemeAttr(Context context, int attr) {
        final TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /** A theme built from the given style. */
    public static Resources.Theme loadTheme(Context context, int themeResId) {
        final Resources.Theme theme = context.getResources().newTheme();
        theme.applyStyle(themeResId, true);
        return theme;
    }

    /** The theme's primary text color: the color of icons and text drawn on it. */
    public static int extractColor(Resources.Theme theme) {
        return getColor(theme, android.R.attr.textColorPrimary, Color.WHITE);
    }

    /** Half of the theme's primary text color blended with the given color. */
    public static int blendColor(Resources.Theme theme, int color) {
        final int themeColor = getColor(theme, android.R.attr.textColorPrimary, color);
        return Color.argb((Color.alpha(themeColor) + Color.alpha(color)) / 4,
                (Color.red(themeColor) + Color.red(color)) / 2,
                (Color.green(themeColor) + Color.green(color)) / 2,
                (Color.blue(themeColor) + Color.blue(color)) / 2);
    }

    /** The color that a theme attribute of the context holds, or 0 when it is unset. */
    public static int getColorAttr(Context context, int attr) {
        return getColor(context.getTheme(), attr, 0);
    }

    private static int getColor(Resources.Theme theme, int attr, int defaultColor) {
        final TypedArray values = theme.obtainStyledAttributes(new int[]{attr});
        try {
            return values.getColor(0, defaultColor);
        } finally {
            values.recycle();
        }
    }
}
