/*
 * Lets the user view and edit one of three kinds of patient history (medical, surgical or
 * medication) as a vertical list of editable rows in llRoot, with the kind chosen by the "from"
 * extra. init reads the intent extras and requests both the saved history for the patient's case
 * and visit and the list of time-period units. webServiceResponse routes each reply by request
 * code to a parser, which either rebuilds rows from saved entries or adds blank rows. Typing in a
 * row's main field sends a search, and its results fill a shared autocomplete adapter and the
 * parallel lookup lists that map a description to its code. On submit, each row becomes one JSON
 * object in jArraySubmit, which is posted to the endpoint matching "from".
 */
package com.hms.hmspatient.activity

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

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

/**
 * The overridden callbacks come from BaseActivity. Requests go out through
 * callWebServiceWithPostRequestAndFormParameters, and the request codes passed to it are the
 * values webServiceResponse switches on.
 */
class ActivityOPDMedicalSurgicalHistory : BaseActivity() {
    /**
     * Mode switch read from the intent. A value other than "surgical", "medical" or "medication"
     * leaves the toolbar untitled, the rows without a hint, and the submit button and searches
     * doing nothing.
     */
    var from = ""
    var patientID = ""
    /**
     * Replaced with a new adapter on every search reply, so it only ever holds the latest result
     * set.
     */
    var arrayAdapterMedicalHistory: ArrayAdapter<String>? = null
    /**
     * The autocomplete field the user last typed into. Search replies attach their dropdown to
     * whatever field this holds when they arrive, so a reply that comes back after the user has
     * moved on lands on the newer row.
     */
    var tetUsed: TextInputAutoCompleteTextView? = null
    /**
     * The request codes only need to differ from one another, because webServiceResponse picks the
     * parser by comparing against them.
     */
    private val requestCodeMedicalHistoryList = 10
    private val requestCodeMedicalHistoryListForSearch = 20
    private val requestCodeSurgicalHistoryListForSearch = 80
    private val requestCodeMedicationHistoryListForSearch = 50
    private val requestCodeSurgicalHistoryList = 30
    private val requestCodeMedicationHistoryList = 70
    private val requestCodeSubmitMedicalHistory = 40

    /**
     * listComplaint and listComplaintID are parallel: the description at index n has its code at
     * index n. Submit finds a row's code by calling indexOf on the row text. Both lists grow
     * across loads and searches and are never cleared, and a description that is not in them is
     * sent without a code.
     */
    var listComplaint = MyCustomStringArrayList()
    var listComplaintID = MyCustomStringArrayList()
    /**
     * These four drug-detail lists are appended only by the medication paths, together with
     * listComplaint and listComplaintID. In medication mode they therefore share listComplaint's
     * indexes, which arrayForMedicationHistory relies on.
     */
    var listBrandName = MyCustomStringArrayList()
    var listDrugRoute = MyCustomStringArrayList()
    var listDoseForm = MyCustomStringArrayList()
    var listDrugStrength = MyCustomStringArrayList()

    /**
     * Rebuilt from scratch on each submit press, so a press that stops early never carries rows
     * over into the next one.
     */
    var jArraySubmit = JSONArray()

    var patientVisitID = ""
    var patientCaseID = ""

