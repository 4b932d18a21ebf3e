/*
 * Serves as an abstract base for fragments that post form-encoded requests through Fast Android
 * Networking and show their progress with a SwipeRefreshLayout spinner and Lottie alert dialogs.
 * Each call first checks connectivity by blocking on a background socket connect. It then runs
 * setStateLoading and, once a response or error arrives, setStateSuccessful or setStateFailed, in
 * each case after passing the result to the subclass's webServiceResponse. The requestCode field,
 * refreshLayout and the single alertDialog slot are shared by every call. It also provides date
 * and time pickers that fill a TextInputEditText and remember the last choice, plus Lottie views
 * for empty and network-error states.
 */
package com.hms.hms.base

import android.animation.Animator
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.graphics.Color
import android.os.AsyncTask
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.airbnb.lottie.LottieAnimationView
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.androidnetworking.interfaces.StringRequestListener
import com.google.android.material.textfield.TextInputEditText
import com.hms.hmspatient.R
import com.hms.hmspatient.models.ModelQueryParams
import com.hms.hmspatient.utils.Global_variable
import com.labters.lottiealertdialoglibrary.ClickListener
import com.labters.lottiealertdialoglibrary.DialogTypes
import com.labters.lottiealertdialoglibrary.LottieAlertDialog
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketAddress
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.ExecutionException
import org.json.JSONObject

abstract class BaseFragment : Fragment() {
    var thread: Thread? = null
    /**
     * Every dialog builder in this class assigns to this field, so only one dialog reference is
     * kept at a time.
     */
    var alertDialog: LottieAlertDialog? = null
    /**
     * Set at the start of each web-service call and read later by the dialog click handlers, so a
     * dialog reports the code of the latest call, not necessarily the call that opened it.
     */
    var requestCode = 0
    var refreshLayout: SwipeRefreshLayout? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    /**
     * Receives every outcome before the UI state changes. For a parsed response the flag is true
     * and error is empty. For a network error the response is null, the flag is false and error
     * holds the ANError text.
     */
    protected abstract fun webServiceResponse(
        response: JSONObject?,
        errorStatus: Boolean,
        error: String?,
        requestCode: Int
    )

    /**
     * Called instead of sending any request when the connectivity probe fails, just before the
     * no-internet state is shown.
     */
    protected abstract fun onNoInternet(requestCode: Int)
    /**
     * This and onClickErrorDialog run after the user presses the dialog button, with the
     * requestCode field as it stands at that moment.
     */
    protected abstract fun onClickSuccessDialog(requestCode: Int)
    protected abstract fun onClickErrorDialog(requestCode: Int)

