/*
 * Behaves exactly as an ArrayAdapter of strings; its one constructor only passes the context and
 * row layout on.
 */
package com.hms.hmspatient.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * Last-name suggestions for an auto-complete field.
 */
public class AutoCompleteAdapterForLastName extends ArrayAdapter<String> {

    public AutoCompleteAdapterForLastName(Context context, int resource) {
        super(context, resource);
    }
}
