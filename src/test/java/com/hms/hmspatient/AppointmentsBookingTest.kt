/*
 * Robolectric tests of the appointment list and booking screens against the stub server that
 * AppTest starts for each test. Most tests sign in over the server and walk from the patient list
 * through the dashboard to a tile, then check what the screen shows: list rows, dialogs, toasts,
 * snackbars, a loaded web page. Some then ask the server directly whether a change was stored. The
 * private helpers below find views, fill fields and wait for asynchronous loads, since the screens
 * get their data from the server on the main looper.
 */
package com.hms.hmspatient

import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.hms.hmspatient.activity.ActivityAppointmentListForPatient
import com.hms.hmspatient.activity.ActivityBookAppointment
import com.hms.hmspatient.activity.ActivityDashboard
import com.hms.hmspatient.activity.ActivityUHIDList
import com.hms.hmspatient.activity.WelcomeActivity
import com.hms.hmspatient.utils.Global_variable
import com.thefinestartist.finestwebview.FinestWebViewActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.net.URLEncoder
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.Locale

class AppointmentsBookingTest : AppTest() {

    /**
     * Text of a date in an appointment row, for example "05 Mar, 2020 - Thursday"; US locale so
     * month and weekday names are English.
     */
    private val listed = DateTimeFormatter.ofPattern("dd MMM, yyyy - EEEE", Locale.US)
    /**
     * Text the booking form's date field shows once a date is picked.
     */
    private val picked = DateTimeFormatter.ofPattern("dd-MM-yyyy")

    /** Signs [mobile] in (linking [uhid] first), opens its one patient's dashboard and taps [tile]; the intent it starts. */
    private fun fromDashboard(mobile: String, tile: Int, uhid: String? = null): Intent {
        // The session stored by signIn is also the AppSession used to link the UHID on the server
        // before any screen is opened.
        val session = signIn(mobile)
        if (uhid != null) call("api/linkUHID/linkUHID?AppSession=$session&UHID=$uhid")
        // Started with "initial" and an empty url, the list screen starts the next activity
        // itself; that intent is the one the dashboard is built from.
        start(ActivityUHIDList::class.java, Intent().putExtra("from", "initial").putExtra("url", ""))
        start(ActivityDashboard::class.java, nextStarted()).findViewById<View>(tile).performClick()
        return nextStarted()
    }

    /**
     * Only children the RecyclerView has laid out are read, each as the list of its visible texts
     * in view order.
     */
    private fun rows(activity: Activity): List<List<String>> {
        val list = activity.findViewById<RecyclerView>(R.id.rvAppointmentList)
        return (0 until list.childCount).map { texts(list.getChildAt(it)) }
    }

