/*
 * Opens a fixed page in FinestWebView, with its address passed through Global_variable.serverUrl,
 * then closes itself at once. The viewer uses green toolbar colors, zoom, swipe-to-refresh and
 * slide animations.
 */
package com.hms.hmspatient.activity

import android.os.Bundle
import android.view.Gravity

import androidx.appcompat.app.AppCompatActivity

import com.hms.hmspatient.R
import com.hms.hmspatient.utils.Global_variable
import com.thefinestartist.finestwebview.FinestWebView

class ActivityWebBlank : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_blank)

        // The builder only records settings, and the show() call at the end launches the viewer
        // with all of them applied.
        FinestWebView.Builder(this).webViewAppCacheEnabled(false)
            .theme(R.style.FinestWebViewTheme)
            .titleDefault("")
            .showUrl(false)
            .statusBarColorRes(R.color.material_green_700)
            .toolbarColorRes(R.color.material_green_500)
            .titleColorRes(R.color.finestWhite)
            .urlColorRes(R.color.white)
            .iconDefaultColorRes(R.color.finestWhite)
            .progressBarColorRes(R.color.finestWhite)
            .showSwipeRefreshLayout(true)
            .webViewSupportZoom(true)
            .webViewBuiltInZoomControls(true)
            .swipeRefreshColorRes(R.color.material_green_700)
            .menuSelector(R.drawable.selector_light_theme)
            .menuTextGravity(Gravity.CENTER)
            .menuTextPaddingRightRes(R.dimen.defaultMenuTextPaddingLeft)
            .dividerHeight(0)
            .webViewAppCacheEnabled(false)
            .gradientDivider(false)
            .setCustomAnimations(
                R.anim.slide_up, R.anim.hold,
                R.anim.hold, R.anim.slide_down
            )
            .showIconMenu(false)
            .webViewAppCacheEnabled(false)
            .show(Global_variable.serverUrl("https://clinic-service.example/ws/notify.html"))
        // Finishing right after show() leaves only the web viewer on screen, so Back from it does
        // not land on this empty layout.
        finish()
    }
}
