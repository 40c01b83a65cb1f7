package am.mediastre.mediastreamplatformsdkandroid

import am.mediastre.mediastreamplatformsdkandroid.model.config.ConfigMain
import android.util.Log
import com.npaw.youbora.lib6.plugin.Options
import java.util.regex.Pattern
import org.json.JSONException
import org.json.JSONObject

class MediastreamPlayer {

    private lateinit var EMBED_HOST: String
    private var STATIC_URL: String? = null
    private lateinit var TAG: String
    private var TAGDEBUG = "MS_EXO_PLAYER"

    enum class StaticUrl(val url: String) {
        DEV("https://platform-devel.s-mdstrm.com"),
        PRODUCTION("https://platform-static.cdn.mdstrm.com");

        /**
         * Returns url, so toString() and url give the same value.
         */
        override fun toString(): String {
            return url
        }
    }

    //Values from init player
    private var msConfig: MediastreamPlayerConfig? = null
    lateinit var mediaTitle: String
    private lateinit var mediaSubTitle: String
    private lateinit var mediaPoster: String

    var nextEpisodeConfig: MediastreamPlayerConfig? = null
    var prevEpisodeConfig: MediastreamPlayerConfig? = null

    //Values received from backend service
    var MDSTRMUID: String? = null
        private set
    var MDSTRMSID: String? = null
        private set
    var MDSTRMPID: String? = null
        private set
    private var mediaInfo: ConfigMain? = null
    private var castUrl: String? = null

    //Youbora
    private var youboraOptions: Options? = null

    private lateinit var mediaInfoConfig: MediaInfoConfig
    private var msContentId: String? = null

