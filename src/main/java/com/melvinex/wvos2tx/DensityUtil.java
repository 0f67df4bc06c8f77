package com.melvinex.wvos2tx;

import android.content.Context;

/**
 * Converts sizes in dp to pixels for the screen's density.
 */
public class DensityUtil {
    public static int dip2px(Context context, float dpValue) {
        return (int) (dpValue * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * A size in dp as the layouts use it on every screen; the density is applied by dip2px.
     */
    public static float scaleValue(Context context, float value) {
        return value;
    }
}
