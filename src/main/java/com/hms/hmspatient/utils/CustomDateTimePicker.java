/*
 * Builds the dialog in code as a scrolling column of a date picker, a time picker and a row with
 * Cancel and Set. The caller may call set24HourFormat, hideTime and setDate before showDialog;
 * each only changes the pickers. On Set, onSetClicked reads both pickers into a fresh Calendar,
 * derives each part handed to onSet from that one Calendar, then dismisses. Cancel goes through
 * dialog.cancel(), so it reaches onCancel by the same cancel listener as Back.
 */
package com.hms.hmspatient.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * A dialog with a date picker and a time picker. "Set" hands the chosen moment to the listener,
 * already split into its parts; "Cancel" and Back call onCancel.
 */
public class CustomDateTimePicker {

    public interface ICustomDateTimeListener {
        /**
         * monthNumber is 1 to 12, hour12 is 1 to 12, sec is always 0.
         */
        void onSet(Dialog dialog, Calendar calendarSelected, Date dateSelected, int year,
                   String monthFullName, String monthShortName, int monthNumber, int date,
                   String weekDayFullName, String weekDayShortName, int hour24, int hour12,
                   int min, int sec, String AM_PM);

        void onCancel();
    }

    private final ICustomDateTimeListener listener;
    private final Dialog dialog;
    private final DatePicker datePicker;
    private final TimePicker timePicker;

    public CustomDateTimePicker(Activity activity, ICustomDateTimeListener customDateTimeListener) {
        listener = customDateTimeListener;
        dialog = new Dialog(activity);

        datePicker = new DatePicker(activity);
        timePicker = new TimePicker(activity);

        Button btnCancel = new Button(activity);
        btnCancel.setText("Cancel");
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // cancel() rather than dismiss() is what fires the OnCancelListener set below;
                // dismiss() would close the dialog without calling listener.onCancel.
                dialog.cancel();
            }
        });
        Button btnSet = new Button(activity);
        btnSet.setText("Set");
        btnSet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSetClicked();
            }
        });

        LinearLayout llButtons = new LinearLayout(activity);
        llButtons.setOrientation(LinearLayout.HORIZONTAL);
        // Width 0 with weight 1 for both buttons splits the row into two equal halves, whatever
        // the text lengths.
        llButtons.addView(btnCancel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        llButtons.addView(btnSet, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        LinearLayout llRoot = new LinearLayout(activity);
        llRoot.setOrientation(LinearLayout.VERTICAL);
        llRoot.addView(datePicker);
        llRoot.addView(timePicker);
        llRoot.addView(llButtons);

        // The ScrollView lets the stacked pickers and buttons scroll when together they are taller
        // than the dialog.
        ScrollView scrollView = new ScrollView(activity);
        scrollView.addView(llRoot);
        dialog.setContentView(scrollView);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                listener.onCancel();
            }
        });
    }

    public void set24HourFormat(boolean is24HourFormat) {
        timePicker.setIs24HourView(is24HourFormat);
    }

    public void hideTime(boolean hide) {
        timePicker.setVisibility(hide ? View.GONE : View.VISIBLE);
    }

    /**
     * Calendar.MONTH and the picker's month are both 0-based, so the month passes through
     * unchanged; seconds and milliseconds of date are dropped. Fields are read in the default time
     * zone.
     */
    public void setDate(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        // HOUR_OF_DAY is 0 to 23, which is what setCurrentHour takes whether or not the 12-hour
        // view is on.
        timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
    }

    public void showDialog() {
        dialog.show();
    }

    private void onSetClicked() {
        Calendar calendar = Calendar.getInstance();
        // set() below does not touch MILLISECOND, so without clear() the milliseconds of the
        // current time would leak into calendarSelected and dateSelected.
        calendar.clear();
        calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
                timePicker.getCurrentHour(), timePicker.getCurrentMinute(), 0);
        // Calendar.HOUR runs 0 to 11, so midnight and noon both read 0 and become 12: 00:30 gives
        // hour12 12 with "AM", 13:05 gives HOUR 1 and so hour12 1 with "PM".
        int hour12 = calendar.get(Calendar.HOUR) == 0 ? 12 : calendar.get(Calendar.HOUR);
        Locale locale = Locale.getDefault();
        // Names come from the default locale; monthNumber adds 1 to the 0-based month, so March
        // (2) is passed as 3.
        listener.onSet(dialog, calendar, calendar.getTime(),
                calendar.get(Calendar.YEAR),
                calendar.getDisplayName(Calendar.MONTH, Calendar.LONG, locale),
                calendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, locale),
                calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DAY_OF_MONTH),
                calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, locale),
                calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, locale),
                calendar.get(Calendar.HOUR_OF_DAY), hour12,
                calendar.get(Calendar.MINUTE), 0,
                calendar.get(Calendar.AM_PM) == Calendar.AM ? "AM" : "PM");
        // dismiss(), not cancel(), so onCancel never follows onSet.
        dialog.dismiss();
    }
}
