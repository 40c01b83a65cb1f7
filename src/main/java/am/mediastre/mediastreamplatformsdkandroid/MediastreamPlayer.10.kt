package am.mediastre.mediastreamplatformsdkandroid

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.annotation.OptIn
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.util.Assertions
import androidx.media3.common.util.UnstableApi
import androidx.media3.common.util.Util
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.dash.DashMediaSource
import androidx.media3.exoplayer.dash.DefaultDashChunkSource
import androidx.media3.exoplayer.drm.DefaultDrmSessionManager
import androidx.media3.exoplayer.drm.DrmSessionManager
import androidx.media3.exoplayer.drm.FrameworkMediaDrm
import androidx.media3.exoplayer.drm.HttpMediaDrmCallback
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.smoothstreaming.DefaultSsChunkSource
import androidx.media3.exoplayer.smoothstreaming.SsMediaSource
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import com.google.ads.interactivemedia.v3.api.AdEvent.AdEventType

class MediastreamPlayer @JvmOverloads constructor(
    var msContext: Context? = null,
    var msConfig: MediastreamPlayerConfig? = null
) {

    private lateinit var TAG: String
    private lateinit var DRM_SCHEME_EXTRA: String

    private var formatType: String? = null

    private var msDefaultHttpDataSourceFactory: DefaultHttpDataSource.Factory? = null

    val msCallbacks: ArrayList<MediastreamPlayerCallback> = ArrayList()

    private var msPlayer: Player? = null

    var isPlayingLocal: Boolean = false

    private var lastAdEventTime: Long = 0 // Время последнего события
    private var isProcessingAdEvent: Boolean = false // Флаг обработки события


    @OptIn(markerClass = [UnstableApi::class])
    private fun buildMediaSource(uri: Uri, config: MediastreamPlayerConfig): MediaSource {
        // The type comes from the URI alone; e.g. a path ending in ".mpd" gives DASH and ".m3u8"
        // gives HLS.
        val type = Util.inferContentType(uri)

        // Null when msContext is null; the referer header is then never applied.
        val manifestDataSourceFactory =
            msContext?.let {DefaultHttpDataSource.Factory()
        }

        if (msConfig?.referer != null) {
            val referer = msConfig?.referer ?: ""

            val requestHeaders = mapOf("referrer" to referer)

            manifestDataSourceFactory?.setDefaultRequestProperties(requestHeaders)
        }

        return when (type) {
            C.CONTENT_TYPE_DASH -> {
                formatType = "dash"

                // DRM_SCHEME_EXTRA is lateinit, so reading it before it is assigned throws.
                val drmSchemeUuid = Util.getDrmUuid(DRM_SCHEME_EXTRA)
                val drmLicenseUrl = config.drmData?.drmUrl
                val licenseDataSourceFactory = DefaultHttpDataSource.Factory()

                // Below API 18 no DRM session manager is built.
                val drmSessionManager = if (Util.SDK_INT < 18) {
                    DrmSessionManager.DRM_UNSUPPORTED
                } else {
                    val drmCallback =
                        HttpMediaDrmCallback(drmLicenseUrl, licenseDataSourceFactory)
                    config.drmData?.drmHeaders?.forEach { (key, value) ->
                        drmCallback.setKeyRequestProperty(key, value)
                    }
                    // checkNotNull throws when DRM_SCHEME_EXTRA maps to no known scheme UUID.
                    DefaultDrmSessionManager.Builder()
                        .setUuidAndExoMediaDrmProvider(
                            Assertions.checkNotNull(drmSchemeUuid), FrameworkMediaDrm.DEFAULT_PROVIDER
                        ).build(drmCallback)
                }

                // Segments load through msDefaultHttpDataSourceFactory and the manifest through
                // the referer-carrying factory. The shared factory must be set first or the !!
                // throws.
                DashMediaSource.Factory(
                    DefaultDashChunkSource.Factory(msDefaultHttpDataSourceFactory!!),
                    manifestDataSourceFactory
                )
                    .setDrmSessionManagerProvider { drmSessionManager }
                    .createMediaSource(MediaItem.fromUri(uri))
            }

            C.CONTENT_TYPE_SS -> {
                formatType = "ss"

                SsMediaSource.Factory(
                    DefaultSsChunkSource.Factory(msDefaultHttpDataSourceFactory!!),
                    manifestDataSourceFactory
                )
                    .createMediaSource(MediaItem.fromUri(uri))
            }

            C.CONTENT_TYPE_HLS -> {
                formatType = "hls"
                HlsMediaSource.Factory(msDefaultHttpDataSourceFactory!!).createMediaSource(
                    MediaItem.fromUri(uri)
                )
            }

            C.CONTENT_TYPE_OTHER -> {
                formatType = "other"

                // Local playback uses the shared factory, without the Range header.
                if (isPlayingLocal) {
                    ProgressiveMediaSource.Factory(msDefaultHttpDataSourceFactory!!).createMediaSource(MediaItem.fromUri(uri))
                } else {
                    val dataSourceFactory = DefaultHttpDataSource.Factory()

                    // An open-ended range asks for the whole file starting at byte 0.
                    val requestHeaders = mapOf("Range" to "bytes=0-")

                    dataSourceFactory.setDefaultRequestProperties(requestHeaders)
                    val loadErrorHandlingPolicy = DefaultLoadErrorHandlingPolicy()
                    loadErrorHandlingPolicy.getMinimumLoadableRetryCount(10)

                    ProgressiveMediaSource.Factory(dataSourceFactory)
                        .setLoadErrorHandlingPolicy(loadErrorHandlingPolicy)
                        .createMediaSource(MediaItem.fromUri(uri))
                }
            }

            else -> {
                // Any content type not handled above fails the build of the source.
                throw IllegalStateException("Unsupported type: $type")
            }
        }
    }

    private fun handleAdEvent(eventType: AdEventType) {
        val currentTime = System.currentTimeMillis()
        // Drops an event while one is still queued, or when it comes within 500 ms of the last
        // accepted one; e.g. events at 1000 ms and 1400 ms keep only the first.
        if (isProcessingAdEvent || currentTime - lastAdEventTime <= 500) return // Игнорируем частые события

        isProcessingAdEvent = true
        lastAdEventTime = currentTime

        // The player is touched on the main looper after 200 ms. The flag stays set until this
        // block clears it, so events arriving in that window are dropped.
        Handler(Looper.getMainLooper()).postDelayed({
            when (eventType) {
                AdEventType.PAUSED -> {
                    // Pauses only while an ad is actually playing, so a PAUSED event during
                    // content leaves playback as it is.
                    if (msPlayer?.isPlaying == true && msPlayer?.isPlayingAd == true) {
                        Log.d(TAG, "AdEventListener: addAdsToMediaSource: ad paused")
                        msPlayer?.playWhenReady = false
                    }
                }
                AdEventType.RESUMED -> {
                    if (msPlayer?.isPlaying == false && msPlayer?.isPlayingAd == true) {
                        Log.d(TAG, "AdEventListener: addAdsToMediaSource: ad resumed")
                        msPlayer?.playWhenReady = true
                    }
                }
                else -> return@postDelayed
            }

            // Notify listeners
            msCallbacks.forEach { callback ->
                callback?.onAdEvents(eventType)
            }

            // Clearing the flag here is what lets the next ad event through.
            isProcessingAdEvent = false
        }, 200)
    }
}
