package com.hms.hmspatient.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's one SharedPreferences file. Global_variable keeps the login session in the same
 * file, so clearSession() also signs the user out.
 */
public class PrefManager {

    static final String PREF_NAME = "hms_patient";

    private static final String KEY_FCM_TOKEN = "FcmToken";
    private static final String KEY_FCM_TOKEN_STATUS = "FcmTokenStatus";
    private static final String KEY_THEME = "Theme";

    private final SharedPreferences pref;

    public PrefManager(Context context) {
        pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * null until a token has been stored.
     */
    public String getFcmTokan() {
        return pref.getString(KEY_FCM_TOKEN, null);
    }

    public void setFcmTokan(String token) {
        pref.edit().putString(KEY_FCM_TOKEN, token).commit();
    }

    /**
     * "true" once the token has reached the server, "false" otherwise.
     */
    public void setFcmTokenStatus(String status) {
        pref.edit().putString(KEY_FCM_TOKEN_STATUS, status).commit();
    }

    public String getTheme() {
        return pref.getString(KEY_THEME, null);
    }

    public void setTheme(String theme) {
        pref.edit().putString(KEY_THEME, theme).commit();
    }

    /**
     * Wipes the whole file: session, token and theme alike.
     */
    public void clearSession() {
        pref.edit().clear().commit();
    }
}
