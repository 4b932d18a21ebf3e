/*
 * Drives the OPD visit screens against the local server: the complaint, medical, surgical,
 * medication and family history steps, the Edit OPD hub that links them, and the prescription
 * form. The history helpers share one flow. A screen opens with three blank rows, choose types
 * into a row and picks the single suggestion from its drop-down, and removeAllBut trims the extra
 * rows. Then submit goes through the loading and success dialogs until the screen finishes. After
 * a save, the same visit is opened again to check that the server returns what was sent. Most
 * tests sign in first, and visit builds the patient, visit and case extras that each screen is
 * started with.
 */
package com.hms.hmspatient

import android.app.Activity
import android.app.Dialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.text.Spanned
import android.text.style.ImageSpan
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.ListPopupWindow
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.textfield.TextInputLayout
import com.hms.hmspatient.activity.ActivityEditOPD
import com.hms.hmspatient.activity.ActivityOPDComplaint
import com.hms.hmspatient.activity.ActivityOPDFamilyMedicalHistory
import com.hms.hmspatient.activity.ActivityOPDMedicalSurgicalHistory
import com.hms.hmspatient.activity.ActivityPrescription
import com.hms.hmspatient.utils.TextInputAutoCompleteTextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.net.URLEncoder
import java.time.Duration

class OpdStepsTest : AppTest() {

