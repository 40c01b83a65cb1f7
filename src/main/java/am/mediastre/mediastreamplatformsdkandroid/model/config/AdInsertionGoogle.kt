/*
 * Holds three nullable string ids, each possibly absent, and a required enabled flag.
 */
package am.mediastre.mediastreamplatformsdkandroid.model.config

data class AdInsertionGoogle(
    val asset_key: String?,
    val source_id: String?,
    val video_id: String?,
    val enabled: Boolean
)
