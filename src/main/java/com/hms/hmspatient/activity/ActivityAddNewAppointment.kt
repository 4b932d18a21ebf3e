/*
 * Books an outpatient appointment from a single form. At start it requests the doctor and
 * visit-type lists. It fills the pickers from the replies and, as the user types a name or mobile
 * number, searches existing patients so a match can fill the form. Every request goes through the
 * base activity's form-POST helper with its own integer request code. Replies return through
 * webServiceResponse, which routes on that code to a process method that fills parallel name/ID
 * arrays and lists. Submitting needs, in order: loaded lists, a doctor and a visit type picked
 * from the dialogs, and a passing validate. Then addNewAppointment posts the registration, and its
 * reply sends the patient to a second service, whose reply shows a success dialog that closes the
 * screen.
 */
package com.hms.hmspatient.activity

import android.app.ProgressDialog
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.hms.hms.base.BaseActivity
import com.hms.hmspatient.R
import com.hms.hmspatient.adapter.AutoCompleteAdapterForLastName
import com.hms.hmspatient.models.ModelQueryParams
import com.hms.hmspatient.models.Model_patient
import com.hms.hmspatient.utils.Global_variable
import com.hms.hmspatient.utils.TextInputAutoCompleteTextView
import com.hms.hmspatient.interfaces.WebserviceCallback
import com.hms.hmspatient.utils.WebserviseCall
import com.labters.lottiealertdialoglibrary.ClickListener
import com.labters.lottiealertdialoglibrary.DialogTypes
import com.labters.lottiealertdialoglibrary.LottieAlertDialog

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Implements WebserviceCallback so the base helper can hand replies back to this screen: JSON
 * replies through webServiceResponse and string replies through WebserviceResponse.
 */
