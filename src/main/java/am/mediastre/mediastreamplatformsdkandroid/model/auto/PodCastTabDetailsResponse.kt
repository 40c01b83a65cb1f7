/*
 * Holds getShows query results; data and the list may each be null.
 */
package am.mediastre.mediastreamplatformsdkandroid.model.auto

/**
 * GraphQL answer to the getShows query.
 */
data class PodCastTabDetailsResponse(
    val data: Data?
) {
    data class Data(
        val getShows: List<GetPodcast>?
    )
}
