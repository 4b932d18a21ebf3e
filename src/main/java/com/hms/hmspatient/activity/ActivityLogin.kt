/*
 * Runs a two-step phone login on one screen: it first takes a mobile number and posts it to
 * request an OTP, then restarts itself in "otp" mode to post that number with the typed code for
 * checking. The "from" extra picks the mode, which sets the prompt, the validation rule and which
 * request the button sends. webServiceResponse routes each reply by request code to its handler. A
 * stored app session ID skips straight to the UHID list, and a successful OTP check either stores
 * the session globally or hands it to registration. Meanwhile the Firebase instance token is
 * fetched and saved in preferences so a token service can be started after the check.
 */
package com.hms.hmspatient.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.ScaleAnimation
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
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

class ActivityLogin : BaseActivity() {
    /**
     * Request codes are sent with each web call and come back to webServiceResponse, where they
     * tell the mobile-number reply from the OTP reply.
     */
    val requestCodeVerifyMobileNo = 100
    val requestCodeVerifyOTP = 200
    /**
     * Screen mode, "mobile" or "otp"; with any other value the prompt stays unchanged, validation
     * passes and the button sends nothing.
     */
    var from: String = ""
    /**
     * In otp mode this is the number carried over from the first step, and it is sent along with
     * the code.
     */
    var mobileNo: String = ""
    /**
     * In otp mode this is overwritten from the input field on each button press, before validation
     * runs.
     */
    var otp: String = ""
    /**
     * Set only when the asynchronous token fetch succeeds; null until then.
     */
    var token: String? = null
    var pref: PrefManager? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        init()
    }

    //region Initialisation
    private fun init() {
        val context: Context = this

        //Instantiating PrefManager class
        pref = PrefManager(context)

        //Fetching Data from intent
        from = intent.getStringExtra("from")
        mobileNo = intent.getStringExtra("mobileNo")
        otp = intent.getStringExtra("otp")

        findViewById<FloatingActionButton>(R.id.fabLogin).setOnClickListener {
            // One input field holds the number in mobile mode and the code in otp mode, so the
            // code is copied here, while validateMobile reads the field itself.
            if (from == "otp") otp = findViewById<TextInputEditText>(R.id.tetYourMobileNo).text.toString()
            if (validate() && validate()) when {
                from=="mobile" -> verifyMobileNo()
                from=="otp" -> verifyOTP()
            }
        }

        // A non-empty session ID means the user is already logged in, so the screen jumps to the
        // UHID list and finishes.
        if (Global_variable.getAppSessionID() != "") {
            startActivity(Intent(context, ActivityUHIDList::class.java).putExtra("from","initial").putExtra("url", ""))
            finish()
        }

        if (from=="mobile") {
            findViewById<TextView>(R.id.tvInstruction).setText("Kindly Enter your Mobile No. below to continue")
            findViewById<TextInputLayout>(R.id.tilYourMobileNo).setHint("Your Mobile No.")
        }else if (from=="otp") {
            findViewById<TextView>(R.id.tvInstruction).setText("Kindly Enter OTP received on your Mobile No.")
            findViewById<TextInputLayout>(R.id.tilYourMobileNo).setHint("OTP")
        }

        //Make call for FirebaseApp initialization
        FirebaseApp.initializeApp(/*context=*/context)

        // Get token
        FirebaseInstanceId.getInstance().getInstanceId()
            .addOnCompleteListener(object : OnCompleteListener<InstanceIdResult> {
                override fun onComplete(task: Task<InstanceIdResult>) {
                    // A failed fetch is only logged, and the token preferences keep whatever was
                    // saved before.
                    if (!task.isSuccessful()) {
                        Log.w(
                            "Constraints",
                            "getInstanceId failed",
                            task.getException()
                        )
                        return
                    }

                    // Get new Instance ID token
                    token = task.getResult()!!.getToken()
                    // The token is also stored with a status flag in preferences, which
                    // checkFCMTokenExist reads later instead of this field.
                    pref!!.setFcmTokan(token)
                    pref!!.setFcmTokenStatus("true")

                    // Log the token
                    Log.e("token", this@ActivityLogin.token)
                }
            })
    }

    companion object {
        /**
         * Relaunches this activity in the given mode. mobileNo and otp default to empty, so the
         * mobile step needs only the mode. The cast requires an Activity context, and the zero
         * transitions make the switch between steps look like a single screen.
         */
        fun start(context: Context, from: String, mobileNo: String = "", otp: String = "") {
            val intent = Intent(context, ActivityLogin::class.java)
            intent.putExtra("from", from)
            intent.putExtra("mobileNo", mobileNo)
            intent.putExtra("otp", otp)
            context.startActivity(intent)
            (context as Activity).overridePendingTransition(0, 0)
        }
    }
    //endregion

    //region Validations
    private fun validate(): Boolean {
        // Any mode other than "mobile" or "otp" passes validation.
        when {
            from == "mobile" -> return validateMobile()
            from == "otp" -> return validateOTP()
        }
        return true
    }

    private fun validateOTP(): Boolean {
        // Only emptiness is checked here; the code's length and format are not.
        if (otp == null || otp == "") {
            val rlRoot = findViewById<RelativeLayout>(R.id.rlRoot)
            showSnackBarOnTop(rlRoot, "Please enter OTP to continue")
            return false
        }
        return true
    }

    private fun validateMobile(): Boolean {
        if (findViewById<TextInputEditText>(R.id.tetYourMobileNo).text.toString() == "") {
            val rlRoot = findViewById<RelativeLayout>(R.id.rlRoot)
            showSnackBarOnTop(rlRoot, "Please enter Mobile No. to continue")
            return false
        }
        // The text must be exactly 10 characters, so 9 or 11 fail. Characters are counted, not
        // checked for being digits.
        if (findViewById<TextInputEditText>(R.id.tetYourMobileNo).text.toString().length != 10) {
            val fabLogin = findViewById<FloatingActionButton>(R.id.fabLogin)
            showSnackBarOnTop(fabLogin, "Mobile No. must be 10 character long")
            return false
        }
        return true
    }
    //endregion

    //region SnackBar
    private fun showSnackBarOnTop(root: View, snackTitle: String) {
        val snackbar: Snackbar = Snackbar
            .make(root, snackTitle, Snackbar.LENGTH_SHORT)
        // The bar is shown first and then restyled: gravity TOP moves it from the bottom of its
        // parent to the top, with a red background and white centred text.
        snackbar.show()

        // Changing message position to the Top
        val view: View = snackbar.view
        val params = view.layoutParams as FrameLayout.LayoutParams
        params.gravity = Gravity.TOP
        view.layoutParams = params

        val snackTextView: TextView =
            view.findViewById<TextView>(R.id.snackbar_text)
        view.setBackgroundColor(ContextCompat.getColor(/*context=*/this, R.color.red))
        snackTextView.setTextColor(
            ContextCompat.getColor(/*context=*/this, R.color.white)
        )
        snackTextView.gravity = Gravity.CENTER_HORIZONTAL
    }
    //endregion

    //region Web Service Calls
    private fun verifyMobileNo() {
        // The button stays hidden until webServiceResponse shows it again, so a second request
        // can't be sent while this one is pending.
        findViewById<FloatingActionButton>(R.id.fabLogin).hide()
        val params: ArrayList<ModelQueryParams> = ArrayList()
        params.add(
            ModelQueryParams(
                "Mobile",
                findViewById<TextInputEditText>(R.id.tetYourMobileNo).text.toString()
            )
        )
        // The reply arrives in webServiceResponse tagged with requestCodeVerifyMobileNo.
        callWebServiceWithPostRequestAndFormParameters("https://203.0.113.10:8989/api/requestOTP/requestOTP", requestCodeVerifyMobileNo, params, "", "", null)
    }

    private fun verifyOTP() {
        // Only the OTP step shows the progress bar; webServiceResponse hides it again.
        findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
        findViewById<FloatingActionButton>(R.id.fabLogin).hide()
        val params: ArrayList<ModelQueryParams> = ArrayList()
        // The number comes from the intent extras set by the first step, not from the input field,
        // which now holds the code.
        params.add(ModelQueryParams("Mobile", mobileNo))
        params.add(ModelQueryParams("OTPcode", otp))
        callWebServiceWithPostRequestAndFormParameters("https://203.0.113.10:8989/api/verifyOTP/verifyOTP", requestCodeVerifyOTP, params, "", "", null)
    }
    //endregion

    //region Animations for Opacity and Scaling
    fun scaleViewByXAxis(v: View, startScale: Float, endScale: Float) {
        // Scales width only, pivoting on the right edge (pivot X at 1 of its own width), and keeps
        // the end scale after the one-second run because fillAfter is set.
        val anim = ScaleAnimation(startScale, endScale, 1f, 1f, Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 0f)
        anim.fillAfter = true
        anim.duration = 1000
        v.startAnimation(anim)
    }

    fun scaleViewByYAxis(v: View, startScale: Float, endScale: Float) {
        // Scales height only, pivoting on the bottom edge (pivot Y at 1 of its own height), and
        // keeps the end scale after one second.
        val anim = ScaleAnimation(1f, 1f, startScale, endScale, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 1f)
        anim.fillAfter = true
        anim.duration = 1000
        v.startAnimation(anim)
    }

    fun fadeInAnimation(v: View) {
        // AlphaAnimation for fading in the view from the invisible to visible
        val fadeInAnimation = AlphaAnimation(0f, 1f)
        // Configure the animation duration
        fadeInAnimation.duration = 2000
        // Fades from fully transparent to opaque over two seconds; without fillAfter, the view
        // returns to its own alpha afterwards.
        v.startAnimation(fadeInAnimation)
    }

    override fun onPause() {
        super.onPause()
    }
    //endregion

    //region Services
    override fun webServiceResponse(response: JSONObject?, errorStatus: Boolean, error: String, requestCode: Int) {
        // Progress bar and button are reset for every reply, whatever its outcome or request code.
        findViewById<ProgressBar>(R.id.progressBar).visibility=View.GONE
        findViewById<FloatingActionButton>(R.id.fabLogin).show()
        // Replies are passed to a handler only when errorStatus is true; otherwise nothing beyond
        // the reset happens.
        if (errorStatus) {
            if (requestCode==requestCodeVerifyMobileNo){
                processVerifiedMobileNumber(response)
            }else if (requestCode==requestCodeVerifyOTP){
                processVerifiedOTP(response)
            }
        }
    }

    private fun checkFCMTokenExist() {
        val fcmTokan = pref!!.getFcmTokan()
        // Both a null value and the literal text "null" count as no stored token.
        if (fcmTokan!=null && fcmTokan!="null") {
            checkFCM_status()
        }
    }

    private fun isMyServiceRunning(serviceClass: Class<*>): Boolean {
        return false
    }

    private fun startFCMService() {
        // The token service receives the verified mobile number as an extra.
        var intent = Intent(this, Eventmanager_fcmtoken::class.java)
        intent.putExtra("mobileNo", mobileNo)
        startService(intent)
    }
    private fun checkFCM_status(){
        if (pref!!.getFcmTokan()!=null) {
            startFCMService()
        }
    }

    private fun processVerifiedOTP(response: JSONObject?) {
        // Any Status other than the string "true" shows the server's Message instead. The !!
        // throws if the response is null.
        if (response!!.optString("Status") == "true"){
            val jsonArray = response.getJSONArray("Data") // getting jsonArray object.
            // Only the first Data element is read, and an empty array throws a JSONException here.
            val currentObject = jsonArray.getJSONObject(0) // getting the first object of array.

            // The token service is started before the next screen is chosen, for both new and
            // registered users.
            checkFCMTokenExist()

            // Case-insensitive match: "True" leads to registration with the session ID, "False"
            // stores the session globally and opens the UHID list, and any other value leaves the
            // user on this screen.
            if (currentObject.optString("needUserRegistration").equals("True",true)){
                ActivityRegistration.start(/*context=*/this, mobileNo, currentObject.optString("AppSessionID"))
                finish()
            }else if (currentObject.optString("needUserRegistration").equals("False",true)){
                Global_variable.setMobileNo(mobileNo)
                Global_variable.setAppSessionID(currentObject.optString("AppSessionID"))
                Global_variable.setIsLoggedIn(true)
                startActivity(Intent(this,ActivityUHIDList::class.java).putExtra("from","initial").putExtra("url",""))
                finish()
            }
        }else{
            showSnackBarOnTop(findViewById<RelativeLayout>(R.id.rlRoot), response.optString("Message"))
        }
    }

    private fun processVerifiedMobileNumber(response: JSONObject?) {
        if (response!!.optString("Status") == "true"){
            val jsonArray = response.getJSONArray("Data") // getting jsonArray object.
            val currentObject = jsonArray.getJSONObject(0) // getting the first object of array.

            // Restarts this activity in otp mode, passing the typed number so the next step can
            // send it with the code.
            start(this, "otp", findViewById<TextInputEditText>(R.id.tetYourMobileNo).text.toString())
            finish()
        }else{
            val llRoot = findViewById<LinearLayout>(R.id.llRoot)
            showSnackBarOnTop(llRoot, "Failed sending OTP")
        }

    }

    /**
     * The base class's dialog and no-internet callbacks take no action on this screen.
     */
    override fun onClickSuccessDialog(requestCode: Int) {

    }

    override fun onClickErrorDialog(requestCode: Int) {

    }

    override fun onNoInternet(requestCode: Int) {

    }
    //endregion
}
