// Stand-in for AndroidPdfViewer's Util (com.github.barteksc.pdfviewer), which no usable registry
// build serves.
package com.github.barteksc.pdfviewer.util;

import android.content.Context;
import android.util.TypedValue;

public class Util {

    /** Converts dp to whole pixels for the context's screen density. */
    public static int getDP(Context context, int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics());
    }
}
