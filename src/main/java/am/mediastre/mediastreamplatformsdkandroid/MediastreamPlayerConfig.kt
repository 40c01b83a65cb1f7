/*
 * Mutable settings object for the player: each option is a public var with a default, and nested
 * enums give each choice a string form through toString. Only two methods touch state, and both
 * work on the same list: addAdCustomAttribute appends to adCustomAtributtes and getAdQueryString
 * turns that list into a query string. Attributes must therefore be added before the string is
 * built. Internal fields hold the Android Auto environment and player type separately from
 * environment and playerType.
 */
package am.mediastre.mediastreamplatformsdkandroid

import am.mediastre.mediastreamplatformsdkandroid.utils.Util
import android.graphics.Color
import androidx.media3.ui.PlayerView

class MediastreamPlayerConfig {
    class AdCustomAtributte(var key: String, var value: String)

    class DrmData(
        @Suppress("MemberVisibilityCanBePrivate") var drmUrl: String,
        @Suppress("MemberVisibilityCanBePrivate") var drmHeaders: Map<String, String>
    )

    /**
     * toString returns the base URL, so an entry can be put straight into a string template to
     * form an endpoint.
     */
    enum class Environment(val url: String) {
        DEV("https://develop.streamhost.example"),
        PRODUCTION("https://streamhost.example");

        override fun toString(): String {
            return url
        }
    }

    // Used internally only in AndroidAuto, not available for public consumption.
    internal enum class OTTApps(val url: String) {
        DEV("https://dev.next.ottplatform.example"),
        PRODUCTION("https://next.ottplatform.example");

        override fun toString(): String {
            return url
        }
    }

    var accountID: String? = null
    var analyticsCustom: String? = null
    var customerID: String? = null
    var adURL: String? = null

    /**
     * Nullable: if it is set to null, addAdCustomAttribute does nothing and getAdQueryString
     * returns null instead of a string.
     */
    var adCustomAtributtes: ArrayList<AdCustomAtributte>? = arrayListOf()
    var src: String? = null
    var dvr = false
    var type = VideoTypes.VOD
    var windowDvr = 0
    var dvrStart: String? = null
    var dvrEnd: String? = null
    var subtitles = false
    var protocol = "https"
    var loop = false
    var autoplay = true
    var showFullScreenButton = true
    var showDismissButton = false
    var adPreloadTimeoutMs: Long? = null
    var environment = Environment.PRODUCTION
    /**
     * These Android Auto settings are independent of environment and playerType; changing those
     * does not change these.
     */
    internal var androidAutoEndpointEnvironment: OTTApps = OTTApps.PRODUCTION

    internal var androidAutoPlaybackEnvironment: Environment = Environment.PRODUCTION

    internal var androidAutoPlayerType: PlayerType = PlayerType.AUDIO

    var playerType = PlayerType.DEFAULT

    var videoFormat: AudioVideoFormat = AudioVideoFormat.DEFAULT
    var drmData: DrmData? = null

    var id: String? = null
    var accessToken: String? = null

    var maxProfile: String? = null

    var needReload = false

    var showControls = true

    var referer: String? = null

    var initPlayerOnFullScreenMode = false
    var castAvailable = false

    var appName: String? = null
    var appVersion: String? = null
    var distributorId: String? = null
    var loadNextAutomatically = false
    var trackEnable = true
    var startAt = 0
    var nextPrevAutomatically = false
    var denyAdaptativeMode = false
    /**
     * Fixed size of 20 slots, all null at first; values are written into slots rather than
     * appended.
     */
    var youboraExtraParams: Array<String?> = arrayOfNulls(20)
    var isDebug = false
    var automaticallyReconect = true
    var tryToGetMetadataFromLiveWhenAudio = true
    var fillAutomaticallyAudioNotification = true
    var playlistVideoFormat: AudioVideoFormat? = null
    var googleImaPpid: String? = null


