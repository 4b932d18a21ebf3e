/*
 * Shows the UHIDs linked to the signed-in mobile session and routes the user onward based on the
 * "from" extra. Every resume posts the session ID to the server, and webServiceResponse hands each
 * reply, by request code, to processUHIDList, processLinkNewUHIDList or processAppointmentList.
 * Those handlers refill listUHID and switch between the progress, found and not-found layouts. A
 * single linked patient skips the list and opens the dashboard or appointment list directly, and
 * tapping a row does the same for that entry. The link dialog posts a new UHID and reloads the
 * list on success, while the prescription path calls the server itself and renders the returned
 * HTML in a web view.
 */
package com.hms.hmspatient.activity

import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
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
import com.hms.hmspatient.utils.PrefManager
import com.thefinestartist.finestwebview.FinestWebView

import kotlinx.android.synthetic.main.activity_uhidlist.*

import org.json.JSONObject

class ActivityUHIDList : BaseActivity() {

    /**
     * webServiceResponse matches replies against 100, 200 and 300, so each code must stay distinct
     * or one reply would reach the wrong handler.
     */
    val requestCodeGetUHIDList = 100
    val requestCodeLinkNewUHID = 200
    val requestCodeGetAppointmentList = 300
    val requestCodePrescriptionDetails = 400

