package com.hms.hmspatient

import android.app.Activity
import android.app.ActivityManager
import android.app.Dialog
import android.content.Intent
import android.content.pm.ConfigurationInfo
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.hms.stubserver.StubServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.net.HttpURLConnection
import java.net.URL

/**
 * Base of the tests: a fresh stubs/server on a free port for each test, hms.server pointing at it, a device
 * that reports GLES 2, and helpers to start screens and wait for the server's replies on the main looper.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {

    lateinit var server: StubServer
    val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun startServer() {
        server = StubServer.start(0)
        System.setProperty("hms.server", "http://127.0.0.1:${server.port()}")
        shadowOf(app.getSystemService(ActivityManager::class.java))
            .setDeviceConfigurationInfo(ConfigurationInfo().apply { reqGlEsVersion = 0x20000 })
    }

    @After
    fun stopServer() {
        server.stop()
        System.clearProperty("hms.server")
    }

    fun <T : Activity> start(cls: Class<T>, intent: Intent = Intent(app, cls)): T =
        Robolectric.buildActivity(cls, intent.setClass(app, cls)).setup().get()

    /** Runs the main looper until [done] holds, with a time bound. */
    fun waitUntil(what: String = "condition", timeoutMs: Long = 15000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    /** The next activity the screen started, waiting for it. */
    fun nextStarted(timeoutMs: Long = 15000): Intent {
        var next: Intent? = null
        waitUntil("a started activity", timeoutMs) { next = shadowOf(app).nextStartedActivity; next != null }
        return next!!
    }

    fun texts(view: View): List<String> {
        val found = ArrayList<String>()
        if (!view.isShown) return found
        if (view is TextView && view.text.isNotEmpty()) found.add(view.text.toString())
        if (view is ViewGroup) for (i in 0 until view.childCount) found.addAll(texts(view.getChildAt(i)))
        return found
    }

    fun texts(activity: Activity) = texts(activity.window.decorView)

    /** Waits for a showing dialog whose texts contain [text] and returns it. */
    fun dialogWith(text: String): Dialog {
        var dialog: Dialog? = null
        waitUntil("a dialog with '$text'") {
            dialog = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && texts(it.window!!.decorView).any { t -> t.contains(text) } }
            dialog != null
        }
        return dialog!!
    }

    fun snackbarText(activity: Activity): String? =
        activity.window.decorView.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text?.toString()

    /** Calls the stub server directly (as the app would) and returns its JSON reply. */
    fun call(path: String): JSONObject {
        val connection = URL("http://127.0.0.1:${server.port()}/$path").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        val body = connection.inputStream.bufferedReader().readText()
        return JSONObject(body)
    }

    /** Signs [mobile] in on the server and stores the session as the app does; returns the session id. */
    fun signIn(mobile: String): String {
        val otp = call("api/requestOTP/requestOTP?Mobile=$mobile").getJSONArray("Data").getJSONObject(0).getString("OTPcode")
        val session = call("api/verifyOTP/verifyOTP?Mobile=$mobile&OTPcode=$otp").getJSONArray("Data").getJSONObject(0).getString("AppSessionID")
        assertNotNull(session)
        com.hms.hmspatient.utils.Global_variable.setAppSessionID(session)
        com.hms.hmspatient.utils.Global_variable.setMobileNo(mobile)
        return session
    }
}
