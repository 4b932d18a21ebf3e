/*
 * Application subclass that runs once per process before any activity is created. It stores the
 * application context in a static field and installs a ViewPump interceptor, so inflated views get
 * a default font from the app's assets unless a view sets its own font path attribute.
 */
package com.hms.hmspatient;

import android.app.Application;
import android.content.Context;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;

public class NetralayaPatient extends Application {

    /**
     * Assigned in onCreate, so it is null until the Application has been created; it holds the
     * application context, not an activity context.
     */
    public static Context mContext;

    static final String Red = "Red";
    static final String Orange = "Orange";
    static final String Blue = "Blue";
    static final String Green = "Green";
    static final String Teal = "Teal";
    static final String Lime = "Lime";
    static final String Purple = "Purple";



    @Override
    public void onCreate() {
        super.onCreate();
        mContext = getApplicationContext();
        ViewPump.init(ViewPump.builder()
                .addInterceptor(new CalligraphyInterceptor(
                        new CalligraphyConfig.Builder()
                                .setDefaultFontPath("fonts/maison_neue_book.ttf")
                                .setFontAttrId(R.attr.fontPath)
                                .build()))
                .build());


    }

}
