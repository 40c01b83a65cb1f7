package am.mediastre.mediastreamplatformsdkandroid.model.config

/**
 * Content values for Youbora; each one is copied as is, null included.
 */
data class YouboraCustoms(
    val title: String?,
    val program: String?,
    val `package`: String?,
    val saga: String?,
    val tvShow: String?,
    val season: String?,
    val episodeTitle: String?,
    val channel: String?,
    val imdbId: String?,
    val gracenoteId: String?,
    val genre: String?,
    val language: String?,
    val cost: String?,
    val price: String?
)
