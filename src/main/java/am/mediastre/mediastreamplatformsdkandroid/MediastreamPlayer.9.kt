package am.mediastre.mediastreamplatformsdkandroid

import am.mediastre.mediastreamplatformsdkandroid.model.config.ConfigMain
import am.mediastre.mediastreamplatformsdkandroid.model.config.Subtitle
import am.mediastre.mediastreamplatformsdkandroid.utils.Util.setFinalPlayableVideoUrl
import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.core.net.toUri
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.MimeTypes
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.common.util.Util
import androidx.media3.datasource.DefaultHttpDataSource
import java.util.ArrayList
import java.util.HashMap

class MediastreamPlayer {
    private lateinit var TAGDEBUG: String
    private lateinit var DRM_SCHEME_EXTRA: String
    private var formatType: String? = null
    private var msContext: Context? = null
    private var msMiniPlayerConfig: MediastreamMiniPlayerConfig? = null
    private var msConfig: MediastreamPlayerConfig? = null
    private var internalMediaInfoConfig: MediaInfoConfig? = null
    private var msDefaultHttpDataSourceFactory: DefaultHttpDataSource.Factory? = null
    private var msPlayer: Player? = null
    private var nextEpisodeConfig: MediastreamPlayerConfig? = null
    private var mediaInfo: ConfigMain? = null
    private lateinit var mediaTitle: String

    @UnstableApi
    fun CreateMediaItem(
        config: MediastreamPlayerConfig,
        mediaInfoConfig: MediaInfoConfig?,
        isFromAndroidAuto: Boolean = false,
    ): MediaItem {
        // A non-null src returns a bare item with only URI and media ID, so ads, metadata,
        // subtitles, DRM, custom headers, repeat mode and MIME type are never applied to it.
        val hasMediaInfoUrl = config.src != null
        if (hasMediaInfoUrl) {
            return MediaItem.Builder()
                .setUri(config.src)
                .setMediaId("${config.src}")
                .build();
        }

        val type: Int = Util.inferContentType(Uri.parse(mediaInfoConfig?.url))
        val hasAds: Boolean =
            !config.adURL.isNullOrEmpty() || !mediaInfoConfig?.adUrl.isNullOrEmpty()
        if (config.isDebug) {
            mediaInfoConfig?.url?.let { Log.d(TAGDEBUG, "CurrentItem: " + Uri.parse(it)) }
            Log.d(TAGDEBUG, "hasAds: $hasAds")
        }
        var adUrl: String? = null
        if (hasAds) {
            // config.adURL wins over the media info ad URL, and adQueryString is appended to
            // whichever one is chosen.
            adUrl = config.adURL
            if (adUrl == null) {
                adUrl = mediaInfoConfig?.adUrl
                adUrl += config.adQueryString
            } else {
                adUrl += config.adQueryString
            }
        } else {
            // With no ad URL from either source, the ads loader is released so no ad configuration
            // carries over to this item.
            releaseAdsLoader()
        }

        val mediaItemBuilder = MediaItem.Builder()

        if (config.src != null) {
            mediaItemBuilder.setUri(config.src)
                .setMediaId("${config.src}")

            setFinalPlayableVideoUrl("${config.src}")

        } else if (mediaInfoConfig != null) {
            mediaItemBuilder.setUri(mediaInfoConfig.url)
                .setMediaId("${mediaInfoConfig.url}")

            setFinalPlayableVideoUrl("${mediaInfoConfig.url}")

        }


        if (hasAds && adUrl != null) {
            if (config.isDebug) {
                Log.d(TAGDEBUG, "adUrl: " + Uri.parse(adUrl))
            }
            mediaItemBuilder.setAdsConfiguration(
                MediaItem.AdsConfiguration.Builder(Uri.parse(adUrl)).build()
            )
        }

        //MediaMetadata
        val mediaTitle = msConfig?.notificationSongName?.takeIf { it.isNotEmpty() }
            ?: msMiniPlayerConfig?.songName?.takeIf { it.isNotEmpty() }
            ?: this.mediaTitle
        val mediaPoster = getMediaPoster()?.takeIf { it.isNotEmpty() }?.let { "https:${getMediaPoster()}" }
            ?: config.notificationImageUrl
        // The last fallback is the title, except for Android Auto, which gets an empty
        // description.
        val mediaDescription = msConfig?.notificationDescription?.takeIf { it.isNotEmpty() }
            ?: msMiniPlayerConfig?.description?.takeIf { it.isNotEmpty() }
            ?: mediaInfo?.showTitle?.takeIf { it.isNotEmpty() }
            ?: if (!isFromAndroidAuto) mediaTitle else ""


        val mediaMetadataBuilder = MediaMetadata.Builder()
            .setTitle(mediaTitle)
            .setArtworkUri(mediaPoster.toUri())
            .setAlbumTitle(mediaDescription)
            .setDescription(mediaDescription)
            .build()
        mediaItemBuilder.setMediaMetadata(
            mediaMetadataBuilder
        )

        // Add subtitles to MediaItem if available
        if (mediaInfo != null && !mediaInfo?.subtitles.isNullOrEmpty()) {
            val subtitleConfigurations = getSubtitleConfigurations(mediaInfo?.subtitles)
            mediaItemBuilder.setSubtitleConfigurations(subtitleConfigurations)
        }

        if (config.drmData != null) {
            mediaItemBuilder.setDrmConfiguration(
                Util.getDrmUuid(DRM_SCHEME_EXTRA)?.let {
                    MediaItem.DrmConfiguration.Builder(
                        it
                    )
                        .setLicenseUri(config.drmData?.drmUrl)
                        .setLicenseRequestHeaders(config.drmData?.drmHeaders ?: mapOf())
                        .build()
                }
            )
        }

        // Each branch below replaces the map instead of adding to it, so when the content type is
        // OTHER only the Range header is sent and any referrer entry is dropped.
        var customHeaders: MutableMap<String, String> = mutableMapOf<String, String>()
        if (msConfig?.referer != null) {
            customHeaders = HashMap()
            customHeaders["referrer"] = "${msConfig?.referer}"
        }
        if (type == C.CONTENT_TYPE_OTHER) {
            customHeaders = HashMap()
            // "bytes=0-" asks for the whole resource from its first byte.
            customHeaders["Range"] = "bytes=0-"
        }

        // Rebuilt on every call with the current headers. This throws if msContext was never set.
        this.msDefaultHttpDataSourceFactory =
            DefaultHttpDataSource.Factory().setUserAgent(
                Util.getUserAgent(
                    this.msContext!!,
                    "MediastreamAndroidSDK"
                )
            )
                .setDefaultRequestProperties(customHeaders)
        // On Android Auto, repeat-all is on only while a next episode is configured.
        if (isFromAndroidAuto) {
            if (nextEpisodeConfig != null) {
                msPlayer?.repeatMode = Player.REPEAT_MODE_ALL
            } else {
                msPlayer?.repeatMode = Player.REPEAT_MODE_OFF
            }
        }

        // Records formatType for the inferred stream type. Any other type, such as RTSP, throws.
        when (type) {
            C.CONTENT_TYPE_DASH -> {
                formatType = "dash"
                return mediaItemBuilder.setMimeType(MimeTypes.APPLICATION_MPD).build()
            }

            C.CONTENT_TYPE_SS -> {
                formatType = "ss"
                return mediaItemBuilder.setMimeType(MimeTypes.APPLICATION_SS).build()
            }

            C.CONTENT_TYPE_HLS -> {
                formatType = "hls"
                return mediaItemBuilder.setMimeType(MimeTypes.APPLICATION_M3U8).build()
            }

            C.CONTENT_TYPE_OTHER -> {
                formatType = "other"
                return mediaItemBuilder.setMimeType(MimeTypes.BASE_TYPE_APPLICATION).build()
            }

            else -> throw IllegalStateException("Unsupported type: $type")
        }
    }

