package am.mediastre.mediastreamplatformsdkandroid.model.config

/**
 * The platform's media info for one content id. srcList maps a video format name to its source
 * URL. prev and next are content ids and may be the text "null".
 */
data class ConfigMain(
    val title: String?,
    val showTitle: String?,
    val poster: String?,
    val preview_thumbnail: String?,
    val prev: String?,
    val next: String?,
    val account: String?,
    val MDSTRMUID: String?,
    val MDSTRMSID: String?,
    val MDSTRMPID: String?,
    val srcList: Map<String, String>?,
    val ads: Ads?,
    val ad_insertion_google: AdInsertionGoogle?,
    val subtitles: List<Subtitle>?,
    val show_info: ShowInfo?,
    val youbora_customs: YouboraCustoms?,
    val player: PlatformPlayer?
)
