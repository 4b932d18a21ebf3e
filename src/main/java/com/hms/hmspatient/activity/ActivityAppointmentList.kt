/*
 * Shows one day's appointments in a swipe-to-refresh list and lets the user move between days.
 * onResume, a swipe, the back and next arrows and the date picker all change or keep currentDate
 * and then call getList, which posts the session, the date and fixed filters to the appointment
 * web service. The base class delivers the reply to webServiceResponse, which routes it by request
 * code to processResponseClientsList. That method either fills the adapter through setRecycleView
 * or shows the error panel with a message. The error panel and the list container are toggled so
 * that at most one of them is visible after each reply.
 */
package com.hms.hmspatient.activity

import android.app.Dialog
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.airbnb.lottie.LottieAnimationView
import com.hms.hms.base.BaseActivity
import com.hms.hmspatient.NetralayaPatient
import com.hms.hmspatient.R
import com.hms.hmspatient.adapter.Adapter_Masters
import com.hms.hmspatient.models.ModelClientList
import com.hms.hmspatient.models.ModelQueryParams
import com.hms.hmspatient.models.Model_my_hospital
import com.hms.hmspatient.utils.CustomDateTimePicker
import com.hms.hmspatient.utils.Global_variable
import com.hms.hmspatient.utils.PrefManager
import com.hms.hmspatient.utils.WebserviseCall
import io.github.inflationx.viewpump.ViewPumpContextWrapper
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONException
import org.json.JSONObject

