/*
 * Describes an education video, and its empty-string defaults allow a no-argument constructor.
 */
package com.hms.hmspatient.models

data class ModelEducationVid(
    var imgUrl: String = "",
    var vidTitle: String = "",
    var vidDesc: String = "",
    var vidUrl: String = ""
)
