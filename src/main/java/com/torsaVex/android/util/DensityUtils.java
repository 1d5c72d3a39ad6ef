/*
 * Converts between sp and pixels using scaledDensity, which includes the user's font size; adding
 * 0.5 before the cast rounds to nearest, e.g. 15 sp at 1.5 is 22.5, giving 23.
 */
package com.torsaVex.android.util;

import android.content.Context;

public class DensityUtils {

    public static int sp2px(Context context, float spValue) {
        float fontScale = context.getResources().getDisplayMetrics().scaledDensity;
        return (int) (spValue * fontScale + 0.5f);
    }

    public static int px2sp(Context context, float pxValue) {
        float fontScale = context.getResources().getDisplayMetrics().scaledDensity;
        return (int) (pxValue / fontScale + 0.5f);
    }
}
