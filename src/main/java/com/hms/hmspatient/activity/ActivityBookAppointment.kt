/*
 * Lets a patient book an appointment: it loads the doctor list from a web service, shows each
 * doctor as a radio button, collects a date and form fields, and sends the booking as
 * Base64-encoded JSON. Both requests go through callWebServiceWithBodyParameters with a request
 * code: 210 for the doctor list and 220 for the booking. webServiceResponse routes each reply by
 * that code. listDoctors and the children of rgDoctors are kept in the same order, so the checked
 * radio's index picks the doctor name at submit time. changeUiForLoading and
 * changeUiForSuccessfulCall switch the swipe-refresh spinner and the llFound and llError panels
 * around each request.
 */
package com.hms.hmspatient.activity

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.Spanned
import android.util.Base64
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat

import com.hms.hms.base.BaseActivity
import com.hms.hmspatient.R
import com.hms.hmspatient.models.ModelDoctors
import com.hms.hmspatient.utils.Global_variable
import com.hms.hmspatient.utils.WebserviseCall

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import kotlinx.android.synthetic.main.activity_book_appointment.*

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class ActivityBookAppointment : BaseActivity() {

    /**
     * Labels for the single-choice list in selectDoctor; the index picked there is kept in
     * positionDoc.
     */
    internal var arrayDoc: Array<CharSequence> =
        arrayOf(
            "GENERAL ANAESTHESIA",
            "TIVA",
            "INHALATION",
            "SPINAL ANAESTHESIA",
            "EPIDURAL ANAESTHESIA",
            "CAUDAL BLOCK",
            "SADDLE BLOCK",
            "TOPICAL ANAESTHESIA",
            "PERIBULBAR BLOCK",
            "FACIAL BLOCK"
        )

    /**
     * Eight quarter-hour slots from 10:00 AM to 12:00 PM, shown by selectTimeSlot, with the chosen
     * index kept in positionTimeSlot.
     */
    internal var arrayTimeSlot: Array<CharSequence> =
        arrayOf(
            "10:00 AM to 10:15 AM",
            "10:15 AM to 10:30 AM",
            "10:30 AM to 10:45 AM",
            "10:45 AM to 11:00 AM",
            "11:00 AM to 11:15 AM",
            "11:15 AM to 11:30 AM",
            "11:30 AM to 11:45 AM",
            "11:45 AM to 12:00 PM"
        )

    /**
     * Both positions start at -1, meaning nothing chosen yet; passed as the checked item, -1 makes
     * the dialog open with no row selected.
     */
    var positionDoc = -1
    var positionTimeSlot = -1
    internal var webserviceCall = WebserviseCall()
    /**
     * Filled by processDoctorsList in the same order as the radio buttons added to rgDoctors, so
     * entry i belongs to child i. getDoctorsList replaces it with an empty list before each
     * reload, so a refresh does not append duplicates.
     */
    var listDoctors = ArrayList<ModelDoctors>()
    var patientName = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_book_appointment)
        init()

    }

    fun init() {
        patientName = intent.getStringExtra("patientName")

        // An empty name clears the stored mobile number. This must run before that number is copied
        // into the field below.
        if (patientName == "") {
            Global_variable.setMobileNo("")
        }

        tetYourName.setText(patientName)
        tetYourMobileNo.setText(Global_variable.getMobileNo())

        // The toolbar must become the support action bar before supportActionBar can be read; the
        // up arrow it enables closes the screen through the navigation listener below.
        setSupportActionBar(toolbar)

        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            supportActionBar!!.setDisplayShowHomeEnabled(true)
        }

        tvToolbar.typeface = ResourcesCompat.getFont(this@ActivityBookAppointment, R.font.roboto_medium_italic)
        tvToolbar.text = "Book Appointment"
        toolbar.setNavigationOnClickListener { finish() }

        tetDate.setOnClickListener {
            showDatePicker()
        }

        // Loads the doctors once on start; pulling the swipe layout reloads them through the same
        // call.
        getDoctorsList()

        btnSubmit.setOnClickListener {
            if (validate()) {
                submitBookAppointment()
            }
        }

        srLayout.setOnRefreshListener { getDoctorsList() }
    }

    /**
     * Checks fields in a fixed order and reports only the first one that fails: with the date
     * empty and no doctor checked, only the date toast appears. Returns true only when every check
     * passes, and only then does btnSubmit send the booking.
     */
    private fun validate(): Boolean {
        if (tetDate.text.toString() == "") {
            Toast.makeText(
                this,
                "Please Select Appointment Date to continue",
                Toast.LENGTH_LONG
            ).show()
        } else if (rgDoctors.checkedRadioButtonId == -1) {
            // A RadioGroup reports -1 while none of its buttons is checked.
            Toast.makeText(this, "Please Select Doctor to continue", Toast.LENGTH_LONG).show()
        } else if (tetAppointmentFor.text.toString() == "") {
            Toast.makeText(
                this,
                "Please fill Appointment for field to continue",
                Toast.LENGTH_LONG
            ).show()
        } else if (tetRemarks.text.toString() == "") {
            Toast.makeText(this, "Please fill Remarks field to continue", Toast.LENGTH_LONG).show()
        } else if (tetYourName.text.toString() == "") {
            Toast.makeText(this, "Please specify your Name to continue", Toast.LENGTH_LONG).show()
        } else if (tetYourMobileNo.text.toString() == "") {
            Toast.makeText(
                this,
                "Please specify your Mobile no. to continue",
                Toast.LENGTH_LONG
            ).show()
        } else {
            return true
        }

        return false
    }

    /**
     * The request body is an empty JSON object; the reply comes back with request code 210 and is
     * handled by processDoctorsList.
     */
    private fun getDoctorsList() {
        listDoctors = ArrayList()
        changeUiForLoading()
        val obj = JSONObject()
        Log.e("Doctors obj", "json object ::: \$obj")
        val strJson = obj.toString()
        callWebServiceWithBodyParameters(
            "https://booking.example/ws/take_appoinment.php",
            210, encodeBase64(strJson), "", srLayout
        )
    }

    /**
     * Builds the booking JSON from the form and sends it with request code 220, so
     * processBookAppointment handles the reply.
     */
    private fun submitBookAppointment() {
        changeUiForLoading()
        val obj = JSONObject()

        try {
            obj.put("HospitalIDP", "28")
            obj.put("AppoinmentDate", tetDate.text.toString())
            // The checked button's id comes from View.generateViewId in processDoctorsList. Its
            // position among rgDoctors' children indexes listDoctors, so the name sent matches the
            // row the patient tapped.
            val radio: RadioButton = findViewById(rgDoctors.checkedRadioButtonId)
            val itemIndex = rgDoctors.indexOfChild(radio)
            obj.put("DoctorName", listDoctors[itemIndex].doctorName)
            obj.put("AppoinmentFor", tetAppointmentFor.text.toString())
            obj.put("Remarks", tetRemarks.text.toString())
            obj.put("PatientName", tetYourName.text.toString())
            obj.put("PatientMobileNo", tetYourMobileNo.text.toString())

        } catch (e: JSONException) {
            e.printStackTrace()
        }

        Log.e("Doctors obj", "json object ::: \$obj")
        val strJson = obj.toString()
        callWebServiceWithBodyParameters(
            "https://booking.example/ws/add_appoinment.php",
            220, encodeBase64(strJson), "Booking Your Appointment", srLayout
        )
    }

    /**
     * Opens a date dialog and writes the picked date into tetDate as dd-MM-yyyy. It also stores
     * the date in set_date and selected_date, so the next opening starts on it.
     */
    private fun showDatePicker() {
        // Start from the last picked date, or today
        val c = Calendar.getInstance()
        if (set_date != null) c.time = set_date!!
        val mYear = c.get(Calendar.YEAR)
        val mMonth = c.get(Calendar.MONTH)
        val mDay = c.get(Calendar.DAY_OF_MONTH)

        val datePickerDialog = DatePickerDialog(
            this,
            DatePickerDialog.OnDateSetListener { view, year, monthOfYear, dayOfMonth ->
                val calendar = Calendar.getInstance()
                // The picker's month is zero-based like Calendar's, so it passes straight through:
                // day 5 with month index 2 formats as 05-03 followed by the year.
                calendar.set(year, monthOfYear, dayOfMonth)
                val DATE = calendar.time
                set_date = calendar.time
                val format1: DateFormat =
                    SimpleDateFormat("dd-MM-yyyy", Locale.getDefault())
                selected_date = format1.format(DATE)

                val strDate = SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).format(DATE)
                tetDate.setText(strDate)
                c.set(year, monthOfYear, dayOfMonth)
            }, mYear, mMonth, mDay
        )

        val datePicker = datePickerDialog.datePicker

        datePickerDialog.show()
    }

    /**
     * Shows arrayDoc as a single-choice list. setCancelable(false) means back presses and outside
     * taps do not close it; only Cancel or a choice does. A choice stores its index in
     * positionDoc, so reopening the dialog shows it checked.
     */
    private fun selectDoctor() {
        val titleView = TextView(this)
        titleView.text = "Select Doctor"
        titleView.setBackgroundColor(
            ContextCompat.getColor(
                this,
                android.R.color.holo_blue_dark
            )
        )
        titleView.setPadding(20, 30, 20, 30)
        titleView.gravity = Gravity.CENTER
        titleView.setTextColor(Color.WHITE)
        titleView.textSize = 15f
        AlertDialog.Builder(this)
            .setCustomTitle(titleView)
            .setCancelable(false)
            .setNegativeButton("Cancel") { dialog: DialogInterface, _: Int ->
                dialog.dismiss()
            }
            .setSingleChoiceItems(
                arrayDoc,
                positionDoc
            ) { dialog: DialogInterface, which: Int ->
                positionDoc = which
                dialog.dismiss()
            }.show()
    }

    /**
     * The same dialog as selectDoctor, built over arrayTimeSlot and recording the choice in
     * positionTimeSlot.
     */
    private fun selectTimeSlot() {
        val titleView = TextView(this)
        titleView.text = "Select Time Slot"
        titleView.setBackgroundColor(
            ContextCompat.getColor(
                this,
                android.R.color.holo_blue_dark
            )
        )
        titleView.setPadding(20, 30, 20, 30)
        titleView.gravity = Gravity.CENTER
        titleView.setTextColor(Color.WHITE)
        titleView.textSize = 15f
        AlertDialog.Builder(this)
            .setCustomTitle(titleView)
            .setCancelable(false)
            .setNegativeButton("Cancel") { dialog: DialogInterface, _: Int ->
                dialog.dismiss()
            }
            .setSingleChoiceItems(
                arrayTimeSlot,
                positionTimeSlot
            ) { dialog: DialogInterface, which: Int ->
                positionTimeSlot = which
                dialog.dismiss()
            }.show()
    }

    /**
     * Turns the JSON text into UTF-8 bytes and Base64-encodes them; with Base64.DEFAULT the output
     * is broken into lines, each ending in a newline.
     */
    fun encodeBase64(str: String): String {
        try {
            val data = str.toByteArray(charset("UTF-8"))
            return Base64.encodeToString(data, Base64.DEFAULT)
        } catch (e: Exception) {
            e.printStackTrace()
            return "null"
        }
    }

    private fun processBookAppointment(responseJSON: JSONObject?) {
        // The form shows again whatever the status, or after a failed request: under the success
        // dialog, or under the error dialog so that the booking can be sent again.
        changeUiForSuccessfulCall()
    }

    /**
     * Expects a reply whose Status is OK and whose Data is the Base64 text of a JSON array; the
     * doctors are in dataArray of the array's first object. Each entry needs DoctorName, FromTime
     * and ToTime, or getString throws a JSONException, which is caught and printed.
     */
    private fun processDoctorsList(responseJSON: JSONObject?) {
        try {
            // A null response gives null here, which is not OK, so it falls through to the error
            // panel.
            if (responseJSON?.getString("Status") == "OK") {
                changeUiForSuccessfulCall()
                val strBase = WebserviseCall.decodeBase64(responseJSON.getString("Data"))
                val jsonArray = JSONArray(strBase)
                Log.i("doctors response", "json data :::::::::: $jsonArray")
                val dataJson: JSONObject = jsonArray.getJSONObject(0)
                val dataArray = dataJson.getJSONArray("dataArray")
                // Old buttons are removed before the new ones are added, so child indexes again
                // line up with listDoctors.
                rgDoctors.removeAllViews()
                for (i in 0 until dataArray.length()) {
                    val docObj: JSONObject = dataArray.getJSONObject(i)
                    listDoctors.add(
                        ModelDoctors(
                            docObj.getString("DoctorName"),
                            docObj.getString("FromTime"),
                            docObj.getString("ToTime")
                        )
                    )

                    // Inflated with no parent, so the layout params in the item layout are
                    // dropped; addView below supplies full-width, wrap-height params.
                    val mView =
                        LayoutInflater.from(this).inflate(R.layout.item_doctors_radio, null)
                    mView as RadioButton
                    mView.setTypeface(
                        ResourcesCompat.getFont(
                            this@ActivityBookAppointment,
                            R.font.roboto_light
                        )
                    )
                    mView.gravity = Gravity.CENTER_VERTICAL
                    mView.setButtonDrawable(android.R.color.transparent)
                    // The disabled state tints gray and the enabled state blue; the radio circle
                    // itself is replaced by a transparent drawable.
                    val colorStates = arrayOf(
                        intArrayOf(-android.R.attr.state_enabled),
                        intArrayOf(android.R.attr.state_enabled)
                    )
                    val stateColors = intArrayOf(Color.GRAY, Color.BLUE)
                    val myList = ColorStateList(colorStates, stateColors)
                    mView.buttonTintList = myList
                    mView.background =
                        ContextCompat.getDrawable(this, R.drawable.dr_doctors)
                    // HTML ignores the newline, so the br tag makes the break: the bold name sits
                    // on one line and the gray FromTime - ToTime range beneath it.
                    val text =
                        "<b>" + listDoctors[i].doctorName + "\n</b><br><font color='gray'>" + listDoctors[i].fromTime + " - " + listDoctors[i].toTime + "</font>"
                    // Html.fromHtml with a mode flag exists from API 24; older versions use the
                    // one-argument form, which FROM_HTML_MODE_LEGACY matches.
                    val htmlText: Spanned =
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY)
                        } else {
                            Html.fromHtml(text)
                        }
                    mView.text = htmlText
                    // A unique id lets the RadioGroup track which button is checked and lets
                    // submitBookAppointment find it with findViewById.
                    mView.id = View.generateViewId()
                    rgDoctors.addView(
                        mView,
                        RadioGroup.LayoutParams(
                            RadioGroup.LayoutParams.MATCH_PARENT,
                            RadioGroup.LayoutParams.WRAP_CONTENT
                        )
                    )
                }
            } else {
                // Only the doctor-list reply shows llError; the form panel stays hidden because
                // changeUiForLoading hid it.
                llError.visibility = LinearLayout.VISIBLE
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * changeUiForSuccessfulCall is the reverse of changeUiForLoading below: it stops the spinner,
     * shows the form and hides the error panel.
     */
    private fun changeUiForSuccessfulCall() {
        srLayout.isRefreshing = false
        llFound.visibility = LinearLayout.VISIBLE
        llError.visibility = LinearLayout.GONE
    }

    private fun changeUiForLoading() {
        srLayout.isRefreshing = true
        llFound.visibility = LinearLayout.GONE
        llError.visibility = LinearLayout.GONE
    }

    /**
     * Routes each reply by the request code it was sent with. errorStatus and error are not read
     * here, so the handlers decide from the response alone.
     */
    override fun webServiceResponse(
        response: JSONObject?,
        errorStatus: Boolean,
        error: String,
        requestCode: Int
    ) {
        if (requestCode == 210) {
            processDoctorsList(response)
        } else if (requestCode == 220) {
            processBookAppointment(response)
        }
    }

    /**
     * A tap on the success dialog closes the screen, whichever request code it carries.
     */
    override fun onClickSuccessDialog(requestCode: Int) {
        finish()
    }

    /**
     * The error-dialog and no-internet callbacks leave the screen as it is.
     */
    override fun onClickErrorDialog(requestCode: Int) {

    }

    override fun onNoInternet(requestCode: Int) {

    }
}
