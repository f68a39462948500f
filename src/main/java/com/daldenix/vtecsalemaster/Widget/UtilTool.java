package com.daldenix.vtecsalemaster.Widget;

import android.content.Context;
import android.util.TypedValue;

public class UtilTool {

    /**
     * Converts dp to pixels for the context's screen density, e.g. 80 dp gives 160 px at 2.0.
     */
    public static int getDP(Context context, int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics());
    }
}
