/*
 * Model of one show listed by getShows; its square image sits two levels down, in
 * details.images.square.
 */
package am.mediastre.mediastreamplatformsdkandroid.model.auto

/**
 * A podcast or radio show. details and details.images are read without null checks.
 */
data class GetPodcast(
    val _id: String?,
    val title: String?,
    val details: Details
) {
    data class Details(
        val images: Images
    )

    data class Images(
        val square: String?
    )
}