    /**
     * Only visits 5001 and 5002 are known, and any other id fails at the map lookup's !!. Both
     * belong to patient 1001, with cases 7001 and 7002 respectively.
     */
    private fun visit(id: String = "5002", from: String? = null): Intent {
        val ids = mapOf("5001" to listOf("1001", "7001"), "5002" to listOf("1001", "7002"))[id]!!
        // from is added only when given, so getStringExtra("from") returns null for intents built
        // without it.
        return Intent().putExtra("patientID", ids[0]).putExtra("patientVisitID", id).putExtra("patientCaseID", ids[1])
            .apply { if (from != null) putExtra("from", from) }
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Pre-order: the view itself first, then each child's subtree in child order.
     */
    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    /**
     * Returns the first Button in the dialog whose text matches exactly; first throws if none
     * does.
     */
    private fun Dialog.button(text: String) = views(window!!.decorView).first { it is Button && it.text == text }

    private fun Dialog.texts() = texts(window!!.decorView)

    // ---------------------------------------------------------------- the history steps

    private fun rows(a: Activity) = a.findViewById<LinearLayout>(R.id.llRoot).let { l -> (0 until l.childCount).map { l.getChildAt(it) } }

    private fun problem(row: View) = row.findViewById<TextInputAutoCompleteTextView>(R.id.tetMedicalProblem)

    /**
     * Rows are the direct children of llRoot in on-screen order. A visit with nothing saved must
     * open with exactly three, all blank.
     */
    private fun <T : Activity> openWithBlankRows(cls: Class<T>, from: String? = null): T {
        val a = start(cls, visit(from = from))
        waitUntil("three blank rows") { rows(a).size == 3 }
        assertTrue(rows(a).all { problem(it).text.isEmpty() })
        return a
    }

    /** Types [typed] in the row's field and taps the suggestion [choice] in its drop-down. */
    private fun choose(row: View, typed: String, choice: String) {
        val field = problem(row)
        field.setText(typed)
        // AutoCompleteTextView keeps its drop-down in the private mPopup field; reading it gives
        // access to the list view inside.
        val popup = ReflectionHelpers.getField<ListPopupWindow>(field, "mPopup")
        // Waits until the list shows exactly one row, so typed must match choice and nothing else.
        waitUntil("suggestion $choice") { field.isPopupShowing && popup.listView?.childCount == 1 }
        assertEquals(choice, field.adapter.getItem(0))
        // Clicking the row through the list view fires the item click that copies the suggestion
        // into the field.
        popup.listView!!.performItemClick(popup.listView!!.getChildAt(0), 0, 0)
        assertEquals(choice, field.text.toString())
    }

    /**
     * rows is read once, before any click, so removals during the loop do not change which rows
     * are visited.
     */
    private fun removeAllBut(a: Activity, keep: View) = rows(a).filter { it != keep }.forEach { it.findViewById<View>(R.id.ivRemove).performClick() }

    /** Submit: the loading text, then the server's message in the success dialog; its button closes the screen. */
    private fun submit(a: Activity, loading: String, saved: String) {
        // All history screens share the btnSubmitComplaint id.
        a.findViewById<View>(R.id.btnSubmitComplaint).performClick()
        assertTrue(ShadowDialog.getLatestDialog().texts().contains(loading))
        // Tapping Okay! in the success dialog is what closes the screen.
        dialogWith(saved).button("Okay!").performClick()
        assertTrue(a.isFinishing)
    }

    @Test
    fun complaintSuggestsFromMasterSavesAndShowsSavedRowsAgain() {
        signIn("9876543210")
        val a = openWithBlankRows(ActivityOPDComplaint::class.java)
        // The add button appends a fourth blank row.
        a.findViewById<View>(R.id.fabAdd).performClick()
        assertEquals(4, rows(a).size)
        val row = rows(a)[0]
        choose(row, "glau", "Glaucoma, unspecified")
        row.findViewById<TextView>(R.id.tetNote).text = "Right eye, since a month"
        // Removing the other three leaves only the filled row, so exactly one record is sent.
        removeAllBut(a, row)
        assertEquals(listOf(row), rows(a))
        submit(a, "Submitting Complaints", "Complaints saved (1 record(s))")

        // Reopening the same visit shows only the saved row, not three blank ones.
        val again = start(ActivityOPDComplaint::class.java, visit())
        waitUntil("the saved row") { rows(again).size == 1 }
        assertEquals("Glaucoma, unspecified", problem(rows(again)[0]).text.toString())
        assertEquals("Right eye, since a month", rows(again)[0].findViewById<TextView>(R.id.tetNote).text.toString())
    }

    @Test
    fun medicalSurgicalAndMedicationHistoriesUseTheirOwnMastersAndLists() {
        signIn("9876543210")
        // Each entry destructures into from, hint, typed and choice through List's component
        // functions.
        for ((from, hint, typed, choice) in listOf(listOf("medical", "Medical Problem", "myop", "Myopia"),
                listOf("surgical", "Surgeries/Procedures", "catar", "Cataract surgery"), listOf("medication", "Medications", "timo", "Timolol"))) {
            val a = openWithBlankRows(ActivityOPDMedicalSurgicalHistory::class.java, from)
            val row = rows(a)[0]
            assertEquals(hint, row.findViewById<TextInputLayout>(R.id.tilMedicalProblem).hint)
            // Only the medication form shows the since fields.
            assertEquals(from == "medication", row.findViewById<View>(R.id.llSince).isShown)
            choose(row, typed, choice)
            if (from == "medication") {
                row.findViewById<TextView>(R.id.tetSince).text = "2"
                // Waits for the screen's time period adapter, so the unit dialog below has its
                // choices.
                waitUntil("units") { (a as ActivityOPDMedicalSurgicalHistory).arrayAdapterTimePeriod != null }
                row.findViewById<View>(R.id.tetSinceUnit).performClick()
                val units = ShadowDialog.getLatestDialog() as AlertDialog
                assertTrue(units.texts().contains("Select Unit"))
                // Item 1 of the unit list is Week.
                units.listView.performItemClick(null, 1, 0)
                assertEquals("Week", row.findViewById<TextView>(R.id.tetSinceUnit).text.toString())
            }
            removeAllBut(a, row)
            // All three forms show the Submitting Complaints loading text. The saved message
            // starts with from with its first letter upper-cased, for example Medication history
            // saved (1 record(s)).
            submit(a, "Submitting Complaints", from.replaceFirstChar { it.uppercase() } + " history saved (1 record(s))")

            val again = start(ActivityOPDMedicalSurgicalHistory::class.java, visit(from = from))
            waitUntil("the saved $from row") { rows(again).size == 1 }
            val saved = rows(again)[0]
            assertEquals(choice, problem(saved).text.toString())
            // For the medication row, the since value and its unit also come back.
            if (from == "medication") assertEquals(listOf("2", "Week"),
                listOf(R.id.tetSince, R.id.tetSinceUnit).map { saved.findViewById<TextView>(it).text.toString() })
        }
    }

    @Test
    fun familyHistoryKeepsItsRelatives() {
        signIn("9876543210")
        val a = openWithBlankRows(ActivityOPDFamilyMedicalHistory::class.java)
        val row = rows(a)[0]
        choose(row, "diab", "Type 2 diabetes mellitus without complications")
        // Father and sibling are ticked; the other five boxes stay clear and must come back clear.
        row.findViewById<CheckBox>(R.id.cbFather).isChecked = true
        row.findViewById<CheckBox>(R.id.cbSibling).isChecked = true
        removeAllBut(a, row)
        submit(a, "Submitting Family Medical History", "Family medical history saved (1 record(s))")

        val again = start(ActivityOPDFamilyMedicalHistory::class.java, visit())
        waitUntil("the saved row") { rows(again).size == 1 }
        val saved = rows(again)[0]
        assertEquals("Type 2 diabetes mellitus without complications", problem(saved).text.toString())
        val boxes = listOf(R.id.cbFather, R.id.cbMother, R.id.cbSibling, R.id.cbGrandParent, R.id.cbSpouse, R.id.cbChild, R.id.cbOther)
        assertEquals(listOf(true, false, true, false, false, false, false), boxes.map { saved.findViewById<CheckBox>(it).isChecked })
    }

    @Test
    fun loadedHistoryRowsSharingACodeAreSavedWithTheirCodes() {
        // signIn's result goes as AppSession into each direct call, for the patient, case and
        // visit that visit() gives by default.
        val ids = "AppSession=${signIn("9876543210")}&PatientID=1001&PatientCaseID=7002&PatientVisitID=5002"
        for ((kind, from, text, code) in listOf(listOf("FamilyMedical", null, "ICDDescription", "ICDCMCode"),
                listOf("Medical", "medical", "ICDDescription", "ICDCMCode"), listOf("Surgical", "surgical", "ProcedureDescription", "SNOMEDConceptCode"))) {
            // The first two rows share a code; the read-back must still give all three codes, in
            // order.
            val codes = listOf("H52.1", "H52.1", "H40.9")
            val data = JSONArray(listOf("Myopia", "Short sight", "Glaucoma").zip(codes).map { JSONObject().put(text!!, it.first).put(code!!, it.second) })
            // The rows are stored straight through the service as a URL-encoded JSON array before
            // the screen opens, so the screen starts with them loaded.
            call("API/HMSWebService/submit${kind}History?$ids&jsonarray=" + URLEncoder.encode(data.toString(), "UTF-8"))
            // A null from means the family kind, which has its own screen.
            val a = start(if (from == null) ActivityOPDFamilyMedicalHistory::class.java else ActivityOPDMedicalSurgicalHistory::class.java, visit(from = from))
            waitUntil("the loaded rows") { rows(a).size == 3 }
            // The three loaded rows are sent again unchanged, and the same saved text is passed
            // for all three kinds.
            submit(a, if (from == null) "Submitting Family Medical History" else "Submitting Complaints", "history saved (3 record(s))")
            val saved = call("API/HMSWebService/get${kind}History?$ids").getJSONArray("Data")
            // Codes are compared position by position, duplicates included.
            assertEquals(codes, (0 until 3).map { saved.getJSONObject(it).getString(code) })
        }
    }

    @Test
    fun emptyRowShowsItsErrorAndTheLastRowStays() {
        signIn("9876543210")
        val screens = listOf(
            Triple(ActivityOPDComplaint::class.java, null, "complaint"),
            Triple(ActivityOPDMedicalSurgicalHistory::class.java, "medical", "medical history"),
            Triple(ActivityOPDMedicalSurgicalHistory::class.java, "surgical", "surgical history"),
            Triple(ActivityOPDMedicalSurgicalHistory::class.java, "medication", "medication history"),
            Triple(ActivityOPDFamilyMedicalHistory::class.java, null, "family medical history"))
        for ((cls, from, what) in screens) {
            val a = openWithBlankRows(cls, from)
            // Counted before submitting, to show that a blank submit opens no dialog.
            val dialogs = ShadowDialog.getShownDialogs().size
            a.findViewById<View>(R.id.btnSubmitComplaint).performClick()
            // The error is set on the first row's layout and worded with the screen's name.
            assertEquals("Please type valid $what", rows(a)[0].findViewById<TextInputLayout>(R.id.tilMedicalProblem).error)
            assertEquals(dialogs, ShadowDialog.getShownDialogs().size)
            // Three taps on the last row's remove button: 3 rows become 2, then 1, and the third
            // tap is refused with a toast, so the last row stays.
            repeat(3) { rows(a).last().findViewById<View>(R.id.ivRemove).performClick() }
            assertEquals(1, rows(a).size)
            // The family screen words its toast as Family Medical History; every other screen uses
            // the same words as its error.
            assertEquals("You need to submit at least one " + if (from == null && what != "complaint") "Family Medical History" else what,
                ShadowToast.getTextOfLatestToast())
        }
    }

    // ---------------------------------------------------------------- edit OPD

    @Test
    fun editOpdShowsSixNumberedTilesThatOpenTheStepsOfTheVisit() {
        val a = start(ActivityEditOPD::class.java, visit())
        assertEquals("Edit OPD", a.supportActionBar!!.title)
        val tiles = listOf(
            Triple(R.id.cvComplaint, R.id.tvComplaint, ActivityOPDComplaint::class.java to null),
            Triple(R.id.cvMedicalHistory, R.id.tvMedicalHistory, ActivityOPDMedicalSurgicalHistory::class.java to "medical"),
            Triple(R.id.cvSurgicalHistory, R.id.tvSurgicalHistory, ActivityOPDMedicalSurgicalHistory::class.java to "surgical"),
            Triple(R.id.cvMedicationHistory, R.id.tvMedicationHistory, ActivityOPDMedicalSurgicalHistory::class.java to "medication"),
            Triple(R.id.cvFamilyMedicalHistory, R.id.tvFamilyMedicalHistory, ActivityOPDFamilyMedicalHistory::class.java to null),
            Triple(R.id.cvPrescription, R.id.tvPrescription, ActivityPrescription::class.java to null))
        for ((i, tile) in tiles.withIndex()) {
            // The tile label starts with an ImageSpan whose drawable is the number badge.
            val badge = (a.findViewById<TextView>(tile.second).text as Spanned).getSpans(0, 1, ImageSpan::class.java).single().drawable
            // Drawn into a canvas of the badge's own size, so the shadow canvas records the text
            // and the round rect the badge draws.
            val canvas = Canvas(Bitmap.createBitmap(badge.bounds.width(), badge.bounds.height(), Bitmap.Config.ARGB_8888))
            badge.draw(canvas)
            // Badges are numbered 1 to 6 in tile order, each drawn on a round rect of the one
            // color checked.
            assertEquals((i + 1).toString(), shadowOf(canvas).getDrawnTextEvent(0).text)
            assertEquals(Color.parseColor("#00C853"), shadowOf(canvas).getDrawnRoundRect(0).paint.color)

            a.findViewById<View>(tile.first).performClick()
            val next = nextStarted()
            assertEquals(tile.third.first.name, next.component!!.className)
            // Each tile passes the visit's three ids on unchanged; from is null for the complaint,
            // family and prescription tiles.
            assertEquals(listOf("1001", "5002", "7002", tile.third.second),
                listOf("patientID", "patientVisitID", "patientCaseID", "from").map { next.getStringExtra(it) })
        }
    }

    // ---------------------------------------------------------------- prescription

    private val groups = listOf(R.id.rgPerceptionOfLightRE, R.id.rgHandMovementLE, R.id.rgVADistanceWithoutGlassRE,
        R.id.rgVAPinholeWithGlassLE, R.id.rgVANearWithoutGlassRE, R.id.rgVANearWithGlassLE, R.id.rgDilation, R.id.rgDilation2)

    /**
     * Every child of the group must be a RadioButton, or the cast fails.
     */
    private fun options(a: Activity, id: Int) = a.findViewById<RadioGroup>(id).let { g -> (0 until g.childCount).map { (g.getChildAt(it) as RadioButton).text.toString() } }

    /**
     * With nothing checked the id is -1, for which findViewById returns null, so the result is
     * null.
     */
    private fun checked(a: Activity, id: Int) = a.findViewById<RadioGroup>(id).let { g -> g.findViewById<RadioButton>(g.checkedRadioButtonId)?.text?.toString() }

    /**
     * Searches all descendants, so buttons nested deeper inside the group are found too.
     */
    private fun check(a: Activity, id: Int, label: String) =
        views(a.findViewById(id)).first { it is RadioButton && it.text == label }.performClick()

    /**
     * Reads a field's current text as a plain string.
     */
    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    /** Starts the prescription of visit [id], lets a second pass and waits for the option lists; a [slow] distance list answers after it. */
    private fun prescription(id: String, slow: Boolean = false): ActivityPrescription {
        // Added before the start, so the hold is in place before the screen's first requests.
        if (slow) server.held.add("/API/HMSWebService/getDistanceSnellenAcuityID4OP")
        val a = start(ActivityPrescription::class.java, visit(id))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // Real time passes here, unlike the looper second above. idle then runs whatever arrived,
        // and clearing held keeps later starts from being slowed.
        if (slow) { Thread.sleep(1000); idle(); server.held.clear() }
        // The eight groups listed in groups get their buttons from server lists; each must have at
        // least one before the screen is returned.
        waitUntil("the option lists") { groups.all { a.findViewById<RadioGroup>(it).childCount > 0 } }
        return a
    }

    /**
     * Taps the field, sets the time in the picker it opens and confirms it; idle runs what the
     * confirm posted before the field is read.
     */
    private fun pickTime(a: Activity, field: Int, hour: Int, minute: Int) {
        a.findViewById<View>(field).performClick()
        (ShadowDialog.getLatestDialog() as TimePickerDialog).apply { updateTime(hour, minute) }.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    @Test
    fun prescriptionShowsOptionsAndSavedExamAndSavesChanges() {
        signIn("9876543210")
        // Visit 5001 has a saved exam. The slow distance list checks that every option list still
        // fills in.
        val a = prescription("5001", slow = true)
        assertEquals(listOf(listOf("Yes", "No"), listOf("Yes", "No"), listOf("6/6", "6/9", "6/12", "6/18", "6/60"),
            listOf("6/6", "6/9", "6/12", "6/18", "6/60"), listOf("N6", "N8", "N12"), listOf("N6", "N8", "N12"),
            listOf("Dilation started", "Not required"), listOf("Fully dilated", "Partially dilated")), groups.map { options(a, it) })
        // The saved exam fills in after the option lists; the allergy field showing None is the
        // sign it has arrived.
        waitUntil("the saved exam") { text(a, R.id.tetKnownDrugAllergy) == "None" }
        val savedChoices = listOf(R.id.rgVADistanceWithoutGlassRE, R.id.rgVADistanceWithoutGlassLE, R.id.rgVANearWithoutGlassRE,
            R.id.rgVANearWithoutGlassLE, R.id.rgDistance)
        assertEquals(listOf("6/9", "6/12", "N6", "N8", "Meter"), savedChoices.map { checked(a, it) })
        assertTrue(a.findViewById<CheckBox>(R.id.cbNoKnownDrugAllergy).isChecked)
        // IOP, sphere and fundus note come back as they were saved.
        assertEquals(listOf("14", "15", "-1.25", "Normal"), listOf(R.id.tetIOP_NCT_RE, R.id.tetIOP_NCT_LE, R.id.tetSphRE, R.id.tetFundusNoteLE).map { text(a, it) })

        pickTime(a, R.id.tetDilatationStartTime, 10, 15)
        pickTime(a, R.id.tetDilationStatusTime, 10, 45)
        assertEquals(listOf("10:15", "10:45"), listOf(text(a, R.id.tetDilatationStartTime), text(a, R.id.tetDilationStatusTime)))
        // Each change picks one label in one group; rgDistance moves from Meter to Feet.
        val changes = listOf(R.id.rgPerceptionOfLightRE to "Yes", R.id.rgVADistanceWithGlassRE to "6/6", R.id.rgDilation to "Dilation started",
            R.id.rgDilation2 to "Fully dilated", R.id.rgDistance to "Feet", R.id.rgBifocalMonofocal to "Bifocal")
        changes.forEach { (group, label) -> check(a, group, label) }
        a.findViewById<View>(R.id.rbEyeOU).performClick()
        a.findViewById<TextView>(R.id.tetBP_SBP).text = "120"
        a.findViewById<View>(R.id.btnSubmitPrescription).performClick()
        assertTrue(ShadowDialog.getLatestDialog().texts().contains("Submitting Prescription Details"))
        dialogWith("Prescription details saved").button("Okay!").performClick()
        // After the save, the screen's listDilation2 holds the same labels the group shows.
        assertEquals(options(a, R.id.rgDilation2), a.listDilation2)
        assertTrue(a.isFinishing)

        val again = prescription("5001")
        waitUntil("the saved exam") { text(again, R.id.tetBP_SBP) == "120" }
        assertEquals(changes.map { it.second }, changes.map { checked(again, it.first) })
        // rgDistance is left out of this check because the save changed it to Feet.
        assertEquals(listOf("6/9", "6/12", "N6", "N8"), savedChoices.take(4).map { checked(again, it) })
        assertTrue(again.findViewById<RadioButton>(R.id.rbEyeOU).isChecked)
        // The allergy text is kept, and both picked times come back.
        assertEquals(listOf("None", "10:15", "10:45"), listOf(R.id.tetKnownDrugAllergy, R.id.tetDilatationStartTime, R.id.tetDilationStatusTime).map { text(again, it) })
    }
}
