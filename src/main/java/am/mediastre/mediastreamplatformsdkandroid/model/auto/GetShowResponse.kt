/*
 * Model of the getSeasons answer; each season has an id, title, order, description and a square
 * picture, and pictures is the only non-nullable field.
 */
package am.mediastre.mediastreamplatformsdkandroid.model.auto

/**
 * GraphQL answer to the getSeasons query; seasons are listed by order.
 */
data class GetShowResponse(
    val data: Data?
) {
    data class Data(
        val getSeasons: List<Season>?
    )

    data class Season(
        val _id: String?,
        val title: String?,
        val order: Int?,
        val description: String?,
        val pictures: Pictures
    )

    data class Pictures(
        val square: String?
    )
}
