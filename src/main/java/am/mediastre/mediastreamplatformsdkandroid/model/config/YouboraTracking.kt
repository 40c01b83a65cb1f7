package am.mediastre.mediastreamplatformsdkandroid.model.config

/**
 * Youbora options are built only when enabled is true and account_code is non-empty.
 */
data class YouboraTracking(
    val enabled: Boolean?,
    val account_code: String?
)
