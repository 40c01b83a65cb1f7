/*
 * Immutable value holder pairing two non-null strings, with data-class equality and copy.
 */
package am.mediastre.mediastreamplatformsdkandroid.model.config

data class Ads(
    val map: String,
    val skipAtMessage: String
)
