/*
 * Both helpers read the display metrics of the context's resources; dpToPx scales by their
 * density, so 10 dp at density 2.0 gives 20.0 px.
 */
package com.jalleria.alarm_me.util;

import android.content.Context;
import android.util.TypedValue;

/**
 * Screen sizes and dp to pixel conversion.
 */
public class DimensionUtils {

    public static float dpToPx(Context context, int dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
