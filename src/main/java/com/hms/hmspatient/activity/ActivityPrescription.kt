/*
 * Shows an eye-examination form for one patient visit: it fills its choice groups from server
 * option lists, then loads any saved values and sends the whole form back on submit. init starts
 * five option-list requests, and each answer turns into radio buttons plus a pair of parallel
 * lists, one of display texts and one of server values. Responses arrive through
 * webServiceResponse, which dispatches on the request code and counts down the pending lists. Only
 * once all five have answered does it ask for the saved examination, because saved choices are
 * matched against those lists by value. On submit each choice group is turned back from its
 * checked label into the server value at the same list position.
 */
package com.hms.hmspatient.activity

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.util.TypedValue
import android.widget.CheckBox
import android.widget.RadioButton
import android.widget.RadioGroup

import androidx.core.content.ContextCompat

import com.google.android.material.textfield.TextInputEditText
import com.hms.hms.base.BaseActivity
import com.hms.hmspatient.R
import com.hms.hmspatient.animat.ViewUtil
import com.hms.hmspatient.models.ModelQueryParams
import com.hms.hmspatient.utils.Global_variable
import com.hms.hmspatient.utils.MyCustomStringArrayList

import io.github.inflationx.viewpump.ViewPumpContextWrapper

import kotlinx.android.synthetic.main.activity_prescription.*

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Requests go out through BaseActivity's callWebServiceWithPostRequestAndFormParameters, and their
 * answers come back into this class through the webServiceResponse, dialog and no-internet
 * overrides.
 */
class ActivityPrescription : BaseActivity() {

    /**
     * These three ids come in from the intent in init and go out as PatientID, PatientVisitID and
     * PatientCaseID with both the fetch and the submit requests.
     */
    var patientID = ""
    var patientVisitID = ""
    var patientCaseID = ""

    /**
     * Each list is paired with its Value list by position: index i in the text list is the label
     * of the radio button at child i, and index i in the Value list is what the server expects for
     * it. Each processing method replaces both lists of a pair together, so the pair always has
     * the same length.
     */
    var listYesNo = MyCustomStringArrayList()
    var listYesNoValue = MyCustomStringArrayList()
    var listVADistance = MyCustomStringArrayList()
    var listVADistanceValue = MyCustomStringArrayList()
    var listVANear = MyCustomStringArrayList()
    var listVANearValue = MyCustomStringArrayList()
    var listDilation1 = MyCustomStringArrayList()
    var listDilation1Value = MyCustomStringArrayList()
    var listDilation2 = MyCustomStringArrayList()
    var listDilation2Value = MyCustomStringArrayList()

