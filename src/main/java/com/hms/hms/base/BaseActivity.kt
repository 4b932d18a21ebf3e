/*
 * Gives every screen that extends it a shared way to call the server, show progress and result
 * dialogs, and pick dates and times. Each web-service method records the request code and optional
 * swipe layout, checks reachability with a short socket connect, enters the loading state, and
 * posts through AndroidNetworking with the request code as tag. A reply goes first to the subclass
 * through webServiceResponse, then to setStateSuccessful or setStateFailed, which stop the swipe
 * spinner and swap the loading dialog for a result dialog. All dialogs share the single
 * alertDialog slot, and their buttons report the stored requestCode back through the abstract
 * click hooks.
 */
package com.hms.hms.base

import android.animation.Animator
import android.animation.ValueAnimator
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.graphics.Color
import android.os.AsyncTask
import android.os.Bundle
import android.view.View
import android.widget.DatePicker
import android.widget.TextView
import android.widget.TimePicker

import androidx.appcompat.app.AppCompatActivity
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.airbnb.lottie.LottieAnimationView
import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.StringRequestListener
import com.google.android.material.textfield.TextInputEditText
import com.hms.hmspatient.R
import com.hms.hmspatient.models.ModelQueryParams
import com.hms.hmspatient.utils.Global_variable
import com.labters.lottiealertdialoglibrary.ClickListener
import com.labters.lottiealertdialoglibrary.DialogTypes
import com.labters.lottiealertdialoglibrary.LottieAlertDialog

import io.github.inflationx.viewpump.ViewPumpContextWrapper

import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import org.json.JSONException
import org.json.JSONObject

/**
 * Subclasses supply the four abstract callbacks. Screens that call noDataView or networkErrorView
 * must also have a TextView with id pm_my_hospitals_tv_error in their layout, because those
 * listeners look it up on every animation start and end.
 */
abstract class BaseActivity : AppCompatActivity() {

    //    For Suggestions
    //1. If you are using ANRequest(library is AndroidNetworking) then use Tag as RequestCode. While calling
    //   the web service. This will help you identify the web service and process the onResponse accordingly

    // Methods/ Variables which must be Overridden in your Activity
    protected abstract fun webServiceResponse(
        response: JSONObject?,
        errorStatus: Boolean,
        error: String,
        requestCode: Int
    )

    /**
     * Called after the user taps Okay on an error dialog. It receives the requestCode field as it
     * stands at tap time, which is the code of the most recently started request.
     */
    protected abstract fun onClickErrorDialog(requestCode: Int)
    /**
     * Same as onClickErrorDialog, but for the Okay button on the success dialog.
     */
    protected abstract fun onClickSuccessDialog(requestCode: Int)
    /**
     * Called when the reachability check fails; no request is sent in that case.
     */
    protected abstract fun onNoInternet(requestCode: Int)

    internal var requestqueue: RequestQueue? = null
    /**
     * Last date chosen in showDatePicker. When set, the next picker opens on it instead of today,
     * unless the field text overrides it.
     */
    internal var set_date: Date? = null
    /**
     * The chosen date formatted as dd-MM-yyyy, the same text written into the field.
     */
    internal var selected_date = ""
    /**
     * Today's date in dd-MM-yyyy, refreshed each time a date is picked.
     */
    internal var str_currentDate= ""
    /**
     * Hour (0-23) and minute last chosen in showTimePicker. Both are stored even if formatting the
     * time for the field fails.
     */
    internal var set_hour: Int = 0
    internal var set_minute: Int = 0

    internal var CANCEL_TAG=""

    //Please set alertDialog everytime you call it anywhere in the code!!!!
     var alertDialog: LottieAlertDialog? = null
    /**
     * Swipe layout driven by the state methods. A call with a null srLayout leaves the previous
     * one in place, so later requests keep toggling it.
     */
    var refreshLayout: SwipeRefreshLayout? = null