class ActivityAppointmentList : BaseActivity() {
    internal var pref: PrefManager? = null
    internal var mAdapter: Adapter_Masters? = null
    private var ringProgressDialog: ProgressDialog? = null
    internal var dialog: Dialog? = null
    /**
     * Request codes tag each web call so that webServiceResponse can tell the replies apart; only
     * requestCode_List and requestCode_delete are matched there.
     */
    private val requestCode_LeadsList = 10
    private val requestCode_meetingList = 20
    private val requestCode_CampsList = 40
    private val requestCode_delete = 30
    internal var selectedIndex = 0
    internal var list_hospital = ArrayList<Model_my_hospital>()
    private var requestCode_ClientsList: Int = 0
    var listClient: ArrayList<ModelClientList>? = null
    internal var custom: CustomDateTimePicker? = null
    internal var webserviceCall = WebserviseCall()
    /**
     * The day being viewed starts as the moment the screen is created, so the first load and the
     * initial "Today" label refer to the current day.
     */
    internal var currentDate = Date()
    /**
     * A shared Calendar used only for day arithmetic in getPreviousAndNextDate; its time is reset
     * from currentDate before each add.
     */
    internal var cal = Calendar.getInstance()
    val requestCode_List = 110

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_clients)
        // init must run before the swipe listener is attached, because it sets up the toolbar, the
        // RecyclerView and the initial visibility of both panels.
        init()

        val mSwipeRefreshLayout = findViewById<SwipeRefreshLayout>(R.id.pm_my_hospitals_swipeRefresh)
        mSwipeRefreshLayout.setOnRefreshListener { getList() }
    }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
    }

    override fun onResume() {
        super.onResume()
        // The list reloads every time the screen comes to the foreground, so an appointment added
        // in ActivityAddNewAppointment shows up on return.
        getList()
    }

    override fun onStart() {
        super.onStart()

    }


    private fun getList() {
        val swipeRefreshLayout = findViewById<SwipeRefreshLayout>(R.id.pm_my_hospitals_swipeRefresh)
        // The spinner is turned on here and turned off only in webServiceResponse, so it stays
        // visible until a reply arrives.
        swipeRefreshLayout.isRefreshing = true

        val listParams = ArrayList<ModelQueryParams>()
        val sessID = Global_variable.getAppSessionID()

        listParams.add(ModelQueryParams("AppSession", sessID))

        // An English locale keeps the month abbreviation in the dd-MMM-yyyy value the same
        // whatever the device language is.
        val dateForm = SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH)
        val apptmentDate = dateForm.format(currentDate)
        listParams.add(ModelQueryParams("ApptDate", apptmentDate))
        // PatientID and DoctorID are sent as "0" and ShowActiveQueue as "true" on every call, so
        // only the session and the date vary between requests.
        listParams.add(ModelQueryParams("PatientID", "0"))
        listParams.add(ModelQueryParams("DoctorID", "0"))
        listParams.add(ModelQueryParams("ShowActiveQueue", "true"))



        callWebServiceWithPostRequestAndFormParameters("https://203.0.113.10:8989/API/HMSWebService/getAppointmentList", requestCode_List, listParams, "", "", null)

    }

    private fun processResponseClientsList(responseJSON: JSONObject?) {
        try {
            // Any Status other than the string "true" is treated as a failure, and the server's
            // Message text is shown in the error panel.
            if (responseJSON!!.getString("Status") != "true") {
                findViewById<View>(R.id.pm_my_hospitals_ll_error).visibility = View.VISIBLE
                findViewById<View>(R.id.pm_my_hospitals_list_recordFound).visibility = View.GONE
                val noRecordLottie = findViewById<LottieAnimationView>(R.id.lawError)
                noDataView(noRecordLottie)
                val error = findViewById<TextView>(R.id.pm_my_hospitals_tv_error)
                error.text = responseJSON.getString("Message")
            } else {
                val clients = responseJSON.getJSONArray("Data")
                if (clients.length() > 0) {

                    // A first row with PatientID "-1" means there are no appointments
                    val extraRecord = clients.getJSONObject(0)
                    // optString returns an empty string instead of throwing when PatientID is
                    // missing, so this check alone never reaches the catch block.
                    val patientID = extraRecord.optString("PatientID")


                    if (patientID == "-1") {
                        findViewById<View>(R.id.pm_my_hospitals_ll_error).visibility = View.VISIBLE
                        val noRecordLottie = findViewById<LottieAnimationView>(R.id.lawError)
                        noDataView(noRecordLottie)
                        val list_recordFound = findViewById<LinearLayout>(R.id.pm_my_hospitals_list_recordFound)
                        list_recordFound.visibility = View.GONE
                        val error = findViewById<TextView>(R.id.pm_my_hospitals_tv_error)
                        error.text = "No Appointments to show"
                    } else {
                        // Both lists are replaced rather than cleared, so the previous list that
                        // the adapter holds is not changed while it is being rebuilt.
                        list_hospital = ArrayList()
                        listClient = ArrayList()
                        var model: ModelClientList
                        var obj: JSONObject
                        for (i in 0 until clients.length()) {
                            obj = clients.getJSONObject(i)
                            // getString throws JSONException if any of the named keys is missing
                            // from any row, which drops the whole reply into the "Problem Parsing
                            // Data" branch. PatientVisitID is passed in two positions, and the
                            // unnamed slots are filled with empty strings or null.
                            listClient!!.add(ModelClientList(obj.getString("PatientName"), obj.getString("DoctorName"), obj.getString("VisitStatus"), obj.getString("PatientVisitID"), "", "", "", "", "", "", "", "", "", "", "", "", "",
                                    "", "", "", "", "", obj.getString("PatientProfileImagePath"), null, obj.getString("StatusColorCode"), obj.getString("PatientID"), obj.getString("PatientVisitID"), obj.getString("PatientCaseID")))

                        }
                        setRecycleView(listClient!!)
                    }
                } else {
                    // An empty Data array is shown the same way as the "-1" marker row.
                    findViewById<View>(R.id.pm_my_hospitals_ll_error).visibility = View.VISIBLE
                    val noRecordLottie = findViewById<LottieAnimationView>(R.id.lawError)
                    noDataView(noRecordLottie)
                    val list_recordFound = findViewById<LinearLayout>(R.id.pm_my_hospitals_list_recordFound)
                    list_recordFound.visibility = View.GONE
                    val error = findViewById<TextView>(R.id.pm_my_hospitals_tv_error)
                    error.text = "No Appointments to show"
                }
            }
        } catch (e: JSONException) {
            findViewById<View>(R.id.pm_my_hospitals_ll_error).visibility = View.VISIBLE
            val noRecordLottie = findViewById<LottieAnimationView>(R.id.lawError)
            noDataView(noRecordLottie)
            val list_recordFound = findViewById<LinearLayout>(R.id.pm_my_hospitals_list_recordFound)
            list_recordFound.visibility = View.GONE
            val error = findViewById<TextView>(R.id.pm_my_hospitals_tv_error)
            error.text = "Problem Parsing Data"
            e.printStackTrace()
        }

    }

    private fun closeDialogue() {
        // Dismisses only when a dialog exists and is showing, so calling it on every reply is
        // harmless.
        if (ringProgressDialog != null) {
            if (ringProgressDialog!!.isShowing) {
                ringProgressDialog!!.dismiss()
            }
        }
    }

    private fun init() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        val tvToolbar = findViewById<TextView>(R.id.tvToolbar)
        tvToolbar.text = "Appointment List"
        setSupportActionBar(toolbar)

        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            supportActionBar!!.setDisplayShowHomeEnabled(true)
        }
        toolbar.setNavigationOnClickListener { finish() }
        val list_rv = findViewById<RecyclerView>(R.id.pm_my_hospitals_list_rv)
        list_rv.setHasFixedSize(true)
        // The layout manager is built with the application-wide context from NetralayaPatient and
        // not with this activity.
        list_rv.layoutManager = LinearLayoutManager(NetralayaPatient.mContext)
        list_rv.itemAnimator = DefaultItemAnimator()

        val list_recordFound = findViewById<LinearLayout>(R.id.pm_my_hospitals_list_recordFound)
        // Both panels start hidden, so nothing is shown until the first reply decides between the
        // list and the error panel.
        list_recordFound.visibility = View.GONE
        val ll_noRecordFound = findViewById<LinearLayout>(R.id.pm_my_hospitals_ll_error)
        ll_noRecordFound.visibility = View.GONE

        pref = PrefManager(this)

        findViewById<View>(R.id.btnSelectDate).setOnClickListener { showDateTimePicker() }


        val btnSelectDate = findViewById<Button>(R.id.btnSelectDate)

        // The label starts as "Today" without calling getRelativeDay, which matches because
        // currentDate was just set to now.
        btnSelectDate.text = "Today   " + Global_variable.fromHTML("&#9660;")


        findViewById<View>(R.id.tvBackDate).setOnClickListener {
            Global_variable.PrintData("back is pressed :::::::::::::::::::::::$currentDate")
            getPreviousAndNextDate("back")
        }
        findViewById<View>(R.id.tvNextDate).setOnClickListener { getPreviousAndNextDate("next") }

        findViewById<View>(R.id.ivAddPatient).setOnClickListener {
            startActivity(Intent(this, ActivityAddNewAppointment::class.java))
        }
    }


    /**
     * The adapter is created once and given to the RecyclerView; later loads pass the new list
     * through setNewList so the same adapter instance is kept.
     */
    private fun setRecycleView(listClients: ArrayList<ModelClientList>) {
        val ll_noRecordFound = findViewById<LinearLayout>(R.id.pm_my_hospitals_ll_error)
        ll_noRecordFound.visibility = View.GONE
        val list_recordFound = findViewById<LinearLayout>(R.id.pm_my_hospitals_list_recordFound)
        list_recordFound.visibility = View.VISIBLE
        if (mAdapter == null) {
            mAdapter = Adapter_Masters(listClients, this)
            findViewById<RecyclerView>(R.id.pm_my_hospitals_list_rv).adapter = mAdapter
        } else {
            mAdapter!!.setNewList(listClients)
        }
        // The click listener is set again on each load; the handler reads the clicked row from the
        // adapter at click time, so it always uses the current list.
        mAdapter!!.setOnItemClickListener(object : Adapter_Masters.ClickListener {
            override fun onItemClick(position: Int, v: View) {


                selectedIndex = position
                val data = mAdapter!!.get(position)
                val id = v.id
                when (id) {
                    // Only a tap on the view with id llMain opens the edit screen, passing that
                    // row's patient, visit and case IDs; taps reported from other views are
                    // ignored.
                    R.id.llMain -> {


                        ActivityEditOPD.start(this@ActivityAppointmentList, data.patientID, data.patientVisitID, data.patientCaseID)

                    }
                }


            }


        })

    }

    /**
     * Moves currentDate one calendar day back or forward through cal, so month and year changes
     * are handled by Calendar. Any other string leaves the date unchanged but still updates the
     * label and reloads.
     */
    private fun getPreviousAndNextDate(dateStatus: String) {

        if (dateStatus == "back") {
            cal.time = currentDate
            cal.add(Calendar.DATE, -1)
            currentDate = cal.time

        } else if (dateStatus == "next") {
            cal.time = currentDate
            cal.add(Calendar.DATE, 1)
            currentDate = cal.time
        }

        Global_variable.PrintData("Currnent date :::::::::::: $currentDate")
        findViewById<Button>(R.id.btnSelectDate).text = getRelativeDay(currentDate) + "   " + Global_variable.fromHTML("&#9660;")

        getList()

    }

    /**
     * Builds a date-only picker preset to currentDate; choosing a date replaces currentDate and
     * reloads, while cancelling only restores the label.
     */
    private fun showDateTimePicker() {
        custom = CustomDateTimePicker(this,
                object : CustomDateTimePicker.ICustomDateTimeListener {

                    override fun onSet(dialog: Dialog, calendarSelected: Calendar,
                                       dateSelected: Date, year: Int, monthFullName: String,
                                       monthShortName: String, monthNumber: Int, date: Int,
                                       weekDayFullName: String, weekDayShortName: String,
                                       hour24: Int, hour12: Int, min: Int, sec: Int, AM_PM: String) {

                        Global_variable.PrintData("Date.....Selected...." + dateSelected)

                        currentDate = dateSelected

                        findViewById<Button>(R.id.btnSelectDate).text = getRelativeDay(currentDate)  + "   " + Global_variable.fromHTML("&#9660;")

                        getList()

                    }

                    override fun onCancel() {
                        findViewById<Button>(R.id.btnSelectDate).text = getRelativeDay(currentDate)  + "   " + Global_variable.fromHTML("&#9660;")
                    }
                })
        custom!!.set24HourFormat(false)
        custom!!.hideTime(true)

        //Pass default date for picker
        custom!!.setDate(currentDate)

        custom!!.showDialog()
        // While the picker is open, the label uses a different arrow entity than the one set in
        // onSet and onCancel.
        findViewById<Button>(R.id.btnSelectDate).text = getRelativeDay(currentDate)  + "   " + Global_variable.fromHTML("&#9650;")

        // This reloads the list for the unchanged currentDate right after the dialog opens; the
        // reload for a newly chosen date happens in onSet.
        getList()
    }



    /**
     * Labels a date relative to today by comparing local calendar days. Each timestamp is shifted
     * by the default zone's offset and then truncated to a multiple of 86,400,000 ms. Example: an
     * appointment at 15:00 on the day after today truncates to its local midnight, which is
     * 86,400,000 ms after today's truncated value, so dias is 1 and the result is "Tomorrow".
     * Differences other than -1, 0 and 1 fall back to a "dd MMM yyyy" string.
     */
    private fun getRelativeDay(appoinmentDate: Date): String {
        val calTodayDateOnly = Date().time + TimeZone.getDefault().getOffset(Date().time)
        val dotTodayInMillis = calTodayDateOnly - calTodayDateOnly % (24 * 60 * 60 * 1000)


        val aptDateOnly = appoinmentDate.time + TimeZone.getDefault().getOffset(appoinmentDate.time)
        val calAppointmentDateOnly = aptDateOnly - aptDateOnly % (24 * 60 * 60 * 1000)


        val diff = calAppointmentDateOnly - dotTodayInMillis
        val dias = diff / (1000 * 60 * 60 * 24)

        var result = ""
        if (dias == -1L)
            result = "Yesterday"
        else if (dias == 0L)
            result = "Today"
        else if (dias == 1L)
            result = "Tomorrow"
        else
            result = Global_variable.DateToString(appoinmentDate, "dd MMM yyyy")

        return result

    }


    override fun onDestroy() {
        super.onDestroy()
        // Cancels any request still in flight so that no reply is delivered after the activity is
        // gone.
        webserviceCall.cancelRequest()
    }

    override fun webServiceResponse(response: JSONObject?, errorStatus: Boolean, error: String, reqCode: Int) {

        // The spinner and the dialog are cleared and the list is re-enabled before the reply is
        // checked, so this happens for every reply, including ones that are not processed.
        val swipeRefreshLayout = findViewById<SwipeRefreshLayout>(R.id.pm_my_hospitals_swipeRefresh)
        swipeRefreshLayout.isRefreshing = false
        closeDialogue()
        val list_rv = findViewById<RecyclerView>(R.id.pm_my_hospitals_list_rv)
        list_rv.isEnabled = true
        // Replies are parsed only when errorStatus is true; when it is false, nothing beyond the
        // reset above happens.
        if (errorStatus) {
            if (reqCode == requestCode_List) {
                processResponseClientsList(response)
            } else if (reqCode == requestCode_delete) {
                processDelete(response)
            }
        }
    }

    private fun processDelete(response: JSONObject?) {
        // A delete counts as successful only when Status is "OK", unlike the "true" the list reply
        // expects; on success the current day's list is reloaded.
        if (response!!.getString("Status") == "OK") {
            getList()
        }
    }

    override fun onClickErrorDialog(requestCode: Int) {

    }

    override fun onClickSuccessDialog(requestCode: Int) {

    }

    /**
     * The no-internet state uses the same error panel as an empty list, but with the network
     * animation in place of the no-data one.
     */
    override fun onNoInternet(requestCode: Int) {
        val ll_noRecordFound = findViewById<LinearLayout>(R.id.pm_my_hospitals_ll_error)
        ll_noRecordFound.visibility = View.VISIBLE
        val list_recordFound = findViewById<LinearLayout>(R.id.pm_my_hospitals_list_recordFound)
        list_recordFound.visibility = View.GONE
        val noRecordLottie = findViewById<LottieAnimationView>(R.id.lawError)
        networkErrorView(noRecordLottie)
        val error = findViewById<TextView>(R.id.pm_my_hospitals_tv_error)
        error.text = "No Internet Access"
    }

}
