/*
 * Drives the staff appointment screens against the stub server: the day queue in
 * ActivityAppointmentList and the ActivityAddNewAppointment form. Helpers flatten view trees and
 * find dialog buttons by text, so assertions read what is actually laid out and shown. Every test
 * signs in first because requests carry the session from Global_variable. Work posted to the main
 * looper or answered by the server is awaited with waitUntil or idle before asserting. The
 * add-appointment tests fill the form through its pickers and autocompletion, then check the saved
 * visit in the queue and the patient list fetched from the server.
 */
package com.hms.hmspatient

import android.app.Activity
import android.app.DatePickerDialog
import android.app.Dialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.DatePicker
import android.widget.EditText
import android.widget.ListPopupWindow
import android.widget.ListView
import android.widget.RadioButton
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.airbnb.lottie.LottieAnimationView
import com.google.android.material.textfield.TextInputLayout
import com.hms.hmspatient.activity.ActivityAddNewAppointment
import com.hms.hmspatient.activity.ActivityAppointmentList
import com.hms.hmspatient.activity.ActivityEditOPD
import com.hms.hmspatient.utils.Global_variable
import com.hms.hmspatient.utils.TextInputAutoCompleteTextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Calendar
import java.util.Locale

class StaffAppointmentsTest : AppTest() {

    /**
     * Pre-order flattening: the view itself comes first, then each child's subtree in index order.
     */
    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    /**
     * Returns the first Button in the dialog whose text equals text, and throws
     * NoSuchElementException if there is none.
     */
    private fun Dialog.button(text: String) = views(window!!.decorView).first { it is Button && it.text == text }