    /**
     * Assigned only in showLinkNewUHIDDialog. linkNewUHID and processLinkNewUHIDList read it, so
     * the dialog must have been opened before either runs, or the lateinit access throws.
     */
    lateinit var dialog: Dialog
    lateinit var selectionDialog: Dialog
    var mAdapter: AdapterUHIDList? = null
    /**
     * Guards showWebView so that the list reload on each onResume does not open the same page a
     * second time.
     */
    var webViewShown = false
    /**
     * This same list instance is handed to the adapter, so processUHIDList clears and refills it
     * in place and then only notifies the adapter.
     */
    var listUHID = ArrayList<ModelUHIDList>()
    var patientName = ""
    /**
     * Compared against "initial", "webview" and "myAppointment" in processUHIDList and the row
     * click handler; url is read only on the "webview" path.
     */
    var from = ""
    var url = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_uhidlist)

        init()
    }

    private fun init() {

        tvToolbarTitle.text = "UHID List"

        // Both extras are expected on the launching Intent, because they are stored in non-null
        // String properties.
        from = intent.getStringExtra("from")
        url = intent.getStringExtra("url")
        setSupportActionBar(toolbar)
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            supportActionBar!!.setDisplayShowHomeEnabled(true)
        }
        supportActionBar!!.setHomeAsUpIndicator(R.drawable.ic_back_toolbar)
        toolbar.setNavigationOnClickListener { finish() }

        ivLogOut.setOnClickListener {
            signOut()
        }
        // The icon, the text and the floating button all open the same link dialog.
        ivLinkUHID.setOnClickListener {
            showLinkNewUHIDDialog()
        }
        tvLinkUHID.setOnClickListener {
            showLinkNewUHIDDialog()
        }
        fabAddPatient.setOnClickListener {
            showLinkNewUHIDDialog()
        }
    }

    /**
     * Posts a block that runs after 100 ms and opens url in FinestWebView only when from is
     * "webview" and url is non-empty and starts with "http". Any other combination opens nothing,
     * though the flag below is still set.
     */
    fun showWebView() {
        Handler().postDelayed({

            if (from.equals("webview") && !url.equals("") && url.startsWith("http")) {

                FinestWebView.Builder(this)
                        .webViewAppCacheEnabled(false)
                        .theme(R.style.FinestWebViewTheme)
                        .titleDefault("")
                        .showUrl(false)
                        .statusBarColorRes(R.color.material_green_700)
                        .toolbarColorRes(R.color.material_green_500)
                        .titleColorRes(R.color.finestWhite)
                        .urlColorRes(R.color.white)
                        .iconDefaultColorRes(R.color.finestWhite)
                        .progressBarColorRes(R.color.finestWhite)
                        .showSwipeRefreshLayout(true)
                        .webViewSupportZoom(true)
                        .webViewBuiltInZoomControls(true)
                        .swipeRefreshColorRes(R.color.material_green_700)
                        .menuSelector(R.drawable.selector_light_theme)
                        .menuTextGravity(Gravity.CENTER)
                        .menuTextPaddingRightRes(R.dimen.defaultMenuTextPaddingLeft)
                        .dividerHeight(0)
                        .webViewAppCacheEnabled(false)
                        .gradientDivider(false)
                        .setCustomAnimations(R.anim.slide_up, R.anim.hold, R.anim.hold, R.anim.slide_down)
                        .showIconMenu(false)
                        .webViewAppCacheEnabled(false)
                        .show(url)
            }

        }, 100)

        // Set at once, before the delayed block runs, so a second call during the delay is also
        // suppressed. The flag stays true even when the block rejects the url.
        webViewShown = true
    }

    override fun onResume() {
        super.onResume()
        // The list is fetched on the first start and again whenever the screen returns to the
        // foreground, so links made elsewhere show up.
        getUHIDList()
    }

    /**
     * Clears the stored session, opens the welcome screen and finishes, so Back cannot return to
     * this list.
     */
    private fun signOut() {

        PrefManager(this@ActivityUHIDList).clearSession()
        startActivity(Intent(this@ActivityUHIDList, WelcomeActivity::class.java))
        finish()
    }

    /**
     * Each call builds a new Dialog and overwrites the dialog field, which the submit and reply
     * handlers then use.
     */
    private fun showLinkNewUHIDDialog() {
        dialog = Dialog(this)
        dialog.setContentView(com.hms.hmspatient.R.layout.custom_link_uhid)
        dialog.setTitle("Link New UHID")

        val btnSubmit = dialog.findViewById<Button>(R.id.btnSubmit)
        btnSubmit.setOnClickListener(View.OnClickListener {

            // An empty field shows the error and attaches a watcher that hides the error as soon
            // as text is typed. Text is submitted untrimmed, so a single space counts as a UHID.
            if (dialog.findViewById<EditText>(R.id.etUHID).text.toString() == "") {
                dialog.findViewById<TextView>(R.id.tvError).setText("You have to provide UHID to link")
                dialog.findViewById<TextView>(R.id.tvError).visibility = View.VISIBLE
                dialog.findViewById<EditText>(R.id.etUHID).addTextChangedListener(object : TextWatcher {
                    override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                    }

                    // The watcher reads the field again on every change, so clearing the text
                    // shows the error once more.
                    override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                        if (dialog.findViewById<EditText>(R.id.etUHID).text.toString() == "") {
                            dialog.findViewById<TextView>(R.id.tvError).setText("You have to provide UHID to link")
                            dialog.findViewById<TextView>(R.id.tvError).visibility = View.VISIBLE
                        } else {
                            dialog.findViewById<TextView>(R.id.tvError).visibility = View.GONE
                        }
                    }

                    override fun afterTextChanged(p0: Editable?) {
                    }

                })
            } else {
                linkNewUHID(dialog.findViewById<EditText>(R.id.etUHID).text.toString())
            }
        })

        val ivBack = dialog.findViewById<ImageView>(R.id.ivBack)
        ivBack.setOnClickListener(View.OnClickListener {
            dialog.dismiss()
        })

        dialog.show()
    }

    /**
     * Hides the input, submit and back controls and shows the progress bar, so the dialog cannot
     * be resubmitted or closed while the request runs. processLinkNewUHIDList restores them on a
     * "false" status.
     */
    internal fun linkNewUHID(uhid: String) {

        dialog.findViewById<RelativeLayout>(R.id.rlUserName).visibility = View.GONE
        dialog.findViewById<Button>(R.id.btnSubmit).visibility = View.GONE
        dialog.findViewById<ImageView>(R.id.ivBack).visibility = View.GONE

        dialog.findViewById<ProgressBar>(R.id.progressBarUHID).visibility = View.VISIBLE

        val listQueryParam = ArrayList<ModelQueryParams>()
        val appSessionID = Global_variable.getAppSessionID()
        listQueryParam.add(ModelQueryParams("AppSession", appSessionID))
        listQueryParam.add(ModelQueryParams("UHID", uhid))

        // The reply comes back through webServiceResponse tagged with requestCodeLinkNewUHID.
        callWebServiceWithPostRequestAndFormParameters("https://203.0.113.10:8989/api/linkUHID/linkUHID", requestCodeLinkNewUHID, listQueryParam, "", "", null)
    }

    /**
     * Sends only the session ID; the reply is routed to processUHIDList.
     */
    private fun getUHIDList() {

        val listQueryParam = ArrayList<ModelQueryParams>()
        val appSessionID = Global_variable.getAppSessionID()
        listQueryParam.add(ModelQueryParams("AppSession", appSessionID))

        callWebServiceWithPostRequestAndFormParameters("https://203.0.113.10:8989/api/getUHIDListLinkedToMobile/getUHIDListLinkedToMobile", requestCodeGetUHIDList, listQueryParam, "", "", null)
    }

    override fun onClickErrorDialog(requestCode: Int) {

    }

    override fun onClickSuccessDialog(requestCode: Int) {
    }

    /**
     * A reply reaches a handler only when errorStatus is true. Any request code other than the
     * three matched here is dropped.
     */
    override fun webServiceResponse(response: JSONObject?, errorStatus: Boolean, error: String, requestCode: Int) {

        if (errorStatus) {
            if (requestCode == requestCodeGetUHIDList) {
                processUHIDList(response)
            } else if (requestCode == requestCodeLinkNewUHID) {
                processLinkNewUHIDList(response)
            } else if (requestCode == requestCodeGetAppointmentList) {
                processAppointmentList(response)
            }
        }
    }

    override fun onNoInternet(requestCode: Int) {

    }

    private fun processAppointmentList(response: JSONObject?) {

        // The handler expects a non-null response and compares Status as the string "true".
        if (response!!.optString("Status").equals("true")) {

            // getJSONArray throws if "Data" is missing. The loop below reads each entry but stores
            // nothing.
            val dataArray: org.json.JSONArray = response.getJSONArray("Data");
            if (dataArray.length() > 0) {

                for (i in 0 until dataArray.length()) {

                    val dataObject = dataArray.getJSONObject(i)

                }
                // The found layout is shown only when Data is non-empty; an empty array leaves the
                // views unchanged.
                setRecycleView()

                progressBar.visibility = View.GONE
                llNotFound.visibility = View.GONE
                llFound.visibility = View.VISIBLE

            }
        }
    }

    /**
     * A "true" status shows the server message, closes the link dialog and reloads the list. A
     * "false" status restores the dialog controls and shows the server message as the error. Any
     * other status changes nothing, so the dialog keeps its progress state.
     */
    private fun processLinkNewUHIDList(response: JSONObject?) {

        if (response!!.optString("Status").equals("true")) {

            val message = response.optString("Message")

            showSuccessDialog(message)
            dialog.dismiss()
            getUHIDList()

        } else if (response.optString("Status").equals("false")) {

            dialog.findViewById<ProgressBar>(R.id.progressBarUHID).visibility = View.GONE
            dialog.findViewById<RelativeLayout>(R.id.rlUserName).visibility = View.VISIBLE
            dialog.findViewById<Button>(R.id.btnSubmit).visibility = View.VISIBLE
            dialog.findViewById<ImageView>(R.id.ivBack).visibility = View.VISIBLE
            dialog.findViewById<TextView>(R.id.tvError).setText(response.optString("Message"))
            dialog.findViewById<TextView>(R.id.tvError).visibility = View.VISIBLE
        }
    }

    private fun processUHIDList(response: JSONObject?) {

        // Cleared before the status check, so a reply whose Status is not "true" leaves listUHID
        // empty.
        listUHID.clear()

        if (response!!.optString("Status").equals("true")) {

            val dataArray: org.json.JSONArray = response.getJSONArray("Data");
            if (dataArray.length() > 0) {

                // A first entry with PatientID "0" means no patient is linked, so the not-found
                // layout is shown instead of the list.
                if (dataArray.getJSONObject(0).optString("PatientID").equals("0")) {

                    llFound.visibility = View.GONE
                    progressBar.visibility = View.GONE
                    llNotFound.visibility = View.VISIBLE

                } else {

                    // With exactly one entry the list is skipped. "initial" opens the dashboard,
                    // "webview" opens the dashboard with the url and shows the page once, and any
                    // other value opens that patient's appointment list.
                    if (dataArray.length() == 1) {

                        val dataObject = dataArray.getJSONObject(0)

                        if (from.equals("initial")) {

                            val patientId = dataObject.optString("PatientID")
                            val personName = dataObject.optString("PersonName")
                            val uhid = dataObject.optString("UHID")

                            ActivityDashboard.start(this, patientId, personName, uhid)
                            finish()

                        } else if (from.equals("webview")) {

                            val patientId = dataObject.optString("PatientID")
                            val personName = dataObject.optString("PersonName")
                            val uhid = dataObject.optString("UHID")

                            ActivityDashboard.start(this, patientId, personName, uhid, "webview", url)

                            if (!webViewShown) {
                                showWebView()
                            }
                            // finish only schedules closing, so the method goes on to fill the
                            // list and adapter below.
                            finish()

                        } else {

                            val patientId = dataObject.optString("PatientID")
                            ActivityAppointmentListForPatient.start(this, patientId)
                            finish()
                        }

                    } else {

                        // With several entries the user stays on the list to choose, but the
                        // "webview" page is still opened once.
                        if (from.equals("webview")) {

                            if (!webViewShown) {
                                showWebView()
                            }
                        }
                    }

                    // Every entry is copied. optString turns a missing PatientID, PersonName or
                    // UHID into an empty string rather than throwing.
                    for (i in 0 until dataArray.length()) {

                        val dataObject = dataArray.getJSONObject(i)
                        val patientId = dataObject.optString("PatientID")
                        val personName = dataObject.optString("PersonName")
                        val uhid = dataObject.optString("UHID")

                        listUHID!!.add(ModelUHIDList(patientId, personName, uhid))
                    }
                    setRecycleView()

                    progressBar.visibility = View.GONE
                    llNotFound.visibility = View.GONE
                    llFound.visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * On the first call this sets the layout manager and creates the adapter over listUHID. Later
     * calls only notify, because the list was changed in place. The click listener is set again on
     * every call.
     */
    private fun setRecycleView() {

        if (mAdapter == null) {
            rvUHIDList.layoutManager = LinearLayoutManager(this)
            mAdapter = AdapterUHIDList(this, listUHID!!, "uhid")
            rvUHIDList.adapter = mAdapter
        } else {
            mAdapter!!.notifyDataSetChanged()
        }

        mAdapter!!.setOnItemClickListener(object : AdapterUHIDList.ItemListener {

            override fun onItemClick(v: View, data: ModelUHIDList) {

                // A tap routes the chosen entry the same way a single-entry reply does, but this
                // screen stays open, so Back returns to the list. Any other from value does
                // nothing.
                if (from.equals("initial")) {

                    ActivityDashboard.start(this@ActivityUHIDList, data.patientID, data.personName, data.UHID)

                } else if (from.equals("webview")) {

                    ActivityDashboard.start(this@ActivityUHIDList, data.patientID, data.personName, data.UHID, "webview", url)

                } else if (from.equals("myAppointment")) {

                    ActivityAppointmentListForPatient.start(this@ActivityUHIDList, data.patientID)
                }
            }
        })
    }

    /**
     * Builds a dialog offering prescription or appointments for one entry. The prescription choice
     * hides both options and shows progress while the prescription is fetched; the appointment
     * choice opens the appointment list and dismisses the dialog.
     */
    private fun showActionSelectionDialog(model: ModelUHIDList) {

        selectionDialog = Dialog(this)

        val textView = TextView(this)
        textView.setBackgroundColor(ContextCompat.getColor(this, R.color.material_blue_grey_900))
        textView.setPadding(20, 30, 20, 30)
        textView.gravity = Gravity.CENTER
        textView.setTextColor(Color.WHITE)
        textView.setTextSize(15f)

        selectionDialog.setContentView(R.layout.custom_selection_dialog_drug_or_appointment)
        selectionDialog.show()

        selectionDialog.window!!.setBackgroundDrawableResource(android.R.color.transparent)
        val metrics = resources.displayMetrics
        val width = metrics.widthPixels
        val height = metrics.heightPixels

        selectionDialog.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)

        // Width is six sevenths of the screen using integer maths, for example 1080 × 6 / 7 = 925
        // px; the height wraps the content.
        selectionDialog.window!!.setLayout(width * 6 / 7, WindowManager.LayoutParams.WRAP_CONTENT)

        selectionDialog.findViewById<LinearLayout>(R.id.llPrescription).setOnClickListener {

            // Saved so the prescription web view title can name the patient once the async reply
            // arrives.
            patientName = model.personName

            selectionDialog.findViewById<ProgressBar>(R.id.progressBarPrescription).visibility = View.VISIBLE
            selectionDialog.findViewById<LinearLayout>(R.id.llPrescription).visibility = View.GONE
            selectionDialog.findViewById<LinearLayout>(R.id.llAppointment).visibility = View.GONE
            getPrescriptionDetails(model.patientID)
        }

        selectionDialog.findViewById<LinearLayout>(R.id.llAppointment).setOnClickListener {

            ActivityAppointmentListForPatient.start(this@ActivityUHIDList, model.patientID)
            selectionDialog.dismiss()
        }
    }


    /**
     * This call posts through AndroidNetworking directly rather than
     * callWebServiceWithPostRequestAndFormParameters, so its reply is handled in the listener
     * below and never reaches webServiceResponse.
     */
    private fun getPrescriptionDetails(patientID: String) {

        val listQueryParam = ArrayList<ModelQueryParams>()
        val appSessionID = Global_variable.getAppSessionID()
        listQueryParam.add(ModelQueryParams("AppSession", appSessionID))
        listQueryParam.add(ModelQueryParams("PatientVisitID", "57"))

        if (checkIfInternetAccessIsAvailable()) {

            setStateLoading("")

            val anRequest = AndroidNetworking.post(Global_variable.serverUrl("https://203.0.113.10:8989/api/getPrescription/getPrescription")).apply {

                for (i in listQueryParam.indices) {
                    val modelQueryParams = listQueryParam[i]
                    // Each key/value pair is sent as a URL query parameter, not as a form field.
                    this.addQueryParameter(modelQueryParams.key, modelQueryParams.value)
                }
            }
                    .setPriority(Priority.HIGH)
                    .build()

            anRequest.getAsString(object : StringRequestListener {

                override fun onResponse(response: String) {

                    // The prescription HTML of the reply's first Data entry
                    var TableContent = JSONObject(response).optJSONArray("Data")?.optJSONObject(0)?.optString("HTMLText4Display") ?: ""

                    // Non-empty HTML is loaded into a FinestWebView titled with patientName. Both
                    // branches restore the option rows, hide the progress bar and dismiss the
                    // dialog.
                    if (!TableContent.equals("")) {

                        FinestWebView.Builder(this@ActivityUHIDList)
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
                                .load(TableContent)

                        selectionDialog.findViewById<LinearLayout>(R.id.llPrescription).visibility = View.VISIBLE
                        selectionDialog.findViewById<LinearLayout>(R.id.llAppointment).visibility = View.VISIBLE
                        selectionDialog.findViewById<ProgressBar>(R.id.progressBarPrescription).visibility = View.GONE
                        selectionDialog.dismiss()

                    } else {

                        selectionDialog.findViewById<LinearLayout>(R.id.llPrescription).visibility = View.VISIBLE
                        selectionDialog.findViewById<LinearLayout>(R.id.llAppointment).visibility = View.VISIBLE
                        selectionDialog.findViewById<ProgressBar>(R.id.progressBarPrescription).visibility = View.GONE
                        selectionDialog.dismiss()

                        // An empty or missing HTMLText4Display ends up here and shows a red
                        // snackbar.
                        showSnackBar(rlRoot, "No Prescriptions Found")
                    }
                }

                override fun onError(anError: ANError) {

                    // A network or server failure is passed to setStateFailed with the library
                    // message, or the error's string form when that message is null.
                    setStateFailed("", anError.message ?: anError.toString())

                }
            })
        } else {

            // Without connectivity no request is built and the no-internet state is shown instead.
            onNoInternet(requestCode)

            setStateNoInternet("", "No Internet Access")
        }
    }

    /**
     * The view is styled after show() with a red background and white, centred text; the snackbar
     * lasts LENGTH_LONG.
     */
    private fun showSnackBar(root: View, snackTitle: String) {
        val mSnackbar = Snackbar.make(root, snackTitle, Snackbar.LENGTH_LONG)
        mSnackbar.show()

        val view = mSnackbar.view
        val txt = view.findViewById<TextView>(R.id.snackbar_text)
        view.setBackgroundColor(ContextCompat.getColor(this, R.color.red))
        txt.setTextColor(ContextCompat.getColor(this, R.color.white))
        txt.gravity = Gravity.CENTER_HORIZONTAL
    }

    /**
     * Posts the session and patient ID, and the reply is routed to processAppointmentList through
     * requestCodeGetAppointmentList.
     */
    private fun getAppointmentList(patientID: String) {

        val listQueryParam = ArrayList<ModelQueryParams>()
        val appSessionID = Global_variable.getAppSessionID()
        listQueryParam.add(ModelQueryParams("AppSession", appSessionID))
        listQueryParam.add(ModelQueryParams("PatientID", patientID))

        callWebServiceWithPostRequestAndFormParameters("https://203.0.113.10:8989/api/getAppointmentList/getAppointmentList", requestCodeGetAppointmentList, listQueryParam, "", "", null)

    }

}
