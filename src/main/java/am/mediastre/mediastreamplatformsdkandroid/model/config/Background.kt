/*
 * Holds two boolean flags in an immutable data class compared by value.
 */
package am.mediastre.mediastreamplatformsdkandroid.model.config

data class Background(
    val enabled: Boolean,
    val isSVG: Boolean
)