    // Loads the media description for the given content and applies it to the player,
    // its Youbora options, its episode configs and its ad and show settings.
    suspend fun getMediaInfo(config: MediastreamPlayerConfig): MediaInfoConfig {
        // These copies only happen when msConfig is already set. Otherwise EMBED_HOST is never
        // assigned, and reading it to build mediaInfoUrl throws because it is lateinit.
        msConfig?.environment = config.environment
        msConfig?.loadNextAutomatically = config.loadNextAutomatically
        msConfig?.id = config.id

        msConfig?.let {
            EMBED_HOST = it.environment.url
            STATIC_URL = StaticUrl.PRODUCTION.toString()
            if (it.environment == MediastreamPlayerConfig.Environment.DEV) {
                STATIC_URL = StaticUrl.DEV.url
            }
        }

        // Media Info Config Conformation
        val mediaInfoConfig = MediaInfoConfig(config.id!!, config.type, config.videoFormat)

        var type = MediastreamPlayerConfig.VideoTypes.VOD.toString()
        if (config.type == MediastreamPlayerConfig.VideoTypes.LIVE)
            type = MediastreamPlayerConfig.VideoTypes.LIVE.toString()
        else if (config.type == MediastreamPlayerConfig.VideoTypes.EPISODE)
            type = MediastreamPlayerConfig.VideoTypes.EPISODE.toString()

        // With playerId P and customerID C this becomes
        // "<EMBED_HOST>/<type>/<id>.json?player=P&c=C". Only the keys that are present are joined,
        // and player always comes first.
        var mediaInfoUrl = "$EMBED_HOST/$type/${config.id}.json"


        //JSON Query Strings
        val jsonQueryStringArray = ArrayList<String>()
        config.playerId?.let {
            jsonQueryStringArray.add("player=$it")
        }

        config.customerID?.let {
            jsonQueryStringArray.add("c=$it")
        }

        if (jsonQueryStringArray.isNotEmpty()) {
            val joinedQueryString = jsonQueryStringArray.joinToString("&")
            mediaInfoUrl = "$mediaInfoUrl?$joinedQueryString"
        }

        if (config.isDebug) {
            Log.d(TAGDEBUG, "Content info from: $mediaInfoUrl")
        }


        val (success, response, error) = getMediaInfoFromAPI(mediaInfoUrl, config)
        if (success) {
            mediaInfo = response
            //YOUBORA OPTIONS
            if (mediaInfo?.player?.tracking?.youbora?.enabled == true) {

                val youboraAccountCode = mediaInfo?.player?.tracking?.youbora?.account_code

                if (!youboraAccountCode.isNullOrEmpty()) {
                    youboraOptions = Options()

                    youboraOptions?.accountCode = youboraAccountCode

                    config.customerID?.let {
                        youboraOptions?.username = it
                    }

                    youboraOptions?.isContentIsLive =
                        config.type == MediastreamPlayerConfig.VideoTypes.LIVE

                    config.appName?.let {
                        youboraOptions?.appName = it
                    }

                    config.appVersion?.let {
                        youboraOptions?.appReleaseVersion = it
                    }

                    // Each non-null entry at index i is passed by reflection to
                    // setContentCustomDimension(i+1); null entries are skipped but keep their
                    // slot, so later entries keep their number. getMethod throws
                    // NoSuchMethodException when Options has no setter for that number.
                    config.youboraExtraParams.forEachIndexed { index, dim ->
                        if (dim != null) {
                            val methodName = "setContentCustomDimension${index + 1}"
                            val setContentCustomDimensionMethod = youboraOptions?.javaClass
                                ?.getMethod(methodName, String::class.java)

                            setContentCustomDimensionMethod?.invoke(youboraOptions, dim)
                        }
                    }
                }
            }
            mediaInfo?.account?.let {
                msConfig?.accountID = it
            }
            mediaInfo?.MDSTRMUID?.let {
                MDSTRMUID = it
            }
            mediaInfo?.MDSTRMSID?.let {
                MDSTRMSID = it
            }
            mediaInfo?.MDSTRMPID?.let {
                MDSTRMPID = it
            }
            // The title is written to both the player and the Youbora options.
            mediaInfo?.title?.let {
                mediaTitle = it
                mediaInfoConfig.title = it
                youboraOptions?.contentTitle = it
            }
            mediaInfo?.showTitle?.let { mediaSubTitle = it }

            var posterUrl = mediaInfo?.poster
            val previewUrl = mediaInfo?.preview_thumbnail


            // The poster comes from the response first, then the preview thumbnail, then the
            // earlier mediaPoster. If all three are unavailable, reading the lateinit mediaPoster
            // throws.
            posterUrl = when {
                !posterUrl.isNullOrEmpty() -> {
                    posterUrl
                }
                !previewUrl.isNullOrEmpty() -> {
                    previewUrl
                }
                else -> {
                    mediaPoster
                }
            }

            mediaPoster = posterUrl

            if (msConfig?.loadNextAutomatically == true) {
                //previous media config
                val prevId = mediaInfo?.prev

                // The literal string "null" is treated the same as a missing id.
                if (!prevId.isNullOrEmpty() && prevId != "null") {
                    prevEpisodeConfig = MediastreamPlayerConfig()

                    prevEpisodeConfig?.id = prevId
                    prevEpisodeConfig?.type = MediastreamPlayerConfig.VideoTypes.EPISODE
                    prevEpisodeConfig?.environment = msConfig?.environment!!
                    prevEpisodeConfig?.loadNextAutomatically = true

                    // Neighbouring episodes use playlistVideoFormat when it is set, and fall back
                    // to videoFormat otherwise. environment and videoFormat must be non-null, or
                    // the !! throws.
                    if (msConfig?.playlistVideoFormat != null) {
                        prevEpisodeConfig?.videoFormat = msConfig?.playlistVideoFormat!!
                    } else {
                        prevEpisodeConfig?.videoFormat = msConfig?.videoFormat!!
                    }
                } else {
                    prevEpisodeConfig = null
                }

                //Next media config
                val nexId = mediaInfo?.next

                if (!nexId.isNullOrEmpty() && nexId != "null") {
                    nextEpisodeConfig = MediastreamPlayerConfig()

                    nextEpisodeConfig?.id = nexId
                    nextEpisodeConfig?.type = MediastreamPlayerConfig.VideoTypes.EPISODE
                    nextEpisodeConfig?.environment = msConfig?.environment!!
                    nextEpisodeConfig?.loadNextAutomatically = true

                    if (msConfig?.playlistVideoFormat != null) {
                        nextEpisodeConfig?.videoFormat = msConfig?.playlistVideoFormat!!
                    } else {
                        nextEpisodeConfig?.videoFormat = msConfig?.videoFormat!!
                    }
                } else {
                    nextEpisodeConfig = null
                }
            }

            mediaInfo?.srcList?.let { src ->
                val formatToUse = when {
                    config.playlistVideoFormat != null -> {
                        config.playlistVideoFormat.toString()
                    }
                    src.keys.contains(config.videoFormat.toString()) -> {
                        config.videoFormat.toString()
                    }
                    else -> {
                        MediastreamPlayerConfig.AudioVideoFormat.DEFAULT.toString()
                    }
                }

                if (src.keys.contains(formatToUse)) {
                    if (type === "episode") {
                        val original = src[formatToUse] ?: ""
                        val p =
                            Pattern.compile("[0-9a-zA-Z]{24}")//24chars
                        val m = p.matcher(original)
                        // Every 24-character alphanumeric run in the source URL is logged, and
                        // msContentId keeps the last one found.
                        while (m.find()) {
                            Log.d(TAG, "onMessageEvent updating id from source: ${m.group()}")
                            msContentId = m.group()
                        }
                    }

                    if (config.isDebug) {
                        Log.d(
                            TAGDEBUG,
                            "CurrentSource: " + src[formatToUse] + getStartQueryString()
                        )
                    }

                    // The playback URL, the Youbora resource and the cast URL all carry the same
                    // start query string.
                    mediaInfoConfig.url = src[formatToUse] + getStartQueryString()

                    youboraOptions?.contentResource = mediaInfoConfig.url

                    castUrl = mediaInfoConfig.url
                }
            }

            mediaInfo?.ads?.let {
                mediaInfoConfig.adUrl = it.map
                youboraOptions?.adResource = mediaInfoConfig.adUrl
            }

            val showInfo = mediaInfo?.show_info
            // Show titles are applied only when Youbora options were created, and only when they
            // are non-empty.
            if (showInfo != null && youboraOptions != null) {
                if (!showInfo.showId?.title.isNullOrEmpty()) {
                    youboraOptions?.contentTvShow = showInfo.showId?.title
                }
                if (!showInfo.seasonId?.title.isNullOrEmpty()) {
                    youboraOptions?.contentSeason = showInfo.seasonId?.title
                }
                if (!showInfo.episodeId?.title.isNullOrEmpty()) {
                    youboraOptions?.contentEpisodeTitle = showInfo.episodeId?.title
                }
            }


            // Youbora Customs from media info response
            val youboraCustoms = mediaInfo?.youbora_customs
            // This runs after the title and show-info steps, so it overwrites contentTitle,
            // contentTvShow, contentSeason and contentEpisodeTitle, even with null values from the
            // response.
            if (youboraCustoms != null && youboraOptions != null) {
                youboraOptions?.contentTitle = youboraCustoms.title
                youboraOptions?.program = youboraCustoms.program
                youboraOptions?.contentPackage = youboraCustoms.`package`
                youboraOptions?.contentSaga = youboraCustoms.saga
                youboraOptions?.contentTvShow = youboraCustoms.tvShow
                youboraOptions?.contentSeason = youboraCustoms.season
                youboraOptions?.contentEpisodeTitle = youboraCustoms.episodeTitle
                youboraOptions?.contentChannel = youboraCustoms.channel
                youboraOptions?.contentImdbId = youboraCustoms.imdbId
                youboraOptions?.contentGracenoteId = youboraCustoms.gracenoteId
                youboraOptions?.contentGenre = youboraCustoms.genre
                youboraOptions?.contentLanguage = youboraCustoms.language
                youboraOptions?.contentCost = youboraCustoms.cost
                youboraOptions?.contentPrice = youboraCustoms.price
            }

            mediaInfo?.ad_insertion_google?.let {
                if (it.enabled) {
                    // A non-empty asset key takes precedence. video_id and source_id are applied
                    // only as a pair, when both are non-empty.
                    if (!it.asset_key.isNullOrEmpty()) { //Use only assetKey
                        mediaInfoConfig.google_dai_assetKey = it.asset_key
                    } else {
                        if (!it.video_id.isNullOrEmpty() && !it.source_id.isNullOrEmpty()) {
                            mediaInfoConfig.video_id = it.video_id
                            mediaInfoConfig.source_id = it.source_id
                        }
                    }
                }
            }

        } else {
            try {
                // The error body is read as JSON and its "message" field is used when present. A
                // body that is not JSON becomes the error message as it stands.
                val embedErrors = JSONObject(error)
                mediaInfoConfig.embedErrors = embedErrors
                if (embedErrors.has("message")) {
                    mediaInfoConfig.errorMessage = embedErrors.getString("message")
                }
            } catch (e: JSONException) {
                mediaInfoConfig.errorMessage = error
                e.printStackTrace()
            }
        }

        return mediaInfoConfig
    }
}
