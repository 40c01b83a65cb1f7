package am.mediastre.mediastreamplatformsdkandroid.model.auto

/**
 * data is the app's base URL; its release config is read from data + "/release.json".
 */
data class AutoAppUrlResponse(
    val data: String?
)
