package am.mediastre.mediastreamplatformsdkandroid.model.config

/**
 * One subtitle track of the media info. file is its URL, possibly without the scheme.
 */
data class Subtitle(
    val file: String,
    val language: String?,
    val language_name: String?
)