    /**
     * Depth-first, parent before children, so the first match in that order is returned.
     */
    private fun find(view: View, match: (View) -> Boolean): View? {
        if (match(view)) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i), match)?.let { return it }
        return null
    }

    /** Opens the date picker of the booking form and sets [date] in it. */
    private fun pick(booking: Activity, date: LocalDate) {
        booking.findViewById<View>(R.id.tetDate).performClick()
        // Assumes tapping the date field shows a DatePickerDialog as the latest dialog; its month
        // is 0-based, hence monthValue - 1.
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        picker.updateDate(date.year, date.monthValue - 1, date.dayOfMonth)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The field is written after the picker's callback, so the test waits for the dd-MM-yyyy
        // text rather than reading it at once.
        waitUntil("the picked date") { booking.findViewById<TextView>(R.id.tetDate).text.toString() == picked.format(date) }
    }

    private fun doctors(booking: Activity): RadioGroup {
        val group = booking.findViewById<RadioGroup>(R.id.rgDoctors)
        // Three radio buttons with the refresh indicator off means the doctor load has finished;
        // checking the count alone could pass while a reload is still running.
        waitUntil("the doctors") { group.childCount == 3 && !booking.findViewById<SwipeRefreshLayout>(R.id.srLayout).isRefreshing }
        return group
    }

    /**
     * setText sets the text directly, with no key events.
     */
    private fun fill(booking: Activity, field: Int, text: String) = booking.findViewById<TextView>(field).setText(text)

    @Test
    fun myAppointmentListsDatesAndDoctorsAndReloadsOnResume() {
        // Kept as a controller so the test can later pause and resume the same activity.
        val controller = Robolectric.buildActivity(ActivityAppointmentListForPatient::class.java,
                fromDashboard("9876543210", R.id.cvMyAppointment)).setup()
        val list = controller.get()
        val today = LocalDate.now()
        waitUntil("two appointments") { rows(list).size == 2 }
        // Rows are newest first: today's visit above the one from two weeks earlier.
        assertEquals(listOf(listOf(listed.format(today), "Dr. Anil Mehta"), listOf(listed.format(today.minusDays(14)), "Dr. Anil Mehta")), rows(list))

        val booking = JSONObject().put("HospitalIDP", "28").put("AppoinmentDate", picked.format(today.plusDays(1)))
                .put("DoctorName", "Dr. Sunita Rao").put("AppoinmentFor", "Review").put("Remarks", "Dry eyes")
                .put("PatientName", "Asha R Patil").put("PatientMobileNo", "9876543210")
        // The booking goes in as base64 JSON in the getjson query value; URL-encoding protects the
        // '+', '/' and '=' that base64 may contain.
        call("ws/add_appoinment.php?getjson=" + URLEncoder.encode(Base64.getEncoder().encodeToString(booking.toString().toByteArray()), "UTF-8"))
        // Pause then resume must make the screen fetch again, which is how the booking added
        // behind its back shows up as a third row on top.
        controller.pause().resume()
        waitUntil("the reloaded list") { rows(list).size == 3 }
        assertEquals(listOf(listed.format(today.plusDays(1)), "Dr. Sunita Rao"), rows(list)[0])
    }

    @Test
    fun patientWithoutAppointmentsGetsTheNotFoundPanel() {
        // This patient is linked to a UHID with no appointments, so the screen shows the empty
        // panel instead of rows.
        val list = start(ActivityAppointmentListForPatient::class.java, fromDashboard("9876543211", R.id.cvMyAppointment, "NP-1003"))
        waitUntil("the not found panel") { list.findViewById<View>(R.id.llNotFound).isShown }
        assertTrue(texts(list).contains("No appointments found"))

        // An unknown session id makes the server refuse; the screen is opened directly with a
        // patientID, skipping the dashboard.
        Global_variable.setAppSessionID("expired")
        val refused = start(ActivityAppointmentListForPatient::class.java, Intent().putExtra("patientID", "1001"))
        waitUntil("the server's message") { snackbarText(refused) == "Invalid session" }
        // After the refusal the progress bar must be hidden, not left spinning.
        assertFalse(refused.findViewById<View>(R.id.progressBar).isShown)
    }

    @Test
    fun tappingAnAppointmentOpensItsPrescriptionOrSaysThereIsNone() {
        // With a German default locale, the page title checked below is expected in German month
        // and weekday names.
        Locale.setDefault(Locale.GERMANY) // the server's English dates are read on a German device too
        val list = start(ActivityAppointmentListForPatient::class.java, fromDashboard("9876543210", R.id.cvMyAppointment))
        waitUntil("two appointments") { rows(list).size == 2 }
        val appointments = list.findViewById<RecyclerView>(R.id.rvAppointmentList)

        // Child 1 is the older appointment, the one that has a prescription; tapping it starts the
        // web page screen.
        appointments.getChildAt(1).performClick()
        val intent = nextStarted()
        assertEquals(FinestWebViewActivity::class.java.name, intent.component!!.className)
        val page = start(FinestWebViewActivity::class.java, intent)
        assertTrue(texts(page).contains(listed.withLocale(Locale.GERMANY).format(LocalDate.now().minusDays(14)) + " - Prescription"))
        // The prescription is loaded as HTML data, which the WebView shadow keeps as
        // lastLoadDataWithBaseURL.
        val html = shadowOf(find(page.window.decorView) { it is WebView } as WebView).lastLoadDataWithBaseURL.data
        for (shown in listOf("Asha R Patil - UHID NP-1001", "Dr. Anil Mehta", "<td>RightEyeIOP</td><td>14</td>", "<td>6/9</td>", "<table border=\"1\""))
            assertTrue(shown, html.contains(shown))

        // Today's appointment has no prescription, so the list screen only shows a snackbar.
        appointments.getChildAt(0).performClick()
        waitUntil("the snackbar") { snackbarText(list) == "No Prescriptions Found" }
    }

    @Test
    fun bookingLoadsDoctorsPicksADateAndStoresTheBooking() {
        val booking = start(ActivityBookAppointment::class.java, fromDashboard("9876543210", R.id.cvBookAppointment))
        val group = doctors(booking)
        assertEquals(listOf("Dr. Anil Mehta 10:00 - 13:00", "Dr. Sunita Rao 14:00 - 18:00", "Dr. Kiran Desai 09:00 - 12:00"),
                (0 until 3).map { (group.getChildAt(it) as RadioButton).text.toString().replace(Regex("\\s+"), " ") })

        // The first button is kept to prove the refresh builds new radio buttons; the same count
        // alone would not show a reload.
        val first = group.getChildAt(0)
        // SwipeRefreshLayout has no public way to fire its listener, so the private mListener
        // field is read by reflection and called as a swipe would.
        val refresh = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (refresh.get(booking.findViewById(R.id.srLayout)) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        waitUntil("the reloaded doctors") { group.childCount == 3 && group.getChildAt(0) !== first }
        assertFalse(booking.findViewById<SwipeRefreshLayout>(R.id.srLayout).isRefreshing)

        val day = LocalDate.now().plusDays(3)
        pick(booking, day)
        group.getChildAt(1).performClick()
        fill(booking, R.id.tetAppointmentFor, "Eye check-up")
        fill(booking, R.id.tetRemarks, "Blurred vision")
        // Name and mobile number are prefilled from the signed-in patient.
        assertEquals(listOf("Asha R Patil", "9876543210"), listOf(R.id.tetYourName, R.id.tetYourMobileNo).map {
            booking.findViewById<TextView>(it).text.toString() })
        booking.findViewById<View>(R.id.btnSubmit).performClick()
        // A progress dialog shows at once on submit, before the server's reply arrives.
        assertTrue(texts(ShadowDialog.getLatestDialog().window!!.decorView).contains("Booking Your Appointment"))

        // The success dialog repeats the chosen doctor and the picked date in dd-MM-yyyy.
        val success = dialogWith("Appointment booked with Dr. Sunita Rao on " + picked.format(day))
        find(success.window!!.decorView) { it is Button && it.text.toString() == "Okay!" }!!.performClick()
        assertTrue(booking.isFinishing)
        // The new booking is expected as the first entry of patient 1001's list, with its date in
        // the server's own weekday-first format.
        val stored = call("api/getAppointmentList/getAppointmentList?AppSession=${Global_variable.getAppSessionID()}&PatientID=1001")
                .getJSONArray("Data").getJSONObject(0)
        assertEquals(listOf(DateTimeFormatter.ofPattern("EEEE, dd-MMM-yyyy", Locale.US).format(day), "Dr. Sunita Rao"),
                listOf(stored.getString("ApptDate"), stored.getString("DoctorName")))
    }

    @Test
    fun submitChecksTheFieldsInOrderAndShowsTheServersRefusal() {
        // Opened from the welcome screen without signing in, so the name and mobile fields start
        // empty and must be checked too.
        start(WelcomeActivity::class.java).findViewById<View>(R.id.cvBookAppointment).performClick()
        val booking = start(ActivityBookAppointment::class.java, nextStarted())
        val group = doctors(booking)
        // Each pair is the toast the next submit must show and the action that satisfies just that
        // field, so the loop proves the fields are checked in this order.
        val steps = listOf<Pair<String, () -> Unit>>(
                "Please Select Appointment Date to continue" to { pick(booking, LocalDate.now().minusDays(1)) },
                "Please Select Doctor to continue" to { group.getChildAt(0).performClick() },
                "Please fill Appointment for field to continue" to { fill(booking, R.id.tetAppointmentFor, "Review") },
                "Please fill Remarks field to continue" to { fill(booking, R.id.tetRemarks, "Itching") },
                "Please specify your Name to continue" to { fill(booking, R.id.tetYourName, "Meena Joshi") },
                "Please specify your Mobile no. to continue" to { fill(booking, R.id.tetYourMobileNo, "9876543212") })
        // Each submit is expected to stop at the first empty field; filling it lets the next
        // submit reach the following check.
        for ((toast, next) in steps) {
            booking.findViewById<View>(R.id.btnSubmit).performClick()
            assertEquals(toast, ShadowToast.getTextOfLatestToast())
            next()
        }
        // Yesterday's date passes every field check, so this submit reaches the server, which
        // refuses it.
        booking.findViewById<View>(R.id.btnSubmit).performClick()
        find(dialogWith("Appointment date is in the past").window!!.decorView) { it is Button && it.text.toString() == "Okay!" }!!.performClick()
        assertTrue(booking.findViewById<View>(R.id.llFound).isShown) // the form is back, to send again
    }
}
