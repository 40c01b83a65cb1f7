/*
 * Groups hex and rgba strings with an opacity double, stored as given, unconverted.
 */
package am.mediastre.mediastreamplatformsdkandroid.model.config

data class BackgroundColor(
    val hex: String,
    val opacity: Double,
    val rgba: String
)
