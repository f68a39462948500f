/*
 * Static helpers for Google Analytics screen and event hits, plus a soft-keyboard check. Each hit
 * helper builds a new tracker from the shared tracking id on every call, and logs any exception
 * instead of throwing it. isKeyboardShown compares a root view with its visible window frame.
 */
package com.daldenix.vtecsalemaster.GATools;

import android.content.Context;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class GATools {
    public static final String TAG = "Hello";
    public static final String trackingId = "UA-XXXXXXXXX-X";

    public static void screenListener(Context context, String screenName) {
        Tracker tracker = null;
        try {
            // Unlike AnalyticsApplication, this caches no tracker, and each call sets its own
            // screen name before sending.
            tracker = GoogleAnalytics.getInstance(context).newTracker(
                    trackingId);
            tracker.setScreenName(screenName);
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
        } catch (Exception e) {
            Log.d(TAG, "screenListener e :" + e.toString());
        }
    }




    public static void eventListener(Context context, String category, String action, String label) {
        try {
            GoogleAnalytics.getInstance(context).newTracker(trackingId)
                    .send(new HitBuilders.EventBuilder()
                            .setCategory(category)
                            .setAction(action)
                            .setLabel(label)
                            .build());
        } catch (Exception e) {
            Log.d(TAG, "eventListener e :" + e.toString());
        }
    }

    public static boolean isKeyboardShown(View rootView) {
        final int softKeyboardHeight = 100;
        Rect r = new Rect();
        rootView.getWindowVisibleDisplayFrame(r);
        DisplayMetrics dm = rootView.getResources().getDisplayMetrics();
        int heightDiff = rootView.getBottom() - r.bottom;
        // The gap between the view's bottom and the visible frame's bottom must exceed 100 dp in
        // pixels; at density 2.0 that is 200 px, so a 600 px gap returns true.
        return heightDiff > softKeyboardHeight * dm.density;
    }
}