    /**
     * Codes 10 to 50 belong to the five option lists and must stay below
     * requestCodeFetchPrescriptionData, because webServiceResponse only counts codes below that
     * one toward optionListsPending. The submit code is above it, so a submit answer never starts
     * a fetch.
     */
    private val requestCodeYesNo = 10
    private val requestCodeVADistanceList = 20
    private val requestCodeVANearList = 30
    private val requestCodeDilationStatus1List = 40
    private val requestCodeDilationStatus2List = 50
    private val requestCodeFetchPrescriptionData = 60
    private val requestCodeSubmitPrescription = 70
    /**
     * Starts at the number of option-list requests made in init. Each list answer subtracts one
     * whether it was valid or not, and the fetch fires when the count reaches zero; for example,
     * five answers take it 5, 4, 3, 2, 1, 0, so the fetch happens exactly once. A new list request
     * here would need this number raised by one.
     */
    private var optionListsPending = 5

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_prescription)
        init()
    }

    /**
     * Wraps the base context with ViewPump so that views inflated from the layout pass through its
     * inflation interceptors.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
    }

    /**
     * Must run after setContentView, since the synthetic view properties such as toolbar and
     * srLayout look up views in the content that layout set.
     */
    private fun init() {

        toolbar.title = "Prescription"
        setSupportActionBar(toolbar)
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            supportActionBar!!.setDisplayShowHomeEnabled(true)
        }
        // The toolbar's back arrow closes the screen without sending anything.
        toolbar.setNavigationOnClickListener { finish() }

        // Both dilation time fields open a time picker on tap; what gets submitted is whatever
        // text the field then holds.
        tetDilatationStartTime.setOnClickListener {
            showTimePicker(tetDilatationStartTime)
        }
        tetDilationStatusTime.setOnClickListener {
            showTimePicker(tetDilationStatusTime)
        }

        // The extra keys must match those written by start in the companion object.
        patientID = intent.getStringExtra("patientID")
        patientVisitID = intent.getStringExtra("patientVisitID")
        patientCaseID = intent.getStringExtra("patientCaseID")

        // All five list requests start at once and may answer in any order; none of them depends
        // on another, and the saved-data fetch is held back until every one has answered.
        getYesNoList()
        getVADistanceList()
        getVANearList()
        getDilationStatus1List()
        getDilationStatus2List()

        // Submitting reads the form as it stands at the moment of the click, so a choice group
        // whose option list never arrived submits an empty value.
        btnSubmitPrescription.setOnClickListener {
            submitPrescription()
        }
    }

    /**
     * Asks for the saved examination of this patient, case and visit. It is called from
     * webServiceResponse only after all option lists have answered, so that
     * processFetchPrescriptionData can find the matching radio buttons.
     */
    private fun fetchPrescriptionData() {

        // The swipe layout is switched on for the request; webServiceResponse switches it off
        // again and clears its refreshing state.
        srLayout.isEnabled = true

        val postData = ArrayList<ModelQueryParams>()

        postData.add(ModelQueryParams("AppSession", Global_variable.getAppSessionID()))
        postData.add(ModelQueryParams("PatientID", patientID))
        postData.add(ModelQueryParams("PatientCaseID", patientCaseID))
        postData.add(ModelQueryParams("PatientVisitID", patientVisitID))

        callWebServiceWithPostRequestAndFormParameters(
                "https://203.0.113.10:8989/API/HMSWebService/getPreventiveHealthOpthalmologyHistory4Pre",
                requestCodeFetchPrescriptionData, postData, "",
                "",
                srLayout)
    }

    /**
     * Builds one form post from every field of the screen and sends it. Keys beginning OD are
     * filled from the RE views and keys beginning OS from the LE views, and
     * processFetchPrescriptionData reads the same keys back into the same views.
     */
    private fun submitPrescription() {

        srLayout.isEnabled = true

        val postData = ArrayList<ModelQueryParams>()

        postData.add(ModelQueryParams("AppSession", Global_variable.getAppSessionID()))
        postData.add(ModelQueryParams("PatientID", patientID))
        postData.add(ModelQueryParams("PatientCaseID", patientCaseID))
        postData.add(ModelQueryParams("PatientVisitID", patientVisitID))
        // Text fields are sent as typed, with no trimming or checks; an empty field is sent as an
        // empty string.
        postData.add(ModelQueryParams("KnownDrugAllergy", tetKnownDrugAllergy.text.toString()))
        // Check boxes are sent as "true" or "false", which setCheckedOrUnChecked reads back
        // case-insensitively when the saved data loads.
        postData.add(ModelQueryParams("isNoKnownDrugAllergy", cbNoKnownDrugAllergy.isChecked.toString()))
        // Each choice group sends the server value that lies at the same index as the checked
        // label, or an empty string when nothing is checked.
        postData.add(ModelQueryParams("ODPL", getCheckedRbValue(rgPerceptionOfLightRE)))
        postData.add(ModelQueryParams("OSPL", getCheckedRbValue(rgPerceptionOfLightLE)))
        postData.add(ModelQueryParams("ODPR", getCheckedRbValue(rgPerceptionOfRayRRE)))
        postData.add(ModelQueryParams("OSPR", getCheckedRbValue(rgPerceptionOfRayRLE)))
        postData.add(ModelQueryParams("ODPR2", getCheckedRbValue(rgPerceptionOfRayLRE)))
        postData.add(ModelQueryParams("OSPR2", getCheckedRbValue(rgPerceptionOfRayLLE)))
        postData.add(ModelQueryParams("UpPR", getCheckedRbValue(rgPerceptionOfRayURE)))
        postData.add(ModelQueryParams("UpPR2", getCheckedRbValue(rgPerceptionOfRayULE)))
        postData.add(ModelQueryParams("DownPR", getCheckedRbValue(rgPerceptionOfRayDRE)))
        postData.add(ModelQueryParams("DownPR2", getCheckedRbValue(rgPerceptionOfRayDLE)))
        postData.add(ModelQueryParams("ODHM", getCheckedRbValue(rgHandMovementRE)))
        postData.add(ModelQueryParams("OSHM", getCheckedRbValue(rgHandMovementLE)))
        postData.add(ModelQueryParams("HMdistant", tetDistanceRE.text.toString()))
        postData.add(ModelQueryParams("HMdistantL", tetDistanceLE.text.toString()))
        postData.add(ModelQueryParams("ODCF", getCheckedRbValue(rgCountFingersRE)))
        postData.add(ModelQueryParams("OSCF", getCheckedRbValue(rgCountFingersLE)))
        postData.add(ModelQueryParams("CFdistant", tetDistanceCountFingersRE.text.toString()))
        postData.add(ModelQueryParams("CFdistantL", tetDistanceCountFingersLE.text.toString()))

        // The distance unit is sent as the lowercased first letter of the checked button's label.
        // The fetch side maps "f" back to rbDistanceFeet and "m" back to rbDistanceMeter, so these
        // labels must keep those first letters.
        if (rgDistance.checkedRadioButtonId != -1) {
            val rbDistanceUnit = findViewById<RadioButton>(rgDistance.checkedRadioButtonId)
            val t = rbDistanceUnit.text.toString().toLowerCase().substring(0, 1)
            postData.add(ModelQueryParams("DistantUnit", t))
        } else {
            postData.add(ModelQueryParams("DistantUnit", ""))
        }

        // The pinhole groups use the distance acuity list, so their values come from
        // listVADistanceValue as well.
        postData.add(ModelQueryParams("DscODSnellenAcuityID", getCheckedRbValue(rgVADistanceWithoutGlassRE)))
        postData.add(ModelQueryParams("DscOSSnellenAcuityID", getCheckedRbValue(rgVADistanceWithoutGlassLE)))
        postData.add(ModelQueryParams("DccODSnellenAcuityID", getCheckedRbValue(rgVADistanceWithGlassRE)))
        postData.add(ModelQueryParams("DccOSSnellenAcuityID", getCheckedRbValue(rgVADistanceWithGlassLE)))
        postData.add(ModelQueryParams("DscODwithPinholeSnellenAcuityID", getCheckedRbValue(rgVAPinholeWithoutGlassRE)))
        postData.add(ModelQueryParams("DscOSwithPinholeSnellenAcuityID", getCheckedRbValue(rgVAPinholeWithoutGlassLE)))
        postData.add(ModelQueryParams("DccODwithPinholeSnellenAcuityID", getCheckedRbValue(rgVAPinholeWithGlassRE)))
        postData.add(ModelQueryParams("DccOSwithPinholeSnellenAcuityID", getCheckedRbValue(rgVAPinholeWithGlassLE)))
        postData.add(ModelQueryParams("NscODSnellenAcuityID", getCheckedRbValue(rgVANearWithoutGlassRE)))
        postData.add(ModelQueryParams("NscOSSnellenAcuityID", getCheckedRbValue(rgVANearWithoutGlassLE)))
        postData.add(ModelQueryParams("NccODSnellenAcuityID", getCheckedRbValue(rgVANearWithGlassRE)))
        postData.add(ModelQueryParams("NccOSSnellenAcuityID", getCheckedRbValue(rgVANearWithGlassLE)))

        // Each partial flag belongs to the acuity group of the same eye and condition just above
        // it.
        postData.add(ModelQueryParams("isPartialDscODSnellenAcuityID", cbVADistanceWithoutGlassPRE.isChecked.toString()))
        postData.add(ModelQueryParams("isPartialDscOSSnellenAcuityID", cbVADistanceWithoutGlassPLE.isChecked.toString()))
        postData.add(ModelQueryParams("isPartialDccODSnellenAcuityID", cbVADistanceWithGlassPRE.isChecked.toString()))
        postData.add(ModelQueryParams("isPartialDccOSSnellenAcuityID", cbVADistanceWithGlassPLE.isChecked.toString()))
        postData.add(ModelQueryParams("isPartialDscODwithPinholeSnellenAcuityID", cbVAPinholeWithoutGlassPRE.isChecked.toString()))
        postData.add(ModelQueryParams("isPartialDscOSwithPinholeSnellenAcuityID", cbVAPinholeWithoutGlassPLE.isChecked.toString()))
        postData.add(ModelQueryParams("isPartialDccODwithPinholeSnellenAcuityID", cbVAPinholeWithGlassPRE.isChecked.toString()))
        postData.add(ModelQueryParams("isPartialDccOSwithPinholeSnellenAcuityID", cbVAPinholeWithGlassPLE.isChecked.toString()))
        postData.add(ModelQueryParams("isPartialNscODSnellenAcuityID", cbVANearWithoutGlassPRE.isChecked.toString()))
        postData.add(ModelQueryParams("isPartialNscOSSnellenAcuityID", cbVANearWithoutGlassPLE.isChecked.toString()))
        postData.add(ModelQueryParams("isPartialNccODSnellenAcuityID", cbVANearWithGlassPRE.isChecked.toString()))
        postData.add(ModelQueryParams("isPartialNccOSSnellenAcuityID", cbVANearWithGlassPLE.isChecked.toString()))
        postData.add(ModelQueryParams("RightEyeIOP", tetIOP_NCT_RE.text.toString()))
        postData.add(ModelQueryParams("LeftEyeIOP", tetIOP_NCT_LE.text.toString()))
        postData.add(ModelQueryParams("RightEyeIOP2", tetIOP_SCHIOTZ_RE.text.toString()))
        postData.add(ModelQueryParams("LeftEyeIOP2", tetIOP_SCHIOTZ_LE.text.toString()))
        postData.add(ModelQueryParams("RightEyeIOP3", tetIOP_GAT_RE.text.toString()))
        postData.add(ModelQueryParams("LeftEyeIOP3", tetIOP_GAT_LE.text.toString()))
        postData.add(ModelQueryParams("SystolicBP", tetBP_SBP.text.toString()))
        postData.add(ModelQueryParams("DiastolicBP", tetBP_DBP.text.toString()))
        postData.add(ModelQueryParams("isAR", cbAutoRefraction.isChecked.toString()))

        postData.add(ModelQueryParams("ODDSphere", tetSphRE.text.toString()))
        postData.add(ModelQueryParams("ODDCylinder", tetCylRE.text.toString()))
        postData.add(ModelQueryParams("ODDAxis", tetAxisRE.text.toString()))
        postData.add(ModelQueryParams("ODDVA", tetVARE.text.toString()))
        postData.add(ModelQueryParams("OSDSphere", tetSphLE.text.toString()))
        postData.add(ModelQueryParams("OSDCylinder", tetCylLE.text.toString()))
        postData.add(ModelQueryParams("OSDAxis", tetAxisLE.text.toString()))
        postData.add(ModelQueryParams("OSDVA", tetVALE.text.toString()))
        postData.add(ModelQueryParams("ODNSphere", tetSphNearRE.text.toString()))
        postData.add(ModelQueryParams("ODNCylinder", tetCylNearRE.text.toString()))
        postData.add(ModelQueryParams("ODNAxis", tetAxisNearRE.text.toString()))
        postData.add(ModelQueryParams("ODNVA", tetVANearRE.text.toString()))
        postData.add(ModelQueryParams("OSNSphere", tetSphNearLE.text.toString()))
        postData.add(ModelQueryParams("OSNCylinder", tetCylNearLE.text.toString()))
        postData.add(ModelQueryParams("OSNAxis", tetAxisNearLE.text.toString()))
        postData.add(ModelQueryParams("OSNVA", tetVANearLE.text.toString()))
        postData.add(ModelQueryParams("isHighIndexGlass", cbHighIndexGlass.isChecked.toString()))

        // The first checked button in the order distance, near, constant, NC decides the code d,
        // n, c or z; with none checked an empty string is sent. processFetchPrescriptionData maps
        // the same four letters back.
        val s: String
        if (rbDistance.isChecked) {
            s = "d"
        } else if (rbNear.isChecked) {
            s = "n"
        } else if (rbConstant.isChecked) {
            s = "c"
        } else if (rbNC.isChecked) {
            s = "z"
        } else {
            s = ""
        }
        postData.add(ModelQueryParams("isDistanceNearConstant", s))


        // Works like DistantUnit: the first letter of the label, lowercased, and the fetch side
        // maps "b", "m" and "n" back to rbBifocal, rbMonofocal and rbNC1.
        if (rgBifocalMonofocal.checkedRadioButtonId != -1) {
            val rbBifocalMonofocal = findViewById<RadioButton>(rgBifocalMonofocal.checkedRadioButtonId)
            val t = rbBifocalMonofocal.text.toString().toLowerCase().substring(0, 1)
            postData.add(ModelQueryParams("isBifocalMonofocal", t))
        } else {
            postData.add(ModelQueryParams("isBifocalMonofocal", ""))
        }


        // rgDilation takes its values from listDilation1Value, and rgDilation2 further down takes
        // its values from listDilation2Value.
        postData.add(ModelQueryParams("DilationStatusID", getCheckedRbValue(rgDilation)))

        // The checked eye button is turned into the code 0, 10, 20 or 30, and with no button
        // checked the code is "0", the same as rbEyeNC. The when block in
        // processFetchPrescriptionData maps these four strings back to the same buttons.
        val eyeID: String
        if (rbEyeNC.isChecked) {
            eyeID = "0"
        } else if (rbEyeOD.isChecked) {
            eyeID = "10"
        } else if (rbEyeOS.isChecked) {
            eyeID = "20"
        } else if (rbEyeOU.isChecked) {
            eyeID = "30"
        } else {
            eyeID = "0"
        }

        postData.add(ModelQueryParams("DilationEyeID", eyeID))
        postData.add(ModelQueryParams("DilationDrug", tetDilatationDrug.text.toString()))
        postData.add(ModelQueryParams("DilationNote", tetDilatationDrugNote.text.toString()))
        // The start and end times are sent as the text the time fields show.
        postData.add(ModelQueryParams("DilationStartTime", tetDilatationStartTime.text.toString()))

        postData.add(ModelQueryParams("DilationStatusID2", getCheckedRbValue(rgDilation2)))

        postData.add(ModelQueryParams("DilationEndTime", tetDilationStatusTime.text.toString()))

        postData.add(ModelQueryParams("ODCV", cbColourVisionAbnormalRE.isChecked.toString()))
        postData.add(ModelQueryParams("OSCV", cbColourVisionAbnormalLE.isChecked.toString()))

        postData.add(ModelQueryParams("ODCVnote", tetColourVisionAbnormalNoteRE.text.toString()))
        postData.add(ModelQueryParams("OSCVnote", tetColourVisionAbnormalNoteLE.text.toString()))
        postData.add(ModelQueryParams("RightEyeFundus", tetFundusNoteRE.text.toString()))
        postData.add(ModelQueryParams("LeftEyeFundus", tetFundusNoteLE.text.toString()))

        postData.add(ModelQueryParams("DPD", tetDPD.text.toString()))
        postData.add(ModelQueryParams("NPD", tetNPD.text.toString()))

        // DD and ND are always sent empty, and the fetch side does not read them.
        postData.add(ModelQueryParams("DD", ""))
        postData.add(ModelQueryParams("ND", ""))

        // The answer to this request has no branch in webServiceResponse and does not touch
        // optionListsPending; the screen closes through onClickSuccessDialog.
        callWebServiceWithPostRequestAndFormParameters(
                "https://203.0.113.10:8989/API/HMSWebService/submitOptumExam",
                requestCodeSubmitPrescription, postData, "",
                "Submitting Prescription Details", srLayout)


    }

    /**
     * Turns the checked button of a group back into its server value. It finds the label in the
     * group's text list and returns the entry at the same index in the value list; for example,
     * with texts ["Yes","No"] and values ["1","0"], a checked "No" gives "0". With no button
     * checked, a label not in the list, or a group that has no list pair, the result is "".
     */
    private fun getCheckedRbValue(rg: RadioGroup): String {

        val listText = getListText(rg)
        val listValues = getListValues(rg)
        var selectedValue = ""

        if (rg.checkedRadioButtonId != -1) {
            val radioButton = findViewById<RadioButton>(rg.checkedRadioButtonId)
            val radioButtonText = radioButton.text
            // indexOf returns the first match, so if two options share a label, both map to the
            // value of the first one.
            if (listText.contains(radioButtonText)) {
                val position = listText.indexOf(radioButtonText)
                selectedValue = listValues[position]
            }
        }

        return selectedValue

    }

    /**
     * Picks the text list that was used to build this group's buttons. A group not listed here
     * gets a new empty list, which makes getCheckedRbValue return "".
     */
    private fun getListText(rg: RadioGroup): MyCustomStringArrayList {

        var listText = MyCustomStringArrayList()

        // The match is made against the current field values, so after a list is reloaded the new
        // list is the one returned. This mapping must stay in step with getListValues and with the
        // groups each processing method fills.
        when (rg) {
            rgPerceptionOfLightRE -> listText = listYesNo
            rgPerceptionOfLightLE -> listText = listYesNo
            rgPerceptionOfRayRRE -> listText = listYesNo
            rgPerceptionOfRayRLE -> listText = listYesNo
            rgPerceptionOfRayLRE -> listText = listYesNo
            rgPerceptionOfRayLLE -> listText = listYesNo
            rgPerceptionOfRayURE -> listText = listYesNo
            rgPerceptionOfRayULE -> listText = listYesNo
            rgPerceptionOfRayDRE -> listText = listYesNo
            rgPerceptionOfRayDLE -> listText = listYesNo
            rgHandMovementRE -> listText = listYesNo
            rgHandMovementLE -> listText = listYesNo
            rgCountFingersRE -> listText = listYesNo
            rgCountFingersLE -> listText = listYesNo
            rgVADistanceWithoutGlassRE -> listText = listVADistance
            rgVADistanceWithoutGlassLE -> listText = listVADistance
            rgVADistanceWithGlassRE -> listText = listVADistance
            rgVADistanceWithGlassLE -> listText = listVADistance
            rgVAPinholeWithoutGlassRE -> listText = listVADistance
            rgVAPinholeWithoutGlassLE -> listText = listVADistance
            rgVAPinholeWithGlassRE -> listText = listVADistance
            rgVAPinholeWithGlassLE -> listText = listVADistance
            rgVANearWithoutGlassRE -> listText = listVANear
            rgVANearWithoutGlassLE -> listText = listVANear
            rgVANearWithGlassRE -> listText = listVANear
            rgVANearWithGlassLE -> listText = listVANear
            rgDilation -> listText = listDilation1
            rgDilation2 -> listText = listDilation2
        }

        return listText

    }

    /**
     * Gives the value list paired with the text list that getListText returns for the same group;
     * both methods must name the same groups in the same way, or labels will map to the wrong
     * values.
     */
    private fun getListValues(rg: RadioGroup): MyCustomStringArrayList {

        var listValue = MyCustomStringArrayList()

        when (rg) {
            rgPerceptionOfLightRE -> listValue = listYesNoValue
            rgPerceptionOfLightLE -> listValue = listYesNoValue
            rgPerceptionOfRayRRE -> listValue = listYesNoValue
            rgPerceptionOfRayRLE -> listValue = listYesNoValue
            rgPerceptionOfRayLRE -> listValue = listYesNoValue
            rgPerceptionOfRayLLE -> listValue = listYesNoValue
            rgPerceptionOfRayURE -> listValue = listYesNoValue
            rgPerceptionOfRayULE -> listValue = listYesNoValue
            rgPerceptionOfRayDRE -> listValue = listYesNoValue
            rgPerceptionOfRayDLE -> listValue = listYesNoValue
            rgHandMovementRE -> listValue = listYesNoValue
            rgHandMovementLE -> listValue = listYesNoValue
            rgCountFingersRE -> listValue = listYesNoValue
            rgCountFingersLE -> listValue = listYesNoValue
            rgVADistanceWithoutGlassRE -> listValue = listVADistanceValue
            rgVADistanceWithoutGlassLE -> listValue = listVADistanceValue
            rgVADistanceWithGlassRE -> listValue = listVADistanceValue
            rgVADistanceWithGlassLE -> listValue = listVADistanceValue
            rgVAPinholeWithoutGlassRE -> listValue = listVADistanceValue
            rgVAPinholeWithoutGlassLE -> listValue = listVADistanceValue
            rgVAPinholeWithGlassRE -> listValue = listVADistanceValue
            rgVAPinholeWithGlassLE -> listValue = listVADistanceValue
            rgVANearWithoutGlassRE -> listValue = listVANearValue
            rgVANearWithoutGlassLE -> listValue = listVANearValue
            rgVANearWithGlassRE -> listValue = listVANearValue
            rgVANearWithGlassLE -> listValue = listVANearValue
            rgDilation -> listValue = listDilation1Value
            rgDilation2 -> listValue = listDilation2Value
        }

        return listValue

    }

    /**
     * Each of these five list loaders sends only the session id, under its own request code. The
     * answer goes through webServiceResponse to the matching process method and counts toward
     * optionListsPending.
     */
    private fun getDilationStatus2List() {
        srLayout.isEnabled = true
        val postData = ArrayList<ModelQueryParams>()
        postData.add(ModelQueryParams("AppSession", Global_variable.getAppSessionID()))
        callWebServiceWithPostRequestAndFormParameters(
                "https://203.0.113.10:8989/API/HMSWebService/getDilationStatusID2List4End",
                requestCodeDilationStatus2List, postData, "",
                "",
                srLayout)
    }

    /**
     * Supplies the options for rgDilation through listDilation1 and listDilation1Value.
     */
    private fun getDilationStatus1List() {
        srLayout.isEnabled = true
        val postData = ArrayList<ModelQueryParams>()
        postData.add(ModelQueryParams("AppSession", Global_variable.getAppSessionID()))
        callWebServiceWithPostRequestAndFormParameters(
                "https://203.0.113.10:8989/API/HMSWebService/getDilationStatusIDList4Start",
                requestCodeDilationStatus1List, postData, "",
                "",
                srLayout)
    }

    /**
     * Supplies the four near-acuity groups through listVANear and listVANearValue.
     */
    private fun getVANearList() {
        srLayout.isEnabled = true
        val postData = ArrayList<ModelQueryParams>()
        postData.add(ModelQueryParams("AppSession", Global_variable.getAppSessionID()))
        callWebServiceWithPostRequestAndFormParameters(
                "https://203.0.113.10:8989/API/HMSWebService/getNearSnellenAcuityID4OP",
                requestCodeVANearList, postData, "",
                "",
                srLayout)
    }

    /**
     * Supplies the eight distance and pinhole acuity groups through listVADistance and
     * listVADistanceValue.
     */
    private fun getVADistanceList() {
        srLayout.isEnabled = true
        val postData = ArrayList<ModelQueryParams>()
        postData.add(ModelQueryParams("AppSession", Global_variable.getAppSessionID()))
        callWebServiceWithPostRequestAndFormParameters(
                "https://203.0.113.10:8989/API/HMSWebService/getDistanceSnellenAcuityID4OP",
                requestCodeVADistanceList, postData, "",
                "",
                srLayout)
    }

    /**
     * Supplies the fourteen yes/no groups for light perception, ray perception, hand movement and
     * counting fingers.
     */
    private fun getYesNoList() {
        srLayout.isEnabled = true
        val postData = ArrayList<ModelQueryParams>()
        postData.add(ModelQueryParams("AppSession", Global_variable.getAppSessionID()))
        callWebServiceWithPostRequestAndFormParameters(
                "https://203.0.113.10:8989/API/HMSWebService/getYesNoList4OP",
                requestCodeYesNo, postData, "",
                "",
                srLayout)
    }

    /**
     * The single entry point for every answer. It routes valid answers by request code to their
     * processing method, then counts down the option lists so the saved data is loaded once they
     * have all answered.
     */
    override fun webServiceResponse(response: JSONObject?, isValid: Boolean, error: String, requestCode: Int) {
        // The swipe layout is reset on every answer, so it goes off as soon as the first of
        // several outstanding requests answers.
        srLayout.isRefreshing = false
        srLayout.isEnabled = false
        // An invalid answer is not processed at all, but its option list still counts as answered
        // below, so the fetch still runs and the groups of that list simply stay without buttons.
        if (isValid) {
            if (requestCode == requestCodeYesNo) {
                processYesNoList(response)
            } else if (requestCode == requestCodeVADistanceList) {
                processVADistanceList(response)
            } else if (requestCode == requestCodeVANearList) {
                processVANearList(response)
            } else if (requestCode == requestCodeDilationStatus1List) {
                processDilationStatus1List(response)
            } else if (requestCode == requestCodeDilationStatus2List) {
                processDilationStatus2List(response)
            } else if (requestCode == requestCodeFetchPrescriptionData) {
                processFetchPrescriptionData(response)
            }
        }
        // Saved values are loaded into the option lists' radio buttons, so they are asked for once every list has answered
        if (requestCode < requestCodeFetchPrescriptionData && --optionListsPending == 0) {
            fetchPrescriptionData()
        }
    }

    /**
     * Copies the saved examination into the form. Each text field gets its saved string, each
     * check box is checked only for a "true" value, and each choice group gets the button whose
     * server value matches. Every item in the Data array is applied in turn, so when the array
     * holds several items, the last one decides the final state.
     */
    private fun processFetchPrescriptionData(responseJSON: JSONObject?) {

        try {
            // Only an exact "true" status is processed. A missing Status or Data key, or Data that
            // is not a JSON array, throws a JSONException that the catch at the end prints,
            // leaving the form as it was up to that point.
            if (responseJSON!!.getString("Status") == "true") {

                val jsonData = JSONArray(responseJSON.getString("Data"))
                Global_variable.PrintData("json data :::::::::: $jsonData")
                if (jsonData.length() > 0) {
                    for (i in 0 until jsonData.length()) {

                        val item = jsonData.getJSONObject(i)

                        // optString gives an empty string for a missing key, so a missing text key
                        // clears its field and a missing check-box key unchecks its box, while a
                        // missing choice key leaves its group untouched.
                        setTextToTet(tetKnownDrugAllergy, item.optString("KnownDrugAllergy"))
                        setCheckedOrUnChecked(item.optString("isNoKnownDrugAllergy").toLowerCase(), cbNoKnownDrugAllergy)

                        findRelevantRadioButtonAndCheckIt(item.optString("ODPL"), rgPerceptionOfLightRE)
                        findRelevantRadioButtonAndCheckIt(item.optString("OSPL"), rgPerceptionOfLightLE)
                        findRelevantRadioButtonAndCheckIt(item.optString("ODPR"), rgPerceptionOfRayRRE)
                        findRelevantRadioButtonAndCheckIt(item.optString("OSPR"), rgPerceptionOfRayRLE)
                        findRelevantRadioButtonAndCheckIt(item.optString("ODPR2"), rgPerceptionOfRayLRE)
                        findRelevantRadioButtonAndCheckIt(item.optString("OSPR2"), rgPerceptionOfRayLLE)
                        findRelevantRadioButtonAndCheckIt(item.optString("UpPR"), rgPerceptionOfRayURE)
                        findRelevantRadioButtonAndCheckIt(item.optString("UpPR2"), rgPerceptionOfRayULE)
                        findRelevantRadioButtonAndCheckIt(item.optString("DownPR"), rgPerceptionOfRayDRE)
                        findRelevantRadioButtonAndCheckIt(item.optString("DownPR2"), rgPerceptionOfRayDLE)
                        findRelevantRadioButtonAndCheckIt(item.optString("ODHM"), rgHandMovementRE)
                        findRelevantRadioButtonAndCheckIt(item.optString("OSHM"), rgHandMovementLE)

                        setTextToTet(tetDistanceRE, item.optString("HMdistant"))
                        setTextToTet(tetDistanceLE, item.optString("HMdistantL"))

                        findRelevantRadioButtonAndCheckIt(item.optString("ODCF"), rgCountFingersRE)
                        findRelevantRadioButtonAndCheckIt(item.optString("OSCF"), rgCountFingersLE)

                        setTextToTet(tetDistanceCountFingersRE, item.optString("CFdistant"))
                        setTextToTet(tetDistanceCountFingersLE, item.optString("CFdistantL"))

                        // The unit letter is compared without regard to case; any other value
                        // leaves both unit buttons as they were.
                        if (item.optString("DistantUnit").equals("f", true)){
                            rbDistanceFeet.isChecked = true
                        }else if (item.optString("DistantUnit").equals("m", true)){
                            rbDistanceMeter.isChecked = true
                        }

                        findRelevantRadioButtonAndCheckIt(item.optString("DscODSnellenAcuityID"), rgVADistanceWithoutGlassRE)
                        findRelevantRadioButtonAndCheckIt(item.optString("DscOSSnellenAcuityID"), rgVADistanceWithoutGlassLE)
                        findRelevantRadioButtonAndCheckIt(item.optString("DccODSnellenAcuityID"), rgVADistanceWithGlassRE)
                        findRelevantRadioButtonAndCheckIt(item.optString("DccOSSnellenAcuityID"), rgVADistanceWithGlassLE)
                        findRelevantRadioButtonAndCheckIt(item.optString("DscODwithPinholeSnellenAcuityID"), rgVAPinholeWithoutGlassRE)
                        findRelevantRadioButtonAndCheckIt(item.optString("DscOSwithPinholeSnellenAcuityID"), rgVAPinholeWithoutGlassLE)
                        findRelevantRadioButtonAndCheckIt(item.optString("DccODwithPinholeSnellenAcuityID"), rgVAPinholeWithGlassRE)
                        findRelevantRadioButtonAndCheckIt(item.optString("DccOSwithPinholeSnellenAcuityID"), rgVAPinholeWithGlassLE)
                        findRelevantRadioButtonAndCheckIt(item.optString("NscODSnellenAcuityID"), rgVANearWithoutGlassRE)
                        findRelevantRadioButtonAndCheckIt(item.optString("NscOSSnellenAcuityID"), rgVANearWithoutGlassLE)
                        findRelevantRadioButtonAndCheckIt(item.optString("NccODSnellenAcuityID"), rgVANearWithGlassRE)
                        findRelevantRadioButtonAndCheckIt(item.optString("NccOSSnellenAcuityID"), rgVANearWithGlassLE)

                        setCheckedOrUnChecked(item.optString("isPartialDscODSnellenAcuityID"), cbVADistanceWithoutGlassPRE)
                        setCheckedOrUnChecked(item.optString("isPartialDscOSSnellenAcuityID"), cbVADistanceWithoutGlassPLE)
                        setCheckedOrUnChecked(item.optString("isPartialDccODSnellenAcuityID"), cbVADistanceWithGlassPRE)
                        setCheckedOrUnChecked(item.optString("isPartialDccOSSnellenAcuityID"), cbVADistanceWithGlassPLE)
                        setCheckedOrUnChecked(item.optString("isPartialDscODwithPinholeSnellenAcuityID"), cbVAPinholeWithoutGlassPRE)
                        setCheckedOrUnChecked(item.optString("isPartialDscOSwithPinholeSnellenAcuityID"), cbVAPinholeWithoutGlassPLE)
                        setCheckedOrUnChecked(item.optString("isPartialDccODwithPinholeSnellenAcuityID"), cbVAPinholeWithGlassPRE)
                        setCheckedOrUnChecked(item.optString("isPartialDccOSwithPinholeSnellenAcuityID"), cbVAPinholeWithGlassPLE)
                        setCheckedOrUnChecked(item.optString("isPartialNscODSnellenAcuityID"), cbVANearWithoutGlassPRE)
                        setCheckedOrUnChecked(item.optString("isPartialNscOSSnellenAcuityID"), cbVANearWithoutGlassPLE)
                        setCheckedOrUnChecked(item.optString("isPartialNccODSnellenAcuityID"), cbVANearWithGlassPRE)
                        setCheckedOrUnChecked(item.optString("isPartialNccOSSnellenAcuityID"), cbVANearWithGlassPLE)

                        setTextToTet(tetIOP_NCT_RE, item.optString("RightEyeIOP"))
                        setTextToTet(tetIOP_NCT_LE, item.optString("LeftEyeIOP"))
                        setTextToTet(tetIOP_SCHIOTZ_RE, item.optString("RightEyeIOP2"))
                        setTextToTet(tetIOP_SCHIOTZ_LE, item.optString("LeftEyeIOP2"))
                        setTextToTet(tetIOP_GAT_RE, item.optString("RightEyeIOP3"))
                        setTextToTet(tetIOP_GAT_LE, item.optString("LeftEyeIOP3"))
                        setTextToTet(tetBP_SBP, item.optString("SystolicBP"))
                        setTextToTet(tetBP_DBP, item.optString("DiastolicBP"))
                        setCheckedOrUnChecked(item.optString("isAR"), cbAutoRefraction)

                        setTextToTet(tetSphRE, item.optString("ODDSphere"))
                        setTextToTet(tetCylRE, item.optString("ODDCylinder"))
                        setTextToTet(tetAxisRE, item.optString("ODDAxis"))
                        setTextToTet(tetVARE, item.optString("ODDVA"))
                        setTextToTet(tetSphLE, item.optString("OSDSphere"))
                        setTextToTet(tetCylLE, item.optString("OSDCylinder"))
                        setTextToTet(tetAxisLE, item.optString("OSDAxis"))
                        setTextToTet(tetVALE, item.optString("OSDVA"))
                        setTextToTet(tetSphNearRE, item.optString("ODNSphere"))
                        setTextToTet(tetCylNearRE, item.optString("ODNCylinder"))
                        setTextToTet(tetAxisNearRE, item.optString("ODNAxis"))
                        setTextToTet(tetVANearRE, item.optString("ODNVA"))
                        setTextToTet(tetSphNearLE, item.optString("OSNSphere"))
                        setTextToTet(tetCylNearLE, item.optString("OSNCylinder"))
                        setTextToTet(tetAxisNearLE, item.optString("OSNAxis"))
                        setTextToTet(tetVANearLE, item.optString("OSNVA"))
                        setCheckedOrUnChecked(item.optString("isHighIndexGlass"), cbHighIndexGlass)

                        // Uses the same letter codes d, n, c and z that submitPrescription sends;
                        // any other value leaves all four buttons unchanged.
                        if (item.optString("isDistanceNearConstant").equals("d", true)){
                            rbDistance.isChecked = true
                        }else if (item.optString("isDistanceNearConstant").equals("n", true)){
                            rbNear.isChecked = true
                        }else if (item.optString("isDistanceNearConstant").equals("c", true)){
                            rbConstant.isChecked = true
                        }else if (item.optString("isDistanceNearConstant").equals("z", true)){
                            rbNC.isChecked = true
                        }
                        // Uses the same letters b, m and n that the submit side takes from the
                        // labels; any other value leaves all three buttons as they were.
                        if (item.optString("isBifocalMonofocal").equals("b", true)){
                            rbBifocal.isChecked = true
                        }else if (item.optString("isBifocalMonofocal").equals("m", true)){
                            rbMonofocal.isChecked = true
                        }else if (item.optString("isBifocalMonofocal").equals("n", true)){
                            rbNC1.isChecked = true
                        }
                        findRelevantRadioButtonAndCheckIt(item.optString("DilationStatusID"), rgDilation)

                        // Only the four codes that submitPrescription sends are recognised; any
                        // other string leaves the eye buttons unchanged.
                        if (item.optString("DilationEyeID")!=null) {
                            when (item.optString("DilationEyeID")) {
                                "0" -> {
                                    rbEyeNC.isChecked = true
                                }
                                "10" -> {
                                    rbEyeOD.isChecked = true
                                }
                                "20" -> {
                                    rbEyeOS.isChecked = true
                                }
                                "30" -> {
                                    rbEyeOU.isChecked = true
                                }
                            }
                        }

                        setTextToTet(tetDilatationDrug, item.optString("DilationDrug"))
                        setTextToTet(tetDilatationDrugNote, item.optString("DilationNote"))
                        setTextToTet(tetDilatationStartTime, item.optString("DilationStartTime"))

                        findRelevantRadioButtonAndCheckIt(item.optString("DilationStatusID2"), rgDilation2)

                        setTextToTet(tetDilationStatusTime, item.optString("DilationEndTime"))

                        setCheckedOrUnChecked(item.optString("ODCV"), cbColourVisionAbnormalRE)
                        setCheckedOrUnChecked(item.optString("OSCV"), cbColourVisionAbnormalLE)

                        setTextToTet(tetColourVisionAbnormalNoteRE, item.optString("ODCVnote"))
                        setTextToTet(tetColourVisionAbnormalNoteLE, item.optString("OSCVnote"))
                        setTextToTet(tetFundusNoteRE, item.optString("RightEyeFundus"))
                        setTextToTet(tetFundusNoteLE, item.optString("LeftEyeFundus"))

                        setTextToTet(tetDPD, item.optString("DPD"))
                        setTextToTet(tetNPD, item.optString("NPD"))

                    }
                }
            }
        } catch (e: JSONException) {
            // A parsing error is printed to the stack trace and nothing else happens; no message
            // is shown to the user.
            e.printStackTrace()
        }

    }

    /**
     * Checks the button whose position matches the given server value. It walks the group's value
     * list by index and uses child i of the group as the button for entry i, which holds only
     * while the group's children are exactly the buttons that addRadioButtonsToRadioGroup added in
     * list order. An empty value, or a group with an empty value list, changes nothing.
     */
    private fun findRelevantRadioButtonAndCheckIt(s: String, rg: RadioGroup) {
        val listValues = getListValues(rg)
        if (s != ""){
            for (i in 0 until listValues.size){
                // Every child the loop reaches must be a RadioButton, or this cast throws.
                val rb = rg.getChildAt(i) as RadioButton
                if (listValues[i] == s) {
                    // Checking a child of a RadioGroup unchecks whichever button was checked
                    // before, so at most one stays checked even though the loop never unchecks
                    // anything itself.
                    rb.isChecked = true
                }
            }
        }
    }

    /**
     * Works like findRelevantRadioButtonAndCheckIt, but it matches a button's label instead of its
     * server value, ignores case, and sets every child's checked state explicitly. An empty string
     * changes nothing.
     */
    private fun findSimpleRadioButtonAndCheckIt(s: String, rg: RadioGroup) {
        if (s != ""){
            for (i in 0 until rg.childCount){
                val rb = rg.getChildAt(i) as RadioButton
                rb.isChecked = rb.text.toString().equals(s, true)
            }
        }
    }

    /**
     * Any casing of "true" checks the box; everything else, including an empty string for a
     * missing key, unchecks it.
     */
    private fun setCheckedOrUnChecked(s: String, cb: CheckBox) {
        cb.isChecked  = s.equals("True", true)
    }

    /**
     * Replaces the whole field text; an empty string clears the field.
     */
    private fun setTextToTet(tet: TextInputEditText, s: String) {
        tet.setText(s)
    }

    /**
     * Fills listDilation2 and listDilation2Value from RecordText and RecordValue and builds
     * rgDilation2 from them.
     */
    private fun processDilationStatus2List(responseJSON: JSONObject?) {
        try {
            if (responseJSON!!.getString("Status") == "true") {
                // Both lists are replaced before parsing starts, so a repeated answer replaces the
                // old pair instead of appending to it and the two lists keep the same length.
                listDilation2 = MyCustomStringArrayList()
                listDilation2Value = MyCustomStringArrayList()
                // Data holds a JSON array encoded as a string, so it is read with getString and
                // parsed again.
                val jsonData = JSONArray(responseJSON.getString("Data"))
                Global_variable.PrintData("json data :::::::::: $jsonData")
                if (jsonData.length() > 0) {
                    for (i in 0 until jsonData.length()) {
                        val item = jsonData.getJSONObject(i)
                        listDilation2.add(item.getString("RecordText"))
                        listDilation2Value.add(item.getString("RecordValue"))
                    }
                    // Buttons are added only when at least one option arrived; with an empty array
                    // the lists are empty and the group stays without buttons.
                    addRadioButtonsToRadioGroup(rgDilation2, listDilation2)
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }

    }

    /**
     * Same steps as processDilationStatus2List, but for rgDilation with listDilation1 and
     * listDilation1Value.
     */
    private fun processDilationStatus1List(responseJSON: JSONObject?) {
        try {
            if (responseJSON!!.getString("Status") == "true") {
                listDilation1 = MyCustomStringArrayList()
                listDilation1Value = MyCustomStringArrayList()
                val jsonData = JSONArray(responseJSON.getString("Data"))
                Global_variable.PrintData("json data :::::::::: $jsonData")
                if (jsonData.length() > 0) {
                    for (i in 0 until jsonData.length()) {
                        val item = jsonData.getJSONObject(i)
                        listDilation1.add(item.getString("RecordText"))
                        listDilation1Value.add(item.getString("RecordValue"))
                    }
                    addRadioButtonsToRadioGroup(rgDilation, listDilation1)
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * Near acuity options come as SnellenAcuityValue (the label) and SnellenAcuityID (the value
     * sent to the server), and the same pair feeds all four near-acuity groups.
     */
    private fun processVANearList(responseJSON: JSONObject?) {
        try {
            if (responseJSON!!.getString("Status") == "true") {
                listVANear = MyCustomStringArrayList()
                listVANearValue = MyCustomStringArrayList()
                val jsonData = JSONArray(responseJSON.getString("Data"))
                Global_variable.PrintData("json data :::::::::: $jsonData")
                if (jsonData.length() > 0) {
                    for (i in 0 until jsonData.length()) {
                        val item = jsonData.getJSONObject(i)
                        listVANear.add(item.getString("SnellenAcuityValue"))
                        listVANearValue.add(item.getString("SnellenAcuityID"))
                    }
                    addRadioButtonsToRadioGroup(rgVANearWithoutGlassRE, listVANear)
                    addRadioButtonsToRadioGroup(rgVANearWithoutGlassLE, listVANear)
                    addRadioButtonsToRadioGroup(rgVANearWithGlassRE, listVANear)
                    addRadioButtonsToRadioGroup(rgVANearWithGlassLE, listVANear)
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * One distance list feeds eight groups: the with-glass and without-glass distance groups for
     * each eye, and the with-glass and without-glass pinhole groups for each eye.
     */
    private fun processVADistanceList(responseJSON: JSONObject?) {
        try {
            if (responseJSON!!.getString("Status") == "true") {
                listVADistance = MyCustomStringArrayList()
                listVADistanceValue = MyCustomStringArrayList()
                val jsonData = JSONArray(responseJSON.getString("Data"))
                Global_variable.PrintData("json data :::::::::: $jsonData")
                if (jsonData.length() > 0) {
                    for (i in 0 until jsonData.length()) {
                        val item = jsonData.getJSONObject(i)
                        listVADistance.add(item.getString("SnellenAcuityValue"))
                        listVADistanceValue.add(item.getString("SnellenAcuityID"))
                    }
                    addRadioButtonsToRadioGroup(rgVADistanceWithoutGlassRE, listVADistance)
                    addRadioButtonsToRadioGroup(rgVADistanceWithoutGlassLE, listVADistance)
                    addRadioButtonsToRadioGroup(rgVADistanceWithGlassRE, listVADistance)
                    addRadioButtonsToRadioGroup(rgVADistanceWithGlassLE, listVADistance)
                    addRadioButtonsToRadioGroup(rgVAPinholeWithoutGlassRE, listVADistance)
                    addRadioButtonsToRadioGroup(rgVAPinholeWithoutGlassLE, listVADistance)
                    addRadioButtonsToRadioGroup(rgVAPinholeWithGlassRE, listVADistance)
                    addRadioButtonsToRadioGroup(rgVAPinholeWithGlassLE, listVADistance)
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * Yes/no options are read from DisplayValue and RecordValue and copied into the fourteen
     * groups that getListText maps to listYesNo.
     */
    private fun processYesNoList(responseJSON: JSONObject?) {
        try {
            if (responseJSON!!.getString("Status") == "true") {
                listYesNo = MyCustomStringArrayList()
                listYesNoValue = MyCustomStringArrayList()
                val jsonData = JSONArray(responseJSON.getString("Data"))
                Global_variable.PrintData("json data :::::::::: $jsonData")
                if (jsonData.length() > 0) {
                    for (i in 0 until jsonData.length()) {
                        val item = jsonData.getJSONObject(i)
                        listYesNo.add(item.getString("DisplayValue"))
                        listYesNoValue.add(item.getString("RecordValue"))
                    }
                    addRadioButtonsToRadioGroup(rgPerceptionOfLightRE, listYesNo)
                    addRadioButtonsToRadioGroup(rgPerceptionOfLightLE, listYesNo)
                    addRadioButtonsToRadioGroup(rgPerceptionOfRayRRE, listYesNo)
                    addRadioButtonsToRadioGroup(rgPerceptionOfRayRLE, listYesNo)
                    addRadioButtonsToRadioGroup(rgPerceptionOfRayLRE, listYesNo)
                    addRadioButtonsToRadioGroup(rgPerceptionOfRayLLE, listYesNo)
                    addRadioButtonsToRadioGroup(rgPerceptionOfRayURE, listYesNo)
                    addRadioButtonsToRadioGroup(rgPerceptionOfRayULE, listYesNo)
                    addRadioButtonsToRadioGroup(rgPerceptionOfRayDRE, listYesNo)
                    addRadioButtonsToRadioGroup(rgPerceptionOfRayDLE, listYesNo)
                    addRadioButtonsToRadioGroup(rgHandMovementRE, listYesNo)
                    addRadioButtonsToRadioGroup(rgHandMovementLE, listYesNo)
                    addRadioButtonsToRadioGroup(rgCountFingersRE, listYesNo)
                    addRadioButtonsToRadioGroup(rgCountFingersLE, listYesNo)
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * Appends one button per label, in list order, so child i matches list index i; any buttons
     * already in the group stay there ahead of the new ones. The group is made focusable, both
     * normally and in touch mode.
     */
    private fun addRadioButtonsToRadioGroup(rg: RadioGroup?, list: MyCustomStringArrayList) {
        rg!!.isFocusable = true
        rg.isFocusableInTouchMode = true
        for (i in 0 until list.size) {
            // The button is created without an id; RadioGroup gives each child that has no id a
            // generated one when it is added, and checkedRadioButtonId and findViewById later rely
            // on that id.
            val rb = RadioButton(this)
            // The 10 dp padding on every side is converted to pixels for this screen's density
            // with ViewUtil.dpToPx.
            rb.setPadding(ViewUtil.dpToPx(this, 10), ViewUtil.dpToPx(this, 10), ViewUtil.dpToPx(this, 10), ViewUtil.dpToPx(this, 10))
            rb.text = list[i]
            rb.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
            rb.setTextColor(ContextCompat.getColor(this, R.color.text_shadow))
            // The font file is loaded from the app's assets again for each button created.
            rb.typeface = Typeface.createFromAsset(assets, "fonts/roboto_light.ttf")
            rg.addView(rb)
        }
    }

    /**
     * Closing the success dialog closes the screen, whatever the request code.
     */
    override fun onClickSuccessDialog(requestCode: Int) {
        finish()
    }

    /**
     * An error dialog leaves the screen open with the form as it was, so the user can edit it and
     * submit again.
     */
    override fun onClickErrorDialog(requestCode: Int) {

    }

    /**
     * With no connection nothing more is done here, and the screen stays as it is.
     */
    override fun onNoInternet(requestCode: Int) {

    }

    companion object {
        /**
         * Starts this screen for one patient, visit and case; the three extras are read back in
         * init under the same keys.
         */
        fun start(context: Context, patientID: String, patientVisitID: String, patientCaseID: String) {
            val intent = Intent(context, ActivityPrescription::class.java)
            intent.putExtra("patientID", patientID)
            intent.putExtra("patientVisitID", patientVisitID)
            intent.putExtra("patientCaseID", patientCaseID)
            context.startActivity(intent)
        }
    }
}
