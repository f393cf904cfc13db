package com.nordelix.swipetoreply;

import android.content.Context;

/**
 * <p>
 * Dimension related utilities.
 */
public class DimensionUtils {

    /**
     * Convert a dp value into pixels.
     * <p>
     * @param dp The dimension in dp.
     * <p>@param context The context instance to get the display metrics.
     * <p>@return The dimension in pixels.
     */
    public static int getDP(float dp, Context context) {
        if (dp == 0) {
            return 0;
        }
        // Rounding up means any nonzero dp yields at least 1 pixel, e.g. 0.1 dp at density 2.0
        // gives 1.
        return (int) Math.ceil(context.getResources().getDisplayMetrics().density * dp);
    }

}
