/*
 * A static dp-to-pixel shortcut that delegates to Ruler, so both give the same truncated result.
 */
package com.daldenix.vtecsalemaster.Widget;

import android.content.Context;

public class UtilTool {

    /**
     * Converts dp to pixels for the context's screen density, as Ruler.getDP does.
     */
    public static int getDP(Context context, int dp) {
        return Ruler.getDP(context, dp);
    }
}
