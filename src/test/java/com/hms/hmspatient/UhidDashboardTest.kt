/*
 * Drives the UHID list and dashboard screens against the stub server. Each test signs in through
 * AppTest and opens the list the way the welcome screen does. It then follows the intents the
 * screens start by passing them back to start(). Screens fill in after their requests return, so
 * server-dependent checks go through waitUntil. Dialog titles and error texts that come from the
 * stub are asserted word for word.
 */
package com.hms.hmspatient

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.hms.hmspatient.activity.ActivityAppointmentListForPatient
import com.hms.hmspatient.activity.ActivityBookAppointment
import com.hms.hmspatient.activity.ActivityDashboard
import com.hms.hmspatient.activity.ActivityUHIDList
import com.hms.hmspatient.activity.Activity_Education
import com.hms.hmspatient.activity.Activity_Select_Disease
import com.hms.hmspatient.activity.WelcomeActivity
import com.hms.hmspatient.utils.Global_variable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class UhidDashboardTest : AppTest() {

    /** The UHID list as the welcome screen opens it after sign-in. */
    private fun uhidList() = start(ActivityUHIDList::class.java, Intent().putExtra("from", "initial").putExtra("url", ""))

    /**
     * Gives one entry per row view the RecyclerView has attached, each entry being the list of
     * that row's texts.
     */
    private fun rows(activity: Activity): List<List<String>> {
        val list = activity.findViewById<RecyclerView>(R.id.rvUHIDList)
        return (0 until list.childCount).map { texts(list.getChildAt(it)) }
    }

    /** Submits [uhid] in the showing link dialog. */
    private fun link(uhid: String) {
        val dialog = dialogWith("Link New UHID")
        dialog.findViewById<EditText>(R.id.etUHID).setText(uhid)
        dialog.findViewById<Button>(R.id.btnSubmit).performClick()
    }

    @Test
    fun noLinkedUhidShowsNotFoundAndLinkingOneOpensItsDashboard() {
        signIn("9876543211")
        val list = uhidList()
        // With no UHID linked, the stub answers one placeholder row whose PatientID is "0"; the
        // screen must still show the not-found panel.
        waitUntil("the not found panel") { list.findViewById<View>(R.id.llNotFound).isShown }

        // Both the link text and the add button open the same dialog, and its back arrow must
        // dismiss it without linking.
        for (entry in listOf(R.id.tvLinkUHID, R.id.fabAddPatient)) {
            list.findViewById<View>(entry).performClick()
            dialogWith("Link New UHID").findViewById<View>(R.id.ivBack).performClick()
            assertFalse(list.dialog.isShowing)
        }
        list.findViewById<View>(R.id.ivLinkUHID).performClick()
        val dialog = dialogWith("Link New UHID")
        val error = dialog.findViewById<TextView>(R.id.tvError)
        dialog.findViewById<Button>(R.id.btnSubmit).performClick()
        assertTrue(error.isShown)
        assertEquals("You have to provide UHID to link", error.text.toString())

        link("NP-9999")
        assertFalse(error.isShown)
        // The old error is hidden at submit time. Waiting for it to show again, with the submit
        // button back, therefore catches only the stub's "UHID not found" reply.
        waitUntil("the refusal") { error.isShown && dialog.findViewById<View>(R.id.btnSubmit).isShown }
        assertEquals("UHID not found", error.text.toString())

        link("NP-1002")
        dialogWith("UHID NP-1002 linked successfully")
        assertFalse(dialog.isShowing)
        // With exactly one linked UHID, the list starts the dashboard itself and finishes; that
        // intent is reused below to open the dashboard.
        val next = nextStarted()
        assertEquals(listOf(listOf("Ravi Kumar Shah", "UHID : NP-1002")), rows(list))
        assertTrue(list.isFinishing)

        val dashboard = start(ActivityDashboard::class.java, next)
        assertTrue(texts(dashboard).containsAll(listOf("Dashboard", "Ravi Kumar Shah", "NP-1002")))
    }

    @Test
    fun severalUhidsAreListedRefilledAfterLinkingAndATapOpensThatPatient() {
        val session = signIn("9876543210")
        // Links a second UHID directly through the stub's linkUHID route with the session signIn
        // returned, so the list opens with two rows.
        call("api/linkUHID/linkUHID?AppSession=$session&UHID=NP-1002")
        val list = uhidList()
        waitUntil("two rows") { rows(list).size == 2 }
        assertEquals(listOf(listOf("Asha R Patil", "UHID : NP-1001"), listOf("Ravi Kumar Shah", "UHID : NP-1002")), rows(list))
        // With two rows, nothing is started until a row is tapped, unlike the single-UHID case.
        assertNull(shadowOf(app).nextStartedActivity)

        list.findViewById<View>(R.id.fabAddPatient).performClick()
        link("NP-1003")
        dialogWith("UHID NP-1003 linked successfully")
        // The stub keeps linked patients in link order, so after the refresh the new UHID is the
        // third row.
        waitUntil("the refreshed list") { rows(list).size == 3 }
        assertEquals(listOf("Meena Joshi", "UHID : NP-1003"), rows(list)[2])

        list.findViewById<RecyclerView>(R.id.rvUHIDList).getChildAt(2).performClick()
        val dashboard = nextStarted()
        assertEquals(ActivityDashboard::class.java.name, dashboard.component!!.className)
        assertEquals(listOf("1003", "Meena Joshi", "NP-1003"),
                listOf("patientID", "patientName", "patientUHID").map { dashboard.getStringExtra(it) })
    }

    @Test
    fun dashboardTilesOpenTheirScreensAndLogOutSignsOut() {
        signIn("9876543210")
        uhidList()
        // No extra UHID is linked here, so the list starts the dashboard by itself, as with one
        // UHID in the first test.
        val dashboard = start(ActivityDashboard::class.java, nextStarted())
        assertTrue(texts(dashboard).containsAll(listOf("Asha R Patil", "NP-1001", "Book Appointment", "My Appointment", "Know Your Eye", "Education")))

        // Clicks a tile, takes the intent it started and checks its target class; a click that
        // starts nothing fails on the null intent.
        fun open(view: Int, screen: Class<*>): Intent {
            dashboard.findViewById<View>(view).performClick()
            val intent = shadowOf(app).nextStartedActivity
            assertEquals(screen.name, intent.component!!.className)
            return intent
        }

        val booking = start(ActivityBookAppointment::class.java, open(R.id.cvBookAppointment, ActivityBookAppointment::class.java))
        assertEquals("Asha R Patil", booking.findViewById<TextView>(R.id.tetYourName).text.toString())
        assertEquals("1001", open(R.id.cvMyAppointment, ActivityAppointmentListForPatient::class.java).getStringExtra("patientID"))
        val eye = start(Activity_Select_Disease::class.java, open(R.id.cvKnowYourEye, Activity_Select_Disease::class.java))
        waitUntil("the diseases") { texts(eye).contains("Dry AMD") }
        open(R.id.cvEducation, Activity_Education::class.java)
        // Changing UHID reopens the list with from set to initial, the same extra uhidList() uses.
        assertEquals("initial", open(R.id.ivChangeUHID, ActivityUHIDList::class.java).getStringExtra("from"))

        open(R.id.ivLogOut, WelcomeActivity::class.java)
        assertTrue(dashboard.isFinishing)
        assertEquals("", Global_variable.getAppSessionID())
    }
}
