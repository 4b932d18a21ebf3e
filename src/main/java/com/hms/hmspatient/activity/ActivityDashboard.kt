/*
 * Shows the patient dashboard. It reads the patient's identity from the launching intent, fills
 * the header, and gives four menu tiles the same title colour, size, font, icon tint and
 * background. It then sends taps on each tile to another screen, and handles changing the UHID and
 * logging out. Callers use start(), which always supplies all five extras that init() requires and
 * makes this screen the root of a new task.
 */
package com.hms.hmspatient.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat

import com.hms.hmspatient.R
import com.hms.hmspatient.utils.PrefManager

class ActivityDashboard : AppCompatActivity() {

    /**
     * These hold the intent extras; the empty defaults are replaced in init() before any view or
     * click handler reads them.
     */
    var patientID = ""
    var patientName = ""
    var patientUHID = ""
    var from = ""
    var url = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dashboard)
        init()
    }

    private fun init() {
        // Each !! throws NullPointerException if the extra is absent. start() always puts all five
        // extras, using empty strings by default, so a launch through start() passes these reads.
        patientID     = intent.getStringExtra("patientID")!!
        patientName   = intent.getStringExtra("patientName")!!
        patientUHID   = intent.getStringExtra("patientUHID")!!
        // The extra key is "with", but the value is kept in the field named from.
        from          = intent.getStringExtra("with")!!
        url           = intent.getStringExtra("url")!!

        findViewById<TextView>(R.id.tvToolbarTitle).text = "Dashboard"
        findViewById<TextView>(R.id.tvPatientName).text = patientName
        findViewById<TextView>(R.id.tvPatientUHID).text = patientUHID

        // ================= MENU SETUP =================

        val cvBookAppointment = findViewById<View>(R.id.cvBookAppointment)
        // Every tile uses the same child ids (tvTitle, ivIcon, rlMain), so each lookup is made on
        // the tile's own view. This way the same id finds that tile's child and not the first
        // match in the whole layout.
        cvBookAppointment.findViewById<TextView>(R.id.tvTitle).text = "Book Appointment"

        val cvMyAppointment = findViewById<View>(R.id.cvMyAppointment)
        cvMyAppointment.findViewById<TextView>(R.id.tvTitle).text = "My Appointment"

        val cvKnowYourEye = findViewById<View>(R.id.cvKnowYourEye)
        cvKnowYourEye.findViewById<TextView>(R.id.tvTitle).text = "Know Your Eye"

        val cvEducation = findViewById<View>(R.id.cvEducation)
        cvEducation.findViewById<TextView>(R.id.tvTitle).text = "Education"

        // ================= TEXT STYLING =================

        cvBookAppointment.findViewById<TextView>(R.id.tvTitle)
            .setTextColor(ContextCompat.getColor(this, R.color.app_dark_blue))

        cvMyAppointment.findViewById<TextView>(R.id.tvTitle)
            .setTextColor(ContextCompat.getColor(this, R.color.app_dark_blue))

        cvKnowYourEye.findViewById<TextView>(R.id.tvTitle)
            .setTextColor(ContextCompat.getColor(this, R.color.app_dark_blue))

        cvEducation.findViewById<TextView>(R.id.tvTitle)
            .setTextColor(ContextCompat.getColor(this, R.color.app_dark_blue))

        // TextView.setTextSize(float) reads the value as scaled pixels, so each tile title is
        // 10sp.
        cvBookAppointment.findViewById<TextView>(R.id.tvTitle).textSize = 10f
        cvMyAppointment.findViewById<TextView>(R.id.tvTitle).textSize = 10f
        cvKnowYourEye.findViewById<TextView>(R.id.tvTitle).textSize = 10f
        cvEducation.findViewById<TextView>(R.id.tvTitle).textSize = 10f

        // ================= ICON SETUP =================

        cvBookAppointment.findViewById<ImageView>(R.id.ivIcon)
            .setImageResource(R.mipmap.ic_book_appointment_red)

        cvMyAppointment.findViewById<ImageView>(R.id.ivIcon)
            .setImageResource(R.mipmap.ic_my_appointment_red)

        cvKnowYourEye.findViewById<ImageView>(R.id.ivIcon)
            .setImageResource(R.mipmap.ic_know_your_eye_red)

        cvEducation.findViewById<ImageView>(R.id.ivIcon)
            .setImageResource(R.mipmap.ic_education_red)

        // SRC_IN keeps the icon's alpha shape but replaces its colour, so the red mipmap icons set
        // above are drawn in app_dark_blue.
        cvBookAppointment.findViewById<ImageView>(R.id.ivIcon)
            .setColorFilter(ContextCompat.getColor(this, R.color.app_dark_blue), PorterDuff.Mode.SRC_IN)
        cvMyAppointment.findViewById<ImageView>(R.id.ivIcon)
            .setColorFilter(ContextCompat.getColor(this, R.color.app_dark_blue), PorterDuff.Mode.SRC_IN)
        cvKnowYourEye.findViewById<ImageView>(R.id.ivIcon)
            .setColorFilter(ContextCompat.getColor(this, R.color.app_dark_blue), PorterDuff.Mode.SRC_IN)
        cvEducation.findViewById<ImageView>(R.id.ivIcon)
            .setColorFilter(ContextCompat.getColor(this, R.color.app_dark_blue), PorterDuff.Mode.SRC_IN)


        // ================= BACKGROUND =================

        cvBookAppointment.findViewById<RelativeLayout>(R.id.rlMain)
            .setBackgroundColor(ContextCompat.getColor(this, R.color.white))

        cvMyAppointment.findViewById<RelativeLayout>(R.id.rlMain)
            .setBackgroundColor(ContextCompat.getColor(this, R.color.white))

        cvKnowYourEye.findViewById<RelativeLayout>(R.id.rlMain)
            .setBackgroundColor(ContextCompat.getColor(this, R.color.white))

        cvEducation.findViewById<RelativeLayout>(R.id.rlMain)
            .setBackgroundColor(ContextCompat.getColor(this, R.color.white))

        // ================= FONT =================

        cvBookAppointment.findViewById<TextView>(R.id.tvTitle).typeface =
            ResourcesCompat.getFont(this, R.font.roboto_medium)

        cvMyAppointment.findViewById<TextView>(R.id.tvTitle).typeface =
            ResourcesCompat.getFont(this, R.font.roboto_medium)

        cvKnowYourEye.findViewById<TextView>(R.id.tvTitle).typeface =
            ResourcesCompat.getFont(this, R.font.roboto_medium)

        cvEducation.findViewById<TextView>(R.id.tvTitle).typeface =
            ResourcesCompat.getFont(this, R.font.roboto_medium)

        // ================= CLICKS =================

        findViewById<View>(R.id.cvBookAppointment).setOnClickListener {
            // Only patientName is forwarded to the booking screen; the ID and UHID are not passed
            // on.
            val intent = Intent(this, ActivityBookAppointment::class.java)
            intent.putExtra("patientName", patientName)
            startActivity(intent)
        }

        findViewById<View>(R.id.cvMyAppointment).setOnClickListener {
            // The appointment list is opened by patient ID, taken from the "patientID" extra read
            // in init().
            ActivityAppointmentListForPatient.start(this, patientID)
        }

        findViewById<View>(R.id.cvKnowYourEye).setOnClickListener {
            startActivity(Intent(this, Activity_Select_Disease::class.java))
        }

        findViewById<View>(R.id.cvEducation).setOnClickListener {
            startActivity(Intent(this, Activity_Education::class.java))
        }

        // The UHID list opens with from = "initial" and an empty url. The dashboard stays on the
        // back stack underneath it.
        findViewById<ImageView>(R.id.ivChangeUHID).setOnClickListener {
            startActivity(
                Intent(this, ActivityUHIDList::class.java)
                    .putExtra("from", "initial")
                    .putExtra("url", "")
            )
        }

        findViewById<ImageView>(R.id.ivLogOut).setOnClickListener {
            signOut()
        }
    }

    /**
     * setIntent() makes later getIntent() calls return the newest intent. init() is not run again
     * here, so the fields and header keep the values from the intent that created the activity.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        setIntent(intent)
    }

    /**
     * The stored session is cleared before the welcome screen opens. finish() then removes the
     * dashboard so Back cannot return to it.
     */
    private fun signOut() {
        PrefManager(this).clearSession()
        startActivity(Intent(this, WelcomeActivity::class.java))
        finish()
    }

    companion object {
        fun start(
            context: Context,
            patientID: String = "",
            patientName: String = "",
            patientUHID: String = "",
            with: String = "",
            url: String = ""
        ) {
            // Every extra gets a value, with empty strings by default, which keeps the !! reads in
            // init() from throwing.
            val intent = Intent(context, ActivityDashboard::class.java)
            intent.putExtra("patientID", patientID)
            intent.putExtra("patientName", patientName)
            intent.putExtra("patientUHID", patientUHID)
            intent.putExtra("with", with)
            intent.putExtra("url", url)
            // CLEAR_TASK together with NEW_TASK removes every activity in the existing task, so
            // the dashboard becomes its only screen and Back leaves the app.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            // overridePendingTransition(0, 0) after startActivity turns off the transition
            // animation. The cast on the next line throws ClassCastException if context is not an
            // Activity, and at that point the dashboard has already been started.
            context.startActivity(intent)
            (context as Activity).overridePendingTransition(0, 0)
        }
    }
}
