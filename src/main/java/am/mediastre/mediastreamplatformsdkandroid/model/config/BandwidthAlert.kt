/*
 * Pairs an integer limit with a show flag in an immutable data class.
 */
package am.mediastre.mediastreamplatformsdkandroid.model.config

data class BandwidthAlert(
    val limit: Int,
    val show: Boolean
)
