/*
 * Models one page of the getEpisodesPaginated answer, nested as data, then getEpisodesPaginated,
 * then data again. Each episode gives an id, title, order, image list and a duration in seconds.
 */
package am.mediastre.mediastreamplatformsdkandroid.model.auto

/**
 * GraphQL answer to the getEpisodesPaginated query; episodes are listed by order.
 */
data class GetEpisodesResponse(
    val data: Data?
) {
    data class Data(
        val getEpisodesPaginated: EpisodesPage?
    )

    /**
     * Keeps only the episodes; no page count or cursor is modeled.
     */
    data class EpisodesPage(
        val data: List<Episode>?
    )

    /**
     * images holds URLs, the first one is the artwork. Episodes without content are skipped.
     */
    data class Episode(
        val _id: String?,
        val title: String?,
        val order: Int?,
        val images: List<String>?,
        val content: Content?
    )

    /**
     * duration is in seconds.
     */
    data class Content(
        val duration: Int?
    )
}
