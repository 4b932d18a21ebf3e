/*
 * Starts the stub server before anything else, so hms.server holds its loopback address by the
 * time Robolectric builds the launcher activity. Once the lifecycle has run and the main looper is
 * idle, the decor view is walked for visible texts and then drawn for the PNG. The server is
 * stopped last.
 */
package com.hms.hmspatient

import android.app.Activity
import android.app.ActivityManager
import android.content.pm.ConfigurationInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.hms.stubserver.StubServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.io.FileOutputStream

/**
 * The start command (README): stubs/server on a free local port, hms.server pointing at it, and the app
 * started from its manifest's launcher intent; prints the first screen's visible texts and saves it as
 * target/start-screen.png. Not part of the test run (surefire excludes it).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h800dp-xhdpi")
class StartApp {

    @Test
    fun start() {
        // Port 0 lets the system pick any free port; port() then reads the one actually bound.
        val server = StubServer.start(0)
        System.setProperty("hms.server", "http://127.0.0.1:${server.port()}")
        println("stubs/server listening on port ${server.port()}")
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.getSystemService(ActivityManager::class.java))
            .setDeviceConfigurationInfo(ConfigurationInfo().apply { reqGlEsVersion = 0x20000 })

        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val screen = Class.forName(launch.component!!.className) as Class<Activity>
        // setup() runs create, start, postCreate, resume and visible; idling the main looper then
        // runs the tasks those steps posted, so texts and layout reflect them.
        val activity = Robolectric.buildActivity(screen, launch).setup().get()
        shadowOf(Looper.getMainLooper()).idle()

        println("First screen: ${screen.simpleName}")
        val root = activity.window.decorView
        printTexts(root)

        // The qualifiers give 411 x 800 dp at xhdpi (2x), so a full-screen decor view is 822 x
        // 1600 px; a zero size would make createBitmap throw.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val png = File("target/start-screen.png")
        FileOutputStream(png).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Saved ${png.absolutePath}")
        server.stop()
    }

    private fun printTexts(view: View) {
        if (!view.isShown) return
        if (view is TextView) {
            // An empty text falls back to the hint, so unfilled fields still print; blank results
            // are skipped.
            val text = view.text?.toString().orEmpty().ifEmpty { view.hint?.toString().orEmpty() }
            if (text.isNotBlank()) println("  " + text)
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
