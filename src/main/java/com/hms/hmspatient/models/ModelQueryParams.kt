/*
 * Holds one key and value pair as two mutable strings.
 */
package com.hms.hmspatient.models

data class ModelQueryParams(var key: String, var value: String)
