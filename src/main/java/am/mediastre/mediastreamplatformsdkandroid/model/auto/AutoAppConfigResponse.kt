/*
 * Model of an app's release config: the GraphQL endpoint, the client id header its queries carry,
 * and the Android Auto root tabs to show. Every field may be null except a tab's title.
 */
package am.mediastre.mediastreamplatformsdkandroid.model.auto

/**
 * The app's release config: the GraphQL endpoint with its client id, and the Android Auto tabs.
 */
data class AutoAppConfigResponse(
    val config: Config?
) {
    data class Config(
        val graph: Graph?,
        val androidAuto: List<AppAutoMenu>?
    )

    data class Graph(
        val url: String?,
        val headers: GraphHeaders?
    )

    data class GraphHeaders(
        val xClientId: String?
    )

    /**
     * One root tab. id names the tab kind ("tab_live", "tab_podcast"); image is an icon key.
     */
    data class AppAutoMenu(
        val id: String?,
        val title: String,
        val image: String?
    )
}