class ActivityAddNewAppointment : BaseActivity(), WebserviceCallback {
    /**
     * Rebuilt from doctorsListArray each time the doctor dialog opens, so it always reflects the
     * latest loaded doctor list.
     */
    internal var arrayAdapterDoctor: ArrayAdapter<String>? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_new_appointment)
        init()
    }

    /**
     * Sets up the toolbar, fires the two list requests, and wires every click and text listener.
     * The picker fields only work once the list replies have filled their arrays.
     */
    private fun init() {
        findViewById<Toolbar>(R.id.toolbar).title = "Add New Appointment"
        findViewById<Button>(R.id.btnAddAppointment).text = "Add Appointment"
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            supportActionBar!!.setDisplayShowHomeEnabled(true)
        }
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { finish() }
        // Both requests start at once. Their replies can arrive in either order, because each is
        // routed by its own request code.
        getAllLists()
        findViewById<TextInputEditText>(R.id.tetVisitType).setOnClickListener {
            // visitTypeListArray starts with zero length and is replaced only by
            // processVisitorTypeList on a "true" status. A tap before that reply arrives, or after
            // a failed one, shows the toast instead of an empty dialog.
            if (visitTypeListArray.isNotEmpty()) {
                showVisitTypeSelectionDialog()
            } else {
                Toast.makeText(this@ActivityAddNewAppointment, "No Visit Type to show", Toast.LENGTH_LONG)
                    .show()
            }
        }
        findViewById<TextInputEditText>(R.id.tetSelectDoctor).setOnClickListener {
            // Same guard as the visit type: doctorsListArray stays empty until processDoctorsList
            // receives a successful reply.
            if (doctorsListArray.isNotEmpty()) {
                showDoctorSelectionDialog()
            } else {
                Toast.makeText(this@ActivityAddNewAppointment, "No Doctors to show", Toast.LENGTH_LONG)
                    .show()
            }
        }
        // Each date or time field passes itself to the base class picker helper, so the chosen
        // value lands in the same field that was tapped.
        findViewById<TextInputEditText>(R.id.tetAppointmentDate).setOnClickListener { showDatePicker(findViewById<TextInputEditText>(R.id.tetAppointmentDate)) }
        findViewById<TextInputEditText>(R.id.tetAppointmentTime).setOnClickListener { showTimePicker(findViewById<TextInputEditText>(R.id.tetAppointmentTime)) }
        findViewById<TextInputEditText>(R.id.tetPatientDob).setOnClickListener { showDatePicker(findViewById<TextInputEditText>(R.id.tetPatientDob)) }
        findViewById<Button>(R.id.btnAddAppointment).setOnClickListener {
            // validate stops at the first failing field, so the request is built only from a form
            // whose required fields are filled.
            if (validate()) {
                addNewAppointment()
            }
        }
        // Every character typed in any of the four patient fields records that field in tetUsed
        // and sends a patient search with the field's whole current text as the keyword. Text set
        // from code through setText also fires these watchers, so filling the form from a chosen
        // patient sends further searches.
        findViewById<TextInputAutoCompleteTextView>(R.id.tetPatientFirstName).addTextChangedListener(
            object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    tetUsed = findViewById<TextInputAutoCompleteTextView>(R.id.tetPatientFirstName)
                    getPatientsList(s.toString())
                }

                override fun afterTextChanged(s: Editable?) {}
            }
        )
        findViewById<TextInputAutoCompleteTextView>(R.id.tetPatientMiddleName).addTextChangedListener(
            object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    tetUsed = findViewById<TextInputAutoCompleteTextView>(R.id.tetPatientMiddleName)
                    getPatientsList(s.toString())
                }

                override fun afterTextChanged(s: Editable?) {}
            }
        )
        findViewById<TextInputAutoCompleteTextView>(R.id.tetPatientLastName).addTextChangedListener(
            object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    tetUsed = findViewById<TextInputAutoCompleteTextView>(R.id.tetPatientLastName)
                    getPatientsList(s.toString())
                }

                override fun afterTextChanged(s: Editable?) {}
            }
        )
        findViewById<TextInputAutoCompleteTextView>(R.id.tetPatientMobileNo).addTextChangedListener(
            object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    tetUsed = findViewById<TextInputAutoCompleteTextView>(R.id.tetPatientMobileNo)
                    getPatientsList(s.toString())
                }

                override fun afterTextChanged(s: Editable?) {}
            }
        )
    }

    /**
     * The field typed in last. processPatientsList opens the suggestion dropdown only on this one.
     */
    private var tetUsed: TextInputAutoCompleteTextView? = null
    /**
     * Doctor names in server order. decideDoctorPosition looks up a chosen name here to get the
     * index into doctorsIDPListArray. This list and the other two are appended to on each
     * successful reply and never cleared.
     */
    var listDoctors = ArrayList<String>()
    var listVisitType = ArrayList<String>()
    var listVisitStatus = ArrayList<String>()
    /**
     * Only doctors and visit types are loaded at start; the visit status list has its own request
     * method.
     */
    private fun getAllLists() {
        getDoctorsList()
        getVisitTypeList()
    }

    /**
     * Collects the form into a patient model, decides whether it is an already known patient, and
     * posts the registration with the chosen doctor and visit type IDs.
     */
    private fun addNewAppointment() {
        Global_variable.hideKeyBoard(this)
        val model_patient = Model_patient()
        model_patient.patientFirstName = findViewById<TextInputAutoCompleteTextView>(R.id.tetPatientFirstName).text.toString().trim { it <= ' ' }
        model_patient.middleName = findViewById<TextInputAutoCompleteTextView>(R.id.tetPatientMiddleName).text.toString().trim { it <= ' ' }
        model_patient.patientLastName = findViewById<TextInputAutoCompleteTextView>(R.id.tetPatientLastName).text.toString().trim { it <= ' ' }
        model_patient.mobNo = findViewById<TextInputAutoCompleteTextView>(R.id.tetPatientMobileNo).text.toString().trim { it <= ' ' }
        model_patient.dob = findViewById<TextInputEditText>(R.id.tetPatientDob).text.toString().trim { it <= ' ' }
        model_patient.age = findViewById<TextInputEditText>(R.id.tetAge).text.toString().trim { it <= ' ' }
        // Reuse the ID of a fetched patient whose details match the entered ones, otherwise "0"
        val patientIDP: String
        // The key must be built exactly like the one in processPatientsList, including the two
        // spaces before age. Example: first "Ann", middle empty, last "Lee", mobile "5551234", DOB
        // "1990-01-01", age "34" gives "Ann  Lee 5551234 1990-01-01  34". If any part differs, the
        // key matches nothing and the ID becomes "0".
        patientIDP = if (listPatientForComparison.contains(
                model_patient.patientFirstName + " " + model_patient.middleName + " " + model_patient.patientLastName + " "
                        + model_patient.mobNo + " " + model_patient.dob + "  " + model_patient.age
            )
        ) {
            val indexOf: Int = listPatientForComparison.indexOf(
                model_patient.patientFirstName + " " + model_patient.middleName + " " + model_patient.patientLastName + " "
                        + model_patient.mobNo + " " + model_patient.dob + "  " + model_patient.age
            )
            // listPatientForComparison and listPatientModels are filled in the same loop, so the
            // key's index is also the index of its model.
            listPatientModels[indexOf].patientIDP
        } else {
            "0"
        }

        val query_params: ArrayList<ModelQueryParams> = ArrayList()
        query_params.add(ModelQueryParams("AppSession", Global_variable.getAppSessionID()))
        // selectedDoctorPosition comes from listDoctors, which processDoctorsList fills in the
        // same order as doctorsIDPListArray. The position therefore picks the ID that belongs to
        // the chosen name.
        query_params.add(ModelQueryParams("DoctorID", doctorsIDPListArray[selectedDoctorPosition].toString()))
        // Same pairing for visit types: listVisitType and visitTypeIDPListArray share one index
        // per server record.
        query_params.add(ModelQueryParams("VisitTypeID", visitTypeIDPListArray[selectedVisitTypePosition].toString()))
        query_params.add(ModelQueryParams("AppDate", findViewById<TextInputEditText>(R.id.tetAppointmentDate).text.toString().trim { it <= ' ' }))
        query_params.add(ModelQueryParams("AppTime", findViewById<TextInputEditText>(R.id.tetAppointmentTime).text.toString().trim { it <= ' ' }))
        query_params.add(ModelQueryParams("FirstName", findViewById<TextInputAutoCompleteTextView>(R.id.tetPatientFirstName).text.toString().trim { it <= ' ' }))
        query_params.add(ModelQueryParams("MiddleName", findViewById<TextInputAutoCompleteTextView>(R.id.tetPatientMiddleName).text.toString().trim { it <= ' ' }))
        query_params.add(ModelQueryParams("LastName", findViewById<TextInputAutoCompleteTextView>(R.id.tetPatientLastName).text.toString().trim { it <= ' ' }))
        query_params.add(ModelQueryParams("Age", findViewById<TextInputEditText>(R.id.tetAge).text.toString().trim { it <= ' ' }))
        query_params.add(ModelQueryParams("Mobile", findViewById<TextInputAutoCompleteTextView>(R.id.tetPatientMobileNo).text.toString().trim { it <= ' ' }))
        query_params.add(ModelQueryParams("Email", findViewById<TextInputEditText>(R.id.tetPatientEmail).text.toString().trim { it <= ' ' }))
        val gender: String
        // validate has already required one of the two radio buttons to be checked, so "F" here
        // means female was chosen.
        gender = if (findViewById<RadioButton>(R.id.rbMale).isChecked) {
            "M"
        } else {
            "F"
        }
        query_params.add(ModelQueryParams("Gender", gender))
        query_params.add(ModelQueryParams("BirthDate", findViewById<TextInputEditText>(R.id.tetPatientDob).text.toString().trim { it <= ' ' }))
        query_params.add(ModelQueryParams("Address", findViewById<TextInputEditText>(R.id.tetAddress).text.toString().trim { it <= ' ' }))
        query_params.add(ModelQueryParams("City", findViewById<TextInputEditText>(R.id.tetCity).text.toString().trim { it <= ' ' }))
        // Either the matched patient's ID from the last search or "0" when the entered details
        // match no fetched record.
        query_params.add(ModelQueryParams("PatientID", patientIDP))
        // Disabled to stop repeat submissions while the request is in flight. It is turned back on
        // when registration fails or when the second patient request replies.
        findViewById<Button>(R.id.btnAddAppointment).isEnabled = false
        // The reply returns to webServiceResponse tagged requestCodeAddAppointment and goes on to
        // processAddAppointment.
        callWebServiceWithPostRequestAndFormParameters(
            "https://203.0.113.10:8989/API/HMSWebService/OPDRegistrationOnMobile", requestCodeAddAppointment, query_params, "", "",
            findViewById<SwipeRefreshLayout>(R.id.srLayout)
        )
    }

    /**
     * First clears every error and attaches the error-clearing watchers, then checks fields in a
     * fixed order: doctor, visit type, date, time, first name, last name, age or DOB, gender,
     * city. It returns false at the first failure after marking that field and moving focus to it.
     * Middle name, mobile, email and address are not checked.
     */
    private fun validate(): Boolean {
        findViewById<TextInputLayout>(R.id.tilSelectDoctor).isErrorEnabled = false
        findViewById<TextInputLayout>(R.id.tilVisitType).isErrorEnabled = false
        findViewById<TextInputLayout>(R.id.tilPatientFirstName).isErrorEnabled = false
        findViewById<TextInputLayout>(R.id.tilPatientLastName).isErrorEnabled = false
        findViewById<TextInputLayout>(R.id.tilAppointmentDate).isErrorEnabled = false
        findViewById<TextInputLayout>(R.id.tilAppointmentTime).isErrorEnabled = false
        findViewById<TextInputLayout>(R.id.tilPatientDob).isErrorEnabled = false
        findViewById<TextInputLayout>(R.id.tilCity).isErrorEnabled = false
        findViewById<TextInputLayout>(R.id.tilAge).isErrorEnabled = false
        // Attached on each call, but the tag check inside stops duplicate watchers from piling up
        // across repeated presses.
        textChangeListenerForRemoveError(
            findViewById<TextInputEditText>(R.id.tetSelectDoctor),
            findViewById<TextInputLayout>(R.id.tilSelectDoctor)
        )
        textChangeListenerForRemoveError(
            findViewById<TextInputEditText>(R.id.tetVisitType),
            findViewById<TextInputLayout>(R.id.tilVisitType)
        )
        textChangeListenerForRemoveError(
            findViewById<TextInputAutoCompleteTextView>(R.id.tetPatientFirstName),
            findViewById<TextInputLayout>(R.id.tilPatientFirstName)
        )
        textChangeListenerForRemoveError(
            findViewById<TextInputAutoCompleteTextView>(R.id.tetPatientLastName),
            findViewById<TextInputLayout>(R.id.tilPatientLastName)
        )
        textChangeListenerForRemoveError(
            findViewById<TextInputEditText>(R.id.tetAppointmentDate),
            findViewById<TextInputLayout>(R.id.tilAppointmentDate)
        )
        textChangeListenerForRemoveError(
            findViewById<TextInputEditText>(R.id.tetAppointmentTime),
            findViewById<TextInputLayout>(R.id.tilAppointmentTime)
        )
        textChangeListenerForRemoveError(
            findViewById<TextInputEditText>(R.id.tetPatientDob),
            findViewById<TextInputLayout>(R.id.tilPatientDob)
        )
        textChangeListenerForRemoveError(
            findViewById<TextInputEditText>(R.id.tetCity),
            findViewById<TextInputLayout>(R.id.tilCity)
        )
        // The picker fields are not focusable, so focus is moved with focusForUnFocusableTet
        // instead of a plain requestFocus.
        if (findViewById<TextInputEditText>(R.id.tetSelectDoctor).text.toString().trim { it <= ' ' }.isEmpty()) {
            findViewById<TextInputLayout>(R.id.tilSelectDoctor).isErrorEnabled = true
            findViewById<TextInputLayout>(R.id.tilSelectDoctor).error = "Please select Doctor"
            focusForUnFocusableTet(findViewById<TextInputEditText>(R.id.tetSelectDoctor))
            return false
        } else if (findViewById<TextInputEditText>(R.id.tetVisitType).text.toString().trim { it <= ' ' }.isEmpty()) {
            findViewById<TextInputLayout>(R.id.tilVisitType).isErrorEnabled = true
            findViewById<TextInputLayout>(R.id.tilVisitType).error = "Please enter Visit Type"
            focusForUnFocusableTet(findViewById<TextInputEditText>(R.id.tetVisitType))
            return false
        } else if (findViewById<TextInputEditText>(R.id.tetAppointmentDate).text.toString().trim { it <= ' ' }.isEmpty()) {
            findViewById<TextInputLayout>(R.id.tilAppointmentDate).isErrorEnabled = true
            findViewById<TextInputLayout>(R.id.tilAppointmentDate).error = "Please select Appointment Date"
            focusForUnFocusableTet(findViewById<TextInputEditText>(R.id.tetAppointmentDate))
            return false
        } else if (findViewById<TextInputEditText>(R.id.tetAppointmentTime).text.toString().trim { it <= ' ' }.isEmpty()) {
            findViewById<TextInputLayout>(R.id.tilAppointmentTime).isErrorEnabled = true
            findViewById<TextInputLayout>(R.id.tilAppointmentTime).error = "Please select Appointment Time"
            focusForUnFocusableTet(findViewById<TextInputEditText>(R.id.tetAppointmentTime))
            return false
        } else if (findViewById<TextInputAutoCompleteTextView>(R.id.tetPatientFirstName).text.toString().trim { it <= ' ' }.isEmpty()) {
            findViewById<TextInputLayout>(R.id.tilPatientFirstName).isErrorEnabled = true
            findViewById<TextInputLayout>(R.id.tilPatientFirstName).error = "Please enter First Name"
            requestFocus(findViewById<TextInputLayout>(R.id.tilPatientFirstName))
            return false
        } else if (findViewById<TextInputAutoCompleteTextView>(R.id.tetPatientLastName).text.toString().trim { it <= ' ' }.isEmpty()) {
            findViewById<TextInputLayout>(R.id.tilPatientLastName).isErrorEnabled = true
            findViewById<TextInputLayout>(R.id.tilPatientLastName).error = "Please enter Last Name"
            requestFocus(findViewById<TextInputLayout>(R.id.tilPatientLastName))
            return false
        } else if (findViewById<TextInputEditText>(R.id.tetAge).text.toString().trim { it <= ' ' }.isEmpty()) {
            if (findViewById<TextInputEditText>(R.id.tetPatientDob).text.toString().trim { it <= ' ' }.isEmpty()) {
                findViewById<TextInputLayout>(R.id.tilAge).isErrorEnabled = true
                findViewById<TextInputLayout>(R.id.tilAge).error =
                    "Either type Age or select Date of Birth"
                requestFocus(findViewById<TextInputLayout>(R.id.tilAge))
                return false
            }
        }
        // A separate if, because the chain above ends without returning once age or DOB is
        // satisfied.
        if (!findViewById<RadioButton>(R.id.rbMale).isChecked &&
            !findViewById<RadioButton>(R.id.rbFemale).isChecked
        ) {
            // The error is set on the male RadioButton, a TextView subclass, since RadioGroup
            // offers no error text.
            findViewById<RadioButton>(R.id.rbMale).error = "Please select Gender"
            requestFocus(findViewById<RadioGroup>(R.id.rgGender))
            return false
        } else if (findViewById<TextInputEditText>(R.id.tetCity).text!!.toString().trim { it <= ' ' }.isEmpty()) {
            findViewById<TextInputLayout>(R.id.tilCity).isErrorEnabled = true
            findViewById<TextInputLayout>(R.id.tilCity).error = "Please select City"
            requestFocus(findViewById<TextInputLayout>(R.id.tilCity))
            return false
        }
        return true
    }

    /**
     * In touch mode a view only takes focus if it is focusable in touch mode, so that flag is set
     * before asking for focus.
     */
    private fun requestFocus(til: TextInputLayout?) {
        if (til != null) {
            til.isFocusableInTouchMode = true
            til.requestFocus()
        }
    }

    /**
     * Same touch-mode focus step as the layout overload, for the gender group.
     */
    private fun requestFocus(rg: RadioGroup?) {
        if (rg != null) {
            rg.isFocusableInTouchMode = true
            rg.requestFocus()
        }
    }

    /**
     * Makes the picker field focusable just long enough to take focus, then restores the
     * non-focusable state so the field goes on acting as a tap-only picker.
     */
    private fun focusForUnFocusableTet(tet: TextInputEditText?) {
        if (tet != null) {
            tet.isFocusable = true
            tet.isFocusableInTouchMode = true
            tet.requestFocus()
            tet.isFocusable = false
            tet.isFocusableInTouchMode = false
        }
    }

    /**
     * Overload for the autocomplete name fields; it behaves the same as the TextInputEditText
     * version.
     */
    private fun textChangeListenerForRemoveError(
        tet: TextInputAutoCompleteTextView?,
        til: TextInputLayout?
    ) {
        // The tag keyed by the layout's id marks that a watcher is already attached. After that,
        // any edit to the field hides the layout's error.
        if (tet != null && til != null && tet.getTag(til.id) == null) { // not attached at an earlier press
            tet.setTag(til.id, til)
            tet.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    til.isErrorEnabled = false
                }

                override fun afterTextChanged(s: Editable?) {}
            })
        }
    }

    /**
     * Overload for plain text fields, including the read-only picker fields, whose text changes
     * when a value is chosen.
     */
    private fun textChangeListenerForRemoveError(
        tet: TextInputEditText?,
        til: TextInputLayout?
    ) {
        if (tet != null && til != null && tet.getTag(til.id) == null) { // not attached at an earlier press
            tet.setTag(til.id, til)
            tet.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    til.isErrorEnabled = false
                }

                override fun afterTextChanged(s: Editable?) {}
            })
        }
    }

    internal var arrayAdapterLastName: AutoCompleteAdapterForLastName? = null
    internal var arrayAdapterPatient: ArrayAdapter<String>? = null
    internal var arrayAdapterVisitType: ArrayAdapter<String>? = null
    internal var arrayAdapterVisitStatus: ArrayAdapter<String>? = null
    /**
     * Index into listPatient and listPatientModels of the suggestion picked last. It is set by
     * getSelectedPatientPosition.
     */
    internal var selectedPatientPosition = 0
    /**
     * Assigned only by showdialogue; closeDialogue expects it to be set.
     */
    private var ringProgressDialog: ProgressDialog? = null
    internal var webserviceCall = WebserviseCall()
    /**
     * Copy of the middle name from the last patient that filled the form, from either a suggestion
     * or the base64 patient reply.
     */
    internal var middleName = ""
    internal var patientIDP = ""
    internal var patientName = ""
    private fun fetchMorePatientDetails() {
    }

    /**
     * Sends any keyword, including an empty one when a field is cleared. The swipe layout is
     * enabled so its spinner shows until webServiceResponse disables it again.
     */
    private fun getPatientsList(keyword: String) {
        findViewById<SwipeRefreshLayout>(R.id.srLayout).isEnabled = true
        findViewById<SwipeRefreshLayout>(R.id.srLayout).isRefreshing = true
        val query_params: ArrayList<ModelQueryParams> = ArrayList()
        query_params.add(ModelQueryParams("AppSession", Global_variable.getAppSessionID()))
        query_params.add(ModelQueryParams("Param", keyword))
        callWebServiceWithPostRequestAndFormParameters(
            "https://203.0.113.10:8989/API/HMSWebService/getPatientList4Mobile", requestCodePatientsList, query_params, "", "",
            findViewById<SwipeRefreshLayout>(R.id.srLayout)
        )
    }

    /**
     * The reply is routed by requestCodeDoctorsList to processDoctorsList.
     */
    private fun getDoctorsList() {
        findViewById<SwipeRefreshLayout>(R.id.srLayout).isRefreshing = true
        val query_params: ArrayList<ModelQueryParams> = ArrayList()
        query_params.add(ModelQueryParams("AppSession", Global_variable.getAppSessionID()))
        callWebServiceWithPostRequestAndFormParameters(
            "https://203.0.113.10:8989/API/HMSWebService/getDoctorList4Mobile", requestCodeDoctorsList, query_params, "", "",
            findViewById<SwipeRefreshLayout>(R.id.srLayout)
        )
    }

    /**
     * The reply is routed by requestCodeVisitTypeList to processVisitorTypeList.
     */
    private fun getVisitTypeList() {
        findViewById<SwipeRefreshLayout>(R.id.srLayout).isRefreshing = true
        val query_params: ArrayList<ModelQueryParams> = ArrayList()
        query_params.add(ModelQueryParams("AppSession", Global_variable.getAppSessionID()))
        callWebServiceWithPostRequestAndFormParameters(
            "https://203.0.113.10:8989/API/HMSWebService/getVisitTypeList4Mobile",
            requestCodeVisitTypeList,
            query_params,
            "",
            "",
            findViewById<SwipeRefreshLayout>(R.id.srLayout)
        )
    }

    /**
     * The reply is routed by requestCodeVisitStatusList to processVisitorStatusList, which fills
     * the visit status arrays.
     */
    private fun getVisitStatusList() {
        findViewById<SwipeRefreshLayout>(R.id.srLayout).isRefreshing = true
        val query_params: ArrayList<ModelQueryParams> = ArrayList()
        query_params.add(ModelQueryParams("AppSession", Global_variable.getAppSessionID()))
        callWebServiceWithPostRequestAndFormParameters(
            "https://203.0.113.10:8989/API/HMSWebService/getVisitStatusList4Mobile",
            requestCodeVisitStatusList,
            query_params,
            "",
            "",
            findViewById<SwipeRefreshLayout>(R.id.srLayout)
        )
    }

    /**
     * Replaces the three patient lists and the suggestion adapter on every reply, so index i in
     * each list refers to the same server record. When Data is empty the new adapter is never
     * attached, and the fields keep the adapter set by an earlier reply.
     */
    private fun processPatientsList(response: JSONObject?) {
        listPatientModels = ArrayList()
        listPatient = ArrayList()
        listPatientForComparison = ArrayList()
        arrayAdapterPatient = ArrayAdapter(this, R.layout.autocomplete_item)
        try {
            if (response!!.getString("Status") == "true") {
                // Data is read as a string and parsed. getString on an array value returns its
                // JSON text, so this works whether the server sends an array or an encoded string.
                val json_array: JSONArray = JSONArray(response.getString("Data"))
                Global_variable.PrintData("json data :::::::::: $json_array")
                if (json_array.length() > 0) {
                    for (i in 0 until json_array.length()) {
                        val `object`: JSONObject = json_array.getJSONObject(i)
                        // The constructor fills only some fields; the rest are set one by one
                        // below from the same record.
                        val model: Model_patient = Model_patient(
                            `object`.getString("PatientID"), "", `object`.getString("FirstName"),
                            `object`.getString("LastName"), `object`.getString("AgeYear"),
                            `object`.getString("Gender"), "", "", "", "",
                            "", "", ""
                        )
                        model.middleName = `object`.getString("MiddleName")
                        model.mobNo = `object`.getString("MobileNo")
                        model.email = `object`.getString("ContactEmail")
                        model.dob = `object`.getString("BirthDatetime")
                        model.address = `object`.getString("AddressLine1") + " " + `object`.getString(
                            "AddressLine2"
                        )
                        model.cityName = `object`.getString("TownName")

                        // The same display text goes into the adapter and into listPatient. A
                        // tapped suggestion's text can therefore be found again by indexOf.
                        arrayAdapterPatient!!.add(`object`.getString("PatientNameLongDisplay"))
                        listPatient.add(`object`.getString("PatientNameLongDisplay"))
                        // The match key read by addNewAppointment. Its spacing, with two spaces
                        // before AgeYear, must stay identical in both places.
                        listPatientForComparison.add(
                            `object`.getString("FirstName") + " " + `object`.getString("MiddleName")
                                    + " " + `object`.getString("LastName") + " " + `object`.getString("MobileNo") + " "
                                    + `object`.getString("BirthDatetime") + "  " + `object`.getString("AgeYear")
                        )
                        listPatientModels.add(model)
                    }

                    // A threshold of 1 lets suggestions appear after one character. All four
                    // fields share one adapter, so each shows the same search results.
                    findViewById<TextInputAutoCompleteTextView>(R.id.tetPatientFirstName).threshold =
                        1
                    findViewById<TextInputAutoCompleteTextView>(R.id.tetPatientFirstName).setAdapter(
                        arrayAdapterPatient
                    )

                    findViewById<TextInputAutoCompleteTextView>(R.id.tetPatientMiddleName).threshold =
                        1
                    findViewById<TextInputAutoCompleteTextView>(R.id.tetPatientMiddleName).setAdapter(
                        arrayAdapterPatient
                    )

                    findViewById<TextInputAutoCompleteTextView>(R.id.tetPatientLastName).threshold =
                        1
                    findViewById<TextInputAutoCompleteTextView>(R.id.tetPatientLastName).setAdapter(
                        arrayAdapterPatient
                    )

                    findViewById<TextInputAutoCompleteTextView>(R.id.tetPatientMobileNo).threshold =
                        1
                    findViewById<TextInputAutoCompleteTextView>(R.id.tetPatientMobileNo).setAdapter(
                        arrayAdapterPatient
                    )

                    // Every field routes a tapped suggestion through onClickOfItem, which fills
                    // the whole form from the chosen record.
                    findViewById<TextInputAutoCompleteTextView>(R.id.tetPatientFirstName).onItemClickListener =
                        AdapterView.OnItemClickListener { parent, view, position, id ->
                            onClickOfItem(parent, position)
                        }

                    findViewById<TextInputAutoCompleteTextView>(R.id.tetPatientMiddleName).onItemClickListener =
                        AdapterView.OnItemClickListener { parent, view, position, id ->
                            onClickOfItem(parent, position)
                        }

                    findViewById<TextInputAutoCompleteTextView>(R.id.tetPatientLastName).onItemClickListener =
                        AdapterView.OnItemClickListener { parent, view, position, id ->
                            onClickOfItem(parent, position)
                        }

                    findViewById<TextInputAutoCompleteTextView>(R.id.tetPatientMobileNo).onItemClickListener =
                        AdapterView.OnItemClickListener { parent, view, position, id ->
                            onClickOfItem(parent, position)
                        }
                    // Only the field the user typed in last opens its dropdown, even though all
                    // four now hold the adapter.
                    tetUsed?.showDropDown()
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * The position is within the adapter's filtered view, so the item text is taken and looked up
     * again in the full list.
     */
    private fun onClickOfItem(parent: AdapterView<*>, position: Int) {
        getSelectedPatientPosition(parent.getItemAtPosition(position) as String)
    }

    private fun getSelectedPatientPosition(selectedItem: String) {
        // indexOf returns the first equal entry, so two patients with the same display text both
        // resolve to the first one.
        selectedPatientPosition = listPatient.indexOf(selectedItem)
        // Each setText on the four patient fields fires that field's search watcher, so several
        // new searches go out and later replace listPatientModels.
        findViewById<TextInputAutoCompleteTextView>(R.id.tetPatientFirstName).setText(listPatientModels[selectedPatientPosition].patientFirstName)
        findViewById<TextInputAutoCompleteTextView>(R.id.tetPatientMiddleName).setText(listPatientModels[selectedPatientPosition].middleName)
        findViewById<TextInputAutoCompleteTextView>(R.id.tetPatientLastName).setText(listPatientModels[selectedPatientPosition].patientLastName)
        findViewById<TextInputAutoCompleteTextView>(R.id.tetPatientMobileNo).setText(listPatientModels[selectedPatientPosition].mobNo)
        findViewById<TextInputEditText>(R.id.tetPatientEmail).setText(listPatientModels[selectedPatientPosition].email)
        findViewById<TextInputEditText>(R.id.tetPatientDob).setText(listPatientModels[selectedPatientPosition].dob)
        findViewById<TextInputEditText>(R.id.tetAge).setText(listPatientModels[selectedPatientPosition].patientBirthday)
        findViewById<TextInputEditText>(R.id.tetAddress).setText(listPatientModels[selectedPatientPosition].address)
        findViewById<TextInputEditText>(R.id.tetCity).setText(listPatientModels[selectedPatientPosition].cityName)
        // Gender is compared without case as "M" or "F"; any other value leaves the radio buttons
        // as they were.
        if (listPatientModels[selectedPatientPosition].gender.equals("M", ignoreCase = true)) {
            findViewById<RadioButton>(R.id.rbMale).isChecked = true
        } else if (listPatientModels[selectedPatientPosition].gender.equals("F", ignoreCase = true)) {
            findViewById<RadioButton>(R.id.rbFemale).isChecked = true
        }
        middleName = listPatientModels[selectedPatientPosition].middleName
    }

    /**
     * Stays -1 until a doctor is picked from the dialog.
     */
    internal var selectedDoctorPosition = -1
    /**
     * Doctor names and their server IDs at matching indexes. Both arrays are replaced together by
     * processDoctorsList.
     */
    internal var doctorsListArray = arrayOfNulls<CharSequence>(0)
    internal var doctorsIDPListArray = arrayOfNulls<CharSequence>(0)
    /**
     * Opens a searchable list dialog from the current doctor names. A tapped row writes the name
     * into the field and records its position. Typing filters the list, the close icon clears the
     * search, and cancel closes the dialog without a choice.
     */
    private fun showDoctorSelectionDialog() {
        arrayAdapterDoctor = ArrayAdapter(this, android.R.layout.simple_list_item_1)
        for (i in doctorsListArray.indices) {
            arrayAdapterDoctor!!.add(doctorsListArray[i].toString())
        }
        // An empty filter makes sure the list starts unfiltered.
        arrayAdapterDoctor!!.filter.filter("")
        val builder = AlertDialog.Builder(this)
        val customDialog = layoutInflater.inflate(R.layout.custom_operation_search_dialog, null)
        builder.setView(customDialog)
        val titleView = TextView(this)
        titleView.text = "Select Doctor"
        titleView.setBackgroundColor(Global_variable.fetchAccentColor(this))
        titleView.setPadding(20, 30, 20, 30)
        titleView.gravity = Gravity.CENTER
        titleView.setTextColor(Color.WHITE)
        titleView.textSize = 15f
        builder.setCustomTitle(titleView)
        val dialog = builder.create()
        val ed_search = customDialog.findViewById<EditText>(R.id.pm_city_selection_ed_search_box)
        val iv_close = customDialog.findViewById<ImageView>(R.id.pm_city_selection_iv_close)
        val operationLV = customDialog.findViewById<ListView>(R.id.lvOperation)
        val button = customDialog.findViewById<Button>(R.id.btnCancel)
        operationLV.adapter = arrayAdapterDoctor
        operationLV.onItemClickListener =
            AdapterView.OnItemClickListener { parent, view, position, id ->
                findViewById<TextInputEditText>(R.id.tetSelectDoctor).setText(
                    arrayAdapterDoctor!!.getItem(position)
                )
                // The tapped position is within the filtered rows, so the name is passed on and
                // mapped back to its full-list index.
                decideDoctorPosition(arrayAdapterDoctor!!.getItem(position))
                dialog.dismiss()
            }
        // Clearing the search text fires the watcher below, which resets the filter and hides this
        // icon again.
        iv_close.setOnClickListener { ed_search.setText("") }
        ed_search.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i2: Int, i3: Int) {}
            override fun onTextChanged(charSequence: CharSequence, i: Int, i2: Int, i3: Int) {
                // The adapter's filter runs asynchronously and refreshes the list when it
                // finishes.
                arrayAdapterDoctor!!.filter.filter(charSequence)
                if (charSequence.toString() != "") {
                    iv_close.visibility = View.VISIBLE
                } else {
                    iv_close.visibility = View.GONE
                }
            }

            override fun afterTextChanged(editable: Editable) {}
        })
        button.setOnClickListener { dialog.dismiss() }
        dialog.show()
    }

    internal var selectedVisitTypePosition = -1
    internal var visitTypeListArray = arrayOfNulls<CharSequence>(0)
    internal var visitTypeIDPListArray = arrayOfNulls<CharSequence>(0)
    /**
     * Same dialog pattern as the doctor picker, built from visitTypeListArray. A choice sets
     * tetVisitType and selectedVisitTypePosition.
     */
    private fun showVisitTypeSelectionDialog() {
        arrayAdapterVisitType = ArrayAdapter(this, android.R.layout.simple_list_item_1)
        for (i in visitTypeListArray.indices) {
            arrayAdapterVisitType!!.add(visitTypeListArray[i].toString())
        }
        arrayAdapterVisitType!!.filter.filter("")
        val builder = AlertDialog.Builder(this)
        val customDialog = layoutInflater.inflate(R.layout.custom_operation_search_dialog, null)
        builder.setView(customDialog)
        val titleView = TextView(this)
        titleView.text = "Select Visit Type"
        titleView.setBackgroundColor(Global_variable.fetchAccentColor(this))
        titleView.setPadding(20, 30, 20, 30)
        titleView.gravity = Gravity.CENTER
        titleView.setTextColor(Color.WHITE)
        titleView.textSize = 15f
        builder.setCustomTitle(titleView)
        val dialog = builder.create()
        val ed_search = customDialog.findViewById<EditText>(R.id.pm_city_selection_ed_search_box)
        val iv_close = customDialog.findViewById<ImageView>(R.id.pm_city_selection_iv_close)
        val operationLV = customDialog.findViewById<ListView>(R.id.lvOperation)
        val button = customDialog.findViewById<Button>(R.id.btnCancel)
        operationLV.adapter = arrayAdapterVisitType
        operationLV.onItemClickListener =
            AdapterView.OnItemClickListener { parent, view, position, id ->
                findViewById<TextInputEditText>(R.id.tetVisitType).setText(
                    arrayAdapterVisitType!!.getItem(position)
                )
                // Same filtered-position issue as the doctor dialog: the name is looked up in
                // listVisitType to get the full-list index.
                decideVisitTypePosition(arrayAdapterVisitType!!.getItem(position))
                dialog.dismiss()
            }
        iv_close.setOnClickListener { ed_search.setText("") }
        ed_search.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i2: Int, i3: Int) {}
            override fun onTextChanged(charSequence: CharSequence, i: Int, i2: Int, i3: Int) {
                arrayAdapterVisitType!!.filter.filter(charSequence)
                if (charSequence.toString() != "") {
                    iv_close.visibility = View.VISIBLE
                } else {
                    iv_close.visibility = View.GONE
                }
            }

            override fun afterTextChanged(editable: Editable) {}
        })
        button.setOnClickListener { dialog.dismiss() }
        dialog.show()
    }

    internal var selectedVisitStatusPosition = -1
    internal var visitStatusListArray = arrayOfNulls<CharSequence>(0)
    internal var visitStatusIDPListArray = arrayOfNulls<CharSequence>(0)

    /**
     * indexOf gives -1 when the name is not in listDoctors, and the first index when a name
     * appears more than once.
     */
    private fun decideDoctorPosition(itemAtPos: String?) {
        selectedDoctorPosition = listDoctors.indexOf(itemAtPos)
    }

    private fun decideVisitTypePosition(itemAtPos: String?) {
        selectedVisitTypePosition = listVisitType.indexOf(itemAtPos)
    }

    private fun decideVisitStatusPosition(itemAtPos: String?) {
        selectedVisitStatusPosition = listVisitStatus.indexOf(itemAtPos)
    }

    /**
     * The base success dialog reports back here, and the screen closes whatever the request code.
     */
    override fun onClickSuccessDialog(requestCode: Int) {
        finish()
    }

    override fun onClickErrorDialog(requestCode: Int) {}
    override fun onNoInternet(requestCode: Int) {}
    /**
     * String-based callback. It acts only on a successful reply tagged requestCode_getPatientList
     * and ignores every other code.
     */
    override fun WebserviceResponse(
        response: String?,
        isSuccess: Boolean?,
        error: String?,
        requestCode: Int
    ) {
        if (isSuccess!!) {
            if (requestCode == requestCode_getPatientList) {
                processBiggerPatientList(response!!)
            }
        }
    }

    /**
     * This reply uses status "OK" instead of "true", and its Data is base64 text that is decoded
     * before being parsed as an array. Only the first record is used to fill the form.
     */
    private fun processBiggerPatientList(response: String) {
        try {
            val json: JSONObject = JSONObject(response)
            if (json.getString("Status") == "OK") {
                val json_array: JSONArray =
                    JSONArray(WebserviseCall.decodeBase64(json.getString("Data")))
                Global_variable.PrintData("json data :::::::::: $json_array")

                val `object`: JSONObject = json_array.getJSONObject(0)

                // Dismisses the progress dialog. ringProgressDialog must have been created by
                // showdialogue beforehand, or the non-null assertion throws.
                closeDialogue()

                findViewById<TextInputAutoCompleteTextView>(R.id.tetPatientFirstName).setText(
                    `object`.getString("FirstName")
                )
                findViewById<TextInputAutoCompleteTextView>(R.id.tetPatientMiddleName).setText(
                    `object`.getString("MiddleName")
                )
                findViewById<TextInputAutoCompleteTextView>(R.id.tetPatientLastName).setText(
                    `object`.getString("LastName")
                )
                findViewById<TextInputAutoCompleteTextView>(R.id.tetPatientMobileNo).setText(
                    `object`.getString("Mobile")
                )
                findViewById<TextInputEditText>(R.id.tetPatientEmail).setText(`object`.getString("Email"))
                findViewById<TextInputEditText>(R.id.tetPatientDob).setText(`object`.getString("DOB"))
                // The three address lines are joined with single spaces into one field.
                findViewById<TextInputEditText>(R.id.tetAddress).setText(
                    `object`.getString("Address1") + " " + `object`.getString(
                        "Address2"
                    ) + " " + `object`.getString("Address3")
                )
                findViewById<TextInputEditText>(R.id.tetCity).setText(`object`.getString("CityName"))
                // This service spells gender in full ("Male"/"Female"), unlike the "M"/"F" codes
                // in the patient search results.
                if (`object`.getString("Gender").equals("Male", ignoreCase = true)) {
                    findViewById<RadioButton>(R.id.rbMale).isChecked = true
                } else if (`object`.getString("Gender").equals("Female", ignoreCase = true)) {
                    findViewById<RadioButton>(R.id.rbFemale).isChecked = true
                }

                middleName = `object`.getString("MiddleName")
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * Posts to the UI thread so it can be called from any thread. The dialog is indeterminate and
     * the user can cancel it.
     */
    private fun showdialogue(message: String?) {
        runOnUiThread(object : Runnable {
            override fun run() {
                ringProgressDialog = ProgressDialog.show(
                    this@ActivityAddNewAppointment, "Please wait ...", message, true
                )
                ringProgressDialog!!.setCancelable(true)
            }
        })
    }

    private fun closeDialogue() {
        if (ringProgressDialog!!.isShowing) {
            ringProgressDialog!!.dismiss()
        }
    }

    /**
     * Each reply is routed by these codes, so every request type needs its own distinct value.
     */
    private val requestCodePatientsList = 10
    private val requestCodeDoctorsList = 20
    private val requestCodeVisitTypeList = 30
    private val requestCodeVisitStatusList = 40
    private val requestCodeAddAppointment = 50
    private val requestCodeAddPatientEnlaceCode = 60
    private val requestCode_getPatientList = 220
    val REQUEST_CODE_FOR_CITY_SELECTION = 1
    /**
     * Every reply first stops and disables the swipe spinner. Only when errorStatus is true is the
     * reply passed to its process method. When it is false, only the registration request
     * re-enables the button and shows the error; failures of the list requests end silently.
     */
    override fun webServiceResponse(
        response: JSONObject?,
        errorStatus: Boolean,
        error: String,
        requestCode: Int
    ) {
        findViewById<SwipeRefreshLayout>(R.id.srLayout).isRefreshing = false
        findViewById<SwipeRefreshLayout>(R.id.srLayout).isEnabled = false
        if (errorStatus) {
            if (requestCode == requestCodePatientsList) {
                processPatientsList(response)
            } else if (requestCode == requestCodeDoctorsList) {
                processDoctorsList(response)
            } else if (requestCode == requestCodeVisitTypeList) {
                processVisitorTypeList(response)
            } else if (requestCode == requestCodeVisitStatusList) {
                processVisitorStatusList(response)
            } else if (requestCode == requestCodeAddAppointment) {
                processAddAppointment(response)
            } else if (requestCode == requestCodeAddPatientEnlaceCode) {
                processAddPatientEnlaceCode(response)
            }
        } else if (requestCode == requestCodeAddAppointment) {
            findViewById<Button>(R.id.btnAddAppointment).isEnabled = true
            showErrorDialog(error)
        }
    }

    /**
     * The reply body is not read; reaching this method is enough to report success. The button is
     * re-enabled in case the success dialog is not shown.
     */
    private fun processAddPatientEnlaceCode(response: JSONObject?) {
        findViewById<Button>(R.id.btnAddAppointment).isEnabled = true
        showForcedSuccessDialog("Appointment Added Successfully")
    }

    /**
     * On "true", the PatientID from the first Data record starts the second patient request, and
     * the button stays disabled until that reply. Otherwise the button is re-enabled and the
     * server's Message is shown; optString gives an empty string if Message is absent.
     */
    private fun processAddAppointment(response: JSONObject?) {
        if (response!!.getString("Status") == "true") {
            val json_array: JSONArray = response.getJSONArray("Data")
            val `object`: JSONObject = json_array.getJSONObject(0)
            callPatientServiceByEnlaceCode(`object`.getString("PatientID"))
        } else {
            findViewById<Button>(R.id.btnAddAppointment).isEnabled = true
            showErrorDialog(response.optString("Message"))
        }
    }

    /**
     * The dialog cannot be cancelled, so only the Okay button closes it, and that also closes the
     * screen. Any exception while building or showing it is caught and ignored, so no dialog
     * appears in that case.
     */
    fun showForcedSuccessDialog(desc: String) {
        try {
            alertDialog = LottieAlertDialog.Builder(
                this, DialogTypes.TYPE_SUCCESS
            )
                .setTitle("Success")
                .setDescription(desc)
                .setPositiveText("Okay!")
                .setPositiveButtonColor(Color.parseColor("#006400"))
                .setPositiveListener(object : ClickListener {
                    override fun onClick(dialog: LottieAlertDialog) {
                        dialog.dismiss()
                        finish()
                    }
                })
                .build()
            alertDialog!!.setCancelable(false)
            alertDialog!!.show()
        } catch (e: java.lang.Exception) {
        }
    }

    /**
     * Posts the new PatientID with the form's patient fields to a second service. Gender is
     * spelled in full here, and fixed values are sent for imagecount and HospitalIDP. No
     * AppSession is sent. Passing null for the swipe layout means no spinner is tied to this
     * request.
     */
    private fun callPatientServiceByEnlaceCode(patientID: String) {
        val query_params: ArrayList<ModelQueryParams> = ArrayList()
        query_params.add(ModelQueryParams("PatientID", patientID))
        query_params.add(
            ModelQueryParams(
                "FirstName",
                findViewById<TextInputAutoCompleteTextView>(R.id.tetPatientFirstName).text.toString()
                    .trim { it <= ' ' })
        )
        query_params.add(
            ModelQueryParams(
                "MiddleName",
                findViewById<TextInputAutoCompleteTextView>(R.id.tetPatientMiddleName).text.toString()
                    .trim { it <= ' ' })
        )
        query_params.add(
            ModelQueryParams(
                "LastName",
                findViewById<TextInputAutoCompleteTextView>(R.id.tetPatientLastName).text.toString()
                    .trim { it <= ' ' })
        )
        query_params.add(
            ModelQueryParams(
                "Age",
                findViewById<TextInputEditText>(R.id.tetAge).text.toString().trim { it <= ' ' })
        )
        query_params.add(
            ModelQueryParams(
                "Mobile",
                findViewById<TextInputAutoCompleteTextView>(R.id.tetPatientMobileNo).text.toString()
                    .trim { it <= ' ' })
        )
        query_params.add(ModelQueryParams("Email", findViewById<TextInputEditText>(R.id.tetPatientEmail).text.toString().trim { it <= ' ' }))
        val gender: String
        gender = if (findViewById<RadioButton>(R.id.rbMale).isChecked) {
            "Male"
        } else {
            "Female"
        }
        query_params.add(ModelQueryParams("Gender", gender))
        query_params.add(ModelQueryParams("DOB", findViewById<TextInputEditText>(R.id.tetPatientDob).text.toString().trim { it <= ' ' }))
        query_params.add(ModelQueryParams("imagecount", "0"))
        query_params.add(ModelQueryParams("HospitalIDP", "28"))
        callWebServiceWithPostRequestAndFormParameters(
            "https://partner.example/ws/add_patient.php",
            requestCodeAddPatientEnlaceCode,
            query_params,
            "",
            "",
            null
        )
    }

    /**
     * On "true", both status arrays are replaced with arrays sized to Data and filled so each name
     * and ID share an index. On any other status the previous arrays are kept.
     */
    private fun processVisitorStatusList(response: JSONObject?) {
        if (response!!.getString("Status") == "true") {
            val json_array: JSONArray = response.getJSONArray("Data")
            visitStatusIDPListArray = arrayOfNulls(json_array.length())
            visitStatusListArray = arrayOfNulls(json_array.length())
            if (json_array.length() > 0) {
                for (i in 0 until json_array.length()) {
                    val `object`: JSONObject = json_array.getJSONObject(i)
                    visitStatusListArray[i] = `object`.get("VisitStatus").toString()
                    visitStatusIDPListArray[i] = `object`.get("VisitStatusID").toString()
                    listVisitStatus.add(visitStatusListArray[i].toString())
                }
            }
        }
    }

    /**
     * The display text comes from the VisitTypeID1 field and the ID from VisitTypeID.
     * listVisitType gets the same names in the same order, so decideVisitTypePosition's index
     * matches visitTypeIDPListArray.
     */
    private fun processVisitorTypeList(response: JSONObject?) {
        if (response!!.getString("Status") == "true") {
            val json_array: JSONArray = response.getJSONArray("Data")
            visitTypeListArray = arrayOfNulls(json_array.length())
            visitTypeIDPListArray = arrayOfNulls(json_array.length())
            if (json_array.length() > 0) {
                for (i in 0 until json_array.length()) {
                    val `object`: JSONObject = json_array.getJSONObject(i)
                    visitTypeListArray[i] = `object`.get("VisitTypeID1").toString()
                    visitTypeIDPListArray[i] = `object`.get("VisitTypeID").toString()
                    listVisitType.add(visitTypeListArray[i].toString())
                }
            }
        }
    }

    /**
     * DisplayName becomes the shown doctor name and RecordID the ID sent as DoctorID. Both are
     * stored at the same index, and listDoctors is appended in the same order.
     */
    private fun processDoctorsList(response: JSONObject?) {
        if (response!!.getString("Status") == "true") {
            val json_array: JSONArray = response.getJSONArray("Data")
            doctorsListArray = arrayOfNulls(json_array.length())
            doctorsIDPListArray = arrayOfNulls(json_array.length())
            if (json_array.length() > 0) {
                for (i in 0 until json_array.length()) {
                    val `object`: JSONObject = json_array.getJSONObject(i)
                    doctorsListArray[i] = `object`.get("DisplayName").toString()
                    doctorsIDPListArray[i] = `object`.get("RecordID").toString()
                    listDoctors.add(doctorsListArray[i].toString())
                }
            }
        }
    }

    /**
     * listPatient holds display texts, listPatientForComparison holds match keys and
     * listPatientModels holds full records. processPatientsList rebuilds all three together so
     * their indexes stay aligned.
     */
    internal var listPatient: MutableList<String> = ArrayList()
    internal var listPatientForComparison: MutableList<String> = ArrayList()
    internal var listPatientModels: MutableList<Model_patient> = ArrayList()
}
