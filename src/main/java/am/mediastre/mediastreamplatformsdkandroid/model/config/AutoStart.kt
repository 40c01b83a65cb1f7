/*
 * Wraps one integer, desktop, in an immutable data class compared by value.
 */
package am.mediastre.mediastreamplatformsdkandroid.model.config

data class AutoStart(
    val desktop: Int
)
