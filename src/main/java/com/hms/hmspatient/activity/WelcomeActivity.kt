/*
 * Landing screen offering four feature tiles and a mobile-number login. On creation it asks
 * Firebase for the instance token and stores it in PrefManager, and if Global_variable already
 * holds a session ID it skips straight to ActivityUHIDList. The login button validates the number,
 * posts it to the OTP request endpoint and hides itself behind a progress bar. Responses return
 * through webServiceResponse, which restores the UI and dispatches by request code. A verified OTP
 * response stores the session, starts the token service and routes the user to registration or the
 * UHID list.
 */
package com.hms.hmspatient.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputEditText
import com.google.firebase.FirebaseApp
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
import com.hms.hms.base.BaseActivity
import com.hms.hmspatient.R
import com.hms.hmspatient.models.ModelQueryParams
import com.hms.hmspatient.services.Eventmanager_fcmtoken
import com.hms.hmspatient.utils.Global_variable
import com.hms.hmspatient.utils.PrefManager
import org.json.JSONObject

class WelcomeActivity : BaseActivity() {

    /**
     * Created in onCreate after the token listener is attached and dereferenced with !!, so it
     * must be assigned before any use.
     */
    var pref: PrefManager? = null
    /**
     * The two request codes are passed with each web call and come back in webServiceResponse to
     * pick the handler.
     */
    val requestCodeVerifyMobileNo: Int = 100
    val requestCodeVerifyOTP: Int = 200
    /**
     * Set by verifyOTP before its request so processVerifiedOTP can store it and hand it to
     * registration and the FCM service.
     */
    var mobileNo: String = ""
    /**
     * Empty until the Firebase completion listener fills it in.
     */
    var token : String = ""

    /**
     * BaseActivity dialog and connectivity callbacks; this screen takes no action on them.
     */
    override fun onClickSuccessDialog(requestCode: Int) {
    }

    override fun onClickErrorDialog(requestCode: Int) {
    }

