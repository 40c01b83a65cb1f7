package am.mediastre.mediastreamplatformsdkandroid.model.config

/**
 * The show, season and episode an episode belongs to; only their titles are read.
 */
data class ShowInfo(
    val showId: ShowInfoItem?,
    val seasonId: ShowInfoItem?,
    val episodeId: ShowInfoItem?
)
