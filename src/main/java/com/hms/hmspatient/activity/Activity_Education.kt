/*
 * Shows a list of education videos fetched from the server. getEducationVideosList sends a
 * Base64-encoded JSON body under request code 210, both on start and on each pull-to-refresh.
 * webServiceResponse routes that code to processEducationVideosList. That method decodes the
 * Base64 Data field into a JSON array, turns each entry into a ModelEducationVid and attaches a
 * fresh AdapterEducation to rvEducation.
 */
package com.hms.hmspatient.activity

import android.os.Bundle
import android.util.Base64
import android.util.Log

import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.LinearLayoutManager

import com.hms.hms.base.BaseActivity
import com.hms.hmspatient.R
import com.hms.hmspatient.adapter.AdapterEducation
import com.hms.hmspatient.models.ModelEducationVid
import com.hms.hmspatient.utils.WebserviseCall

import kotlinx.android.synthetic.main.activity_education.*

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class Activity_Education : BaseActivity() {

    /**
     * Replaced with a new adapter on every successful load rather than updated in place.
     */
    var mAdapter: AdapterEducation? = null
    var listEducation = ArrayList<ModelEducationVid>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_education)
        init()
    }

    fun init() {

        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowHomeEnabled(true)
        }

        setSupportActionBar(toolbar)
        tvToolbar.typeface = ResourcesCompat.getFont(this, R.font.roboto_medium_italic)
        tvToolbar.text = "Education"
        toolbar.setNavigationOnClickListener {
            finish()
        }

        // Pull-to-refresh reruns the same request, so the list is rebuilt from the server each
        // time.
        srLayout.setOnRefreshListener {
            getEducationVideosList()
        }
        getEducationVideosList()
    }

    private fun getEducationVideosList() {
        var obj = JSONObject()
        try {
            obj.put("HospitalIDP", "28")
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        Log.e("Doctors obj", "json object ::: \$obj")
        // The body is the JSON text passed through encodeBase64, and srLayout is passed along with
        // request code 210.
        callWebServiceWithBodyParameters("https://clinic-service.example/ws/video_list.php", 210, encodeBase64(obj.toString()), "", srLayout)
    }

    fun encodeBase64(str: String): String {
        try {
            val byte_message = str.toByteArray(charset("UTF-8"))
            // Base64.DEFAULT wraps long output into lines and ends the encoded text with a
            // newline.
            return Base64.encodeToString(byte_message, Base64.DEFAULT)
        } catch (e: Exception) {
            e.printStackTrace()
            return "null"
        }

    }

    override fun onClickErrorDialog(requestCode: Int) {

    }

    override fun webServiceResponse(response: JSONObject?, errorStatus: Boolean, error: String, requestCode: Int) {
        if (requestCode == 210)
            processEducationVideosList(response)
    }

    private fun processEducationVideosList(responseJSON: JSONObject?) {
        // Starting from an empty list keeps a refresh from appending duplicates to the previous
        // entries.
        listEducation = ArrayList()
        try {
            // A null response, or any status other than OK, leaves the screen as it was.
            if (responseJSON?.getString("Status") == "OK") {
                val decodedData: String = WebserviseCall.decodeBase64(responseJSON.getString("Data"))

                val jsonArray = JSONArray(decodedData)
                Log.i("doctors response", "json data :::::::::: " + jsonArray)
                for (i in 0 until jsonArray.length()) {
                    val jsonObject = jsonArray.getJSONObject(i)
                    // get throws if VideoID is missing, which ends the loop in the catch below;
                    // the ID is placed into a YouTube high-quality thumbnail address.
                    var thumbnail = "https://img.youtube.com/vi/" + jsonObject.get("VideoID") + "/hqdefault.jpg"
                    // optString returns an empty string when a field is absent, so these fields
                    // never stop parsing.
                    var videoTitle = jsonObject.optString("VideoTitle")
                    var videoDescription = jsonObject.optString("VideoDescription")
                    var videoURL = jsonObject.optString("VideoURL")
                    listEducation.add(ModelEducationVid(thumbnail, videoTitle, videoDescription, videoURL))
                }
                rvEducation.layoutManager = LinearLayoutManager(this)
                mAdapter = AdapterEducation(listEducation, this)
                rvEducation.adapter = mAdapter

            }
        } catch (e: JSONException) {
            // Entries parsed before the failure are not shown, since the adapter is set only after
            // the loop completes.
            e.printStackTrace()
            showErrorDialog("Parsing Error")
        }

    }

    override fun onClickSuccessDialog(requestCode: Int) {

    }

    override fun onNoInternet(requestCode: Int) {

    }
}