    override fun onNoInternet(requestCode: Int) {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val context: Context = this
        // Firebase must be initialised before the instance ID is requested.
        FirebaseApp.initializeApp(this)
        val firebaseInstanceId = FirebaseInstanceId.getInstance()
        // Asynchronous: the callback runs later, saving the token and marking its status "true" in
        // prefs; on failure it only logs, leaving stored prefs unchanged.
        firebaseInstanceId.getInstanceId().addOnCompleteListener(object: OnCompleteListener<InstanceIdResult> {
            override fun onComplete(task: Task<InstanceIdResult>) {
                if (!task.isSuccessful) {
                    Log.w("Constraints", "getInstanceId failed", task.exception)
                    return
                } else {
                    this@WelcomeActivity.token = task.result!!.token
                    pref!!.setFcmTokan(this@WelcomeActivity.token)
                    pref!!.setFcmTokenStatus("true")
                    Log.e("token", this@WelcomeActivity.token)
                }
            }
        })
        setContentView(R.layout.activity_welcome)

        pref = PrefManager(context)

        // A non-empty session ID means a previous login, so the tiles are skipped and this screen
        // finishes.
        if(Global_variable.getAppSessionID()!=""){
            startActivity(
                Intent(context,ActivityUHIDList::class.java).putExtra("from","initial").putExtra("url","")
            )
            finish()
        }

        // Each tile reuses one layout, so ivIcon and tvTitle are looked up inside each card to set
        // its icon, caption and font.
        findViewById<View>(R.id.cvKnowYourEye).findViewById<ImageView>(R.id.ivIcon).setImageResource(R.mipmap.ic_know_your_eye_white)
        findViewById<View>(R.id.cvBookAppointment).findViewById<ImageView>(R.id.ivIcon).setImageResource(R.mipmap.ic_book_appointment_white)
        findViewById<View>(R.id.cvEducation).findViewById<ImageView>(R.id.ivIcon).setImageResource(R.mipmap.ic_education_white)
        findViewById<View>(R.id.cvEyeUpdate).findViewById<ImageView>(R.id.ivIcon).setImageResource(R.mipmap.ic_eye_update_white)
        findViewById<View>(R.id.cvKnowYourEye).findViewById<TextView>(R.id.tvTitle).text = "Know Your Eye"
        findViewById<View>(R.id.cvBookAppointment).findViewById<TextView>(R.id.tvTitle).text = "Book Appointment"
        findViewById<View>(R.id.cvEducation).findViewById<TextView>(R.id.tvTitle).text = "Education"
        findViewById<View>(R.id.cvEyeUpdate).findViewById<TextView>(R.id.tvTitle).text = "Eye Update"
        findViewById<View>(R.id.cvKnowYourEye).findViewById<TextView>(R.id.tvTitle).typeface = ResourcesCompat.getFont(context, R.font.roboto_medium)
        findViewById<View>(R.id.cvBookAppointment).findViewById<TextView>(R.id.tvTitle).typeface = ResourcesCompat.getFont(context, R.font.roboto_medium)
        findViewById<View>(R.id.cvEducation).findViewById<TextView>(R.id.tvTitle).typeface = ResourcesCompat.getFont(context, R.font.roboto_medium)
        findViewById<View>(R.id.cvEyeUpdate).findViewById<TextView>(R.id.tvTitle).typeface = ResourcesCompat.getFont(context, R.font.roboto_medium)

        findViewById<View>(R.id.cvKnowYourEye).setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View) {
                startActivity(Intent(this@WelcomeActivity,Activity_Select_Disease::class.java))
            }
        })

        findViewById<View>(R.id.cvBookAppointment).setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View) {
                val intent = Intent(this@WelcomeActivity,ActivityBookAppointment::class.java)
                // Booking from here starts with an empty patient name.
                intent.putExtra("patientName","")
                startActivity(intent)
            }
        })

        findViewById<View>(R.id.cvEducation).setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View) {
                startActivity(Intent(this@WelcomeActivity,Activity_Education::class.java))
            }
        })

        findViewById<View>(R.id.cvEyeUpdate).setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View) {
                startActivity(Intent(this@WelcomeActivity,ActivityComingSoon::class.java))
            }
        })

        findViewById<FloatingActionButton>(R.id.fabLogin).setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View) {
                // The request is sent only when local validation passes.
                if (validateMobile()) {
                    verifyMobileNo()
                }
            }
        })

    }

    /**
     * Checks emptiness first, then exact length; e.g. "98765" passes the first test and fails the
     * second, with the snackbar anchored on the login button. Any ten characters pass, since
     * digits are not checked.
     */
    private fun validateMobile(): Boolean {

        var etYourMobileNo = findViewById<TextInputEditText>(R.id.tetYourMobileNo)

        if (etYourMobileNo.text.toString() == "") {
            var rlRoot = findViewById<RelativeLayout>(R.id.rlRoot)
            showSnackBarOnTop(rlRoot, "Please enter Mobile No. to continue")
            return false
        }

        if (etYourMobileNo.text.toString().length != 10) {
            var fabLogin = findViewById<FloatingActionButton>(R.id.fabLogin)
            showSnackBarOnTop(fabLogin, "Mobile No. must be 10 character long")
            return false
        }
        return true
    }

    /**
     * Progress state set by verifyMobileNo or verifyOTP is undone whatever the outcome; dispatch
     * happens only when errorStatus is true, and unknown request codes are ignored.
     */
    override fun webServiceResponse(response: JSONObject?, errorStatus: Boolean, error: String, requestCode: Int) {

        var progressBar = findViewById<ProgressBar>(R.id.progressBar)
        progressBar.visibility = View.GONE
        findViewById<FloatingActionButton>(R.id.fabLogin).show()

        if (errorStatus == true) {

            if (requestCode == requestCodeVerifyMobileNo) {
                processVerifiedMobileNumber(response)
            } else if (requestCode == requestCodeVerifyOTP) {
                processVerifiedOTP(response)
            }

        }
    }

    /**
     * Expects Status to be the string "true" and a Data array whose first object carries
     * needUserRegistration and AppSessionID. needUserRegistration is compared ignoring case:
     * "true" opens ActivityRegistration with the number and session ID, "false" saves number,
     * session ID and logged-in flag to Global_variable and opens the UHID list. Any other value
     * leaves this screen open; a non-"true" Status shows the server's Message.
     */
    private fun processVerifiedOTP(response: JSONObject?) {
        var status = response!!.optString("Status")
        if (status == "true") {
            val dataArray = response.getJSONArray("Data")
            var dataObject = dataArray.getJSONObject(0)

            // The token service is started before routing, so it runs whichever screen follows.
            checkFCMTokenExist()

            if (dataObject.optString("needUserRegistration").equals("True", true)) {
                ActivityRegistration.start(this, mobileNo,dataObject.optString("AppSessionID"));
                finish();
            } else if (dataObject.optString("needUserRegistration").equals("False", true)) {
                Global_variable.setMobileNo(mobileNo)
                Global_variable.setAppSessionID(dataObject.optString("AppSessionID"))
                Global_variable.setIsLoggedIn(true)
                startActivity(Intent(this, ActivityUHIDList::class.java).putExtra("from","initial").putExtra("url",""))
                finish()
            }

        } else {
            var rlRoot = findViewById<RelativeLayout>(R.id.rlRoot)
            showSnackBarOnTop(rlRoot, response.optString("Message"))
        }

    }

    /**
     * Starts the FCM service only when the stored token is neither null nor the literal text
     * "null".
     */
    private fun checkFCMTokenExist() {
        if (pref!!.getFcmTokan() == null || pref!!.getFcmTokan() == "null") {
        } else {
            checkFCM_status()
        }
    }

    private fun checkFCM_status() {
        if (pref!!.getFcmTokan() != null) {
            startFCMService()
        }
    }

    private fun startFCMService() {
        // The mobile number travels to Eventmanager_fcmtoken as the "mobileNo" extra.
        val service = Intent(this, Eventmanager_fcmtoken::class.java)
        service.putExtra("mobileNo",mobileNo)
        startService(service)
    }

    /**
     * On Status "true" it opens ActivityLogin in "otp" mode with the number currently typed in the
     * field; otherwise it shows a fixed failure message. getJSONArray throws if Data is absent.
     */
    private fun processVerifiedMobileNumber(response: JSONObject?) {
        var status = response!!.optString("Status")
        if (status == "true") {
            val dataArray = response.getJSONArray("Data")
            var dataObject = dataArray.getJSONObject(0)
            var tetYourMobileNo = findViewById<TextInputEditText>(R.id.tetYourMobileNo)

            ActivityLogin.start(this, "otp", tetYourMobileNo.text.toString())

        } else {
            var rlRoot = findViewById<RelativeLayout>(R.id.rlRoot)
            showSnackBarOnTop(rlRoot, "Failed sending OTP")
        }

    }

    /**
     * Records the number first, then shows progress and posts Mobile and OTPcode form fields
     * tagged with requestCodeVerifyOTP.
     */
    private fun verifyOTP(mobileNo: String, otp: String) {
        this.mobileNo = mobileNo
        var progressBar = findViewById<ProgressBar>(R.id.progressBar)
        progressBar.visibility = View.VISIBLE
        findViewById<FloatingActionButton>(R.id.fabLogin).hide()

        var params = ArrayList<ModelQueryParams>()
        params.add(ModelQueryParams("Mobile", mobileNo))
        params.add(ModelQueryParams("OTPcode", otp))

        callWebServiceWithPostRequestAndFormParameters("https://203.0.113.10:8989/api/verifyOTP/verifyOTP", requestCodeVerifyOTP, params, "", "", null)
    }

    /**
     * The snackbar is shown and then restyled: its layout params are cast to
     * FrameLayout.LayoutParams to move it to the top, with a red background and centred white
     * text.
     */
    private fun showSnackBarOnTop(root: View, snackTitle: String) {
        val snackbar = Snackbar.make(root, snackTitle, Snackbar.LENGTH_SHORT)
        snackbar.show()
        val sbView = snackbar.view
        val layoutParams = sbView.layoutParams as FrameLayout.LayoutParams
        layoutParams.gravity = Gravity.TOP
        sbView.layoutParams = layoutParams
        val textView = sbView.findViewById<TextView>(R.id.snackbar_text)
        sbView.setBackgroundColor(ContextCompat.getColor(this, R.color.red))
        textView.setTextColor(ContextCompat.getColor(this, R.color.white))
        textView.gravity = Gravity.CENTER_HORIZONTAL
    }

    /**
     * Sends the field's text as the Mobile form parameter; the reply reaches webServiceResponse
     * tagged with requestCodeVerifyMobileNo.
     */
    private fun verifyMobileNo() {
        var progressBar = findViewById<ProgressBar>(R.id.progressBar)
        progressBar.visibility = View.VISIBLE
        findViewById<FloatingActionButton>(R.id.fabLogin).hide()

        var params = ArrayList<ModelQueryParams>()
        var etYourMobileNo = findViewById<TextInputEditText>(R.id.tetYourMobileNo)
        params.add(ModelQueryParams("Mobile", etYourMobileNo.text.toString()))
        callWebServiceWithPostRequestAndFormParameters("https://203.0.113.10:8989/api/requestOTP/requestOTP", requestCodeVerifyMobileNo, params, "", "", null)
    }

    override fun onResume() {
        super.onResume()
    }
}
