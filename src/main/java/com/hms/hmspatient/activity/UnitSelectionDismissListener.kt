/*
 * Closes a dialog when any of its buttons or items is clicked.
 */
package com.hms.hmspatient.activity

import android.content.DialogInterface

class UnitSelectionDismissListener: DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
