/*
 * Shows a patient's appointments and opens the prescription for a chosen visit. Each onResume
 * posts the session id and patient id through the base class web-service helper. The reply comes
 * back through webServiceResponse, and its rows are reformatted into listAppointment and shown in
 * the RecyclerView, while the screen switches between a progress bar, a found panel and a
 * not-found panel. Tapping a row stores the row's person name, opens a loading dialog and posts
 * the visit id with AndroidNetworking. The returned prescription HTML opens in a FinestWebView
 * titled with that name; failures end in a red snackbar or the base class failure state.
 */
package com.hms.hmspatient.activity

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager

import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.StringRequestListener
import com.google.android.material.snackbar.Snackbar
import com.hms.hms.base.BaseActivity
import com.hms.hmspatient.R
import com.hms.hmspatient.adapter.AdapterUHIDList
import com.hms.hmspatient.models.ModelQueryParams
import com.hms.hmspatient.models.ModelUHIDList
import com.hms.hmspatient.utils.Global_variable
import com.thefinestartist.finestwebview.FinestWebView

import java.text.SimpleDateFormat
import java.util.Locale

import kotlinx.android.synthetic.main.activity_appointment_list_for_patient.*

import org.json.JSONObject

class ActivityAppointmentListForPatient : BaseActivity() {
    /**
     * Filled from the intent extra in init and sent again on every onResume reload.
     */
    var patientID: String = ""
    /**
     * Created afresh on each row tap by showActionSelectionDialog, and dismissed by both network
     * callbacks of that tap, so it must be assigned before either callback runs.
     */
    lateinit var selectionDialog: Dialog
    /**
     * Tags the list request so webServiceResponse can tell its reply apart from any other request
     * sent through the base class.
     */
    val requestCodeGetAppointmentList = 100
    /**
     * Copied from the tapped row and used later in the prescription viewer title.
     */
    var patientName = ""

    //region Global Variables for this activity
    var listAppointment: ArrayList<ModelUHIDList> = ArrayList()

    //endregion
    var mAdapter: AdapterUHIDList? = null

    companion object {
        /**
         * The context must be an Activity, because the cast made after startActivity throws
         * otherwise. The extra is always written, with an empty string when no id is given.
         */
        fun start(context: Context,patientID:String = "") {
            val starter = Intent(context, ActivityAppointmentListForPatient::class.java)
                    .putExtra("patientID", patientID)
            context.startActivity(starter)
            (context as Activity).overridePendingTransition(0, 0)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_appointment_list_for_patient)
        init()
    }

    private fun init() {
        // The extra is always present when the screen is opened through start, so the non-null
        // String receives a value.
        patientID = intent.getStringExtra("patientID")
        //region Setting Toolbar
        toolbar.title = "Appointment List"
        setSupportActionBar(toolbar)
        supportActionBar?.run {
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowHomeEnabled(true)
        }
        // Replaces the default up arrow that the lines above enabled.
        supportActionBar!!.setHomeAsUpIndicator(R.drawable.ic_back_toolbar_yellow)
        // Back navigation just closes this screen, with no result returned.
        toolbar.setNavigationOnClickListener {
            finish()
        }
        //endregion
    }

    override fun onResume() {
        super.onResume()
        // Runs on first display and again each time the screen comes back to the front, so the
        // list is refetched every time.
        getAppointmentList(patientID)
    }

    private fun getAppointmentList(patientID: String) {
        // Hides both result panels and shows only the spinner until the reply arrives.
        llNotFound.visibility = View.GONE
        llFound.visibility = View.GONE
        progressBar.visibility = View.VISIBLE

        val paramsList: ArrayList<ModelQueryParams> = ArrayList()
        paramsList.add(ModelQueryParams("AppSession", Global_variable.getAppSessionID()))
        paramsList.add(ModelQueryParams("PatientID", patientID))

        // The reply is delivered later to webServiceResponse under requestCodeGetAppointmentList.
        callWebServiceWithPostRequestAndFormParameters("https://203.0.113.10:8989/api/getAppointmentList/getAppointmentList", requestCodeGetAppointmentList,
                paramsList, String(), "", null)
    }

    override fun webServiceResponse(response: JSONObject?, errorStatus: Boolean, error: String, requestCode: Int) {
        // Handles the reply only when the request code matches and errorStatus is true; any other
        // combination is ignored, and the spinner stays visible.
        if (errorStatus && requestCode == requestCodeGetAppointmentList) {
            processAppointmentList(response)
        }
    }

