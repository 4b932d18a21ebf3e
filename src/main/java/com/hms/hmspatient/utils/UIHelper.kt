package com.hms.hmspatient.utils

import android.app.Activity

class UIHelper {

    /**
     * Width of the activity's display in pixels, in its current orientation.
     */
    fun getScreenWidth(activity: Activity): Int {
        return activity.resources.displayMetrics.widthPixels
    }
}
