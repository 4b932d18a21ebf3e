/*
 * Shows an edit screen for an outpatient visit. The start helper packs three patient identifiers
 * into the intent, and init reads them back into fields. onCreate then labels six cards with
 * numbered green badges and wires each card to open a sub-screen with the same three identifiers.
 * The medical, surgical and medication cards share one screen, which is told apart by a type
 * string.
 */
package com.hms.hmspatient.activity

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.SpannableString
import android.text.TextUtils
import androidx.appcompat.app.AppCompatActivity
import com.hms.hmspatient.R
import com.hms.hmspatient.utils.BadgeDrawable
import io.github.inflationx.viewpump.ViewPumpContextWrapper
import kotlinx.android.synthetic.main.activity_edit_opd.*

class ActivityEditOPD : AppCompatActivity() {

    companion object {
        /**
         * The extra keys used here must match the ones init reads, or init's non-null assertions
         * throw.
         */
        fun start(context: Context, patientID: String, patientVisitID: String, patientCaseID: String) {
            val intent = Intent(context, ActivityEditOPD::class.java)
            intent.putExtra("patientID", patientID)
            intent.putExtra("patientVisitID", patientVisitID)
            intent.putExtra("patientCaseID", patientCaseID)
            context.startActivity(intent)
        }
    }

    // These stay empty until init copies the intent extras into them, and the click listeners read
    // them only when a card is tapped.
    var patientID: String = ""
    var patientVisitID: String = ""
    var patientCaseID: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be inflated first, because init, the badge labels and the listeners all
        // reach views through synthetic properties looked up in this layout.
        setContentView(R.layout.activity_edit_opd)
        init()
        setNumbersBadge()
        clickListeners()
    }

    override fun attachBaseContext(newBase: Context) {
        // Wrapping the base context lets ViewPump intercept view inflation for this activity.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
    }

    private fun init() {
        toolbar.title = "Edit OPD"
        setSupportActionBar(toolbar)
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            supportActionBar!!.setDisplayShowHomeEnabled(true)
        }

        toolbar.setNavigationOnClickListener {
            finish()
        }

        // The !! assertion makes onCreate crash with a NullPointerException if the activity is
        // opened without these extras, for example by a bare Intent instead of start.
        patientID = intent.getStringExtra("patientID")!!
        patientVisitID = intent.getStringExtra("patientVisitID")!!
        patientCaseID = intent.getStringExtra("patientCaseID")!!
    }

    private fun clickListeners() {
        cvComplaint.setOnClickListener {
            ActivityOPDComplaint.start(this,patientID,patientVisitID,patientCaseID)
        }
        cvMedicalHistory.setOnClickListener {
            // The string argument selects which history section the shared screen edits.
            ActivityOPDMedicalSurgicalHistory.start(this, "medical", patientID, patientVisitID,patientCaseID)
        }
        cvSurgicalHistory.setOnClickListener {
            ActivityOPDMedicalSurgicalHistory.start(this, "surgical", patientID, patientVisitID, patientCaseID)
        }
        cvMedicationHistory.setOnClickListener {
            ActivityOPDMedicalSurgicalHistory.start(this, "medication", patientID, patientVisitID, patientCaseID)
        }
        cvFamilyMedicalHistory.setOnClickListener {
            ActivityOPDFamilyMedicalHistory.start(this, patientID, patientVisitID, patientCaseID)
        }
        cvPrescription.setOnClickListener {
            ActivityPrescription.start(this, patientID, patientVisitID, patientCaseID)
        }
    }

    private fun setNumbersBadge() {
        // The badges number the cards 1 to 6, in the same order as the listeners.
        tvComplaint.text = getNumberWithBadge(1, "#00C853")
        tvMedicalHistory.text = getNumberWithBadge(2, "#00C853")
        tvSurgicalHistory.text = getNumberWithBadge(3, "#00C853")
        tvMedicationHistory.text = getNumberWithBadge(4, "#00C853")
        tvFamilyMedicalHistory.text = getNumberWithBadge(5, "#00C853")
        tvPrescription.text = getNumberWithBadge(6, "#00C853")
    }

    private fun getNumberWithBadge(i: Int, hexColorCode: String): SpannableString {
        val badge = BadgeDrawable.Builder()
            .type(BadgeDrawable.TYPE_NUMBER)
            .number(i)
            .badgeColor(Color.parseColor(hexColorCode)) // Background color for badge
            .build()

        // The badge's spannable is turned into a SpannableString so it can be set directly as
        // TextView text.
        return SpannableString(TextUtils.concat(badge.toSpannable()))
    }
}
