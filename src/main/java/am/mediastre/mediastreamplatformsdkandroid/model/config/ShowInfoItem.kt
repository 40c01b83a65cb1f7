/*
 * Holds just the title of a show, season or episode.
 */
package am.mediastre.mediastreamplatformsdkandroid.model.config

data class ShowInfoItem(
    val title: String?
)
