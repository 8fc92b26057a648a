/*
 * Stand-in for the Google Mobile Ads SDK's AdSize: the width and height (dp) an ad view reserves.
 * FULL_WIDTH takes the parent's width, AUTO_HEIGHT a height chosen from the screen height, as a
 * smart banner does. No ads are loaded.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.DisplayMetrics;

public final class AdSize {
    public static final int FULL_WIDTH = -1;
    public static final int AUTO_HEIGHT = -2;
    public static final AdSize SMART_BANNER = new AdSize(FULL_WIDTH, AUTO_HEIGHT);

    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** The width in pixels; FULL_WIDTH is the screen width. */
    public int getWidthInPixels(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return width == FULL_WIDTH ? dm.widthPixels : Math.round(width * dm.density);
    }

    /** The height in pixels; AUTO_HEIGHT is 32, 50 or 90 dp by the screen height (up to 400, 720 dp, above). */
    public int getHeightInPixels(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int dp = height;
        if (height == AUTO_HEIGHT) {
            float screenDp = dm.heightPixels / dm.density;
            dp = screenDp <= 400 ? 32 : screenDp <= 720 ? 50 : 90;
        }
        return Math.round(dp * dm.density);
    }
}
