/*
 * Holds notification constants and a login check that reads the user name and type from
 * Global_variable.
 */
package com.hms.hmspatient.services;

import android.app.NotificationManager;

import com.hms.hmspatient.utils.Global_variable;

public class MyFirebaseMessagingService {

    private static final String TAG = "FCM Service";
    private static final int ID_NOTIFICATION_QUIZ = 1;
    private static final int ID_NOTIFICATION_GENERAL = 2;

    NotificationManager notificationManager;

    /**
     * Returns true when a user name is present, is not the literal text "null", and the user type
     * is "user" or "company"; "general" or any other type gives false.
     */
    private boolean isLogin() {
        boolean ret = false;
        String userName = Global_variable.getUserName();
        if (userName != null && !userName.equals("null")) {
            if (Global_variable.getUserType().equals("user")) {
                ret = true;
            } else if (Global_variable.getUserType().equals("company")) {
                ret = true;
            } else if (Global_variable.getUserType().equals("general")) {
                ret = false;
            }
        }
        return ret;
    }
}
