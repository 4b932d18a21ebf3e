package com.hms.hmspatient.activity

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.hms.hmspatient.R

/**
 * Placeholder for Eye Update, which is not available yet.
 */
class ActivityComingSoon : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_coming_soon)
    }
}