     /**
      * Code of the latest request started. It is overwritten on every web-service call and read by
      * the dialog button listeners.
      */
     var requestCode = 0

    var thread : Thread? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestqueue = Volley.newRequestQueue(this)



    }

    /**
     * Wrapping the base context lets ViewPump intercept view inflation for this activity and every
     * subclass.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
    }


    // Call Backs
    // LoadingMessage can be set to "" and you wont see loading dialog .... ie, for background calls

    //region ***** Method to call the web service with POST Request and Form Parameters *****

    /**
     * @param url              web service url
     * @param requestCode      unique code which identifies the Request. It is also used as the request tag
     * @param listQueryParams  List<ModelQueryParams> (sent as query parameters with the POST request)
     * @param encodeData       Data for the request (not sent by this method)
     * @param loadingMessage   Message to be displayed in the dialog while loading
     * @param srLayout         Swipe refresh Layout which shows the refresh state, else null
     */
     protected fun callWebServiceWithPostRequestAndFormParameters(
        url: String,
        requestCode: Int,
        listQueryParams: ArrayList<ModelQueryParams>,
        encodeData: String,
        loadingMessage: String,
        srLayout: SwipeRefreshLayout?
    ) {

        // Stored on the activity so the dialogs can pass it back. The listener below uses the
        // parameter instead, so each reply still reaches webServiceResponse with its own code.
        this.requestCode = requestCode
        if (srLayout != null) {
            refreshLayout = srLayout
        }
        // Runs before anything is shown. If it fails, no request is made and only the no-internet
        // path runs.
        if (checkIfInternetAccessIsAvailable()) {
            setStateLoading(loadingMessage)
            // Each ModelQueryParams becomes a URL query parameter on this POST, in list order; an
            // empty list sends none.
            val builder = AndroidNetworking.post(Global_variable.serverUrl(url))
            // Add the post parameters
            for (i in 0 until listQueryParams.size) {
                val  queryParam = listQueryParams[i]
                builder.addQueryParameter(queryParam.key, queryParam.value)
            }

            // The tag is the decimal request code (for example, 7 becomes "7"), so the request can
            // be found by that tag in AndroidNetworking, for instance to cancel it.
            builder.setTag(requestCode.toString()).setPriority(Priority.HIGH).build()
                .getAsString(object : StringRequestListener {
                    override fun onResponse(response: String?) {

                        try {
                            val jsonObject = JSONObject(response)
                            // The subclass gets the parsed object before the Status check, so it
                            // sees the reply even when the server reports failure. The true here
                            // means that a reply arrived.
                            webServiceResponse(jsonObject, true, "", requestCode)
                            // This method treats the string "true" as success, while the two
                            // body-parameter methods expect "OK". A missing Status or Message key
                            // throws JSONException after the subclass has already been called,
                            // which ends in the "Parsing Error" dialog.
                            if (jsonObject.getString("Status") == "true") {
                                setStateSuccessful(loadingMessage, jsonObject.getString("Message"))
                            } else {
                                setStateFailed(loadingMessage, jsonObject.getString("Message"))
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                            // Also reached when the body is not JSON. In that case
                            // webServiceResponse is not called at all, because the JSONObject
                            // constructor threw first.
                            setStateFailed(loadingMessage, "Parsing Error")
                        }

                    }

                    override fun onError(anError: ANError?) {
                        // On a network or HTTP failure, the subclass gets a null object, false,
                        // and the string form of the error.
                        webServiceResponse(null, false, anError.toString(), requestCode)
                        // Uses the error's message if there is one; otherwise falls back to its
                        // string form.
                        setStateFailed(loadingMessage, anError?.message ?: anError.toString())
                    }
                })
        } else {
            // Uses the stored field, which equals the requestCode assigned above.
            onNoInternet(this.requestCode)
            setStateNoInternet(loadingMessage, "No Internet Access")
        }
    }

    //endregion

    //region ***** Calls Web service with X-www-form-unencoded. The body parameter is set
    protected fun callWebServiceWithBodyParameters(
        url: String,
        requestCode: Int,
        encodeData: String,
        loadingMessage: String,
        srLayout: SwipeRefreshLayout?
    ) {
        this.requestCode = requestCode
        if (srLayout != null) {
            refreshLayout = srLayout
        }

        if (checkIfInternetAccessIsAvailable()) {
            setStateLoading(loadingMessage)
            // The whole payload travels as one form field named getjson. The headers below add the
            // user name, password and user type from Global_variable plus a fixed app code.
            val builder = AndroidNetworking.post(Global_variable.serverUrl(url)).addBodyParameter("getjson", encodeData)
                builder.addHeaders("u", Global_variable.userName)
                builder.addHeaders("p", Global_variable.password)
                builder.addHeaders("type", Global_variable.userType)
                builder.addHeaders("appcode", "28")
            builder.setTag(requestCode.toString()).setPriority(Priority.HIGH).build()
                .getAsString(object : StringRequestListener {
                    override fun onResponse(response: String?) {

                        try {
                            // The reply string is parsed again for each lookup. Every JSONObject
                            // is built from the same text, so the lookups agree.
                            webServiceResponse(JSONObject(response), true, "", requestCode)
                            // Success only when Status equals "OK" exactly. Any other value, such
                            // as "ok" or "true", shows the error dialog with the server's Message.
                            if (JSONObject(response).getString("Status") == "OK") {
                                setStateSuccessful(
                                    loadingMessage,
                                    JSONObject(response).getString("Message")
                                )
                            } else {
                                setStateFailed(
                                    loadingMessage,
                                    JSONObject(response).getString("Message")
                                )
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                            setStateFailed(loadingMessage, "Parsing Error")
                        }

                    }

                    override fun onError(anError: ANError?) {
                        webServiceResponse(null, false, anError.toString(), requestCode)
                        setStateFailed(loadingMessage, anError?.message ?: anError.toString())
                    }
                })
        } else {
            onNoInternet(this.requestCode)
            setStateNoInternet(loadingMessage, "No Internet Access")
        }
    }

    //endregion
    //region ***** Calls Web service with X-www-form-unencoded. The body parameter is set
    protected fun callWebServiceWithWithOnlyBodyParameters(
        url: String,
        requestCode: Int,
        encodeData: String,
        loadingMessage: String,
        srLayout: SwipeRefreshLayout?
    ) {
        // Same flow as callWebServiceWithBodyParameters, but the request carries no credential or
        // app-code headers.
        this.requestCode = requestCode

        if (srLayout != null) {
            refreshLayout = srLayout
        }
        if (checkIfInternetAccessIsAvailable()) {

            setStateLoading(loadingMessage)
            val builder = AndroidNetworking.post(Global_variable.serverUrl(url)).addBodyParameter("getjson", encodeData)
            builder.setTag(requestCode.toString()).setPriority(Priority.HIGH).build()
                .getAsString(object : StringRequestListener {
                    override fun onResponse(response: String?) {

                        try {
                            webServiceResponse(JSONObject(response), true, "", requestCode)

                            if (JSONObject(response).getString("Status") == "OK") {
                                setStateSuccessful(
                                    loadingMessage,
                                    JSONObject(response).getString("Message")
                                )
                            } else {
                                setStateFailed(
                                    loadingMessage,
                                    JSONObject(response).getString("Message")
                                )
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                            setStateFailed(loadingMessage, "Parsing Error")
                        }

                    }

                    override fun onError(anError: ANError?) {
                        webServiceResponse(null, false, anError.toString(), requestCode)
                        setStateFailed(loadingMessage, anError?.message ?: anError.toString())
                    }
                })

        } else {
            onNoInternet(this.requestCode)
            setStateNoInternet(loadingMessage, "No Internet Access")
        }
    }


    //endregion

    //region -------- Alert Dialogs --------
    protected fun showErrorDialog(desc: String) {

        try {
            // Dismissing the earlier dialog first keeps the shared slot pointing at the only
            // visible dialog.
            if (alertDialog != null) {
                alertDialog!!.dismiss()
            }
            alertDialog = LottieAlertDialog.Builder(this, DialogTypes.TYPE_ERROR)
                .setTitle("Error")
                .setDescription(desc)
                .setPositiveText("Okay!")
                .setPositiveButtonColor(Color.parseColor("#FF0000"))
                .setPositiveListener(object : ClickListener {
                    // The hook runs after the dismiss and receives the requestCode field as it
                    // stands at tap time.
                    override fun onClick(dialog: LottieAlertDialog) {
                        dialog.dismiss()
                        onClickErrorDialog(requestCode)
                    }
                }).build()

            // Back presses and outside taps do not close it. It closes only on Okay, or when
            // another show method dismisses it to take the slot.
            alertDialog!!.setCancelable(false)
            alertDialog!!.show()
        } catch (e: Exception) {
        }

    }

    /**
     * Same as the one-argument form, but with a title chosen by the caller.
     */
    protected fun showErrorDialog(title: String, desc: String) {
        try {
            if (alertDialog != null) {
                alertDialog!!.dismiss()
            }
            alertDialog = LottieAlertDialog.Builder(this, DialogTypes.TYPE_ERROR)
                .setTitle(title)
                .setDescription(desc)
                .setPositiveText("Okay!")
                .setPositiveButtonColor(Color.parseColor("#FF0000"))
                .setPositiveListener(object : ClickListener {
                    override fun onClick(dialog: LottieAlertDialog) {
                        dialog.dismiss()
                        onClickErrorDialog(requestCode)
                    }
                }).build()

            alertDialog!!.setCancelable(false)
            alertDialog!!.show()
        } catch (e: Exception) {
        }

    }

    /**
     * Same pattern as showErrorDialog, with a green button; Okay calls onClickSuccessDialog.
     */
    protected fun showSuccessDialog(desc: String) {

        try {
            if (alertDialog != null) {
                alertDialog!!.dismiss()
            }
            alertDialog = LottieAlertDialog.Builder(this, DialogTypes.TYPE_SUCCESS)
                .setTitle("Success")
                .setDescription(desc)
                .setPositiveText("Okay!")
                .setPositiveButtonColor(Color.parseColor("#006400"))
                .setPositiveListener(object : ClickListener {
                    override fun onClick(dialog: LottieAlertDialog) {
                        dialog.dismiss()
                        onClickSuccessDialog(requestCode)

                    }
                }).build()

            alertDialog!!.setCancelable(false)
            alertDialog!!.show()
        } catch (e: Exception) {
        }

    }

    /**
     * An empty message only dismisses the current dialog and shows nothing new.
     */
    fun showLoadingDialog(loadingMessage: String) {

        if (alertDialog != null) {
            alertDialog!!.dismiss()
        }

        if (loadingMessage != "") {
            alertDialog = LottieAlertDialog.Builder(this, DialogTypes.TYPE_LOADING)
                .setTitle("Please Wait")
                .setDescription(loadingMessage)
                .build()

            alertDialog!!.setCancelable(false)
            alertDialog!!.show()
        }
    }

    /**
     * Dismisses whatever dialog is in the shared slot, not only a loading one, and keeps the
     * reference.
     */
    fun closeLoadingDialog() {
        if (alertDialog != null) {
            alertDialog!!.dismiss()
        }
    }

    //endregion

    //region Internet Checker

    //Checks if internet is available


    fun checkIfInternetAccessIsAvailable(): Boolean {
        // execute().get() makes the caller wait for the result of doInBackground. So this returns
        // only after the connect succeeds or the 1500 ms timeout runs out.
        return InternetAccessTask().execute().get()
    }

    /**
     * The task's input parameters are unused; the returned Boolean alone carries the answer.
     */
    private inner class InternetAccessTask : AsyncTask<Boolean, Void, Boolean>() {

        var isInternetAccessAvailable = false

        /**
         * Access counts as available when a TCP connect to the address from Global_variable
         * succeeds within 1500 ms. Any IOException, including a timeout, counts as no access.
         */
        override fun doInBackground(vararg params: Boolean?): Boolean {
            val sock = Socket()
            val hostAddress = Global_variable.internetCheckAddress() // Check for google DNS server
            try {
                sock.connect(hostAddress, 1500) //Waiting time 1500ms
                sock.close()
                isInternetAccessAvailable = true
            } catch (e: IOException) {
                e.printStackTrace()
                isInternetAccessAvailable = false
            }

            return isInternetAccessAvailable
        }

        /**
         * The caller has already received the value through get(); this step leaves it unchanged.
         */
        override fun onPostExecute(isInternetAccessAvailable: Boolean) {
            returnValue(isInternetAccessAvailable)
        }

        private fun returnValue(isInternetAccessAvailable: Boolean): Boolean {
            return isInternetAccessAvailable
        }
    }
    //endregion

    //region Set The Loading Dialog and Eror Dialog according to Call Back _______ IMPORTANT

    fun setSrLayoutToRefreshing() {
        if (refreshLayout != null)
            refreshLayout!!.isRefreshing = true
    }

    fun setSrLayoutToNotRefreshing() {
        if (refreshLayout != null)
            refreshLayout!!.isRefreshing = false
    }

    /**
     * With an empty message only the swipe spinner shows. For example, a pull-to-refresh call
     * passes "" together with its layout.
     */
    fun setStateLoading(loadingMessage: String) {
        if (refreshLayout != null) {
            setSrLayoutToRefreshing()
        }
        if (loadingMessage != "") {
            showLoadingDialog(loadingMessage)
        }
    }

    /**
     * The success dialog appears only when a loading message was given. A background call with ""
     * just has its spinner stopped.
     */
    fun setStateSuccessful(loadingMessage: String, message: String) {

        if (refreshLayout != null) {
            setSrLayoutToNotRefreshing()
        }
        if (loadingMessage != "") {
            closeLoadingDialog()
            showSuccessDialog(message)
        }
    }

    /**
     * Same rule as setStateSuccessful, but shows the error dialog.
     */
    fun setStateFailed(loadingMessage: String, message: String) {

        if (refreshLayout != null) {
            setSrLayoutToNotRefreshing()
        }
        if (loadingMessage != "") {
            closeLoadingDialog()
            showErrorDialog(message)
        }
    }

    //Loading View is set to not active . So you only see showErrorDialog with no internet access error
    fun setStateNoInternet(loadingMessage: String, message: String) {
        // Unlike the other states, a stored swipe layout alone is enough to show the error. With a
        // layout and loadingMessage "", the user still sees "No Internet Access"; with neither,
        // nothing is shown.
        if (refreshLayout != null) {
            setSrLayoutToNotRefreshing()
            showErrorDialog(message)
        } else if (loadingMessage != "") {
            closeLoadingDialog()
            showErrorDialog(message)
        }

    }


    /**
     * Plays the empty-box animation at twice normal speed. The error text is hidden while it plays
     * and shown once it ends.
     */
    protected fun noDataView(lawError: LottieAnimationView) {
        //Lottie animation
        lawError.setAnimation(R.raw.lt_empty_box)
        lawError.setSpeed(2f)

        // Each call adds another listener to the view, and each listener looks up the TextView by
        // id on every start and end event.
        lawError.addAnimatorListener(
            object : Animator.AnimatorListener {
                override fun onAnimationEnd(animator: Animator?) {
                    val tvError = findViewById<TextView>(R.id.pm_my_hospitals_tv_error)
                    tvError.setVisibility(View.VISIBLE)
                }

                override fun onAnimationStart(p0: Animator?) {
                    val tvError = findViewById<TextView>(R.id.pm_my_hospitals_tv_error)
                    tvError.setVisibility(View.GONE)
                }

                override fun onAnimationCancel(p0: Animator?) {

                }

                override fun onAnimationRepeat(p0: Animator?) {

                }
            }
        )
        lawError.playAnimation()
    }

    /**
     * Same flow as noDataView, but with the network-error animation.
     */
    protected fun networkErrorView(lawError: LottieAnimationView) {
        //Lottie animation
        lawError.setAnimation(R.raw.lt_netowrk_error)
        lawError.setSpeed(2f)

        lawError.addAnimatorListener(
            object : Animator.AnimatorListener {
                override fun onAnimationEnd(animator: Animator?) {
                    val tvError = findViewById<TextView>(R.id.pm_my_hospitals_tv_error)
                    tvError.setVisibility(View.VISIBLE)
                }

                override fun onAnimationStart(p0: Animator?) {
                    val tvError = findViewById<TextView>(R.id.pm_my_hospitals_tv_error)
                    tvError.setVisibility(View.GONE)
                }

                override fun onAnimationCancel(p0: Animator?) {

                }

                override fun onAnimationRepeat(p0: Animator?) {

                }
            }
        )
        lawError.playAnimation()
    }


    //Shows a date picker; the chosen date is written to tet and stored in set_date and selected_date
    protected fun showDatePicker(tet: TextInputEditText){

        // The dialog opens on set_date if a date was picked earlier, otherwise on today. The field
        // text below can replace either.
        val date: Calendar
        if (set_date == null) {
            date = Calendar.getInstance()
        } else {
            date = Calendar.getInstance()
            date.time = set_date!!
        }

        val year = date.get(Calendar.YEAR)
        val month = date.get(Calendar.MONTH)
        val day = date.get(Calendar.DAY_OF_MONTH)

        val datePickerDialog = DatePickerDialog(this, object : DatePickerDialog.OnDateSetListener {
            // monthSet is zero-based like Calendar, so it goes straight into cal.set; formatting
            // with dd-MM-yyyy turns month 0 into "01". Because cal keeps the current time of day,
            // set_date carries the time of the pick.
            override fun onDateSet(view: DatePicker?, yearSet: Int, monthSet: Int, dateSet: Int) {
                val cal = Calendar.getInstance()
                cal.set(yearSet, monthSet, dateSet)
                val calender_time = cal.time
                set_date = cal.time
                selected_date = SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).format(
                    calender_time
                )
                this@BaseActivity.str_currentDate = SimpleDateFormat(
                    "dd-MM-yyyy",
                    Locale.getDefault()
                ).format(Date())
                tet!!.setText(this@BaseActivity.selected_date)
                date.set(yearSet, monthSet, dateSet)

                //priviouse Date validation check...
                val isFutureDate = calender_time.after(Date())

                // The future check is only printed; a past date is still accepted and written to
                // the field. Picking today yields false, because calender_time was taken before
                // the Date() it is compared with.
                println("Date...$isFutureDate")

            }
        }, year, month, day)


        datePickerDialog.datePicker

        //set empty condition = today to the  date
        var start = 0
        // A hand-written trim. It moves start past leading characters at or below ' ', then moves
        // end back past trailing ones. For "  ab " that gives start 2, end 3 and trimmedText "ab".
        var end = tet.text!!.length - 1

        var skipWhiteSpace = true
        var finished = false
        val fieldText = tet.text
        // An empty field, or one made only of such characters, ends with start one past end, so
        // trimmedText is "".
        while (!finished) {
            var spaceCond: Boolean
            if (start > end) {
                finished = true
                continue
            }
            val s = if (skipWhiteSpace) start else end
            spaceCond = fieldText!![s] <= ' '
            if (!skipWhiteSpace) {
                if (!spaceCond) {
                    break
                }
                end--
            } else {
                if (!spaceCond) {
                    skipWhiteSpace = false
                } else {
                    start++
                }
            }
        }
        val trimmedText = fieldText!!.subSequence(start, end + 1).toString()
        // Non-empty text that parses as dd-MM-yyyy moves the dialog to that date. SimpleDateFormat
        // is lenient by default, so a day of 32 rolls into the next month instead of failing. Text
        // that does not parse keeps the starting date chosen above.
        if (trimmedText != "") {

            val sdf = SimpleDateFormat("dd-MM-yyyy", Locale.getDefault())
            val cal = Calendar.getInstance()
            try {
                val dt = sdf.parse(trimmedText)
                cal.time = dt
                datePickerDialog.updateDate(
                    cal.get(Calendar.YEAR),
                    cal.get(Calendar.MONTH),
                    cal.get(Calendar.DAY_OF_MONTH)
                )

            } catch (e: ParseException) {
                e.printStackTrace()
            }
        } else {
            // An empty field resets the dialog to today, even if set_date holds an earlier pick.
            val cal = Calendar.getInstance()
            datePickerDialog.updateDate(
                cal[Calendar.YEAR],
                cal[Calendar.MONTH],
                cal[Calendar.DAY_OF_MONTH]
            )
        }

        datePickerDialog.show()

    }


    //Shows a time picker; the chosen time is written to tet and stored in set_hour and set_minute
    protected fun showTimePicker(tet: TextInputEditText) {

        // The dialog starts at the current time in 24-hour mode and is moved below to the field's
        // time when that parses.
        val mcurrentTime = Calendar.getInstance()
        val hour = mcurrentTime.get(Calendar.HOUR_OF_DAY)
        val minute = mcurrentTime.get(Calendar.MINUTE)
        val mTimePicker: TimePickerDialog
        mTimePicker = TimePickerDialog(this, object : TimePickerDialog.OnTimeSetListener {
            override fun onTimeSet(timePicker: TimePicker?, selectedHour: Int, selectedMinute: Int) {
                var date: Date? = null
                // For 9 h 5 min this builds "9:5:00". Parsing with HH:mm reads 9 and 5 and ignores
                // the trailing ":00", and formatting writes "09:05" to the field.
                val string = "$selectedHour:$selectedMinute" + ":00"
                try {
                    date = SimpleDateFormat("HH:mm").parse(string)
                    Global_variable.PrintData("date obj is :::::::::::::::$date")
                    // The 12-hour form is only logged.
                    Global_variable.PrintData("date obj is in another form:::::::::::" + SimpleDateFormat("KK:mm a").format(date))

                    tet.setText(SimpleDateFormat("HH:mm").format(date))

                } catch (e: ParseException) {
                    e.printStackTrace()
                }

                // These are assigned after the try, so they update even when the field text could
                // not be set.
                set_hour = selectedHour
                set_minute = selectedMinute
            }
        }, hour, minute, true)//Yes 24 hour time
        // The field text is parsed as HH:mm. Text that fails to parse leaves the picker at the
        // current time it was built with.
        if (tet!!.text.toString() != "") {
            val sdf = SimpleDateFormat("HH:mm")
            try {
                val cal = Calendar.getInstance()
                val dt = sdf.parse(tet!!.text.toString())
                cal.time = dt
                mTimePicker.updateTime(
                    cal.get(Calendar.HOUR_OF_DAY),
                    cal.get(Calendar.MINUTE)
                )

            } catch (e: ParseException) {
                e.printStackTrace()
            }

        } else {
            val cal = Calendar.getInstance()
            mTimePicker.updateTime(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE))
        }

        mTimePicker.show()
    }

}
