/*
 * Places the player logo can take; CONTROL_BAR is the fallback.
 */
package am.mediastre.mediastreamplatformsdkandroid.model.config

enum class LogoPosition {
    CONTROL_BAR,
    TOP_LEFT,
    TOP_RIGHT,
    BOTTOM_RIGHT,
    BOTTOM_LEFT
}
