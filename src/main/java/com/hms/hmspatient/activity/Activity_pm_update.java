/*
 * Screen that resets the stored session as soon as it is created and sends the user to
 * WelcomeActivity. Before signing out, onCreate sets Global_variable.fromUpdate to true; signOut
 * then sets the first-time flag, keeps the theme and push token, and replaces this screen with the
 * welcome screen.
 */
package com.hms.hmspatient.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.hms.hmspatient.R;
import com.hms.hmspatient.utils.Global_variable;
import com.hms.hmspatient.utils.PrefManager;

public class Activity_pm_update extends AppCompatActivity {
    PrefManager pref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pm_update);

        init();
        Global_variable.fromUpdate=true;
        signOut();

    }

    private void init() {

    }
    private void signOut() {

        Global_variable.setIsFirstTime(true);

        // Keep the selected theme and FCM token across the session reset
        String itemTheme=themeColor();

        // The token and theme are read before clearSession so they survive the wipe, and a fresh
        // PrefManager writes them back afterwards.
        PrefManager pref = new PrefManager(this);
        String token = pref.getFcmTokan();
        pref.clearSession();
        pref = new PrefManager(this);
        pref.setTheme(itemTheme);
        // A null token or the literal string "null" counts as no token, and in that case the token
        // status is not written either.
        if (token != null && !"null".equals(token)) {
            pref.setFcmTokan(token);
            pref.setFcmTokenStatus("false");
        }
        Intent intent = new Intent(Activity_pm_update.this, WelcomeActivity.class);
        startActivity(intent);
        // finish removes this screen from the back stack, so Back on the welcome screen does not
        // return here.
        finish();
    }

    public String themeColor() {

        PrefManager pref = new PrefManager(getApplicationContext());
        return pref.getTheme();
    }


    @Override
    protected void onRestart() {
        super.onRestart();

    }


    @Override
    public void onBackPressed(){
        super.onBackPressed();
    }



}
