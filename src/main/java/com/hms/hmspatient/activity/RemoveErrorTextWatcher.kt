/*
 * Ties a TextInputLayout's error display to its field's content: after each edit, error display is
 * enabled only while the text is empty, and the current message is set again.
 */
package com.hms.hmspatient.activity

import android.text.Editable
import android.text.TextWatcher

import com.google.android.material.textfield.TextInputLayout

class RemoveErrorTextWatcher(private val inputLayout: TextInputLayout): TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

    }

    override fun afterTextChanged(s: Editable?) {
        inputLayout.isErrorEnabled = s.toString() == ""
        inputLayout.error = inputLayout.error
    }
}
