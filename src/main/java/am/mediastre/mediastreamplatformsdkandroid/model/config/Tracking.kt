package am.mediastre.mediastreamplatformsdkandroid.model.config

/**
 * Analytics services configured for the player.
 */
data class Tracking(
    val youbora: YouboraTracking?,
    val comscore: Comscore?
)
