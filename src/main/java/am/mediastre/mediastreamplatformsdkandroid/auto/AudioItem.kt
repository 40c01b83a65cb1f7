package am.mediastre.mediastreamplatformsdkandroid.auto

/**
 * A playable Android Auto item, stored as JSON (Gson) in the item's extras. mediaUrl is "" while
 * browsing: the source is resolved from mediaId and mediaType when the item is played.
 */
data class AudioItem(
    val mediaId: String,
    val title: String,
    val subTitle: String,
    val imageUrl: String?,
    val mediaUrl: String,
    val mediaType: String,
    val isPlayable: Boolean
)
