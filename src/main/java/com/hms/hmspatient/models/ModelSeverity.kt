/*
 * Holds three label strings, named for the left, middle and right positions.
 */
package com.hms.hmspatient.models

data class ModelSeverity(
    var leftName: String,
    var middleName: String,
    var rightName: String
)
