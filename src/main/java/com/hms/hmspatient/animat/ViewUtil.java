package com.hms.hmspatient.animat;

import android.content.Context;

public class ViewUtil {

    /**
     * dp to whole pixels for the context's screen density.
     */
    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