    private val requestCodeTimePeriodList = 60
    /**
     * Parallel lists mapping a unit description to its unit code, replaced whole on each units
     * reply.
     */
    var listTimePeriod = MyCustomStringArrayList()
    var listTimePeriodID = MyCustomStringArrayList()
    /**
     * Stays null until a units reply with Status "true" arrives. While it is null, tapping a row's
     * unit field shows a toast instead of the selection dialog.
     */
    var arrayAdapterTimePeriod: ArrayAdapter<String>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_opd_complaint)

        // init must run before any row exists. It reads "from", which every later step branches
        // on, and it starts the fetches whose replies create the rows.
        init()

        // Builds the payload for the current mode. Each builder validates the rows in order and
        // posts only after reaching the last one.
        btnSubmitComplaint.setOnClickListener {
            when (from) {
                "surgical" -> arrayForSurgicalHistory()
                "medical" -> arrayForMedicalHistory()
                "medication" -> arrayForMedicationHistory()
            }
        }
    }


    /**
     * Walks the rows top to bottom and turns each into a medical-history object. It stops at the
     * first row whose problem field is blank; isEmpty has already shown that row's error and
     * focused it. Because the post happens only when i reaches the last index, one blank row
     * blocks the whole submit. Example: with three rows and row 1 blank, row 0 is added, the loop
     * breaks at i = 1, and nothing is sent. With no rows at all, nothing is sent either.
     */
    private fun arrayForMedicalHistory() {
        jArraySubmit = JSONArray()
        for (i in 0 until llRoot.childCount) {
            val childView = llRoot.getChildAt(i)
            if (isEmpty(childView)) break

            // Yields -1 when the text was typed freely and never appeared in a load or a search
            // reply. In that case ICDCMCode is left out of the object.
            val index = listComplaint.indexOf(childView.findViewById<TextInputAutoCompleteTextView>(R.id.tetMedicalProblem).text.toString())
            val jsonObject = JSONObject()
            // tvInfo holds "HistoryID:-LastModifiedOn" for rows loaded from the server
            if (childView.findViewById<TextView>(R.id.tvInfo).text.toString() != "") {
                // Example: tvInfo "57:-stamp" splits into ["57", "stamp"], giving HistoryID "57"
                // and LastModifiedOn "stamp".
                val info = childView.findViewById<TextView>(R.id.tvInfo).text.toString().split(":-")
                val id = info[0]
                val date = info[1]
                jsonObject.put("HistoryID", id)
                jsonObject.put("LastModifiedOn", date)
            } else {
                // HistoryID "0" with a blank LastModifiedOn marks a row created on this screen
                // rather than one loaded from the saved history.
                jsonObject.put("HistoryID", "0")
                jsonObject.put("LastModifiedOn", "")
            }

            jsonObject.put("isActive", "true")
            if (index != -1)
                jsonObject.put("ICDCMCode", listComplaintID[index])
            jsonObject.put("ICDDescription", childView.findViewById<TextInputAutoCompleteTextView>(R.id.tetMedicalProblem).text.toString())
            jsonObject.put("MedicalNote", childView.findViewById<TextInputEditText>(R.id.tetNote).text.toString())
            // 1-based row position, so the first row sends "1". Since the loop stops at the first
            // blank row, the numbers sent never skip a value.
            jsonObject.put("HistorySeqNo", (i + 1).toString())
            jArraySubmit.put(jsonObject)
            // The post happens once, after the last row has been added, so jArraySubmit is
            // complete when submitMedicalHistory serialises it.
            if (i == llRoot.childCount - 1) {
                submitMedicalHistory()
            }
        }
    }


    /**
     * Same row walk, blank-row stop and last-row post as the medical builder, but the code goes
     * under SNOMEDConceptCode and the text under ProcedureDescription.
     */
    private fun arrayForSurgicalHistory() {
        jArraySubmit = JSONArray()
        for (i in 0 until llRoot.childCount) {
            val childView = llRoot.getChildAt(i)
            if (isEmpty(childView)) break

            val index = listComplaint.indexOf(childView.findViewById<TextInputAutoCompleteTextView>(R.id.tetMedicalProblem).text.toString())
            val jsonObject = JSONObject()
            if (childView.findViewById<TextView>(R.id.tvInfo).text.toString() != "") {
                val info = childView.findViewById<TextView>(R.id.tvInfo).text.toString().split(":-")
                val id = info[0]
                val date = info[1]
                jsonObject.put("HistoryID", id)
                jsonObject.put("LastModifiedOn", date)
            } else {
                jsonObject.put("HistoryID", "0")
                jsonObject.put("LastModifiedOn", "")
            }

            jsonObject.put("isActive", "true")
            if (index != -1)
                jsonObject.put("SNOMEDConceptCode", listComplaintID[index])
            jsonObject.put("ProcedureDescription", childView.findViewById<TextInputAutoCompleteTextView>(R.id.tetMedicalProblem).text.toString())
            jsonObject.put("MedicalNote", childView.findViewById<TextInputEditText>(R.id.tetNote).text.toString())
            jsonObject.put("HistorySeqNo", (i + 1).toString())
            jArraySubmit.put(jsonObject)
            if (i == llRoot.childCount - 1) {
                submitMedicalHistory()
            }
        }
    }


    /**
     * Same row walk and blank-row stop as the other builders. It also sends the "since" period,
     * its unit code and the drug details, and it sends no HistorySeqNo.
     */
    private fun arrayForMedicationHistory() {
        jArraySubmit = JSONArray()
        for (i in 0 until llRoot.childCount) {
            val childView = llRoot.getChildAt(i)
            if (isEmpty(childView)) break

            val index = listComplaint.indexOf(childView.findViewById<TextInputAutoCompleteTextView>(R.id.tetMedicalProblem).text.toString())
            val jsonObject = JSONObject()
            if (childView.findViewById<TextView>(R.id.tvInfo).text.toString() != "") {
                val info = childView.findViewById<TextView>(R.id.tvInfo).text.toString().split(":-")
                val id = info[0]
                val date = info[1]
                jsonObject.put("HistoryID", id)
                jsonObject.put("LastModifiedOn", date)
            } else {
                jsonObject.put("HistoryID", "0")
                jsonObject.put("LastModifiedOn", "")
            }

            jsonObject.put("SincePeriod", childView.findViewById<TextInputEditText>(R.id.tetSince).text.toString())
            // The unit field holds a description, either picked in the dialog or produced by
            // returnCorrespondingStringForUnit. indexOf maps it back to a code. Example: if "Week"
            // sits at index 2 of listTimePeriod, listTimePeriodID[2] is sent. If the units never
            // loaded or the text matches no entry, SincePeriodUnit is omitted.
            val unitIndex = listTimePeriod.indexOf(childView.findViewById<TextInputEditText>(R.id.tetSinceUnit).text.toString())
            if (unitIndex != -1)
                jsonObject.put("SincePeriodUnit", listTimePeriodID[unitIndex])
            jsonObject.put("isActive", "true")
            if (index != -1)
                jsonObject.put("DrugTID", listComplaintID[index])
            jsonObject.put("DrugDescription", childView.findViewById<TextInputAutoCompleteTextView>(R.id.tetMedicalProblem).text.toString())
            jsonObject.put("MedicalNote", childView.findViewById<TextInputEditText>(R.id.tetNote).text.toString())

            // These lookups use listComplaint's index, which is valid only because the medication
            // paths append all six lists together.
            if (index != -1) {
                jsonObject.put("BrandName", listBrandName[index])
                jsonObject.put("DrugRoute", listDrugRoute[index])
                jsonObject.put("DoseForm", listDoseForm[index])
                jsonObject.put("DrugStrength", listDrugStrength[index])
            }
            jArraySubmit.put(jsonObject)
            if (i == llRoot.childCount - 1) {
                submitMedicalHistory()
            }
        }
    }

    /**
     * srLayout is enabled and handed to the call. webServiceResponse stops refreshing and disables
     * it again on any reply.
     */
    private fun getTimePeriodList() {
        srLayout.isEnabled = true
        val paramList = ArrayList<ModelQueryParams>()
        paramList.add(ModelQueryParams("AppSession", Global_variable.getAppSessionID()))
        callWebServiceWithPostRequestAndFormParameters(
                "https://203.0.113.10:8989/API/HMSWebService/getTimePeriodUnitList",
                requestCodeTimePeriodList,
                paramList,
                "",
                "",
                srLayout
        )
    }

    /**
     * Posts the session, the patient identifiers and the serialised row array to the submit
     * endpoint for the current mode.
     */
    private fun submitMedicalHistory() {
        val paramList = ArrayList<ModelQueryParams>()
        paramList.add(ModelQueryParams("AppSession", Global_variable.getAppSessionID()))
        paramList.add(ModelQueryParams("PatientID", patientID))
        paramList.add(ModelQueryParams("PatientCaseID", patientCaseID))
        paramList.add(ModelQueryParams("PatientVisitID", patientVisitID))
        paramList.add(ModelQueryParams("jsonarray", jArraySubmit.toString()))

        // An unrecognised mode gives an empty route. webServiceResponse has no branch for
        // requestCodeSubmitMedicalHistory, so the submit reply is not parsed there.
        val route: String
        when (from) {
            "medical" -> route = "https://203.0.113.10:8989/API/HMSWebService/submitMedicalHistory"
            "surgical" -> route = "https://203.0.113.10:8989/API/HMSWebService/submitSurgicalHistory"
            "medication" -> route = "https://203.0.113.10:8989/API/HMSWebService/submitMedicationHistory"
            else -> route = ""
        }
        callWebServiceWithPostRequestAndFormParameters(
                route,
                requestCodeSubmitMedicalHistory,
                paramList,
                "",
                "Submitting Complaints",
                null
        )
    }

    /**
     * Returns true when the row's main field is blank after trimming, so whitespace-only text
     * counts as blank. Before the test it clears any earlier error and makes sure the
     * clear-on-type watcher is attached. The view must be non-null; callers pass children of
     * llRoot.
     */
    private fun isEmpty(view: View?): Boolean {
        view!!.findViewById<TextInputLayout>(R.id.tilMedicalProblem).isErrorEnabled = false
        textChangeListenerForRemoveError(view.findViewById<TextInputAutoCompleteTextView>(R.id.tetMedicalProblem), view.findViewById<TextInputLayout>(R.id.tilMedicalProblem))
        if (view.findViewById<TextInputAutoCompleteTextView>(R.id.tetMedicalProblem).text!!.trim().isEmpty()) {
            // Shows the mode-specific error and moves focus to the field, so the user lands on the
            // row that stopped the submit.
            view.findViewById<TextInputLayout>(R.id.tilMedicalProblem).isErrorEnabled = true
            view.findViewById<TextInputLayout>(R.id.tilMedicalProblem).error = "Please type valid $from history"
            requestFocus(view.findViewById<TextInputAutoCompleteTextView>(R.id.tetMedicalProblem))
            return true
        }
        return false
    }


    private fun requestFocus(view: View?) {
        if (view != null) {
            // Enabling focus in touch mode first lets requestFocus take effect even when the
            // device is in touch mode.
            view.isFocusableInTouchMode = true
            view.requestFocus()
        }
    }

    /**
     * Hides the layout's error as soon as the user edits the field, without waiting for the next
     * submit.
     */
    private fun textChangeListenerForRemoveError(tet: TextInputAutoCompleteTextView?, til: TextInputLayout?) {
        if (tet != null && til != null && tet.getTag(til.id) == null) { // not attached at an earlier submit
            // Storing the layout as a tag keyed by its own id is the marker the check above reads,
            // so each field gets at most one watcher however many times submit runs.
            tet.setTag(til.id, til)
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

    override fun attachBaseContext(newBase: Context) {
        // Wrapping the base context sends the views inflated in this activity through ViewPump's
        // interceptors.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
    }

    /**
     * Fallback used when no saved rows could be shown. It adds three blank rows by default and
     * wires the add button to append one more.
     */
    private fun addDefaultViews(numberOfViews: Int = 3) {
        for (i in 0 until numberOfViews) {
            addBlankView()
        }
        fabAdd.setOnClickListener {
            addBlankView()
        }
    }

    /**
     * Inflates a blank row and configures it for the current mode. It is inflated with no parent,
     * then appended to llRoot as the last row.
     */
    private fun addBlankView() {
        val layoutInflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val addView = layoutInflater.inflate(R.layout.custom_view_opd_medical_surgical_history, null)

        addView.findViewById<ImageView>(R.id.ivRemove).setOnClickListener {
            // Refuses to remove the only remaining row, so llRoot always keeps at least one row
            // for submit to read.
            if (llRoot.childCount > 1) {
                llRoot.removeView(addView)
            } else {
                Toast.makeText(this, "You need to submit at least one $from history", Toast.LENGTH_LONG).show()
            }
        }

        when (from) {
            "medication" -> {
                addView.findViewById<TextInputLayout>(R.id.tilMedicalProblem).hint = "Medications"
                // Only medication rows show the "since" period and unit inputs; the other modes
                // hide them with GONE so they take no space.
                addView.findViewById<LinearLayout>(R.id.llSince).visibility = View.VISIBLE
            }
            "surgical" -> {
                addView.findViewById<TextInputLayout>(R.id.tilMedicalProblem).hint = "Surgeries/Procedures"
                addView.findViewById<LinearLayout>(R.id.llSince).visibility = View.GONE
            }
            "medical" -> {
                addView.findViewById<TextInputLayout>(R.id.tilMedicalProblem).hint = "Medical Problem"
                addView.findViewById<LinearLayout>(R.id.llSince).visibility = View.GONE
            }
        }


        addView.findViewById<TextInputAutoCompleteTextView>(R.id.tetMedicalProblem).addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            // Runs after every edit. Text that exactly matches a known description starts no
            // search, so picking a suggestion does not send a new request, but each other change
            // sends one.
            override fun afterTextChanged(s: Editable) {
                // Set before the search is sent so that the reply attaches its dropdown to this
                // row's field.
                tetUsed = addView.findViewById(R.id.tetMedicalProblem)
                if (!listComplaint.contains(addView.findViewById<TextInputAutoCompleteTextView>(R.id.tetMedicalProblem).text.toString())) {
                    getSearchList(addView.findViewById<TextInputAutoCompleteTextView>(R.id.tetMedicalProblem).text.toString())
                }
            }
        })

        // Opens the unit picker only once the units list has loaded.
        addView.findViewById<TextInputEditText>(R.id.tetSinceUnit).setOnClickListener {
            if (arrayAdapterTimePeriod != null) {
                showUnitSelectionDialog(addView.findViewById(R.id.tetSinceUnit))
            } else {
                Toast.makeText(this, "Units not available", Toast.LENGTH_LONG).show()
            }
        }

        llRoot.addView(addView)
    }

    /**
     * Sends the search to the catalogue for the current mode. An unrecognised mode sends nothing.
     */
    private fun getSearchList(keyword: String) {
        when (from) {
            "surgical" -> getSurgicalHistoryListForSearch(keyword)
            "medical" -> getMedicalHistoryListForSearch(keyword)
            "medication" -> getMedicationHistoryListForSearch(keyword)
        }
    }

    /**
     * Drug search. The reply is handled by processMedicationHistoryListForSearch.
     */
    private fun getMedicationHistoryListForSearch(keyword: String) {
        srLayout.isEnabled = true
        val paramList = ArrayList<ModelQueryParams>()
        paramList.add(ModelQueryParams("AppSession", Global_variable.getAppSessionID()))
        paramList.add(ModelQueryParams("Text4Search", keyword))
        callWebServiceWithPostRequestAndFormParameters(
                "https://203.0.113.10:8989/API/HMSWebService/searchDrugMaster",
                requestCodeMedicationHistoryListForSearch,
                paramList,
                "",
                "",
                srLayout
        )
    }

    private fun init() {
        // All four extras are required, and a missing one throws a NullPointerException here. The
        // companion start method always supplies them.
        from = intent.getStringExtra("from")!!
        patientID = intent.getStringExtra("patientID")!!
        patientVisitID = intent.getStringExtra("patientVisitID")!!
        patientCaseID = intent.getStringExtra("patientCaseID")!!

        when (from) {
            "surgical" -> {
                toolbar.title = "Surgical History"
            }
            "medical" -> {
                toolbar.title = "Medical History"
            }
            "medication" -> {
                toolbar.title = "Medication History"
            }
        }


        setSupportActionBar(toolbar)
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            supportActionBar!!.setDisplayShowHomeEnabled(true)
        }
        toolbar.setNavigationOnClickListener {
            finish()
        }
        // Both requests go out together and their replies can arrive in either order. Rows loaded
        // before the units reply take their unit text from returnCorrespondingStringForUnit, and
        // the picker shows the toast until the units reply arrives.
        fetchMainList()
        getTimePeriodList()
    }

    /**
     * Loads the saved history for the current mode. Its reply creates the first rows.
     */
    private fun fetchMainList() {
        when (from) {
            "medical" -> fetchMedicalHistoryList()
            "surgical" -> fetchSurgicalHistoryList()
            "medication" -> fetchMedicationHistoryList()
        }
    }

    /**
     * The saved entries are selected by patient, case and visit identifiers. The reply is handled
     * by processMedicationHistoryList.
     */
    private fun fetchMedicationHistoryList() {
        srLayout.isEnabled = true
        val paramList = ArrayList<ModelQueryParams>()
        paramList.add(ModelQueryParams("AppSession", Global_variable.getAppSessionID()))
        paramList.add(ModelQueryParams("PatientID", patientID))
        paramList.add(ModelQueryParams("PatientCaseID", patientCaseID))
        paramList.add(ModelQueryParams("PatientVisitID", patientVisitID))
        callWebServiceWithPostRequestAndFormParameters(
                "https://203.0.113.10:8989/API/HMSWebService/getMedicationHistory",
                requestCodeMedicationHistoryList,
                paramList,
                "",
                "",
                srLayout
        )
    }

    private fun fetchMedicalHistoryList() {
        srLayout.isEnabled = true
        val paramList = ArrayList<ModelQueryParams>()
        paramList.add(ModelQueryParams("AppSession", Global_variable.getAppSessionID()))
        paramList.add(ModelQueryParams("PatientID", patientID))
        paramList.add(ModelQueryParams("PatientCaseID", patientCaseID))
        paramList.add(ModelQueryParams("PatientVisitID", patientVisitID))
        callWebServiceWithPostRequestAndFormParameters(
                "https://203.0.113.10:8989/API/HMSWebService/getMedicalHistory",
                requestCodeMedicalHistoryList,
                paramList,
                "",
                "",
                srLayout
        )
    }

    private fun fetchSurgicalHistoryList() {
        srLayout.isEnabled = true
        val paramList = ArrayList<ModelQueryParams>()
        paramList.add(ModelQueryParams("AppSession", Global_variable.getAppSessionID()))
        paramList.add(ModelQueryParams("PatientID", patientID))
        paramList.add(ModelQueryParams("PatientCaseID", patientCaseID))
        paramList.add(ModelQueryParams("PatientVisitID", patientVisitID))
        callWebServiceWithPostRequestAndFormParameters(
                "https://203.0.113.10:8989/API/HMSWebService/getSurgicalHistory",
                requestCodeSurgicalHistoryList,
                paramList,
                "",
                "",
                srLayout
        )
    }

    /**
     * Search against the medical catalogue. Its reply fills the autocomplete for tetUsed.
     */
    private fun getMedicalHistoryListForSearch(keyword: String) {
        srLayout.isEnabled = true

        val paramList = ArrayList<ModelQueryParams>()
        paramList.add(ModelQueryParams("AppSession", Global_variable.getAppSessionID()))
        paramList.add(ModelQueryParams("Text4Search", keyword))

        callWebServiceWithPostRequestAndFormParameters(
                "https://203.0.113.10:8989/API/HMSWebService/searchICDCMMaster",
                requestCodeMedicalHistoryListForSearch,
                paramList,
                "",
                "",
                srLayout
        )
    }

    /**
     * Search against the procedure catalogue. The reply is handled by
     * processSurgicalHistoryListForSearch.
     */
    private fun getSurgicalHistoryListForSearch(keyword: String) {
        srLayout.isEnabled = true

        val paramList = ArrayList<ModelQueryParams>()
        paramList.add(ModelQueryParams("AppSession", Global_variable.getAppSessionID()))
        paramList.add(ModelQueryParams("Text4Search", keyword))

        callWebServiceWithPostRequestAndFormParameters(
                "https://203.0.113.10:8989/API/HMSWebService/searchSNOMEDProcedureMaster",
                requestCodeSurgicalHistoryListForSearch,
                paramList,
                "",
                "",
                srLayout
        )
    }

    override fun webServiceResponse(response: JSONObject?, errorStatus: Boolean, error: String, requestCode: Int) {
        // Every reply stops the refresh indicator and disables the layout, whatever its request
        // code.
        srLayout.isRefreshing = false
        srLayout.isEnabled = false
        // Replies are parsed only when errorStatus is true. Otherwise nothing is added, so a
        // history fetch that returns with errorStatus false leaves llRoot as it was.
        if (errorStatus) {
            when (requestCode) {
                requestCodeMedicalHistoryList -> {
                    processMedicalHistoryList(response)
                }
                requestCodeMedicalHistoryListForSearch -> {
                    processMedicalHistoryListForSearch(response)
                }
                requestCodeSurgicalHistoryListForSearch -> {
                    processSurgicalHistoryListForSearch(response)
                }
                requestCodeMedicationHistoryListForSearch -> {
                    processMedicationHistoryListForSearch(response)
                }
                requestCodeSurgicalHistoryList -> {
                    processSurgicalHistoryList(response)
                }
                requestCodeMedicationHistoryList -> {
                    processMedicationHistoryList(response)
                }
                requestCodeTimePeriodList -> {
                    processTimePeriodList(response)
                }

            }
        }


    }

    /**
     * Builds a fresh adapter from the drug search reply and shows it under tetUsed. Every DrugName
     * goes into the adapter, but the lookup lists only gain drugs whose DrugTID is not yet known.
     * This keeps the six medication lists the same length and aligned. A JSONException, such as a
     * missing key, is printed and the new adapter is not attached.
     */
    private fun processMedicationHistoryListForSearch(responseJSON: JSONObject?) {
        arrayAdapterMedicalHistory = ArrayAdapter(this, R.layout.autocomplete_item)
        try {
            if (responseJSON!!.getString("Status") == "true") {
                // "Data" is read as text and parsed again, so it may arrive either as an array or
                // as a string holding one.
                val jsonData = JSONArray(responseJSON.getString("Data"))
                Global_variable.PrintData("json data :::::::::: $jsonData")

                if (jsonData.length() > 0) {
                    for (i in 0 until jsonData.length()) {
                        val childJSon = jsonData.getJSONObject(i)


                        arrayAdapterMedicalHistory!!.add(childJSon.getString("DrugName"))

                        if (!listComplaintID.contains(childJSon.getString("DrugTID"))) {
                            listComplaint.add(childJSon.getString("DrugName"))
                            listComplaintID.add(childJSon.getString("DrugTID"))
                            listBrandName.add(childJSon.getString("BrandName"))
                            listDrugRoute.add(childJSon.getString("DrugRoute"))
                            listDoseForm.add(childJSon.getString("DrugForm"))
                            listDrugStrength.add(childJSon.getString("DrugStrength"))
                        }
                    }

                }

                // Picking an item writes its name into the field, which fires the row's watcher. A
                // name already in listComplaint then starts no further search.
                tetUsed!!.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
                    tetUsed!!.setText(arrayAdapterMedicalHistory!!.getItem(position))
                }
                if (tetUsed != null) {
                    // Threshold 1 lets the dropdown show after a single typed character.
                    tetUsed!!.threshold = 1
                    tetUsed!!.setAdapter(arrayAdapterMedicalHistory)
                    tetUsed!!.showDropDown()
                }
            }

        } catch (e: JSONException) {
            e.printStackTrace()
        }


    }

    /**
     * Same flow as the drug search, for procedures. Lookup entries are deduplicated by
     * SNOMEDConceptCode, and only the code and description lists grow.
     */
    private fun processSurgicalHistoryListForSearch(responseJSON: JSONObject?) {
        arrayAdapterMedicalHistory = ArrayAdapter(this, R.layout.autocomplete_item)
        try {
            if (responseJSON!!.getString("Status") == "true") {
                val jsonData = JSONArray(responseJSON.getString("Data"))
                Global_variable.PrintData("json data :::::::::: $jsonData")

                if (jsonData.length() > 0) {
                    for (i in 0 until jsonData.length()) {
                        val childJSon = jsonData.getJSONObject(i)


                        arrayAdapterMedicalHistory!!.add(childJSon.getString("ProcedureDescription"))

                        if (!listComplaintID.contains(childJSon.getString("SNOMEDConceptCode"))) {
                            listComplaintID.add(childJSon.getString("SNOMEDConceptCode"))
                            listComplaint.add(childJSon.getString("ProcedureDescription"))
                        }
                    }

                }

                tetUsed!!.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
                    tetUsed!!.setText(arrayAdapterMedicalHistory!!.getItem(position))
                }
                if (tetUsed != null) {
                    tetUsed!!.threshold = 1
                    tetUsed!!.setAdapter(arrayAdapterMedicalHistory)
                    tetUsed!!.showDropDown()
                }
            }

        } catch (e: JSONException) {
            e.printStackTrace()
        }


    }

    /**
     * A reply with Status "true" and a non-empty Data array rebuilds the rows from the saved
     * entries. Any other reply falls back to three blank rows.
     */
    private fun processMedicationHistoryList(response: JSONObject?) {
        if (response!!.getString("Status") == "true") {
            val jsonArrayData = response.getJSONArray("Data")
            if (jsonArrayData.length() > 0) {
                addViewsByArrayMedication(jsonArrayData)
            } else addDefaultViews()
        } else addDefaultViews()

    }

    /**
     * Keeps only entries whose isActive is "true" in any case or "1", and whose DrugDescription is
     * not blank; an isActive of "0" is skipped. If none qualify, blank rows are added instead. The
     * add button is then wired to append blank rows.
     */
    private fun addViewsByArrayMedication(jsonArrayData: JSONArray) {
        for (i in 0 until jsonArrayData.length()) {
            val jo = jsonArrayData.getJSONObject(i)
            if (((jo.getString("isActive")).equals("true", ignoreCase = true) || (jo.getString("isActive")).equals("1", ignoreCase = true)) && jo.optString("DrugDescription") != "") {
                addViewWithObjectMedication(jo)
            }
        }
        if (llRoot.childCount == 0) {
            addDefaultViews()
        }
        fabAdd.setOnClickListener {
            addBlankView()
        }
    }

    /**
     * Builds a row pre-filled from one saved medication entry. The fields are filled before the
     * text watcher is attached, so loading a row sends no search.
     */
    private fun addViewWithObjectMedication(jo: JSONObject) {
        val layoutInflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val addView = layoutInflater.inflate(R.layout.custom_view_opd_medical_surgical_history, null)

        // Registers the drug under its DrugTID in all six lookup lists, so submit can map the row
        // text back to its code and details. Saved entries supply DoseForm here, whereas search
        // replies supply DrugForm.
        if (!listComplaintID.contains(jo.getString("DrugTID"))) {
            listComplaint.add(jo.getString("DrugDescription"))
            listComplaintID.add(jo.getString("DrugTID"))
            listBrandName.add(jo.getString("BrandName"))
            listDrugRoute.add(jo.getString("DrugRoute"))
            listDoseForm.add(jo.getString("DoseForm"))
            listDrugStrength.add(jo.getString("DrugStrength"))
        }
        addView.findViewById<TextInputEditText>(R.id.tetSince).setText(jo.optString("SincePeriod"))
        // The saved unit arrives as a letter code and is shown as its description. Example: "W"
        // becomes "Week".
        val unitString = returnCorrespondingStringForUnit(jo.optString("SincePeriodUnit"))
        addView.findViewById<TextInputEditText>(R.id.tetSinceUnit).setText(unitString)
        addView.findViewById<TextInputAutoCompleteTextView>(R.id.tetMedicalProblem).setText(jo.optString("DrugDescription"))
        addView.findViewById<TextInputEditText>(R.id.tetNote).setText(jo.optString("MedicalNote"))
        // Packs the saved id and modification stamp into the hidden tvInfo, which the submit
        // builders split on ":-". Example: HistoryID 57 gives "57:-" followed by the stamp.
        addView.findViewById<TextView>(R.id.tvInfo).text = "${jo.optString("HistoryID")}:-${jo.getString("LastModifiedOn")}"

        addView.findViewById<TextInputEditText>(R.id.tetSinceUnit).setOnClickListener {
            if (arrayAdapterTimePeriod != null) {
                showUnitSelectionDialog(addView.findViewById(R.id.tetSinceUnit))
            } else {
                Toast.makeText(this, "Units not available", Toast.LENGTH_LONG).show()
            }
        }

        addView.findViewById<ImageView>(R.id.ivRemove).setOnClickListener {
            if (llRoot.childCount > 1) {
                llRoot.removeView(addView)
            } else {
                Toast.makeText(this, "You need to submit at least one $from history", Toast.LENGTH_LONG).show()
            }
        }


        // Although this builder is reached only in medication mode, the same three-way setup is
        // applied to every row; llSince is visible only for medication.
        when (from) {
            "medication" -> {
                addView.findViewById<TextInputLayout>(R.id.tilMedicalProblem).hint = "Medications"
                addView.findViewById<LinearLayout>(R.id.llSince).visibility = View.VISIBLE
            }
            "surgical" -> {
                addView.findViewById<TextInputLayout>(R.id.tilMedicalProblem).hint = "Surgeries/Procedures"
                addView.findViewById<LinearLayout>(R.id.llSince).visibility = View.GONE
            }
            "medical" -> {
                addView.findViewById<TextInputLayout>(R.id.tilMedicalProblem).hint = "Medical Problem"
                addView.findViewById<LinearLayout>(R.id.llSince).visibility = View.GONE
            }
        }
        addView.findViewById<TextInputAutoCompleteTextView>(R.id.tetMedicalProblem).addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable) {
                tetUsed = addView.findViewById(R.id.tetMedicalProblem)
                if (!listComplaint.contains(addView.findViewById<TextInputAutoCompleteTextView>(R.id.tetMedicalProblem).text.toString())) {
                    getSearchList(addView.findViewById<TextInputAutoCompleteTextView>(R.id.tetMedicalProblem).text.toString())
                }
            }
        })

        llRoot.addView(addView)


    }

    /**
     * Fixed map from a saved unit letter to its description, with "" for any other input. These
     * descriptions must equal the SincePeriodUnitDesc values in the units reply, or submit cannot
     * map them back to a code.
     */
    private fun returnCorrespondingStringForUnit(sinceUnitID: String?): String {
        return when (sinceUnitID) {
            "D" -> "Day"
            "H" -> "Hour"
            "M" -> "Month"
            "W" -> "Week"
            "T" -> "Today"
            "Y" -> "Year"
            else -> ""
        }
    }


    /**
     * Replaces the unit lists and the adapter on a successful reply. Entries with a blank
     * description are skipped in all three together, so adapter positions and list indexes match
     * one to one. A reply whose Status is not "true" leaves the previous values, which start as
     * null for the adapter.
     */
    private fun processTimePeriodList(response: JSONObject?) {
        if (response!!.getString("Status") == "true") {
            listTimePeriod = MyCustomStringArrayList()
            listTimePeriodID = MyCustomStringArrayList()
            arrayAdapterTimePeriod = ArrayAdapter(this, android.R.layout.simple_list_item_1)
            val dataJSONArray = response.getJSONArray("Data")
            if (dataJSONArray.length() > 0) {
                for (i in 0 until dataJSONArray.length()) {
                    val jObject = dataJSONArray.getJSONObject(i)
                    if (jObject.getString("SincePeriodUnitDesc") != "") {
                        arrayAdapterTimePeriod!!.add(jObject.getString("SincePeriodUnitDesc"))
                        listTimePeriod.add(jObject.getString("SincePeriodUnitDesc"))
                        listTimePeriodID.add(jObject.getString("SincePeriodUnit"))
                    }
                }
            }

        }
    }

    /**
     * Shows the loaded units in a dialog under a centred title in the accent colour. A tap writes
     * the chosen description into the given field, and submit later maps it back to a code through
     * listTimePeriod. Callers check arrayAdapterTimePeriod for null before calling.
     */
    private fun showUnitSelectionDialog(tet: TextInputEditText) {
        val alertDialogBuilder = AlertDialog.Builder(this)
        val tvTitle = TextView(this)
        tvTitle.text = "Select Unit"
        tvTitle.setBackgroundColor(Global_variable.fetchAccentColor(this))
        tvTitle.setPadding(20, 30, 20, 30)
        tvTitle.gravity = Gravity.CENTER
        tvTitle.setTextColor(Color.WHITE)
        tvTitle.textSize = 15f
        alertDialogBuilder.setCustomTitle(tvTitle)
        alertDialogBuilder.setNegativeButton("cancel") { dialog, _ -> dialog.dismiss() }
        alertDialogBuilder.setAdapter(arrayAdapterTimePeriod) { dialog, position ->
            tet.setText(arrayAdapterTimePeriod!!.getItem(position))
            dialog.dismiss()
        }

        alertDialogBuilder.show()
    }

    /**
     * Same rules as the medication version: a successful, non-empty reply rebuilds the rows, and
     * anything else gives three blank rows.
     */
    private fun processSurgicalHistoryList(response: JSONObject?) {
        if (response!!.getString("Status") == "true") {
            val jsonArrayData = response.getJSONArray("Data")
            if (jsonArrayData.length() > 0) {
                addViewsByArraySurgical(jsonArrayData)
            } else addDefaultViews()
        } else addDefaultViews()
    }

    /**
     * Keeps entries that are active ("true" in any case, or "1") and have a non-blank
     * ProcedureDescription. It falls back to blank rows when none qualify.
     */
    private fun addViewsByArraySurgical(jsonArrayData: JSONArray) {
        for (i in 0 until jsonArrayData.length()) {
            val jo = jsonArrayData.getJSONObject(i)
            if (((jo.getString("isActive")).equals("true", ignoreCase = true) || (jo.getString("isActive")).equals("1", ignoreCase = true)) && jo.optString("ProcedureDescription") != "") {
                addViewWithObjectSurgical(jo)
            }
        }
        if (llRoot.childCount == 0) {
            addDefaultViews()
        }
        fabAdd.setOnClickListener {
            addBlankView()
        }
    }

    /**
     * Builds a row pre-filled from one saved procedure. The lookup lists are deduplicated by
     * description here, not by code, so the first code seen for a description is the one submit
     * sends. The watcher is attached after filling, so loading starts no search.
     */
    private fun addViewWithObjectSurgical(jo: JSONObject) {
        val layoutInflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val addView = layoutInflater.inflate(R.layout.custom_view_opd_medical_surgical_history, null)

        if (!listComplaint.contains(jo.getString("ProcedureDescription"))) {
            listComplaint.add(jo.getString("ProcedureDescription"))
            listComplaintID.add(jo.getString("SNOMEDConceptCode"))
        }
        addView.findViewById<TextInputAutoCompleteTextView>(R.id.tetMedicalProblem).setText(jo.optString("ProcedureDescription"))
        addView.findViewById<TextInputEditText>(R.id.tetNote).setText(jo.optString("MedicalNote"))
        addView.findViewById<TextView>(R.id.tvInfo).text = "${jo.optString("HistoryID")}:-${jo.getString("LastModifiedOn")}"

        addView.findViewById<ImageView>(R.id.ivRemove).setOnClickListener {
            if (llRoot.childCount > 1) {
                llRoot.removeView(addView)
            } else {
                Toast.makeText(this, "You need to submit at least one $from history", Toast.LENGTH_LONG).show()
            }
        }


        when (from) {
            "medication" -> {
                addView.findViewById<TextInputLayout>(R.id.tilMedicalProblem).hint = "Medications"
                addView.findViewById<LinearLayout>(R.id.llSince).visibility = View.VISIBLE
            }
            "surgical" -> {
                addView.findViewById<TextInputLayout>(R.id.tilMedicalProblem).hint = "Surgeries/Procedures"
                addView.findViewById<LinearLayout>(R.id.llSince).visibility = View.GONE
            }
            "medical" -> {
                addView.findViewById<TextInputLayout>(R.id.tilMedicalProblem).hint = "Medical Problem"
                addView.findViewById<LinearLayout>(R.id.llSince).visibility = View.GONE
            }
        }
        addView.findViewById<TextInputAutoCompleteTextView>(R.id.tetMedicalProblem).addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable) {
                tetUsed = addView.findViewById(R.id.tetMedicalProblem)
                if (!listComplaint.contains(addView.findViewById<TextInputAutoCompleteTextView>(R.id.tetMedicalProblem).text.toString())) {
                    getSearchList(addView.findViewById<TextInputAutoCompleteTextView>(R.id.tetMedicalProblem).text.toString())
                }
            }
        })

        llRoot.addView(addView)


    }

    /**
     * Same rules as the other list handlers: a successful, non-empty reply rebuilds the rows, and
     * anything else gives three blank rows.
     */
    private fun processMedicalHistoryList(response: JSONObject?) {
        if (response!!.getString("Status") == "true") {
            val jsonArrayData = response.getJSONArray("Data")
            if (jsonArrayData.length() > 0) {
                addViewsByArray(jsonArrayData)
            } else addDefaultViews()
        } else addDefaultViews()
    }

    /**
     * Keeps entries that are active ("true" in any case, or "1") and have a non-blank
     * ICDDescription. It adds blank rows when none qualify.
     */
    private fun addViewsByArray(jsonArrayData: JSONArray) {
        for (i in 0 until jsonArrayData.length()) {
            val jo = jsonArrayData.getJSONObject(i)
            if (((jo.getString("isActive")).equals("true", ignoreCase = true) || (jo.getString("isActive")).equals("1", ignoreCase = true)) && jo.optString("ICDDescription") != "") {
                addViewWithObject(jo)
            }
        }
        if (llRoot.childCount == 0) {
            addDefaultViews()
        }
        fabAdd.setOnClickListener {
            addBlankView()
        }
    }

    /**
     * Builds a row pre-filled from one saved medical entry. The lookup lists are deduplicated by
     * description, so the first ICDCMCode seen for a description is the one submit uses. Filling
     * happens before the watcher is attached.
     */
    private fun addViewWithObject(jo: JSONObject) {
        val layoutInflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val addView = layoutInflater.inflate(R.layout.custom_view_opd_medical_surgical_history, null)

        if (!listComplaint.contains(jo.getString("ICDDescription"))) {
            listComplaint.add(jo.getString("ICDDescription"))
            listComplaintID.add(jo.getString("ICDCMCode"))
        }
        addView.findViewById<TextInputAutoCompleteTextView>(R.id.tetMedicalProblem).setText(jo.optString("ICDDescription"))
        addView.findViewById<TextInputEditText>(R.id.tetNote).setText(jo.optString("MedicalNote"))
        addView.findViewById<TextView>(R.id.tvInfo).text = "${jo.optString("HistoryID")}:-${jo.getString("LastModifiedOn")}"

        addView.findViewById<ImageView>(R.id.ivRemove).setOnClickListener {
            if (llRoot.childCount > 1) {
                llRoot.removeView(addView)
            } else {
                Toast.makeText(this, "You need to submit at least one $from history", Toast.LENGTH_LONG).show()
            }
        }


        when (from) {
            "medication" -> {
                addView.findViewById<TextInputLayout>(R.id.tilMedicalProblem).hint = "Medications"
                addView.findViewById<LinearLayout>(R.id.llSince).visibility = View.VISIBLE
            }
            "surgical" -> {
                addView.findViewById<TextInputLayout>(R.id.tilMedicalProblem).hint = "Surgeries/Procedures"
                addView.findViewById<LinearLayout>(R.id.llSince).visibility = View.GONE
            }
            "medical" -> {
                addView.findViewById<TextInputLayout>(R.id.tilMedicalProblem).hint = "Medical Problem"
                addView.findViewById<LinearLayout>(R.id.llSince).visibility = View.GONE
            }
        }
        addView.findViewById<TextInputAutoCompleteTextView>(R.id.tetMedicalProblem).addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable) {
                tetUsed = addView.findViewById(R.id.tetMedicalProblem)
                if (!listComplaint.contains(addView.findViewById<TextInputAutoCompleteTextView>(R.id.tetMedicalProblem).text.toString())) {
                    getSearchList(addView.findViewById<TextInputAutoCompleteTextView>(R.id.tetMedicalProblem).text.toString())
                }
            }
        })

        llRoot.addView(addView)


    }

    /**
     * Same flow as the drug search, for medical problems. Lookup entries are deduplicated by
     * ICDCMCode, and only the code and description lists grow.
     */
    private fun processMedicalHistoryListForSearch(responseJSON: JSONObject?) {
        arrayAdapterMedicalHistory = ArrayAdapter(this, R.layout.autocomplete_item)
        try {
            if (responseJSON!!.getString("Status") == "true") {
                val jsonData = JSONArray(responseJSON.getString("Data"))
                Global_variable.PrintData("json data :::::::::: $jsonData")

                if (jsonData.length() > 0) {
                    for (i in 0 until jsonData.length()) {
                        val childJSon = jsonData.getJSONObject(i)


                        arrayAdapterMedicalHistory!!.add(childJSon.getString("ICDDescription"))

                        if (!listComplaintID.contains(childJSon.getString("ICDCMCode"))) {
                            listComplaintID.add(childJSon.getString("ICDCMCode"))
                            listComplaint.add(childJSon.getString("ICDDescription"))
                        }
                    }

                }

                tetUsed!!.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
                    tetUsed!!.setText(arrayAdapterMedicalHistory!!.getItem(position))
                }
                if (tetUsed != null) {
                    tetUsed!!.threshold = 1
                    tetUsed!!.setAdapter(arrayAdapterMedicalHistory)
                    tetUsed!!.showDropDown()
                }
            }

        } catch (e: JSONException) {
            e.printStackTrace()
        }


    }

    /**
     * Closes the screen, whatever the request code.
     */
    override fun onClickSuccessDialog(requestCode: Int) {
        finish()
    }

    companion object {
        /**
         * Builds the intent with the four extras that init requires, then starts this activity
         * from the given context.
         */
        fun start(context: Context, from: String, patientID: String, patientVisitID: String, patientCaseID: String) {
            val starter = Intent(context, ActivityOPDMedicalSurgicalHistory::class.java)
            starter.putExtra("from", from)
            starter.putExtra("patientID", patientID)
            starter.putExtra("patientVisitID", patientVisitID)
            starter.putExtra("patientCaseID", patientCaseID)
            context.startActivity(starter)
        }
    }

    /**
     * Takes no action, whatever the request code.
     */
    override fun onClickErrorDialog(requestCode: Int) {
    }

    /**
     * Takes no action, whatever the request code.
     */
    override fun onNoInternet(requestCode: Int) {
    }
}
