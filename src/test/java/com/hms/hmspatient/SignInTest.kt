/*
 * Drives the patient app's sign-in screens under Robolectric against the stub server from AppTest,
 * clicking real views and following each activity the code starts through nextStarted. A typical
 * path has welcomeLogin type a mobile number, then typeSentOtp opens the login screen from the
 * recorded intent and enters the OTP fetched with otpFor. The test then starts the next recorded
 * activity itself. Session state lives in Global_variable and PrefManager, which the tests assert
 * on. The token service is run directly with runTokenService, and snackbars are read only after
 * idling the main looper, since clicks post their work there.
 */
package com.hms.hmspatient

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.hms.hmspatient.activity.ActivityDashboard
import com.hms.hmspatient.activity.ActivityLogin
import com.hms.hmspatient.activity.ActivityRegistration
import com.hms.hmspatient.activity.ActivityUHIDList
import com.hms.hmspatient.activity.Activity_pm_update
import com.hms.hmspatient.activity.WelcomeActivity
import com.hms.hmspatient.services.Eventmanager_fcmtoken
import com.hms.hmspatient.utils.Global_variable
import com.hms.hmspatient.utils.PrefManager
import com.hms.stubserver.StubServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** Sign-in and session jobs (issue 8): welcome screen, registration, token service, log-out, update reset, login screen. */
class SignInTest : AppTest() {

    /**
     * Opens the preference file by name, so the tests can read and write the raw FcmTokenStatus
     * string next to what PrefManager exposes.
     */
    private val prefs get() = app.getSharedPreferences("hms_patient", Context.MODE_PRIVATE)

    /** A device always has an ANDROID_ID (the token service sends it); Robolectric leaves it unset. */
    @Before
    fun setAndroidId() {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718")
    }

    /** Lets an earlier snackbar go, clicks [view] and returns the snackbar it shows. */
    private fun snackAfterClick(activity: Activity, view: View): String? {
        // Three seconds of looper time pass first; without that, snackbarText could still return
        // the message left by the previous click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        view.performClick()
        // Running what the click posted makes the new snackbar show before it is read.
        shadowOf(Looper.getMainLooper()).idle()
        return snackbarText(activity)
    }

    /**
     * Depth-first search in pre-order: returns the first TextView whose text equals text exactly,
     * or null when no view in the tree matches.
     */
    private fun viewWithText(root: View, text: String): View? {
        if (root is TextView && root.text.toString() == text) return root
        if (root is ViewGroup) for (i in 0 until root.childCount) viewWithText(root.getChildAt(i), text)?.let { return it }
        return null
    }

    /**
     * Starts the welcome screen, types mobile and taps the login button; the activity is returned
     * so callers can wait for snackbars on it.
     */
    private fun welcomeLogin(mobile: String): WelcomeActivity {
        val welcome = start(WelcomeActivity::class.java)
        welcome.findViewById<TextView>(R.id.tetYourMobileNo).text = mobile
        welcome.findViewById<View>(R.id.fabLogin).performClick()
        return welcome
    }

    /** The welcome screen asks for the OTP on the login screen; the user types the one sent to [mobile] there. */
    private fun typeSentOtp(mobile: String) {
        val toOtp = nextStarted()
        assertEquals(ActivityLogin::class.java.name, toOtp.component!!.className)
        assertEquals(listOf("otp", mobile), listOf(toOtp.getStringExtra("from"), toOtp.getStringExtra("mobileNo")))
        // Asking for the OTP must not set a session yet; the session only appears after the OTP is
        // verified.
        assertEquals("", Global_variable.getAppSessionID())
        // The login screen is started from the very intent the welcome screen recorded, so its
        // "from" and "mobileNo" extras drive it.
        typeOtp(start(ActivityLogin::class.java, toOtp), otpFor(mobile))
    }

    private fun typeOtp(login: ActivityLogin, otp: String) {
        login.findViewById<TextView>(R.id.tetYourMobileNo).text = otp
        login.findViewById<View>(R.id.fabLogin).performClick()
    }

