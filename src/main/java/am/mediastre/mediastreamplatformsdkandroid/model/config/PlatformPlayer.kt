package am.mediastre.mediastreamplatformsdkandroid.model.config

/**
 * The player settings of the media info. A null flag leaves the choice to the app's config or
 * the default. volume is on a 0-100 scale.
 */
data class PlatformPlayer(
    val adblock_detector: Boolean?,
    val pip: Boolean?,
    val subtitles: Boolean?,
    val speed_in_control_bar: Boolean?,
    val pause_on_screen_click: Boolean?,
    val mute_ads: Boolean?,
    val ad_controls: Boolean?,
    val show_title: Boolean?,
    val base_color: String?,
    val volume: Int?,
    val background: Background?,
    val background_color: BackgroundColor?,
    val autostart: AutoStart?,
    val bandwidth_alert: BandwidthAlert?,
    val logo: Logo?,
    val tracking: Tracking?
)
