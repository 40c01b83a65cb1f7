package am.mediastre.mediastreamplatformsdkandroid.model.auto

/**
 * A live station; items without _id or name are skipped.
 */
data class GetLive(
    val _id: String?,
    val name: String?,
    val thumbnail: String?
)