    /**
     * Keys get a "custom." prefix and each pair is appended after "?mobile=true". For example,
     * (a,1) then (b,2) gives "?mobile=true&custom.a=1&custom.b=2", and an empty list gives just
     * "?mobile=true". associateBy keeps one entry per key, holding the last value added, at the
     * position where that key first appeared.
     */
    fun getAdQueryString(): String? {
        return adCustomAtributtes?.let { customAtributtes ->
            customAtributtes.associateBy({ "custom.${it.key}" }, { it.value })
                .entries.joinToString("", "?mobile=true") { "&${it.key}=${it.value}" }
        }
    }

    /**
     * Does not check for an existing key, so duplicates build up here and are reduced only when
     * getAdQueryString runs.
     */
    fun addAdCustomAttribute(key: String, value: String) {
        adCustomAtributtes?.add(AdCustomAtributte(key, value))
    }

    var forceBackPressedWhenFullScreen = false

    var notificationHasNext: Boolean = true
    var notificationHasPrevious: Boolean = true
    /**
     * Holds a drawable resource ID, defaulting to media3's small notification icon.
     */
    var notificationIconUrl: Int = androidx.media3.ui.R.drawable.exo_notification_small_icon
    var notificationImageUrl: String =
        "https://static.cdn.streamhost.example/img/b3/default-audio.jpg"
    var notificationColor = Color.WHITE
    var notificationSongName = ""
    var notificationDescription = ""
    var notificationAlbumName = ""

    /**
     * Most flags start as NONE; pauseOnScreenClick starts as DISABLE and showTitle as ENABLE.
     */
    var muteAds = FlagStatus.NONE
    var pauseOnScreenClick = FlagStatus.DISABLE
    var pip = FlagStatus.NONE
    var showSubtitles = FlagStatus.NONE
    var speedInControlBar = FlagStatus.NONE
    var customPlayerView: PlayerView? = null
    var playerId: String? = null
    var showTitle: FlagStatus = FlagStatus.ENABLE
    var volume: Float = -1.0f

    var baseColor: Int = Color.WHITE

    var isMaxResolutionBasedOnScreenSize: Boolean = true
    var isForceHighestSupportedBitrateEnabled: Boolean = true
    /**
     * linkedMapOf keeps ad tag parameters in the order they were inserted.
     */
    var adTagParameters: Map<Util.AdTagParameter, String> = linkedMapOf()
    var tryToReconnectOnPlaybackError: Boolean = true
    var showPlaybackErrorsOnScreen: Boolean = false
    var enablePlayerZoom: Boolean = false
    var initialHideController: Boolean = true

    /**
     * MP4 and M4A both print "mp4", so the string form cannot tell them apart; DEFAULT prints
     * "hls".
     */
    enum class AudioVideoFormat(val formatName: String) {
        DASH("mpd"),
        MP4("mp4"),
        M4A("mp4"),
        MP3("mp3"),
        ICECAST("icecast"),
        DEFAULT("hls");

        override fun toString(): String {
            return formatName
        }
    }

    /**
     * VIDEO and DEFAULT both print "video".
     */
    enum class PlayerType(val typeName: String) {
        AUDIO("audio"),
        VIDEO("video"),
        DEFAULT("video");

        override fun toString(): String {
            return typeName
        }
    }

    enum class VideoTypes(val typeName: String) {
        LIVE("live-stream"),
        VOD("video"),
        EPISODE("episode");

        override fun toString(): String {
            return typeName
        }

        companion object {
            // Unknown keys fall back to LIVE.
            fun fromKey(key: String): VideoTypes {
                // Matching is exact and case-sensitive: "episode" gives EPISODE, but "Video" gives
                // LIVE rather than VOD.
                return entries.find { it.typeName == key } ?: LIVE
            }
        }
    }

    enum class FlagStatus {
        ENABLE, DISABLE, NONE;

        // The same three states under the names the player's checks use: forced on, forced off, or
        // taken from the media info.
        companion object {
            /**
             * These aliases are the same instances as the three entries, so comparing TRUE with
             * ENABLE is true.
             */
            val TRUE = ENABLE; val ON = ENABLE; val YES = ENABLE
            val FALSE = DISABLE; val OFF = DISABLE; val NO = DISABLE
            val AUTO = NONE; val MEDIA_INFO = NONE; val DEFAULT = NONE
        }
    }
}
