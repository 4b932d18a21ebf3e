/*
 * Links a patient ID and a person name to a UHID, all as strings.
 */
package com.hms.hmspatient.models

data class ModelUHIDList(
    var patientID: String,
    var personName: String,
    var UHID: String
)
