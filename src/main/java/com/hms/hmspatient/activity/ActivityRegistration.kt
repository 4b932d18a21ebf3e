/*
 * Collects a new patient's name, town, gender and age, and posts them as form parameters together
 * with the mobile number and session taken from the launching intent. Tapping the sign-up button
 * runs validate first, and registerPatient runs only when every field passes. The request is
 * tagged with requestCodeRegistration, and onClickSuccessDialog acts only on that code: it stores
 * the session and mobile number globally, marks the user logged in and opens the UHID list. The
 * start helper is how callers supply the two extras that init reads.
 */
package com.hms.hmspatient.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.google.android.material.snackbar.Snackbar
import com.hms.hms.base.BaseActivity
import com.hms.hmspatient.R
import com.hms.hmspatient.models.ModelQueryParams
import com.hms.hmspatient.utils.Global_variable

import kotlinx.android.synthetic.main.activity_registration.*

import org.json.JSONObject

class ActivityRegistration : BaseActivity() {

    /**
     * Read from the intent extras in init, sent unchanged with the form, and saved globally once
     * registration succeeds.
     */
    var mobileNo: String = ""
    var appSession: String = ""
    /**
     * Tags the registration request so the dialog callbacks can tell it apart.
     */
    val requestCodeRegistration = 100

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_registration)
        init()
    }

    private fun init() {
        mobileNo = intent.getStringExtra("mobileNo")
        appSession = intent.getStringExtra("appSession")
        // Validation runs first, so an incomplete form never reaches the server.
        btnSignUp.setOnClickListener {
            if (validate())
                registerPatient()
        }
    }

    private fun registerPatient() {
        val arrayList = ArrayList<ModelQueryParams>()
        arrayList.add(ModelQueryParams("Mobile", mobileNo))
        arrayList.add(ModelQueryParams("AppSession", appSession))

        val userName = etUserName.text.toString()
        arrayList.add(ModelQueryParams("UserName", userName))

        val town = etTown.text.toString()
        arrayList.add(ModelQueryParams("Town", town))

        // Stays empty if the checked button is neither rbMale nor rbFemale.
        var gender = ""
        if (rbMale.isChecked)
            gender = "M"
        else if (rbFemale.isChecked)
            gender = "F"
        arrayList.add(ModelQueryParams("Gender", gender))

        val age = etAge.text.toString()
        arrayList.add(ModelQueryParams("Age", age))

        callWebServiceWithPostRequestAndFormParameters("https://203.0.113.10:8989/api/registerAppUser/registerAppUser",
            requestCodeRegistration, arrayList, "", "Submitting profile Details", null)
    }

    private fun validate(): Boolean {
        // Checks run in form order and stop at the first gap, so only one snackbar shows at a
        // time, and text made only of spaces counts as filled.
        if (etUserName.text.toString() == "") {
            showSnackBarOnTop(rlRoot, "Please enter Username to continue")
            return false
        }
        if (etTown.text.toString() == "") {
            showSnackBarOnTop(rlRoot, "Please enter Town to continue")
            return false
        }
        // A value of -1 means no button in the group is checked.
        if (rgGender.checkedRadioButtonId == -1) {
            showSnackBarOnTop(rlRoot, "Please select Gender")
            return false
        }
        if (etAge.text.toString() == "") {
            showSnackBarOnTop(rlRoot, "Please enter Age to continue")
            return false
        }
        return true
    }

    private fun showSnackBarOnTop(root: View, snackTitle: String) {
        val snackbar = Snackbar.make(
            root, snackTitle,
            Snackbar.LENGTH_SHORT
        )

        snackbar.show()

        val view = snackbar.view
        // The cast assumes the snackbar's view sits in a FrameLayout, and setting its gravity to
        // TOP moves the message to the top of the screen.
        val params = view.layoutParams as FrameLayout.LayoutParams
        params.gravity = Gravity.TOP
        view.layoutParams = params

        val textView = view.findViewById<TextView>(R.id.snackbar_text)
        view.setBackgroundColor(ContextCompat.getColor(this, R.color.red))
        textView.setTextColor(ContextCompat.getColor(this, R.color.white))
        textView.gravity = Gravity.CENTER_HORIZONTAL
    }

    override fun webServiceResponse(response: JSONObject?, errorStatus: Boolean, error: String, requestCode: Int) {

    }

    override fun onClickSuccessDialog(requestCode: Int) {
        if (requestCode == requestCodeRegistration) {
            Global_variable.setAppSessionID(appSession)
            Global_variable.setMobileNo(mobileNo)
            Global_variable.setIsLoggedIn(true)
            startActivity(
                Intent(this, ActivityUHIDList::class.java).putExtra("from", "initial").putExtra("url", "")
            )
            // Finishing removes the form from the back stack, so Back does not return to it.
            finish()
        }
    }

    override fun onNoInternet(requestCode: Int) {

    }

    override fun onClickErrorDialog(requestCode: Int) {

    }

    companion object {
        /**
         * Both extras default to empty strings, so init always finds them set.
         */
        fun start(context: Context, mobileNo: String = "", appSession: String = "") {
            val starter = Intent(context, ActivityRegistration::class.java)
            starter.putExtra("mobileNo", mobileNo)
            starter.putExtra("appSession", appSession)
            context.startActivity(starter)
        }
    }
}
