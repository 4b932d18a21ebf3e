/*
 * Drives the patient education screens under Robolectric. Welcome tiles are tapped, the intent
 * each tap starts is checked, and the target screen is then started from that intent. The video
 * test follows one path from the first list load, through a pull-to-refresh reload, to the player
 * screen. On the player screen the player's JavaScript bridge is called directly, so its ready
 * callbacks fire. The other tests cover a list request that fails, the notice page reached through
 * a blank screen, and a tile that leads to a placeholder screen.
 */
package com.hms.hmspatient

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.hms.hmspatient.activity.ActivityComingSoon
import com.hms.hmspatient.activity.ActivityPlayVideo
import com.hms.hmspatient.activity.ActivityWebBlank
import com.hms.hmspatient.activity.Activity_Education
import com.hms.hmspatient.activity.WelcomeActivity
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayerBridge
import com.thefinestartist.finestwebview.FinestWebViewActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class EducationTest : AppTest() {

    /** The intent the welcome screen's [tile] starts, checked to open [cls]. */
    private fun fromWelcome(tile: Int, cls: Class<out Activity>): Intent {
        // The welcome screen only produces the intent here; the caller starts the target screen
        // itself from the returned intent.
        start(WelcomeActivity::class.java).findViewById<View>(tile).performClick()
        // also returns the intent while asserting its component, so a wrong target fails here
        // rather than later, when the intent is started.
        return nextStarted().also { assertEquals(cls.name, it.component?.className) }
    }

    /**
     * Searches depth first in child order. It returns the view itself if that is a WebView,
     * otherwise the first WebView found under it, or null when the tree holds none.
     */
    private fun webView(view: View): WebView? =
        view as? WebView ?: (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { webView(g.getChildAt(it)) } }

    /**
     * Pulls the list down past the refresh distance. Robolectric runs the spinner's settle animation but does not
     * tell the spinner view it ended, which is where SwipeRefreshLayout calls its refresh listener; that call is made here.
     */
    private fun pullToRefresh(layout: SwipeRefreshLayout) {
        val t = SystemClock.uptimeMillis()
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50f, 10f, 0))
        // The drag runs from y 10 in 30 px steps (30, 60 … 390) before the release at 400. The
        // assertion below relies on this travel being long enough to start a refresh.
        for (y in 30..400 step 30) layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 50f, y.toFloat(), 0))
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 50f, 400f, 0))
        assertTrue(layout.isRefreshing)
        // The spinner is taken as the layout's only ImageView child; single fails if there is none
        // or more than one.
        val spinner = (0 until layout.childCount).map { layout.getChildAt(it) }.single { it is ImageView }
        // onAnimationEnd is protected on View, hence the reflection. invoke dispatches virtually,
        // so the spinner's own override runs and reaches the refresh listener.
        View::class.java.getDeclaredMethod("onAnimationEnd").apply { isAccessible = true }.invoke(spinner)
    }

    @Test
    fun educationListsTheVideosReloadsOnPullAndPlaysTheTappedOne() {
        val education = start(Activity_Education::class.java, fromWelcome(R.id.cvEducation, Activity_Education::class.java))
        val list = education.findViewById<RecyclerView>(R.id.rvEducation)
        waitUntil("the videos") { list.adapter?.itemCount == 3 }
        val first = list.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals(listOf("Understanding cataract", "What a cataract is and how it is treated."), texts(first))

        val shown = list.adapter
        pullToRefresh(education.findViewById(R.id.srLayout))
        // The reload is recognised by a new adapter object, because the item count is three both
        // before and after it.
        waitUntil("the reload") { list.adapter !== shown && list.adapter!!.itemCount == 3 }

        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        // Built through a controller rather than start, so the screen can be destroyed at the end
        // and the player's teardown observed.
        val screen = Robolectric.buildActivity(ActivityPlayVideo::class.java, nextStarted().also { assertEquals(ActivityPlayVideo::class.java.name, it.component?.className) }).setup()
        val video = screen.get()
        assertTrue(texts(video).containsAll(listOf("Glaucoma basics", "Why regular eye pressure checks matter.")))
        // A device tells the player the network is up (a sticky broadcast) and the page then reports the player
        // ready; the app's listener loads the id from the URL.
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        // Runs the broadcast, and anything it posts, before the player's WebView is looked up.
        shadowOf(Looper.getMainLooper()).idle()
        val player = webView(video.window.decorView)!!
        // Robolectric does not run the page's JavaScript, so the test calls the registered bridge
        // object itself to report the API and the player as ready.
        val bridge = shadowOf(player).getJavascriptInterface("YouTubePlayerBridge") as YouTubePlayerBridge
        bridge.sendYouTubeIFrameAPIReady()
        bridge.sendReady()
        // The player loads a video by evaluating a javascript: URL, which the shadow records as
        // the last loaded URL; the id in that URL comes from the tapped row.
        waitUntil("the video to load") { shadowOf(player).lastLoadedUrl?.startsWith("javascript:loadVideo('hmsGlaucoma'") == true }
        screen.destroy()
        assertTrue("the player goes with its screen", shadowOf(player).wasDestroyCalled())
    }

    @Test
    fun educationListStaysEmptyOnAnErrorStatus() {
        // Set before the screen starts, so the screen's first request already uses the failing
        // base address.
        System.setProperty("hms.server", "http://127.0.0.1:${server.port()}/moved") // every path answers 404
        val education = start(Activity_Education::class.java)
        // Refreshing switching off marks the end of the failed request; only then is the adapter
        // checked to still be unset.
        waitUntil("the failed request") { !education.findViewById<SwipeRefreshLayout>(R.id.srLayout).isRefreshing }
        assertNull(education.findViewById<RecyclerView>(R.id.rvEducation).adapter)
    }

    @Test
    fun noticePageOpensInTheWebViewScreenAndTheBlankScreenCloses() {
        val blank = start(ActivityWebBlank::class.java)
        // The blank screen finishes during its own start; its only job is to forward to the web
        // page screen.
        assertTrue(blank.isFinishing)
        val page = nextStarted()
        assertEquals(FinestWebViewActivity::class.java.name, page.component?.className)
        // The forwarded intent is started by hand to see which page its WebView loads.
        val web = webView(start(FinestWebViewActivity::class.java, page).window.decorView)!!
        assertTrue(shadowOf(web).lastLoadedUrl.endsWith("/ws/notify.html"))
    }

    @Test
    fun eyeUpdateTileOpensComingSoon() {
        val soon = start(ActivityComingSoon::class.java, fromWelcome(R.id.cvEyeUpdate, ActivityComingSoon::class.java))
        assertEquals(listOf("Eye Update is coming soon"), texts(soon))
    }
}
