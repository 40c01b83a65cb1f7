package am.mediastre.mediastreamplatformsdkandroid.model.config

/**
 * The player logo. url is the page opened on click, not the image. position is "top-left",
 * "top-right", "bottom-right", "bottom-left" or "control-bar".
 */
data class Logo(
    val enabled: Boolean?,
    val isSVG: Boolean,
    val url: String?,
    val position: String?
) {
    /**
     * A missing or unknown position counts as CONTROL_BAR, so no corner overlay is added.
     */
    fun getPositionEnum(): LogoPosition = when (position) {
        "top-left" -> LogoPosition.TOP_LEFT
        "top-right" -> LogoPosition.TOP_RIGHT
        "bottom-right" -> LogoPosition.BOTTOM_RIGHT
        "bottom-left" -> LogoPosition.BOTTOM_LEFT
        else -> LogoPosition.CONTROL_BAR
    }
}
