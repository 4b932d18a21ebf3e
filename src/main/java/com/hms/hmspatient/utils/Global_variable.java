package com.hms.hmspatient.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.hms.hmspatient.NetralayaPatient;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Process-wide values and small helpers. The session values live in PrefManager's file, so they
 * survive restarts and PrefManager.clearSession() removes them.
 */
public class Global_variable {

    private static final String KEY_APP_SESSION_ID = "AppSessionID";
    private static final String KEY_MOBILE_NO = "MobileNo";
    private static final String KEY_IS_LOGGED_IN = "IsLoggedIn";
    private static final String KEY_IS_FIRST_TIME = "IsFirstTime";

    /**
     * Sent as request headers; "" until set, since a null header fails the request.
     */
    public static String userName = "";
    public static String password = "";
    public static String userType = "";

    public static boolean fromUpdate;

    private static SharedPreferences pref() {
        return NetralayaPatient.mContext.getSharedPreferences(PrefManager.PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * "" when nobody is logged in.
     */
    public static String getAppSessionID() {
        return pref().getString(KEY_APP_SESSION_ID, "");
    }

    public static void setAppSessionID(String appSessionID) {
        pref().edit().putString(KEY_APP_SESSION_ID, appSessionID).commit();
    }

    public static String getMobileNo() {
        return pref().getString(KEY_MOBILE_NO, "");
    }

    public static void setMobileNo(String mobileNo) {
        pref().edit().putString(KEY_MOBILE_NO, mobileNo).commit();
    }

    public static void setIsLoggedIn(boolean isLoggedIn) {
        pref().edit().putBoolean(KEY_IS_LOGGED_IN, isLoggedIn).commit();
    }

    public static void setIsFirstTime(boolean isFirstTime) {
        pref().edit().putBoolean(KEY_IS_FIRST_TIME, isFirstTime).commit();
    }

    public static String getUserName() {
        return userName;
    }

    public static String getPassword() {
        return password;
    }

    public static String getUserType() {
        return userType;
    }

    public static Date getCurrentDate() {
        return new Date();
    }

    public static void PrintData(String data) {
        Log.d("PrintData", data);
    }

    /**
     * For example DateToString(date, "dd MMM yyyy") gives "05 Mar 2020".
     */
    public static String DateToString(Date date, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }

    public static Spanned fromHTML(String html) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        }
        return Html.fromHtml(html);
    }

    /**
     * The colorAccent of the context's theme.
     */
    public static int fetchAccentColor(Context context) {
        TypedArray a = context.obtainStyledAttributes(new int[]{androidx.appcompat.R.attr.colorAccent});
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }

    public static void hideKeyBoard(Activity activity) {
        View view = activity.getCurrentFocus();
        if (view == null) {
            view = activity.getWindow().getDecorView();
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * With the system property hms.server set (for example "http://127.0.0.1:8989"), requests
     * go to that origin, keeping the url's own path and query. Unset, the url is returned as it is.
     */
    public static String serverUrl(String url) {
        String server = System.getProperty("hms.server");
        if (server == null || server.isEmpty()) {
            return url;
        }
        try {
            URI uri = new URI(url);
            String path = uri.getRawPath() == null ? "" : uri.getRawPath();
            String query = uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery();
            return server.replaceAll("/+$", "") + path + query;
        } catch (URISyntaxException e) {
            return url;
        }
    }

    /**
     * Where the internet check connects: the hms.server host and port when set, else Google's DNS.
     */
    public static InetSocketAddress internetCheckAddress() {
        String server = System.getProperty("hms.server");
        if (server == null || server.isEmpty()) {
            return new InetSocketAddress("8.8.8.8", 53);
        }
        URI uri = URI.create(server);
        int port = uri.getPort();
        if (port == -1) {
            port = "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80;
        }
        return new InetSocketAddress(uri.getHost(), port);
    }
}
