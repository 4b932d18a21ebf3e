/*
 * Runs as a started Android service that posts the device's push token to a web service and
 * records whether the upload succeeded. onStartCommand saves the mobile number from the intent,
 * builds PrefManager and raises the static isServiceRunning flag, then sendFCMTokenToServer issues
 * a POST through WebserviseCall with this service as the callback. WebserviceResponse routes the
 * reply by request code to processResponceFCM_Token, which stores "true" or "false" as the token
 * status and stops the service; onDestroy lowers the flag again.
 */
package com.hms.hmspatient.services;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.JobIntentService;

import com.android.volley.Request;
import com.hms.hmspatient.NetralayaPatient;
import com.hms.hmspatient.utils.PrefManager;
import com.hms.hmspatient.interfaces.WebserviceCallback;
import com.hms.hmspatient.utils.WebserviseCall;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the stored FCM token, device id and mobile number to the server when started. It stops
 * itself once a reply arrives.
 */
public class Eventmanager_fcmtoken extends JobIntentService implements WebserviceCallback {
    /**
     * One WebserviseCall per service instance; its replies come back to WebserviceResponse.
     */
    WebserviseCall webserviceCall = new WebserviseCall();
    /**
     * Tag echoed back in WebserviceResponse to pick the handler.
     */
    static final int requestCode_FCM_TOKEN = 1;
    String mobileNo;
    PrefManager pref;
    /**
     * Static so other code can check whether an instance is between onStartCommand and onDestroy.
     */
    public static boolean isServiceRunning = false;

    /**
     * Lets a bound client reach this service instance directly through getServerInstance.
     */
    public class LocalBinder extends Binder {
        public Eventmanager_fcmtoken getServerInstance() {
            return Eventmanager_fcmtoken.this;
        }
    }

    IBinder mBinder = new Eventmanager_fcmtoken.LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    protected void onHandleWork(Intent intent) {

    }

    public Eventmanager_fcmtoken() {

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // mobileNo must be read before sendFCMTokenToServer runs, since it fills the id parameter.
        mobileNo = intent.getStringExtra("mobileNo");
        pref = new PrefManager(NetralayaPatient.mContext);
        isServiceRunning = true;
        sendFCMTokenToServer();
        // START_REDELIVER_INTENT asks the system to recreate the service if it is killed while
        // running, handing back this intent, so the mobile number is there again.
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
        isServiceRunning = false;
    }

    private void sendFCMTokenToServer() {

        // The token comes from preferences, so it must have been stored there before the service
        // starts; the ANDROID_ID setting identifies the device.
        String fcm_token_number = pref.getFcmTokan();
        String android_id = Settings.Secure.getString(NetralayaPatient.mContext.getContentResolver(),
                Settings.Secure.ANDROID_ID);

        Map<String, String> postDataSendFCMToke = new HashMap<>();
        postDataSendFCMToke.put("t", fcm_token_number);
        postDataSendFCMToke.put("ttype", "android");
        postDataSendFCMToke.put("id", mobileNo);
        postDataSendFCMToke.put("macid", android_id);
        postDataSendFCMToke.put("atype", "user");
        postDataSendFCMToke.put("hid", "28");
        webserviceCall.withParameter("https://webservice.example/anaesthesiapractice/ws/netralay/update_user_token_netralaya.php", Request.Method.POST, requestCode_FCM_TOKEN,
                this, postDataSendFCMToke, true);
    }

    @Override
    public void WebserviceResponse(String response, Boolean isSuccess, String failedMessage, int requestCode) {
        // On a transport failure only the token status is set to "false"; a success with an
        // unknown request code is ignored.
        if (isSuccess) {
            switch (requestCode) {
                case requestCode_FCM_TOKEN:
                    processResponceFCM_Token(response);
                    break;
            }
        } else {
            pref.setFcmTokenStatus("false");
        }
    }

    private void processResponceFCM_Token(String response) {
        try {
            // A parse error, including a missing Status key, counts as a failure too.
            JSONObject resposnceObj = new JSONObject(String.valueOf(response));
            String Status = resposnceObj.getString("Status");
            // Only the exact string OK counts as success; any other Status value is stored as
            // "false".
            if (Status.equals("OK")) {
                pref.setFcmTokenStatus("true");
                Log.e("Token","Token sent");
                stopService(new Intent(this, Eventmanager_fcmtoken.class));
            } else {
                Log.e("Token","Error sending token");
                pref.setFcmTokenStatus("false");
                stopService(new Intent(this, Eventmanager_fcmtoken.class));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            pref.setFcmTokenStatus("false");
            stopService(new Intent(this, Eventmanager_fcmtoken.class));
        }
    }

}
