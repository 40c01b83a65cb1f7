/*
 * Holds getLives query results; data and the list may each be null.
 */
package am.mediastre.mediastreamplatformsdkandroid.model.auto

/**
 * GraphQL answer to the getLives query.
 */
data class AutoTabDetailsResponse(
    val data: Data?
) {
    data class Data(
        val getLives: List<GetLive>?
    )
}