    private fun runTokenService(intent: Intent, status: String) {
        // Seeds the opposite of the expected status first, so waitUntil passes only once the
        // service has written its own result; a stale value equal to status would otherwise pass
        // at once.
        prefs.edit().putString("FcmTokenStatus", if (status == "true") "false" else "true").commit()
        // Builds and creates the service, then delivers one start command with flags 0 and start
        // id 1.
        Robolectric.buildService(Eventmanager_fcmtoken::class.java, intent).create().startCommand(0, 1)
        waitUntil("token status $status") { prefs.getString("FcmTokenStatus", null) == status }
    }

    @Test
    fun welcomeLoginAsksForTenDigitMobile() {
        val welcome = start(WelcomeActivity::class.java)
        assertTrue(texts(welcome).containsAll(listOf("Know Your Eye", "Book Appointment", "Education", "Eye Update")))
        val fab = welcome.findViewById<View>(R.id.fabLogin)
        // With the field empty the first check fires. "98765" has five digits, so the length check
        // fires next, and neither case starts an activity.
        assertEquals("Please enter Mobile No. to continue", snackAfterClick(welcome, fab))
        welcome.findViewById<TextView>(R.id.tetYourMobileNo).text = "98765"
        assertEquals("Mobile No. must be 10 character long", snackAfterClick(welcome, fab))
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun newNumberRegistersAndStoresSession() {
        welcomeLogin("9800000001")
        typeSentOtp("9800000001")
        val toRegistration = nextStarted()
        assertEquals(ActivityRegistration::class.java.name, toRegistration.component!!.className)
        assertEquals("9800000001", toRegistration.getStringExtra("mobileNo"))
        // The new session travels only in the intent; Global_variable stays empty until
        // registration finishes.
        val session = toRegistration.getStringExtra("appSession")!!
        assertEquals("", Global_variable.getAppSessionID())

        val reg = start(ActivityRegistration::class.java, toRegistration)
        val signUp = reg.findViewById<View>(R.id.btnSignUp)
        assertEquals("Please enter Username to continue", snackAfterClick(reg, signUp))
        reg.findViewById<TextView>(R.id.etUserName).text = "Kavita Rao"
        assertEquals("Please enter Town to continue", snackAfterClick(reg, signUp))
        reg.findViewById<TextView>(R.id.etTown).text = "Pune"
        assertEquals("Please select Gender", snackAfterClick(reg, signUp))
        reg.findViewById<View>(R.id.rbFemale).performClick()
        assertEquals("Please enter Age to continue", snackAfterClick(reg, signUp))
        reg.findViewById<TextView>(R.id.etAge).text = "34"
        signUp.performClick()
        // Tapping sign-up with every field filled shows a progress dialog while the profile is
        // sent.
        assertTrue(texts(ShadowDialog.getLatestDialog().window!!.decorView).contains("Submitting profile Details"))

        val done = dialogWith("Profile registered successfully")
        // The session is stored only when the success dialog's "Okay!" is clicked, not when the
        // dialog appears.
        assertEquals("", Global_variable.getAppSessionID())
        viewWithText(done.window!!.decorView, "Okay!")!!.performClick()
        assertEquals(session, Global_variable.getAppSessionID())
        assertEquals("9800000001", Global_variable.getMobileNo())
        val toList = nextStarted()
        assertEquals(ActivityUHIDList::class.java.name, toList.component!!.className)
        assertEquals("initial", toList.getStringExtra("from"))
    }

    @Test
    fun registeredNumberOpensUhidListAndSendsToken() {
        welcomeLogin("9876543210")
        typeSentOtp("9876543210")
        val toList = nextStarted()
        assertEquals(ActivityUHIDList::class.java.name, toList.component!!.className)
        assertEquals("initial", toList.getStringExtra("from"))
        assertNull(shadowOf(app).nextStartedActivity) // the login screen is not opened again
        assertNotEquals("", Global_variable.getAppSessionID())
        assertEquals("9876543210", Global_variable.getMobileNo())

        // Signing in with a registered number also starts the token service with that mobile
        // number.
        val service = shadowOf(app).nextStartedService
        assertEquals(Eventmanager_fcmtoken::class.java.name, service.component!!.className)
        assertEquals("9876543210", service.getStringExtra("mobileNo"))
        runTokenService(service, "true")
        val token = PrefManager(app).fcmTokan
        @Suppress("UNCHECKED_CAST")
        val stored = StubServer::class.java.getDeclaredField("tokens").apply { isAccessible = true }.get(server) as Map<String, JSONObject>
        synchronized(server) { assertEquals(token, stored["9876543210"]!!.getString("t")) }
        // After a successful send the service stops itself.
        assertEquals(Eventmanager_fcmtoken::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test
    fun tokenServiceRecordsFalseWhenRefusedOrUnreachable() {
        PrefManager(app).fcmTokan = "token-1"
        val intent = Intent(app, Eventmanager_fcmtoken::class.java)
        // An empty mobile number is refused: the status becomes "false" and the service still
        // stops.
        runTokenService(intent.putExtra("mobileNo", ""), "false")
        assertEquals(Eventmanager_fcmtoken::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        // Points the server property at an address the test treats as unreachable; the request
        // then fails, the status is again "false", and this time no stop is recorded.
        System.setProperty("hms.server", "http://127.0.0.1:1")
        runTokenService(intent.putExtra("mobileNo", "9876543210"), "false")
        assertNull(shadowOf(app).nextStoppedService)
    }

    @Test
    fun storedSessionOpensUhidListAndLogOutReturnsToWelcome() {
        signIn("9876543210")
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(WelcomeActivity::class.java.name, launch.component!!.className)
        // With a stored session, the launcher's welcome screen finishes at once and opens the UHID
        // list.
        assertTrue(start(WelcomeActivity::class.java, launch).isFinishing)
        val toList = nextStarted()
        assertEquals(ActivityUHIDList::class.java.name, toList.component!!.className)
        // For this number the list goes on to the dashboard by itself; the dashboard's log-out
        // clears the session and returns to the welcome screen.
        start(ActivityUHIDList::class.java, toList)
        val toDashboard = nextStarted()
        assertEquals(ActivityDashboard::class.java.name, toDashboard.component!!.className)
        start(ActivityDashboard::class.java, toDashboard).findViewById<View>(R.id.ivLogOut).performClick()
        assertEquals("", Global_variable.getAppSessionID())
        assertEquals(WelcomeActivity::class.java.name, nextStarted().component!!.className)

        signIn("9876543211")
        val list = start(ActivityUHIDList::class.java, toList)
        // The second number has no UHIDs, so the list shows its not-found view and log-out is
        // reached from the list itself.
        waitUntil("the empty UHID list") { list.findViewById<View>(R.id.llNotFound).visibility == View.VISIBLE }
        list.findViewById<View>(R.id.ivLogOut).performClick()
        assertEquals("", Global_variable.getAppSessionID())
        assertEquals(WelcomeActivity::class.java.name, nextStarted().component!!.className)
        // With no session left, the welcome screen stays open and starts nothing.
        assertFalse(start(WelcomeActivity::class.java, launch).isFinishing)
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun pmUpdateClearsSessionButKeepsThemeAndToken() {
        signIn("9876543210")
        val pref = PrefManager(app)
        pref.theme = "Teal"
        pref.fcmTokan = "token-1"
        pref.setFcmTokenStatus("true")
        // The update screen finishes at once. It clears the session and sets fromUpdate, while
        // theme and token survive and the token status goes back to "false".
        assertTrue(start(Activity_pm_update::class.java).isFinishing)
        assertEquals("", Global_variable.getAppSessionID())
        assertEquals("Teal", pref.theme)
        assertEquals("token-1", pref.fcmTokan)
        assertEquals("false", prefs.getString("FcmTokenStatus", null))
        assertTrue(Global_variable.fromUpdate)
        assertEquals(WelcomeActivity::class.java.name, nextStarted().component!!.className)
    }

    /**
     * Builds the extras the login screen reads: "from" chooses between OTP mode and mobile mode.
     */
    private fun loginIntent(from: String, mobile: String, otp: String) =
        Intent().putExtra("from", from).putExtra("mobileNo", mobile).putExtra("otp", otp)

    private fun otpFor(mobile: String) =
        call("api/requestOTP/requestOTP?Mobile=$mobile").getJSONArray("Data").getJSONObject(0).getString("OTPcode")

    @Test
    fun loginScreenVerifiesOtpOrAsksForMobile() {
        // Opened straight in OTP mode, a new number goes to registration without a session, while
        // the registered number below goes to the UHID list with one.
        typeOtp(start(ActivityLogin::class.java, loginIntent("otp", "9800000002", "")), otpFor("9800000002"))
        val toRegistration = nextStarted()
        assertEquals(ActivityRegistration::class.java.name, toRegistration.component!!.className)
        assertEquals("9800000002", toRegistration.getStringExtra("mobileNo"))
        assertEquals("", Global_variable.getAppSessionID())

        typeOtp(start(ActivityLogin::class.java, loginIntent("otp", "9876543211", "")), otpFor("9876543211"))
        val toList = nextStarted()
        assertEquals(ActivityUHIDList::class.java.name, toList.component!!.className)
        assertEquals("9876543211", Global_variable.getMobileNo())
        assertNotEquals("", Global_variable.getAppSessionID())
        // Clears the stored session so the mobile-mode part starts signed out.
        PrefManager(app).clearSession()

        // In mobile mode the screen asks for a number, then opens itself again in OTP mode with
        // that number.
        val login = start(ActivityLogin::class.java, loginIntent("mobile", "", ""))
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(snackbarText(login)) // nothing is checked before the user taps
        val fab = login.findViewById<View>(R.id.fabLogin)
        assertEquals("Please enter Mobile No. to continue", snackAfterClick(login, fab))
        login.findViewById<TextView>(R.id.tetYourMobileNo).text = "9876543211"
        fab.performClick()
        val toOtp = nextStarted()
        assertEquals(listOf("otp", "9876543211"), listOf(toOtp.getStringExtra("from"), toOtp.getStringExtra("mobileNo")))
    }

    @Test
    fun refusedRequestsShowTheirMessages() {
        // "98765-4321" is ten characters long, so it passes the length check, but the server
        // refuses it.
        val welcome = welcomeLogin("98765-4321")
        waitUntil("the refused OTP request") { snackbarText(welcome) == "Failed sending OTP" }

        // An OTP is requested first, so "0000" is checked against a pending code and refused as
        // wrong.
        otpFor("9876543211")
        val login = start(ActivityLogin::class.java, loginIntent("otp", "9876543211", ""))
        typeOtp(login, "0000")
        waitUntil("the refused OTP") { snackbarText(login) == "Invalid OTP" }

        // The server refuses the session "expired": after "Okay!" no session is stored and no
        // screen is opened.
        val reg = start(ActivityRegistration::class.java, Intent().putExtra("mobileNo", "9800000003").putExtra("appSession", "expired"))
        reg.findViewById<TextView>(R.id.etUserName).text = "Kavita Rao"
        reg.findViewById<TextView>(R.id.etTown).text = "Pune"
        reg.findViewById<View>(R.id.rbMale).performClick()
        reg.findViewById<TextView>(R.id.etAge).text = "34"
        reg.findViewById<View>(R.id.btnSignUp).performClick()
        viewWithText(dialogWith("Invalid session").window!!.decorView, "Okay!")!!.performClick()
        assertEquals("", Global_variable.getAppSessionID())
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
