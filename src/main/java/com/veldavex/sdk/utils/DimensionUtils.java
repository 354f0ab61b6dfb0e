/*
 * Converts dp to whole pixels by screen density: 10 dp at density 1.5 gives 15.
 */
package com.veldavex.sdk.utils;

import android.content.Context;

public class DimensionUtils {
    public static int dpToPx(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
