package com.alsario.dev41191;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

/**
 * Answers from the device's configuration and display.
 */
public final class ScreenUtils {

    private ScreenUtils() {
    }

    /** Whether the screen's size class is large or extra large. */
    public static boolean isLargeScreen(Context context) {
        int size = context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * The screen's width in portrait, its shorter side, in pixels: a grid as wide as that keeps
     * its baseline columns, and a wider one (landscape) gets more.
     */
    public static int getScreenWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