    /**
     * Posts encodeData as the single body field getjson, adds each entry of listHeaders as a
     * header in list order, and reads the reply as JSON. An empty loadingMessage suppresses every
     * dialog and leaves only the refresh spinner. The connectivity check runs on the calling
     * thread, so this call blocks until that check ends.
     */
    @Throws(InterruptedException::class, ExecutionException::class)
    protected fun callWebServiceWithParameters(
        url: String, requestCode: Int, listHeaders: ArrayList<ModelQueryParams>,
        encodeData: String, loadingMessage: String, srLayout: SwipeRefreshLayout?
    ) {
        this.requestCode = requestCode
        // A null argument keeps the layout from an earlier call, so once set, refreshLayout is still
        // toggled by later calls that pass null.
        if (srLayout != null) refreshLayout = srLayout
        if (checkIfInternetAccessIsAvailable()) {
            setStateLoading(loadingMessage)
            val anRequest = AndroidNetworking.post(url)
                .addBodyParameter("getjson", encodeData)
            for (i in listHeaders.indices) anRequest.addHeaders(
                listHeaders[i].key,
                listHeaders[i].value
            )
            val request =
                anRequest.setTag(requestCode.toString()).setPriority(Priority.HIGH).build()
            // The listener uses the requestCode parameter captured by this call, while dialog
            // clicks read the field, which a later call may have changed in the meantime.
            request.getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject?) {
                    webServiceResponse(response, true, "", requestCode)
                    // The subclass has already seen the response by this point. Any Status other
                    // than OK sends the reply's Message to setStateFailed instead of
                    // setStateSuccessful.
                    if (response!!.getString("Status") == "OK") setStateSuccessful(
                        loadingMessage,
                        response.getString("Message")
                    ) else {
                        setStateFailed(loadingMessage, response.getString("Message"))
                    }
                }

                override fun onError(anError: ANError?) {
                    webServiceResponse(null, false, anError.toString(), requestCode)
                    // The dialog text is the ANError message when there is one, otherwise the
                    // error's string form.
                    setStateFailed(loadingMessage, anError?.message ?: anError.toString())
                }
            })
        } else {
            onNoInternet(this.requestCode)
            setStateNoInternet(loadingMessage, "No Internet Access")
        }
    }

    /**
     * Same flow as callWebServiceWithParameters, but with a fixed header set and with the reply
     * read as a raw string that is parsed into a JSONObject at each use.
     */
    @Throws(InterruptedException::class, ExecutionException::class)
    protected fun callWebServiceWithBodyParameters(
        url: String, requestCode: Int,
        encodeData: String, loadingMessage: String, srLayout: SwipeRefreshLayout?
    ) {
        this.requestCode = requestCode
        if (srLayout != null) refreshLayout = srLayout
        //Call API
        if (checkIfInternetAccessIsAvailable()) {
            setStateLoading(loadingMessage)
            val anRequest = AndroidNetworking.post(url)
                .addBodyParameter("getjson", encodeData)
            // The u, p and type headers are read from Global_variable when the request is built,
            // so they carry whatever values are stored at that moment.
            anRequest.addHeaders("u", Global_variable.getUserName())
            anRequest.addHeaders("p", Global_variable.getPassword())
            anRequest.addHeaders("type", Global_variable.getUserType())
            anRequest.addHeaders("appcode", "28")
            val request =
                anRequest.setTag(requestCode.toString()).setPriority(Priority.HIGH).build()
            request.getAsString(object : StringRequestListener {
                override fun onResponse(response: String?) {
                    // Each JSONObject(response) parses the string again, so the subclass receives
                    // its own instance, separate from the ones checked for Status and Message.
                    webServiceResponse(JSONObject(response), true, "", requestCode)
                    if (JSONObject(response).getString("Status") == "OK") setStateSuccessful(
                        loadingMessage,
                        JSONObject(response).getString("Message")
                    ) else {
                        setStateFailed(loadingMessage, JSONObject(response).getString("Message"))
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

    /**
     * The dialog cannot be cancelled, so the button is the only way out; it dismisses the dialog
     * and then calls onClickErrorDialog.
     */
    protected fun showErrorDialog(desc: String) {
        alertDialog = LottieAlertDialog.Builder(activity, DialogTypes.TYPE_ERROR)
            .setTitle("Error")
            .setDescription(desc)
            .setPositiveText("Okay!")
            .setPositiveButtonColor(Color.RED)
            .setPositiveListener(object : ClickListener {
                override fun onClick(dialog: LottieAlertDialog) {
                    dialog.dismiss()
                    onClickErrorDialog(requestCode)
                }
            })
            .build()
        alertDialog!!.setCancelable(false)
        alertDialog!!.show()
    }

    /**
     * Follows the same pattern as showErrorDialog, with the success type and a dark green button.
     * Being private, it is reached only through setStateSuccessful.
     */
    private fun showSuccessDialog(desc: String?) {
        alertDialog = LottieAlertDialog.Builder(activity, DialogTypes.TYPE_SUCCESS)
            .setTitle("Success")
            .setDescription(desc)
            .setPositiveText("Okay!")
            .setPositiveButtonColor(Color.parseColor("#006400"))
            .setPositiveListener(object : ClickListener {
                override fun onClick(dialog: LottieAlertDialog) {
                    dialog.dismiss()
                    onClickSuccessDialog(requestCode)
                }
            })
            .build()
        alertDialog!!.setCancelable(false)
        alertDialog!!.show()
    }

    fun showLoadingDialog(loadingMessage: String) {
        // An empty message skips the dialog entirely, which is how refresh-only calls stay silent.
        if (loadingMessage != "") {
            alertDialog = LottieAlertDialog.Builder(activity, DialogTypes.TYPE_LOADING)
                .setTitle("Please Wait")
                .setDescription(loadingMessage)
                .build()
            alertDialog!!.setCancelable(false)
            alertDialog!!.show()
        }
    }

    fun closeLoadingDialog() {
        // alertDialog holds whichever dialog was built last, so this dismisses that one, whatever
        // its type.
        if (alertDialog != null) alertDialog!!.dismiss()
    }

    /**
     * Runs InternetAccessTask and waits on get(), so the calling thread blocks until the socket
     * attempt finishes, which takes at most about the 1500 ms connect timeout.
     */
    @Throws(InterruptedException::class, ExecutionException::class)
    fun checkIfInternetAccessIsAvailable(): Boolean {
        return InternetAccessTask().execute().get()
    }

    /**
     * Treats a completed TCP connect to a fixed host and port as internet access. Any IOException,
     * including a timeout, counts as no access.
     */
    private inner class InternetAccessTask : AsyncTask<Boolean?, Void?, Boolean>() {
        var isInternetAccessAvailable = false
        override fun doInBackground(vararg params: Boolean?): Boolean {
            val socket = Socket()
            val socketAddress: SocketAddress =
                InetSocketAddress("8.8.8.8", 53)
            try {
                // The timeout is in milliseconds.
                socket.connect(socketAddress, 1500)
                socket.close()
                isInternetAccessAvailable = true
            } catch (e: IOException) {
                e.printStackTrace()
                isInternetAccessAvailable = false
            }
            return isInternetAccessAvailable
        }

        override fun onPostExecute(isInternetAccessAvailable: Boolean) {
            returnValue(isInternetAccessAvailable)
        }

        private fun returnValue(isInternetAccessAvailable: Boolean): Boolean {
            return isInternetAccessAvailable
        }
    }

    /**
     * This and setSrLayoutToNotRefreshing do nothing until some web-service call has supplied a
     * layout.
     */
    fun setSrLayoutToRefreshing() {
        if (refreshLayout != null) refreshLayout!!.isRefreshing = true
    }

    fun setSrLayoutToNotRefreshing() {
        if (refreshLayout != null) refreshLayout!!.isRefreshing = false
    }

    /**
     * Starts the spinner when a layout is known and shows the dialog when the message is
     * non-empty. If neither is present, nothing visible happens.
     */
    fun setStateLoading(loadingMessage: String) {
        if (refreshLayout != null) setSrLayoutToRefreshing()
        if (loadingMessage != "") showLoadingDialog(loadingMessage)
    }

    /**
     * The spinner stops whatever the message, but the success dialog appears only when a loading
     * message was given. For example, a pull-to-refresh call with an empty loadingMessage ends
     * with no dialog.
     */
    fun setStateSuccessful(loadingMessage: String, message: String) {
        if (refreshLayout != null) setSrLayoutToNotRefreshing()
        if (loadingMessage != "") {
            closeLoadingDialog()
            showSuccessDialog(message)
        }
    }

    fun setStateFailed(loadingMessage: String, message: String) {
        if (refreshLayout != null) setSrLayoutToNotRefreshing()
        if (loadingMessage != "") {
            closeLoadingDialog()
            showErrorDialog(message)
        }
    }

    /**
     * Unlike the other end states, this one shows the error dialog even for an empty loading
     * message whenever a refresh layout is set. No loading dialog was opened on this path, because
     * the connectivity check runs before setStateLoading.
     */
    fun setStateNoInternet(loadingMessage: String, message: String) {
        if (refreshLayout != null) {
            setSrLayoutToNotRefreshing()
            showErrorDialog(message)
        } else if (loadingMessage != "") {
            closeLoadingDialog()
            showErrorDialog(message)
        }
    }

    /**
     * Plays the empty-box animation at double speed, hiding the error TextView while it runs and
     * showing it when it ends. The TextView is found by a fixed id in the fragment's view, so the
     * layout must contain it. Each call adds another listener to the same animation view.
     */
    protected fun noDataView(lawError: LottieAnimationView) {
        lawError.setAnimation(R.raw.lt_empty_box)
        lawError.speed = 2f
        lawError.addAnimatorListener(
            object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator?) {
                    val textView = requireView().findViewById<TextView>(R.id.pm_my_hospitals_tv_error)
                    textView.visibility = View.GONE
                }

                override fun onAnimationEnd(animation: Animator?) {
                    val textView = requireView().findViewById<TextView>(R.id.pm_my_hospitals_tv_error)
                    textView.visibility = View.VISIBLE
                }

                override fun onAnimationCancel(animation: Animator?) {

                }

                override fun onAnimationRepeat(animation: Animator?) {

                }


            }
        )
        lawError.playAnimation()
    }

    /**
     * Same behaviour as noDataView, but with the network-error animation.
     */
    protected fun networkErrorView(lawError: LottieAnimationView) {
        lawError.setAnimation(R.raw.lt_netowrk_error)
        lawError.speed = 2f
        lawError.addAnimatorListener(
            object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator?) {
                    val textView = requireView().findViewById<TextView>(R.id.pm_my_hospitals_tv_error)
                    textView.visibility = View.GONE
                }

                override fun onAnimationEnd(animation: Animator?) {
                    val textView = requireView().findViewById<TextView>(R.id.pm_my_hospitals_tv_error)
                    textView.visibility = View.VISIBLE
                }

                override fun onAnimationCancel(animation: Animator?) {

                }

                override fun onAnimationRepeat(animation: Animator?) {

                }


            }
        )
        lawError.playAnimation()
    }

    /**
     * Picker state kept across openings. set_date seeds the date picker, and set_hour and
     * set_minute seed the time picker. selected_date and str_currentDate hold the last picked date
     * and the current date as dd-MM-yyyy text.
     */
    internal var str_currentDate = ""
    internal var selected_date = ""
    internal var set_date: Date? = null
    internal var set_hour = 0
    internal var set_minute = 0

    /**
     * The dialog opens on set_date, or on today if none is set. If the field already holds a date
     * that parses as dd-MM-yyyy, that date takes precedence through updateDate.
     */
    protected fun showDatePicker(tet: TextInputEditText) {
        val c = Calendar.getInstance()
        if (this.set_date != null) c.setTime(this.set_date)
        val year = c[Calendar.YEAR]
        val month = c[Calendar.MONTH]
        val day = c[Calendar.DAY_OF_MONTH]
        val dialog = DatePickerDialog(activity!!,
            { view, selectedYear, selectedMonth, selectedDay ->
                val date = Calendar.getInstance()
                // The indexed set on Calendar sets the year, zero-based month and day but keeps
                // the current time of day, so set_date carries the clock time at the moment of
                // picking.
                date[selectedYear, selectedMonth] = selectedDay
                val pickedDate = date.time

                this.set_date = date.time
                val dateFormat = SimpleDateFormat("dd-MM-yyyy",
                    Locale.getDefault())


                selected_date = dateFormat.format(pickedDate)
                str_currentDate = dateFormat.format(Global_variable.getCurrentDate())

                val time = SimpleDateFormat("dd-MM-yyyy", Locale.getDefault())

                val timetosetToTextbox = time.format(pickedDate)

                tet.setText(timetosetToTextbox)


                c[selectedYear, selectedMonth] = selectedDay

                println("Date..." + pickedDate.after(Global_variable.getCurrentDate()!!))
            },
            year,
            month,
            day
        )
        dialog.datePicker

        // Preselect the date already shown in the text field
        val selected = tet.text!!.toString().trim { it <= ' ' }
        if (selected != "") {
            val sdf = SimpleDateFormat("dd-MM-yyyy", Locale.getDefault())
            try {
                val selTime = Calendar.getInstance()
                // Text that does not parse is only logged, and the dialog keeps its initial date.
                selTime.setTime(sdf.parse(selected))
                dialog.updateDate(
                    selTime.get(Calendar.YEAR),
                    selTime.get(Calendar.MONTH),
                    selTime.get(Calendar.DAY_OF_MONTH)
                )
            } catch (e: ParseException) {
                e.printStackTrace()
            }
        }
        dialog.show()
    }

    /**
     * The dialog starts at set_hour and set_minute, not at the current time, because updateTime
     * overwrites the constructor values. Both fields start at zero, so the first opening shows
     * 0:00.
     */
    protected fun showTimePicker(tet: TextInputEditText) {
        val calendar = Calendar.getInstance()
        val hour = calendar[Calendar.HOUR_OF_DAY]
        val minute = calendar[Calendar.MINUTE]
        val mTimePicker: TimePickerDialog
        mTimePicker = TimePickerDialog(activity, { picker, i, i1 ->
            val time = "$i:$i1:00"
            val sdf24 = SimpleDateFormat("H:mm")
            try {
                val date = sdf24.parse(time)
                Global_variable.PrintData("date obj is :::::::::::::::$date")
                Global_variable.PrintData(
                    "date obj is in another form:::::::::::" + SimpleDateFormat(
                        "KK:mm a"
                    ).format(date)
                )
                tet.setText(SimpleDateFormat("HH:mm").format(date))
            } catch (e: ParseException) {
                e.printStackTrace()
            }

            // Stored after the text is set, so the next opening starts at this choice even if
            // parsing failed.
            set_hour = i
            set_minute = i1
        }, hour, minute, true)
        mTimePicker.updateTime(set_hour, set_minute)
        mTimePicker.show()
    }
}