    @OptIn(UnstableApi::class)
    private fun getSubtitleConfigurations(subtitles: List<Subtitle>?): List<MediaItem.SubtitleConfiguration> {
        val subtitleConfigurations = ArrayList<MediaItem.SubtitleConfiguration>()

        subtitles?.forEach { subtitle ->
            val subtitleUri = subtitle.file.ensureHttpsPrefix().toUri()

            // Checks run in order and the first match wins. Unmatched files are passed as
            // TEXT_UNKNOWN.
            val mimeType = when {
                isValidSRT(subtitleUri) -> MimeTypes.APPLICATION_SUBRIP  // SRT
                isValidWebVTT(subtitleUri) -> MimeTypes.TEXT_VTT         // WebVTT
                isValidSSA(subtitleUri) -> MimeTypes.TEXT_SSA            // SSA/ASS
                isValidXmlSubtitle(subtitleUri) -> MimeTypes.APPLICATION_TTML // XML-based subtitles
                else -> MimeTypes.TEXT_UNKNOWN // Unknown format
            }


            val subtitleConfig = MediaItem.SubtitleConfiguration.Builder(subtitleUri)
                .setMimeType(mimeType)
                .setLanguage(subtitle.language)
                .setLabel(subtitle.language_name)
                .setSelectionFlags(C.SELECTION_FLAG_DEFAULT)
                .build()
            subtitleConfigurations.add(subtitleConfig)
        }

        return subtitleConfigurations
    }


    private fun String.ensureHttpsPrefix(): String =
        if (startsWith("http://") || startsWith("https://")) this else "https://$this"


    /**
     * The internal constructor limits creation to this module. url stays mutable after
     * construction.
     */
    class MediaInfoConfig internal constructor(
        var url: String,
        val streamType: StreamType,
        private val isLiveStream: Boolean,
        val adUrl: String?,
        val dataSources: List<*>,
    ) {


    }


}