    private fun processAppointmentList(response: JSONObject?) {
        // The list is cleared in place rather than replaced, because the adapter keeps a reference
        // to this same ArrayList.
        listAppointment.clear()

        // Status is compared as text, so only the string "true" counts as success. A null response
        // throws at the !! before this check.
        if (response!!.optString("Status") == "true") {
            val jsonDataArray = response.getJSONArray("Data")
            if (jsonDataArray.length()>0){

                for (x in 0 until jsonDataArray.length()) {
                    val jsonInnerObj = jsonDataArray.getJSONObject(x)
                    val inputFormat = SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH)
                    // Keeps the text after the first comma, trimmed, which must match dd-MMM-yyyy
                    // with English month names. A value with no comma makes index 1 out of range
                    // and throws, and text that does not parse makes parse throw; neither is
                    // caught here.
                    val date = jsonInnerObj.optString("ApptDate").split(",")[1].trim()
                    val date1 = inputFormat.parse(date)
                    // The output formats use the device's default locale, so month and weekday
                    // names follow the phone's language. The row label becomes "dd MMM, yyyy -
                    // <full weekday>".
                    val outputFormat = SimpleDateFormat("dd MMM, yyyy")
                    val dt = outputFormat.format(date1)
                    val day = SimpleDateFormat("EEEE").format(date1)              // Tuesday

                    // The visit id goes in first and is read back as item.patientID when the
                    // prescription is requested.
                    listAppointment.add(ModelUHIDList(jsonInnerObj.optString("PatientVisitID"),"$dt - $day",jsonInnerObj.optString("DoctorName")))
                }
                // Binds the adapter only after the whole list is built, so the adapter sees every
                // row at once.
                setRecycleView()

                progressBar.visibility = View.GONE
                llNotFound.visibility = View.GONE
                llFound.visibility = View.VISIBLE
            } else {
                progressBar.visibility = View.GONE
                llFound.visibility = View.GONE
                llNotFound.visibility = View.VISIBLE
            }

        } else {
            progressBar.visibility = View.GONE
            // On a failed status the panels stay hidden and the server's Message text is shown.
            showSnackBar(findViewById(R.id.rlRoot), response.optString("Message"))
        }

    }

    private fun setRecycleView() {

        // The adapter and layout manager are created once. Later reloads only notify, because the
        // adapter already holds listAppointment.
        if (mAdapter == null) {
            rvAppointmentList.layoutManager = LinearLayoutManager(this)
            mAdapter = AdapterUHIDList(this, listAppointment,"appointment")
            rvAppointmentList.adapter = mAdapter
        } else {
            mAdapter!!.notifyDataSetChanged()
        }

        // The listener is set again on every reload. Each tap both remembers the row's name and
        // starts the prescription fetch.
        mAdapter!!.setOnItemClickListener(object : AdapterUHIDList.ItemListener {
            override fun onItemClick(v: View, item: ModelUHIDList) {
                patientName = item.personName
                getPrescriptionDetails(item)
            }

        })

    }

    private fun showActionSelectionDialog(item: ModelUHIDList) {
        selectionDialog = Dialog(this)
        val c = TextView(this)
        c.setBackgroundColor(ContextCompat.getColor(this, R.color.material_blue_grey_900))
        c.setPadding(20, 30, 20, 30)
        c.gravity = Gravity.CENTER
        c.setTextColor(Color.WHITE)
        c.textSize = 15f

        // Shows the dialog with the progress bar visible and both option panels hidden, so it acts
        // only as a loading indicator until a network callback dismisses it.
        selectionDialog.setContentView(R.layout.custom_selection_dialog_drug_or_appointment)
        selectionDialog.show()

        val progressBarPrescription = selectionDialog.findViewById<ProgressBar>(R.id.progressBarPrescription)
        progressBarPrescription.visibility = View.VISIBLE
        selectionDialog.findViewById<LinearLayout>(R.id.llPrescription).visibility = View.GONE
        selectionDialog.findViewById<LinearLayout>(R.id.llAppointment).visibility = View.GONE

        selectionDialog.window!!.setBackgroundDrawableResource(android.R.color.transparent)
        // set dialog width to 6/7 of screen size
        val width = resources.displayMetrics.widthPixels * 6 / 7
        // Get the height of the screen
        val height = (resources.displayMetrics.heightPixels * 1.00).toInt()
        selectionDialog.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        // The width is six sevenths of the screen width, for example 1080 px gives 925 px, and the
        // height wraps its content.
        selectionDialog.window!!.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT)
    }

    private fun getPrescriptionDetails(item: ModelUHIDList) {
        // The dialog is shown before the connectivity check, so it is already open when the
        // no-internet branch runs.
        showActionSelectionDialog(item)

        val paramsList: ArrayList<ModelQueryParams> = ArrayList()
        paramsList.add(ModelQueryParams("AppSession", Global_variable.getAppSessionID()))
        paramsList.add(ModelQueryParams("PatientVisitID", item.patientID))

        // Without connectivity no request is sent, and the base class no-internet state is set
        // instead.
        if (checkIfInternetAccessIsAvailable()) {
            setStateLoading(String())
            val anRequest = AndroidNetworking.post(Global_variable.serverUrl("https://203.0.113.10:8989/api/getPrescription/getPrescription"))
                    .run {
                        //region Param Query
                        for (i in paramsList.indices) {
                            // Each parameter is sent as a URL query parameter on the POST, not as
                            // a form body.
                            addQueryParameter(paramsList[i].key, paramsList[i].value)
                        }
                        //endregion
                        //region Priority
                        setPriority(Priority.HIGH)
                        //endregion
                        //region build AnRequest Instance
                        build()
                        //endregion
                    }
            anRequest.getAsString(object : StringRequestListener {
                // region onResponse
                override fun onResponse(response: String?) {
                    // The dialog is dismissed first, whatever the outcome.
                    selectionDialog.dismiss()
                    try {
                        // the prescription HTML of the reply's first Data entry
                        val prescriptionHtml = JSONObject(response!!).optJSONArray("Data")?.optJSONObject(0)?.optString("HTMLText4Display") ?: ""
                        // An empty result takes the same "No Prescriptions Found" path as an
                        // exception.
                        if (prescriptionHtml != "") {
                            // The HTML text itself is handed to load, not a URL, and the title
                            // uses the patient name stored when the row was tapped.
                            FinestWebView.Builder(this@ActivityAppointmentListForPatient)
                                    .theme(R.style.FinestWebViewTheme)
                                    .titleDefault("$patientName - Prescription")
                                    .showUrl(false)
                                    .statusBarColorRes(R.color.material_green_700)
                                    .toolbarColorRes(R.color.material_green_500)
                                    .titleColorRes(R.color.finestWhite)
                                    .urlColorRes(R.color.white)
                                    .iconDefaultColorRes(R.color.finestWhite)
                                    .progressBarColorRes(R.color.finestWhite)
                                    .showSwipeRefreshLayout(true)
                                    .swipeRefreshColorRes(R.color.material_green_700)
                                    .menuSelector(R.drawable.selector_light_theme)
                                    .menuTextGravity(Gravity.CENTER)
                                    .menuTextPaddingRightRes(R.dimen.defaultMenuTextPaddingLeft)
                                    .dividerHeight(0)
                                    .gradientDivider(false)

                                    .setCustomAnimations(R.anim.slide_up, R.anim.hold, R.anim.hold, R.anim.slide_down)
                                    .showIconMenu(false)

                                    .load(prescriptionHtml)

                        } else {
                            showSnackBar(findViewById(R.id.rlRoot), "No Prescriptions Found")
                        }
                    } catch (e: Exception) {
                        showSnackBar(findViewById(R.id.rlRoot), "No Prescriptions Found")
                    }

                }
                //endregion
                //region onError
                override fun onError(error: ANError?) {
                    selectionDialog.dismiss()
                    // Uses the error message when there is one, otherwise the error's toString,
                    // which gives "null" for a null error.
                    setStateFailed(String(), error?.message ?: error.toString())
                }
                //endregion
            })
        } else {
            //onNoInternet
            onNoInternet(requestCode)
            //setStateNoInternet
            setStateNoInternet(String(), "No Internet Access")
        }
    }


    /**
     * These base class callbacks are left empty, so error dialogs, success dialogs and no-internet
     * events cause no action here.
     */
    override fun onClickErrorDialog(requestCode: Int) {

    }

    override fun onClickSuccessDialog(requestCode: Int) {

    }

    override fun onNoInternet(requestCode: Int) {

    }

    private fun showSnackBar(v: View, message: String) {
        // LENGTH_LONG keeps the message on screen for the long standard duration.
        val snackbar = Snackbar.make(v, message, Snackbar.LENGTH_LONG)
        snackbar.show()
        val view = snackbar.view
        // The snackbar's own view gets a red background with white, horizontally centred text. The
        // text view is found by the Material snackbar_text id.
        view.setBackgroundColor(ContextCompat.getColor(this, R.color.red))
        val tv = view.findViewById<TextView>(R.id.snackbar_text)
        tv.setTextColor(ContextCompat.getColor(this, R.color.white))
        tv.gravity = Gravity.CENTER_HORIZONTAL
    }

    override fun onPause() {
        super.onPause()
        // Turns off the transition animation when leaving, matching the zero animations used by
        // start.
        overridePendingTransition(0, 0)
    }

}