    /** Clicks a dialog's own button; AlertDialog hands the click on through the main looper. */
    private fun Dialog.press(which: Int) {
        (this as android.app.AlertDialog).getButton(which).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun dayLabel(a: Activity) = a.findViewById<Button>(R.id.btnSelectDate).text.toString()

    /**
     * isShown needs the view and every ancestor to be visible, so a hidden parent makes the day
     * count as not empty.
     */
    private fun showsEmptyDay(a: Activity) = a.findViewById<View>(R.id.pm_my_hospitals_ll_error).isShown &&
            a.findViewById<TextView>(R.id.pm_my_hospitals_tv_error).text == "No Appointments to show"

    private fun rows(a: Activity): List<View> {
        val rv = a.findViewById<RecyclerView>(R.id.pm_my_hospitals_list_rv)
        // Only children the RecyclerView has laid out are counted, and none while it is hidden, so
        // the count tracks what is on screen rather than the adapter.
        return if (rv.isShown) (0 until rv.childCount).map { rv.getChildAt(it) } else emptyList()
    }

    /**
     * Returns the first row whose texts include name; it throws if no row matches.
     */
    private fun row(a: Activity, name: String) = rows(a).first { texts(it).contains(name) }

    private fun dayList(): ActivityAppointmentList {
        signIn("9876543210")
        return start(ActivityAppointmentList::class.java)
    }

    private fun date(days: Int, pattern: String) =
        SimpleDateFormat(pattern, Locale.getDefault()).format(Calendar.getInstance().apply { add(Calendar.DATE, days) }.time)

    @Test
    fun daysQueueShowsVisitsAndOpensEditOpd() {
        Locale.setDefault(Locale.GERMANY) // the day goes to the server in English on any device
        val a = dayList()
        waitUntil("today's queue") { rows(a).size == 2 }
        assertEquals(listOf("Asha R Patil", "Dr. Anil Mehta", "Waiting"), texts(row(a, "Asha R Patil")))
        assertEquals(listOf("Ravi Kumar Shah", "Dr. Sunita Rao", "In Consultation"), texts(row(a, "Ravi Kumar Shah")))
        // Row colours follow status: Waiting rows are #FFF3C4 and In Consultation rows are
        // #C8E6C9.
        assertEquals(Color.parseColor("#FFF3C4"), (row(a, "Asha R Patil") as CardView).cardBackgroundColor.defaultColor)
        assertEquals(Color.parseColor("#C8E6C9"), (row(a, "Ravi Kumar Shah") as CardView).cardBackgroundColor.defaultColor)
        assertTrue(dayLabel(a).startsWith("Today"))

        // Tapping a row opens EditOPD with that visit's patient, visit and case IDs.
        row(a, "Ravi Kumar Shah").findViewById<View>(R.id.llMain).performClick()
        val next = nextStarted()
        assertEquals(ActivityEditOPD::class.java.name, next.component!!.className)
        assertEquals(listOf("1002", "5003", "7003"), listOf("patientID", "patientVisitID", "patientCaseID").map { next.getStringExtra(it) })
    }

    /** Presses a day button, then waits for that day's reply: the refresh spinner stops once a reply is handled. */
    private fun step(a: Activity, button: Int) {
        a.findViewById<View>(button).performClick()
        // Polls until the spinner stops; checking at once could still see the previous day's rows.
        waitUntil("the day's reply") { !a.findViewById<SwipeRefreshLayout>(R.id.pm_my_hospitals_swipeRefresh).isRefreshing }
    }

    @Test
    fun dayButtonsAndPickerChangeTheDayAndEmptyDaySaysSo() {
        val a = dayList()
        waitUntil("today's queue") { rows(a).size == 2 }
        val law = a.findViewById<LottieAnimationView>(R.id.lawError)
        val text = a.findViewById<View>(R.id.pm_my_hospitals_tv_error)
        val textWhilePlaying = HashSet<Boolean>()
        // Records whether the error text was shown on each frame while the animation runs; the
        // later check expects only false.
        law.addAnimatorUpdateListener { if (law.isAnimating) textWhilePlaying.add(text.isShown) }
        step(a, R.id.tvBackDate)
        assertTrue(dayLabel(a).startsWith("Yesterday"))
        waitUntil("yesterday, empty") { showsEmptyDay(a) && rows(a).isEmpty() }
        // the text waits for the empty-box animation to end
        waitUntil("the animation's end") {
            // Each poll advances the looper by 100 ms, so the animation can progress and finish.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            law.composition != null && !law.isAnimating && text.isShown
        }
        assertEquals(setOf(false), textWhilePlaying)
        step(a, R.id.tvNextDate)
        assertTrue(dayLabel(a).startsWith("Today"))
        waitUntil("today again") { rows(a).size == 2 && !a.findViewById<View>(R.id.pm_my_hospitals_ll_error).isShown }
        step(a, R.id.tvNextDate)
        assertTrue(dayLabel(a).startsWith("Tomorrow"))
        waitUntil("tomorrow, empty") { showsEmptyDay(a) }
        step(a, R.id.tvNextDate)
        // Two days ahead has no word label, so the button shows the date, as date(2, "dd MMM
        // yyyy") formats it.
        assertTrue(dayLabel(a).startsWith(date(2, "dd MMM yyyy")))

        // back to today's queue, then the picker sets a day ten days on
        repeat(2) { step(a, R.id.tvBackDate) }
        waitUntil("today again") { rows(a).size == 2 && !a.findViewById<View>(R.id.pm_my_hospitals_ll_error).isShown }
        step(a, R.id.btnSelectDate) // opening the picker reloads the day shown too
        // While the picker is open, the label carries ▲; after Set it ends in three spaces and ▼.
        assertTrue(dayLabel(a).contains("\u25B2"))
        val picker = ShadowDialog.getLatestDialog()
        val later = Calendar.getInstance().apply { add(Calendar.DATE, 10) }
        (views(picker.window!!.decorView).first { it is DatePicker } as DatePicker)
            .updateDate(later.get(Calendar.YEAR), later.get(Calendar.MONTH), later.get(Calendar.DAY_OF_MONTH))
        picker.button("Set").performClick()
        assertFalse(picker.isShowing)
        assertEquals(date(10, "dd MMM yyyy") + "   \u25BC", dayLabel(a))
        waitUntil("picked day, empty") { showsEmptyDay(a) && rows(a).isEmpty() }
    }

    private fun til(a: Activity, id: Int) = a.findViewById<TextInputLayout>(id)

    private fun pick(a: Activity, field: Int, search: String, choice: String) {
        a.findViewById<View>(field).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        val list = dialog.findViewById<ListView>(R.id.lvOperation)
        // Waits until the full list is loaded; the search text then narrows it to exactly one
        // choice, which must equal choice.
        waitUntil("all choices") { list.adapter.count > 1 }
        dialog.findViewById<EditText>(R.id.pm_city_selection_ed_search_box).setText(search)
        waitUntil("choices matching '$search'") { list.adapter.count == 1 }
        assertEquals(choice, list.adapter.getItem(0))
        // Clicking that item closes the dialog and writes the choice into the field.
        list.performItemClick(null, 0, 0)
        assertFalse(dialog.isShowing)
        assertEquals(choice, a.findViewById<TextView>(field).text.toString())
    }

    @Test
    fun addAppointmentRegistersVisitThenPartnerThenClosesAndListShowsIt() {
        signIn("9876543210")
        val a = start(ActivityAddNewAppointment::class.java)
        // The form must have loaded three doctors and three visit types before picking starts.
        waitUntil("doctors and visit types") { a.listDoctors.size == 3 && a.listVisitType.size == 3 }
        pick(a, R.id.tetSelectDoctor, "sun", "Dr. Sunita Rao")
        pick(a, R.id.tetVisitType, "foll", "Follow-up")

        a.findViewById<View>(R.id.tetAppointmentDate).performClick()
        // Accepting the date picker unchanged gives today in dd-MM-yyyy.
        ShadowDialog.getLatestDialog().press(DialogInterface.BUTTON_POSITIVE)
        assertEquals(date(0, "dd-MM-yyyy"), a.findViewById<TextView>(R.id.tetAppointmentDate).text.toString())
        a.findViewById<View>(R.id.tetAppointmentTime).performClick()
        (ShadowDialog.getLatestDialog() as TimePickerDialog).apply { updateTime(11, 5) }.press(DialogInterface.BUTTON_POSITIVE)
        assertEquals("11:05", a.findViewById<TextView>(R.id.tetAppointmentTime).text.toString())

        // typing a name suggests hospital patients; picking one fills the form
        val first = a.findViewById<TextInputAutoCompleteTextView>(R.id.tetPatientFirstName)
        first.setText("Meen")
        // The suggestion popup is the private mPopup field of the AutoCompleteTextView, read by
        // reflection to reach its list.
        val popup = ReflectionHelpers.getField<ListPopupWindow>(first, "mPopup")
        waitUntil("a suggestion") { first.isPopupShowing && popup.listView?.childCount == 1 }
        assertEquals("Meena Joshi (NP-1003) 9876543212", first.adapter.getItem(0))
        // Picking the suggestion fills name, contact, birth date, address, city and gender from
        // that patient.
        popup.listView!!.performItemClick(popup.listView!!.getChildAt(0), 0, 0)
        val fields = listOf(R.id.tetPatientFirstName, R.id.tetPatientLastName, R.id.tetPatientMobileNo, R.id.tetPatientEmail,
            R.id.tetPatientDob, R.id.tetAddress, R.id.tetCity)
        assertEquals(listOf("Meena", "Joshi", "9876543212", "meena.joshi@mail.test", "03-11-1975", "21 Lake View Kothrud", "Pune"),
            fields.map { a.findViewById<TextView>(it).text.toString() })
        assertTrue(a.findViewById<RadioButton>(R.id.rbFemale).isChecked)

        assertEquals("51", a.findViewById<TextView>(R.id.tetAge).text.toString())

        // the birth-date picker opens on the date in the field
        a.findViewById<View>(R.id.tetPatientDob).performClick()
        val dob = ShadowDialog.getLatestDialog() as DatePickerDialog
        // DatePicker months count from 0, so 03-11-1975 opens as year 1975, month 10, day 3.
        assertEquals(listOf(1975, 10, 3), dob.datePicker.run { listOf(year, month, dayOfMonth) })
        dob.press(DialogInterface.BUTTON_POSITIVE)
        assertEquals("03-11-1975", a.findViewById<TextView>(R.id.tetPatientDob).text.toString())

        a.findViewById<View>(R.id.btnAddAppointment).performClick()
        // The add button is disabled while the request is out.
        assertFalse(a.findViewById<View>(R.id.btnAddAppointment).isEnabled)
        dialogWith("Appointment Added Successfully").button("Okay!").performClick()
        // Clicking "Okay!" on the success dialog finishes the form.
        assertTrue(a.isFinishing)

        // the visit belongs to the picked patient, and no second Meena Joshi was registered
        val list = start(ActivityAppointmentList::class.java)
        // The queue grows from two visits to three.
        waitUntil("the new visit in today's queue") { rows(list).size == 3 }
        assertEquals(listOf("Meena Joshi", "Dr. Sunita Rao", "Waiting"), texts(row(list, "Meena Joshi")))
        row(list, "Meena Joshi").findViewById<View>(R.id.llMain).performClick()
        assertEquals("1003", nextStarted().getStringExtra("patientID"))
        // Only one patient matches "Meena", so the picked patient was reused rather than
        // registered again.
        assertEquals(1, patients("Meena").length())
    }

    private fun patients(search: String) =
        call("API/HMSWebService/getPatientList4Mobile?AppSession=${Global_variable.getAppSessionID()}&Param=$search").getJSONArray("Data")

    @Test
    fun validationShowsOneErrorAtATimeInTheCodesOrder() {
        signIn("9876543210")
        val a = start(ActivityAddNewAppointment::class.java)
        waitUntil("doctors") { a.listDoctors.size == 3 }
        val add = a.findViewById<View>(R.id.btnAddAppointment)
        val steps = listOf(
            Triple(R.id.tilSelectDoctor, "Please select Doctor", R.id.tetSelectDoctor to "Dr. Anil Mehta"),
            Triple(R.id.tilVisitType, "Please enter Visit Type", R.id.tetVisitType to "New"),
            Triple(R.id.tilAppointmentDate, "Please select Appointment Date", R.id.tetAppointmentDate to date(1, "dd-MM-yyyy")),
            Triple(R.id.tilAppointmentTime, "Please select Appointment Time", R.id.tetAppointmentTime to "10:30"),
            Triple(R.id.tilPatientFirstName, "Please enter First Name", R.id.tetPatientFirstName to "Kavita"),
            Triple(R.id.tilPatientLastName, "Please enter Last Name", R.id.tetPatientLastName to "Rane"),
            Triple(R.id.tilAge, "Either type Age or select Date of Birth", R.id.tetAge to "40"))
        // Each press reports only the first missing field in this order; filling that field moves
        // the error on to the next one.
        for ((layout, error, fill) in steps) {
            add.performClick()
            assertEquals(error, til(a, layout).error)
            a.findViewById<TextView>(fill.first).text = fill.second
            if (layout != R.id.tilAge) assertNull(til(a, layout).error) // typing clears the error (Age has no such watcher)
        }
        add.performClick()
        // Gender has no text layout, so its error sits on the male radio button.
        assertEquals("Please select Gender", a.findViewById<RadioButton>(R.id.rbMale).error)
        a.findViewById<RadioButton>(R.id.rbFemale).isChecked = true
        add.performClick()
        // City is checked last, and a failed check leaves the button enabled.
        assertEquals("Please select City", til(a, R.id.tilCity).error)
        assertTrue(add.isEnabled)

        // a patient typed by hand, with no match, is registered as new
        pick(a, R.id.tetSelectDoctor, "anil", "Dr. Anil Mehta")
        pick(a, R.id.tetVisitType, "new", "New")
        a.findViewById<TextView>(R.id.tetCity).text = "Pune"
        val session = Global_variable.getAppSessionID()
        Global_variable.setAppSessionID("expired") // a refused appointment can be added again
        add.performClick()
        dialogWith("Invalid session").button("Okay!").performClick()
        // After the refused request the button is enabled again, so the same form can be sent once
        // more.
        assertTrue(add.isEnabled)
        Global_variable.setAppSessionID(session)
        add.performClick()
        dialogWith("Appointment Added Successfully")
        // The typed patient had no match, so the server registered a new one with ID 1004 and UHID
        // NP-1004, one past Meena Joshi's 1003.
        assertEquals(listOf("1004", "NP-1004"), patients("Kavita").getJSONObject(0).run { listOf(getString("PatientID"), getString("UHID")) })
    }
}
