/*
 * Pairs an enabled flag with base_measurement_url typed Any, so readers must type-check it.
 */
package am.mediastre.mediastreamplatformsdkandroid.model.config

data class Comscore(
    val base_measurement_url: Any,
    val enabled: Boolean
)
