/*
 * Edits the complaints recorded for one patient visit as a list of rows, each holding a complaint
 * text and a note. On start, init reads the patient, visit and case IDs from the intent and asks
 * the server for saved complaints. webServiceResponse passes that reply to processComplaintList,
 * which adds one row per saved complaint, or three blank rows when there are none. Typing in a
 * row's complaint field searches the ICD master and shows matches under that field; listComplaint
 * and listComplaintID collect the descriptions and codes seen so far. Submit checks the rows,
 * turns them into a JSON array and posts it with the same three IDs.
 */
package com.hms.hmspatient.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.hms.hms.base.BaseActivity
import com.hms.hmspatient.R
import com.hms.hmspatient.models.ModelQueryParams
import com.hms.hmspatient.utils.Global_variable
import com.hms.hmspatient.utils.MyCustomStringArrayList
import com.hms.hmspatient.utils.TextInputAutoCompleteTextView

import io.github.inflationx.viewpump.ViewPumpContextWrapper

import kotlinx.android.synthetic.main.activity_opd_complaint.*

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class ActivityOPDComplaint : BaseActivity() {
    var patientID = ""
    var patientVisitID = ""
    var patientCaseID = ""
    var arrayAdapterComplaint: ArrayAdapter<String>? = null
    /**
     * The complaint field edited last; search results are attached to it.
     */
    var tetUsed: TextInputAutoCompleteTextView? = null
    /**
     * Request codes tell replies apart; webServiceResponse dispatches only the list and search
     * codes.
     */
    private val requestCodeComplaintList = 10
    private val requestCodeComplaintListForSearch = 20
    private val requestCodeSubmitComplaint = 30

    /**
     * Parallel lists: the description at an index belongs to the ICD code at the same index, so
     * both are added together; arrayForComplaint finds a row's code by looking its text up here.
     */
    var listComplaint = MyCustomStringArrayList()
    var listComplaintID = MyCustomStringArrayList()

    /**
     * Rebuilt from scratch on each submit attempt.
     */
    var jArraySubmit = JSONArray()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_opd_complaint)

        init()

        btnSubmitComplaint.setOnClickListener {
            arrayForComplaint()
        }
    }

    /**
     * Adds one JSON object per row, in row order. Rows are checked one by one and the loop stops
     * at the first empty complaint, leaving the error on that row; submitComplaint runs only once
     * the last row has been added. Example: with three rows and the second empty, the first row is
     * added, the loop breaks at the second and nothing is sent.
     */
    private fun arrayForComplaint() {
        jArraySubmit = JSONArray()
        for (i in 0 until llRoot.childCount) {
            val childView = llRoot.getChildAt(i)
            if (isEmpty(childView)) break

            // -1 when the typed text matches no known description; the code is then left out and
            // only the description is sent.
            val index = listComplaint.indexOf(childView.findViewById<TextInputAutoCompleteTextView>(R.id.tetMedicalProblem).text.toString())
            val jsonObject = JSONObject()
            // tvInfo holds the HistoryID of rows loaded from the server
            if (childView.findViewById<TextView>(R.id.tvInfo).text.toString() != "") {
                jsonObject.put("HistoryID", childView.findViewById<TextView>(R.id.tvInfo).text.toString().trim())
            } else {
                // Rows added on this screen have no HistoryID and send "0".
                jsonObject.put("HistoryID", "0")
            }
            if (index != -1)
                jsonObject.put("ICDCMCode", listComplaintID[index])
            jsonObject.put("ICDDescription", childView.findViewById<TextInputAutoCompleteTextView>(R.id.tetMedicalProblem).text.toString())
            jsonObject.put("ComplaintNote", childView.findViewById<TextInputEditText>(R.id.tetNote).text.toString())
            jArraySubmit.put(jsonObject)
            if (i == llRoot.childCount - 1) {
                submitComplaint()
            }
        }
    }

    private fun submitComplaint() {
        val paramList = ArrayList<ModelQueryParams>()
        paramList.add(ModelQueryParams("AppSession", Global_variable.getAppSessionID()))
        paramList.add(ModelQueryParams("PatientID", patientID))
        paramList.add(ModelQueryParams("PatientCaseID", patientCaseID))
        paramList.add(ModelQueryParams("PatientVisitID", patientVisitID))
        // The whole row array goes as one form field, as JSON text.
        paramList.add(ModelQueryParams("jsonarray", jArraySubmit.toString()))
        callWebServiceWithPostRequestAndFormParameters(
                "https://203.0.113.10:8989/API/HMSWebService/submitComplaintHistory",
                requestCodeSubmitComplaint,
                paramList,
                "",
                "Submitting Complaints",
                null
        )
    }

    /**
     * Returns true when the row's complaint is blank or only spaces, after showing an error on it
     * and focusing it. Each call adds another watcher that clears the error on the next edit. The
     * view must not be null.
     */
    private fun isEmpty(view: View?): Boolean {
        view!!.findViewById<TextInputLayout>(R.id.tilMedicalProblem).isErrorEnabled = false
        textChangeListenerForRemoveError(view.findViewById<TextInputAutoCompleteTextView>(R.id.tetMedicalProblem), view.findViewById<TextInputLayout>(R.id.tilMedicalProblem))
        if (view.findViewById<TextInputAutoCompleteTextView>(R.id.tetMedicalProblem).text!!.trim().isEmpty()) {
            view.findViewById<TextInputLayout>(R.id.tilMedicalProblem).isErrorEnabled = true
            view.findViewById<TextInputLayout>(R.id.tilMedicalProblem).error = "Please type valid complaint"
            requestFocus(view.findViewById<TextInputAutoCompleteTextView>(R.id.tetMedicalProblem))
            return true
        }
        return false
    }

    private fun requestFocus(view: View?) {
        if (view != null) {
            view.isFocusableInTouchMode = true
            view.requestFocus()
        }
    }

    /**
     * Clears the error as soon as the text changes; does nothing when either view is missing.
     */
    private fun textChangeListenerForRemoveError(tet: TextInputAutoCompleteTextView?, til: TextInputLayout?) {
        if (tet != null && til != null) {
            tet.run {
                addTextChangedListener(object : TextWatcher {
                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                        til.isErrorEnabled = false
                    }
                    override fun afterTextChanged(s: Editable?) {}
                })
            }
        }
    }

    /**
     * Wraps the context so ViewPump can act on the views this screen inflates.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
    }

    /**
     * Adds one complaint row: blank when jo is null, else filled with a saved complaint
     */
    private fun addRowView(jo: JSONObject?) {
        val layoutInflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val addView = layoutInflater.inflate(R.layout.custom_view_opd_medical_surgical_history, null)

        if (jo != null) {
            // A saved complaint with a code is added to the lookup lists unless its description is
            // already there, so submitting it unchanged sends a code back with it.
            if (jo.optString("ICDCMCode") != "" && !listComplaint.contains(jo.getString("ICDDescription"))) {
                listComplaint.add(jo.getString("ICDDescription"))
                listComplaintID.add(jo.getString("ICDCMCode"))
            }
            addView.findViewById<TextInputAutoCompleteTextView>(R.id.tetMedicalProblem).setText(jo.optString("ICDDescription"))
            addView.findViewById<TextInputEditText>(R.id.tetNote).setText(jo.optString("ComplaintNote"))
            // arrayForComplaint reads the HistoryID back from tvInfo.
            addView.findViewById<TextView>(R.id.tvInfo).text = jo.optString("HistoryID")
        }

        // The last row cannot be removed, so there is always at least one row to check and submit.
        addView.findViewById<ImageView>(R.id.ivRemove).setOnClickListener {
            if (llRoot.childCount > 1) {
                llRoot.removeView(addView)
            } else {
                Toast.makeText(this, "You need to submit at least one complaint", Toast.LENGTH_LONG).show()
            }
        }

        addView.findViewById<TextInputLayout>(R.id.tilMedicalProblem).hint = "Complaint"
        addView.findViewById<LinearLayout>(R.id.llSince).visibility = View.GONE

        // Added after the saved text is set, so loading a saved row does not start a search.
        addView.findViewById<TextInputAutoCompleteTextView>(R.id.tetMedicalProblem).addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            // Each edit makes this row the target for search results and, unless the text is
            // already a known description, sends a search with the whole text. Picking a
            // suggestion sets the text again, but processComplaintListForSearch has added that
            // description when its code was new, so no further search follows.
            override fun afterTextChanged(s: Editable) {
                tetUsed = addView.findViewById(R.id.tetMedicalProblem)
                if (!listComplaint.contains(addView.findViewById<TextInputAutoCompleteTextView>(R.id.tetMedicalProblem).text.toString())) {
                    getComplaintListForSearch(addView.findViewById<TextInputAutoCompleteTextView>(R.id.tetMedicalProblem).text.toString())
                }
            }
        })

        llRoot.addView(addView)
    }

    private fun init() {
        // All three IDs are required here; start() always puts them.
        patientID = intent.getStringExtra("patientID")!!
        patientVisitID = intent.getStringExtra("patientVisitID")!!
        patientCaseID = intent.getStringExtra("patientCaseID")!!

        toolbar.title = "Complaint"
        setSupportActionBar(toolbar)
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            supportActionBar!!.setDisplayShowHomeEnabled(true)
        }
        toolbar.setNavigationOnClickListener {
            finish()
        }
        fetchComplaintList()
    }

    private fun fetchComplaintList() {
        // Enabled only while a request runs; webServiceResponse stops and disables it again.
        srLayout.isEnabled = true
        val paramList = ArrayList<ModelQueryParams>()
        paramList.add(ModelQueryParams("AppSession", Global_variable.getAppSessionID()))
        paramList.add(ModelQueryParams("PatientID", patientID))
        paramList.add(ModelQueryParams("PatientCaseID", patientCaseID))
        paramList.add(ModelQueryParams("PatientVisitID", patientVisitID))
        callWebServiceWithPostRequestAndFormParameters(
                "https://203.0.113.10:8989/API/HMSWebService/getComplaintHistory",
                requestCodeComplaintList,
                paramList,
                "",
                "",
                srLayout
        )
    }

    private fun getComplaintListForSearch(keyword: String) {
        srLayout.isEnabled = true
        val paramList = ArrayList<ModelQueryParams>()
        paramList.add(ModelQueryParams("AppSession", Global_variable.getAppSessionID()))
        paramList.add(ModelQueryParams("Text4Search", keyword))
        callWebServiceWithPostRequestAndFormParameters(
                "https://203.0.113.10:8989/API/HMSWebService/searchICDCMMaster",
                requestCodeComplaintListForSearch,
                paramList,
                "",
                "",
                srLayout
        )
    }

    /**
     * Every reply stops the refresh indicator; replies are processed only when errorStatus is
     * true, and only for the list and search request codes.
     */
    override fun webServiceResponse(response: JSONObject?, errorStatus: Boolean, error: String, requestCode: Int) {
        srLayout.isRefreshing = false
        srLayout.isEnabled = false
        if (errorStatus) {
            when (requestCode) {
                requestCodeComplaintList -> {
                    processComplaintList(response)
                }
                requestCodeComplaintListForSearch -> {
                    processComplaintListForSearch(response)
                }
            }
        }
    }

    /**
     * The response must not be null. Items without a description are skipped, and when nothing is
     * added, whether Status is "true" or not, three blank rows follow. The add button is wired
     * only here, so new rows can be added only after the list has arrived.
     */
    private fun processComplaintList(response: JSONObject?) {
        if (response!!.getString("Status") == "true") {
            val jsonArrayData = response.getJSONArray("Data")
            for (i in 0 until jsonArrayData.length()) {
                val jo = jsonArrayData.getJSONObject(i)
                if (jo.optString("ICDDescription") != "") {
                    addRowView(jo)
                }
            }
        }
        // None saved: start with three blank rows
        if (llRoot.childCount == 0) {
            for (i in 0 until 3) {
                addRowView(null)
            }
        }
        fabAdd.setOnClickListener {
            addRowView(null)
        }
    }

    /**
     * A fresh adapter is built for each reply, holding every returned description; codes not yet
     * known are added with their description to the lookup lists. The adapter goes to the field
     * edited last and opens from the first character typed.
     */
    private fun processComplaintListForSearch(responseJSON: JSONObject?) {
        arrayAdapterComplaint = ArrayAdapter(this, R.layout.autocomplete_item)
        try {
            if (responseJSON!!.getString("Status") == "true") {
                // Data is read as text and parsed again, so this works whether the server sends an
                // array or a string holding one.
                val jsonData = JSONArray(responseJSON.getString("Data"))
                Global_variable.PrintData("json data :::::::::: $jsonData")

                for (i in 0 until jsonData.length()) {
                    val childJSon = jsonData.getJSONObject(i)
                    arrayAdapterComplaint!!.add(childJSon.getString("ICDDescription"))
                    if (!listComplaintID.contains(childJSon.getString("ICDCMCode"))) {
                        listComplaintID.add(childJSon.getString("ICDCMCode"))
                        listComplaint.add(childJSon.getString("ICDDescription"))
                    }
                }

                if (tetUsed != null) {
                    tetUsed!!.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
                        tetUsed!!.setText(arrayAdapterComplaint!!.getItem(position))
                    }
                    tetUsed!!.threshold = 1
                    tetUsed!!.setAdapter(arrayAdapterComplaint)
                    tetUsed!!.showDropDown()
                }
            }
        } catch (e: JSONException) {
            // A reply that fails to parse shows no new suggestions.
            e.printStackTrace()
        }
    }

    /**
     * Any success dialog closes the screen, whatever request it was for.
     */
    override fun onClickSuccessDialog(requestCode: Int) {
        finish()
    }

    companion object {
        /**
         * Puts the three IDs that init reads; each must be non-null there.
         */
        fun start(context: Context, patientID: String, patientVisitID: String, patientCaseID: String) {
            val starter = Intent(context, ActivityOPDComplaint::class.java)
            starter.putExtra("patientID", patientID)
            starter.putExtra("patientVisitID", patientVisitID)
            starter.putExtra("patientCaseID", patientCaseID)
            context.startActivity(starter)
        }
    }

    /**
     * Error and no-connection callbacks leave the screen and its rows unchanged.
     */
    override fun onClickErrorDialog(requestCode: Int) {
    }

    override fun onNoInternet(requestCode: Int) {
    }
}
