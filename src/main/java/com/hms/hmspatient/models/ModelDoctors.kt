/*
 * Holds a doctor's name with the from and to times as text.
 */
package com.hms.hmspatient.models

data class ModelDoctors(
    var doctorName: String,
    var fromTime: String,
    var toTime: String
)
