/*
 * Shows a patient's family medical history as a vertical list of editable rows, each holding a
 * medical problem, a note, a hidden history ID and seven relative checkboxes. On start it reads
 * the patient, visit and case IDs from the intent and requests the saved history; the response
 * either fills one row per entry or adds three blank rows. Typing an unknown problem sends a
 * search request, and the results feed an autocomplete dropdown on the field edited last while
 * growing two parallel lists that map descriptions to ICD codes. Submit checks rows top to bottom,
 * turns them into a JSON array and posts it with the IDs; webServiceResponse picks the handler by
 * request code.
 */
package com.hms.hmspatient.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.ImageView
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

import java.util.ArrayList

import kotlinx.android.synthetic.main.activity_opd_complaint.*

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class ActivityOPDFamilyMedicalHistory : BaseActivity() {


    /**
     * Rebuilt on each search response; holds every description returned, including ones already in
     * listComplaint.
     */
    var arrayAdapterMedicalHistory: ArrayAdapter<String>? = null

    /**
     * Field most recently edited in any row; search results are shown on this field, so a response
     * arriving after the user moved to another row opens its dropdown there.
     */
    var tetUsed: TextInputAutoCompleteTextView? = null
    var patientID = ""
    var patientVisitID = ""
    var patientCaseID = ""

    /**
     * These codes go out with each request and are compared in webServiceResponse to pick the
     * handler; the submit code has no branch there.
     */
    private val requestCodeFetchFamilyMedicalHistory = 10
    private val requestCodeFamilyMedicalHistoryListForSearch = 20
    private val requestCodeSubmitFamilyMedicalHistory = 30

    /**
     * listComplaint and listComplaintID are parallel: the description at index n belongs to the
     * ICD code at index n, e.g. if "Asthma" sits at index 3, its code is listComplaintID[3].
     * Entries are only appended together, never removed, so indexes stay aligned.
     */
    var listComplaint: MyCustomStringArrayList = MyCustomStringArrayList();
    var listComplaintID: MyCustomStringArrayList = MyCustomStringArrayList();
    /**
     * Reset at each submit so an earlier attempt leaves no rows behind.
     */
    var jArraySubmit: JSONArray = JSONArray()

    companion object {
        // Puts the three IDs as string extras under the keys init reads back; init asserts each is
        // non-null, so starting this activity without all three throws.
        fun start(context: Context, patientID: String, patientVisitID: String, patientCaseID: String) {
            val intent = Intent(context, ActivityOPDFamilyMedicalHistory::class.java)
            intent.putExtra("patientID", patientID)
            intent.putExtra("patientVisitID", patientVisitID)
            intent.putExtra("patientCaseID", patientCaseID)

            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_opd_complaint)
        // Rows are not added here; they appear when the fetch started by init returns.
        init()

        /**
         * Data submit button
         */
        btnSubmitComplaint.setOnClickListener(View.OnClickListener {
            arrayForFamilyMedicalHistory()


        });
    }


    /**
     * Add all fields to an array
     */
    private fun arrayForFamilyMedicalHistory() {
        jArraySubmit = JSONArray()
        // Rows are read in screen order; the request is sent only from inside the loop when the
        // last row passes, so the array holds one item per row when it is sent.
        for (i in 0 until llRoot.childCount) {
            val view: View = llRoot.getChildAt(i)
            // Stops at the first row with a blank problem after marking its error; since the
            // submit call sits at the last index, nothing is sent when any row is blank.
            if (isEmpty(view))
                break

            // Looks up the typed text among known descriptions by exact match; text typed without
            // picking a search result gives -1, and the item then has no ICDCMCode key.
            val index = listComplaint.indexOf(view.findViewById<TextInputAutoCompleteTextView>(R.id.tetMedicalProblem).text.toString())
            val item = JSONObject()


            /**
             * History ID
             */

            if (view.findViewById<TextView>(R.id.tvInfo).text.toString() != "") {
                // A row loaded from the server carries its HistoryID in tvInfo; blank rows send
                // "0" instead.
                item.put("HistoryID", view.findViewById<TextView>(R.id.tvInfo).text.toString().trim())
            } else {
                item.put("HistoryID", "0")
            }

            if (index != -1) {
                item.put("ICDCMCode", listComplaintID[index])
            }

            item.put("ICDDescription", view.findViewById<TextInputAutoCompleteTextView>(R.id.tetMedicalProblem).text.toString())
            item.put("HistoryNote", view.findViewById<TextInputEditText>(R.id.tetNote).text.toString())


            // Checkbox states are sent as the strings "true" or "false", while addViewWithObject
            // also accepts "1" and any casing of "True" when reading.
            item.put("hasFather", if (view.findViewById<CheckBox>(R.id.cbFather).isChecked) "true" else "false")
            item.put("hasMother", if (view.findViewById<CheckBox>(R.id.cbMother).isChecked) "true" else "false")
            item.put("hasSibling", if (view.findViewById<CheckBox>(R.id.cbSibling).isChecked) "true" else "false")
            item.put("hasGrandParent", if (view.findViewById<CheckBox>(R.id.cbGrandParent).isChecked) "true" else "false")
            item.put("hasSpouse", if (view.findViewById<CheckBox>(R.id.cbSpouse).isChecked) "true" else "false")
            item.put("hasChild", if (view.findViewById<CheckBox>(R.id.cbChild).isChecked) "true" else "false")
            item.put("hasOther", if (view.findViewById<CheckBox>(R.id.cbOther).isChecked) "true" else "false")


            jArraySubmit.put(item)
            // Example: with three rows, i reaches 2 only after rows 0 and 1 passed the blank
            // check, so submit fires once with three items.
            if (i == llRoot.childCount - 1) {
                submitFamilyMedicalHistory()
            }

        }


    }

    /**
     * Submit Family Medical API calling
     */
    private fun submitFamilyMedicalHistory() {
        // Form parameters for the submit call; all rows go in one field as the JSON array's text.
        val list = ArrayList<ModelQueryParams>()
        list.add(ModelQueryParams("AppSession", Global_variable.getAppSessionID()))
        list.add(ModelQueryParams("PatientID", patientID))
        list.add(ModelQueryParams("PatientCaseID", patientCaseID))
        list.add(ModelQueryParams("PatientVisitID", patientVisitID))
        list.add(ModelQueryParams("jsonarray", jArraySubmit.toString()))
        // Passes a progress message and no refresh layout, unlike the fetch and search calls.
        callWebServiceWithPostRequestAndFormParameters("https://203.0.113.10:8989/API/HMSWebService/submitFamilyMedicalHistory", requestCodeSubmitFamilyMedicalHistory, list, "", "Submitting Family Medical History", null)

    }

    /**
     * Check for an empty medical problem and set an error.
     */
    private fun isEmpty(view: View): Boolean {
        // Clears the error left by a previous submit before checking again.
        view.findViewById<TextInputLayout>(R.id.tilMedicalProblem).isErrorEnabled = false
        // Attaches the error-clearing watcher on the first check of this row; later calls return
        // early.
        textChangeListenerForRemoveError(view.findViewById<TextInputAutoCompleteTextView>(R.id.tetMedicalProblem), view.findViewById<TextInputLayout>(R.id.tilMedicalProblem))
        // Whitespace-only text counts as empty, e.g. "  " trims to "" and fails the check.
        if ((view.findViewById<TextInputAutoCompleteTextView>(R.id.tetMedicalProblem)?.text)?.trim()!!.isEmpty()) {
            view.findViewById<TextInputLayout>(R.id.tilMedicalProblem).isErrorEnabled = true
            view.findViewById<TextInputLayout>(R.id.tilMedicalProblem).error = "Please type valid family medical history"
            requestFocus(view.findViewById<TextInputAutoCompleteTextView>(R.id.tetMedicalProblem))
            return true;
        }

        return false
    }

    /**
     * Making the view focusable in touch mode lets requestFocus move focus there even while the
     * user is touching the screen.
     */
    private fun requestFocus(view: View?) {
        if (view != null) {
            view.isFocusableInTouchMode = true
            view.requestFocus()
        }
    }

    /**
     * Uses the layout's id as a tag key on the field to remember that the watcher is attached, so
     * repeated submits don't stack watchers on the same field.
     */
    private fun textChangeListenerForRemoveError(tet: TextInputAutoCompleteTextView?, til: TextInputLayout?) {
        tet?.let { editTextType ->
            til?.let { textInputLayout ->
                if (editTextType.getTag(textInputLayout.id) != null) return // attached at an earlier submit
                editTextType.setTag(textInputLayout.id, textInputLayout)
                editTextType.addTextChangedListener(object : TextWatcher {
                    override fun afterTextChanged(editable: Editable?) {
                        // Any non-empty text hides the error; clearing the field shows it again.
                        textInputLayout.isErrorEnabled = editable.toString().equals("")
                        textInputLayout.error = textInputLayout.error
                    }

                    override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}

                    override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}


                })
            }
        }


    }

    /**
     * Wraps the base context so views inflated by this activity pass through ViewPump's
     * interceptors.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
    }

    /**
     * Default set three family Medical History View
     */
    private fun addDefaultViews() {
        // Three blank rows, for indexes 0, 1 and 2.
        for (i in 0..2) {
            addBlankView()
        }
        /*
           Add a blank view when click on This button
         */
        fabAdd.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                addBlankView()
            }
        })
    }

    /**
     * Fetch Family  Medical History for all by patient by API call
     */

    private fun fetchFamilyMedicalHistoryList() {
        // Enables the swipe layout so it can show progress; webServiceResponse disables it again.
        srLayout.isEnabled = true
        val list = ArrayList<ModelQueryParams>()
        list.add(ModelQueryParams("AppSession", Global_variable.getAppSessionID()))
        list.add(ModelQueryParams("PatientID", patientID))
        list.add(ModelQueryParams("PatientCaseID", patientCaseID))
        list.add(ModelQueryParams("PatientVisitID", patientVisitID))
        callWebServiceWithPostRequestAndFormParameters("https://203.0.113.10:8989/API/HMSWebService/getFamilyMedicalHistory", requestCodeFetchFamilyMedicalHistory, list, "", "", srLayout)

    }

    /**
     * Called from the row text watchers on every change whose text is not a known description, so
     * each keystroke can send a request.
     */
    private fun getFamilyMedicalHistoryListForSearch(keyword: String) {
        srLayout.isEnabled = true
        val list = ArrayList<ModelQueryParams>()
        list.add(ModelQueryParams("AppSession", Global_variable.getAppSessionID()))
        list.add(ModelQueryParams("Text4Search", keyword))
        callWebServiceWithPostRequestAndFormParameters("https://203.0.113.10:8989/API/HMSWebService/searchICDCMMaster", requestCodeFamilyMedicalHistoryListForSearch, list, "", "", srLayout)

    }

    /**
     * Family Medical History Add view by pressing on add button
     */

    private fun addBlankView() {
        // Inflated with no parent, so the row gets its layout parameters only when llRoot.addView
        // adds it.
        val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val addView = inflater.inflate(R.layout.custom_view_opd_family_medical_history, null)
        /*
               Remove the added view when click on This button
             */
        addView.findViewById<ImageView>(R.id.ivRemove).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Keeps at least one row: with one row left, removing is refused with a toast.
                if (llRoot.childCount > 1) {
                    llRoot.removeView(addView)
                } else {
                    Toast.makeText(this@ActivityOPDFamilyMedicalHistory, "You need to submit at least one Family Medical History", Toast.LENGTH_LONG).show()

                }
            }


        })
        /**
         * Family Medical History entry in Edittext
         * Search the ICD list when the typed text is not a known entry
         */

        addView.findViewById<TextInputAutoCompleteTextView>(R.id.tetMedicalProblem).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) {
                // Records this row's field so the search response shows its dropdown here.
                tetUsed = addView.findViewById<TextInputAutoCompleteTextView>(R.id.tetMedicalProblem)
                // Skips the search once the text exactly matches a known description, e.g. after
                // choosing a dropdown entry.
                if (!listComplaint.contains(addView.findViewById<TextInputAutoCompleteTextView>(R.id.tetMedicalProblem).text.toString())) {
                    getFamilyMedicalHistoryListForSearch(addView.findViewById<TextInputAutoCompleteTextView>(R.id.tetMedicalProblem).text.toString())
                }
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

            }
        })
        // Appended after all listeners are set, so the new row is at the bottom.
        llRoot.addView(addView)
    }

    /**
     * Initialize all views
     */
    private fun init() {
        toolbar.title = "Family Medical History"
        setSupportActionBar(toolbar)
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            supportActionBar!!.setDisplayShowHomeEnabled(true)
        }
        toolbar.setNavigationOnClickListener(View.OnClickListener {
            finish()
        })



        // Throws if an extra is missing; start always supplies all three.
        patientID = intent.getStringExtra("patientID")!!
        patientVisitID = intent.getStringExtra("patientVisitID")!!
        patientCaseID = intent.getStringExtra("patientCaseID")!!



        // Rows are built in the response handler, so llRoot stays empty until this request
        // returns.
        fetchFamilyMedicalHistoryList()



    }

    /**
     * Get all response from API
     */
    override fun webServiceResponse(response: JSONObject?, errorStatus: Boolean, error: String, requestCode: Int) {
        // Stops the refresh indicator for every response, whatever its request code.
        srLayout.isRefreshing = false
        srLayout.isEnabled = false
        // Handles responses only when errorStatus is true; other values leave the screen unchanged
        // here.
        if (errorStatus) {
            if (requestCode == requestCodeFetchFamilyMedicalHistory) {
                processAllFamilyMedicalHistoryList(response!!)
            } else if (requestCode == requestCodeFamilyMedicalHistoryListForSearch) {
                processFamilyMedicalHistoryListForSearch(response!!)

            }
        }

    }

    /**
     * Get all data from the autocompletetextview
     * @return show autocomplete search list
     */
    private fun processFamilyMedicalHistoryListForSearch(responseJSON: JSONObject) {
        // New adapter each time, so the dropdown shows only the latest results.
        arrayAdapterMedicalHistory = ArrayAdapter<String>(this, R.layout.autocomplete_item)
        try {
            if (responseJSON.getString("Status") == "true") {
                // Data is read as a string and parsed into an array; a parse failure ends in the
                // catch below and the field keeps its previous adapter.
                val arrayData = JSONArray(responseJSON.getString("Data"))
                Global_variable.PrintData("json data :::::::::: $arrayData")
                if (arrayData.length() > 0) {
                    for (i in 0 until arrayData.length()) {
                        val jsonObject = arrayData.getJSONObject(i)
                        arrayAdapterMedicalHistory!!.add(jsonObject.getString("ICDDescription"))
                        // Deduplicates by ICD code, while addViewWithObject deduplicates by
                        // description; either way both lists gain one entry together.
                        if (!listComplaintID.contains(jsonObject.getString("ICDCMCode"))) {
                            listComplaintID.add(jsonObject.getString("ICDCMCode"))
                            listComplaint.add(jsonObject.getString("ICDDescription"))

                        }
                    }
                }
                if (tetUsed != null) {
                    // Threshold 1 lets the dropdown filter from the first character; showDropDown
                    // opens it right away.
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
     * Get All family Medical History Data
     * @param response API response data
     */
    private fun processAllFamilyMedicalHistoryList(response: JSONObject) {
        // A Status other than "true" or an empty Data array both give three blank rows.
        if (response.getString("Status") == "true") {
            val listData = response.getJSONArray("Data")
            if (listData.length() > 0) {
                addViewsByArray(listData)
            } else {
                addDefaultViews()
            }
        } else {
            addDefaultViews()
        }
    }

    /**
     * Add a view for each family medical history entry whose ICDCMCode is not "0"
     * @param jsonArrayData family medical history list
     */
    private fun addViewsByArray(jsonArrayData: JSONArray) {
        for (j in 0 until jsonArrayData.length()) {
            val jo = jsonArrayData.getJSONObject(j)
            // Entries whose ICDCMCode is "0" get no row; if every entry is like that, llRoot stays
            // empty.
            if (jo.optString("ICDCMCode")!="0"){
                addViewWithObject(jo)
            }
        }

        /*
        Add a blank view when click on This button
        */
        fabAdd.setOnClickListener(object : View.OnClickListener {
            // Same add action that addDefaultViews sets on the other path.
            override fun onClick(view: View) {
                addBlankView()
            }
        })
    }

    /**
     * Fill a view with one family medical history entry like as HistoryID, ICDDescription, HistoryNote etc.
     * @param jo family medical history entry
     */
    private fun addViewWithObject(jo: JSONObject) {
        val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val addView = inflater.inflate(R.layout.custom_view_opd_family_medical_history, null)
        // Seeds the lookup lists with the loaded entry so submit can find its code and its watcher
        // doesn't search for it.
        if (!listComplaint.contains(jo.getString("ICDDescription"))) {
            listComplaint.add(jo.getString("ICDDescription"))
            listComplaintID.add(jo.getString("ICDCMCode"))
        }
        // setText runs before the text watcher is attached below, so filling the row does not send
        // a search request.
        addView.findViewById<TextInputAutoCompleteTextView>(R.id.tetMedicalProblem).setText(jo.optString("ICDDescription"))
        addView.findViewById<TextInputEditText>(R.id.tetNote).setText(jo.optString("HistoryNote"))

        // Keeps the server's HistoryID in the row so submit sends it back.
        addView.findViewById<TextView>(R.id.tvInfo).text = jo.optString("HistoryID")

        /**
         * "True" (any case) or 1 means checked
         */
        addView.findViewById<CheckBox>(R.id.cbFather).isChecked = jo.optString("hasFather").equals("True", true) || jo.optString("hasFather") == "1"
        addView.findViewById<CheckBox>(R.id.cbMother).isChecked = jo.optString("hasMother").equals("True", true) || jo.optString("hasMother") == "1"
        addView.findViewById<CheckBox>(R.id.cbSibling).isChecked = jo.optString("hasSibling").equals("True", true) || jo.optString("hasSibling") == "1"
        addView.findViewById<CheckBox>(R.id.cbGrandParent).isChecked = jo.optString("hasGrandParent").equals("True", true) || jo.optString("hasGrandParent") == "1"
        addView.findViewById<CheckBox>(R.id.cbSpouse).isChecked = jo.optString("hasSpouse").equals("True", true) || jo.optString("hasSpouse") == "1"
        addView.findViewById<CheckBox>(R.id.cbChild).isChecked = jo.optString("hasChild").equals("True", true) || jo.optString("hasChild") == "1"
        addView.findViewById<CheckBox>(R.id.cbOther).isChecked = jo.optString("hasOther").equals("True", true) || jo.optString("hasOther") == "1"

        /*
        Remove the added view when click on This button
            */
        addView.findViewById<ImageView>(R.id.ivRemove).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if (llRoot.childCount > 1) {
                    llRoot.removeView(addView)
                } else {
                    Toast.makeText(this@ActivityOPDFamilyMedicalHistory, "You need to submit at least one Family Medical History", Toast.LENGTH_LONG).show()
                }
            }
        })
        // Same watcher as in addBlankView: remember the field and search for unknown text.
        addView.findViewById<TextInputAutoCompleteTextView>(R.id.tetMedicalProblem).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {
                tetUsed = addView.findViewById(R.id.tetMedicalProblem)
                if (!listComplaint.contains(addView.findViewById<TextInputAutoCompleteTextView>(R.id.tetMedicalProblem).text.toString())) {
                    getFamilyMedicalHistoryListForSearch(addView.findViewById<TextInputAutoCompleteTextView>(R.id.tetMedicalProblem).text.toString())
                }
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }
        })
        llRoot.addView(addView)
    }

    /**
     * Close this screen after the success dialog
     */

    override fun onClickSuccessDialog(requestCode: Int) {
        // Closes the screen for any request code.
        finish()
    }

    override fun onClickErrorDialog(requestCode: Int) {

    }

    override fun onNoInternet(requestCode: Int) {

    }


}
