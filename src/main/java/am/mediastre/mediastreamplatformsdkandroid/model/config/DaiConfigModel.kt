package am.mediastre.mediastreamplatformsdkandroid.model.config

/**
 * A DAI stream config: an asset key (live) or a video id with its content source id (VOD).
 */
data class DaiConfigModel(
    val asset_key: String?,
    val video_id: String?,
    val source_id: String?
)
