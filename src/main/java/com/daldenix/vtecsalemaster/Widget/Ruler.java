/*
 * Pixel measurements for layouts. A Ruler instance captures the display width once, at
 * construction. The static helpers read the screen size class and the density from the given
 * Context at each call.
 */
package com.daldenix.vtecsalemaster.Widget;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.util.TypedValue;

/**
 * Screen measures: tablet detection, dp to px, and lengths as a percentage of the screen width.
 */
public class Ruler {

    private int screenWidth;

    public Ruler(Activity activity) {
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Read only once, so a later rotation or resize is not reflected in getW.
        screenWidth = dm.widthPixels;
    }

    /**
     * Pixels for the given percentage of the screen width, e.g. 70 on a 1920 px wide screen gives
     * 1344.
     */
    public int getW(double percent) {
        // The product is computed in double and cut down to an int only at the end, e.g. 33.3
        // percent of 1080 is 359.64, which gives 359.
        return (int) (screenWidth * percent / 100d);
    }

    /**
     * A large or extra large screen counts as a pad.
     */
    public static boolean isPad(Context context) {
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Converts dp to pixels for this screen's density.
     */
    public static int getDP(Context context, int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }
}
