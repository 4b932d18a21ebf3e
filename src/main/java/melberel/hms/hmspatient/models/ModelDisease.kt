package melberel.hms.hmspatient.models

/**
 * A disease card. expand is true while the card's image is collapsed, i.e. the next tap expands it.
 */
data class ModelDisease(
    var diseaseName: String,
    var imageResource: Int,
    var expand: Boolean,
    var code: Int,
    var info: String,
    var symptoms: String,
    var treatment: String
)
