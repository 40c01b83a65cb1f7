package am.mediastre.mediastreamplatformsdkandroid

import am.mediastre.mediastreamplatformsdkandroid.MediastreamPlayerConfig.PlayerType
import am.mediastre.mediastreamplatformsdkandroid.MediastreamPlayerConfig.VideoTypes
import am.mediastre.mediastreamplatformsdkandroid.model.config.ConfigMain
import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.ProgressBar
import androidx.annotation.OptIn
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ima.ImaServerSideAdInsertionUriBuilder
import androidx.media3.exoplayer.trackselection.AdaptiveTrackSelection
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.exoplayer.upstream.BandwidthMeter
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter
import androidx.media3.ui.PlayerView
import java.util.Date

class MediastreamPlayer {
    private var TAG = MediastreamPlayer::class.java.simpleName
    private var TAGDEBUG = "MSPlayer"

    internal var msContext: Context? = null
    internal var msConfig: MediastreamPlayerConfig? = null
    private var internalMediaInfoConfig: MediaInfoConfig? = null
    private var msDefaultHttpDataSourceFactory: DefaultHttpDataSource.Factory? = null
    internal lateinit var msBandWidthMeter: BandwidthMeter
    private lateinit var msTrackSelector: DefaultTrackSelector
    private lateinit var msLoadControl: MediastreamPlayerLoadControl
    internal val msCallbacks: ArrayList<MediastreamPlayerCallback> = ArrayList()
    private lateinit var msHandler: Handler
    internal var msplayerView: PlayerView? = null
    private var msPlayer: Player? = null
    private var autoplay: Boolean = false
    internal var nextEpisodeConfig: MediastreamPlayerConfig? = null
    internal var prevEpisodeConfig: MediastreamPlayerConfig? = null
    private var initPreparePlayerTimestamp: Date? = null
    private var mediaInfo: ConfigMain? = null
    internal var collector: MediastreamPlayerCollector? = null

    private var needsPrepare = false
    private var msMediaItem: MediaItem? = null
    private var googleDaiAssetKey: String? = null
    private lateinit var mediaInfoConfig: MediaInfoConfig
    internal var isFirstTimeSeekCompleted: Boolean = false
    private var msContentId: String? = null

    // Sets up a new player or reloads the current item, then applies volume, UI customization and metadata.
    @OptIn(UnstableApi::class)
    private fun preparePlayer(config: MediastreamPlayerConfig) {
        // Posted before the try, so listeners get playerViewReady after 3 s even when setup below
        // throws and is only logged.
        Handler(Looper.getMainLooper()).postDelayed({
            for (callback in msCallbacks) {
                callback?.playerViewReady(msplayerView)
            }
        }, 3000)

        try {
            customizeUi()

            if (config.needReload) {
                msMediaItem?.let { mediaItem ->
                    msPlayer?.setMediaItem(mediaItem, 0)
                }

                if (config.startAt > 0) {
                    // startAt is in seconds and seekTo takes milliseconds, e.g. startAt 90 seeks
                    // to 90000.
                    msPlayer?.seekTo((config.startAt * 1000).toLong())
                }
                val loadNextAutomatically = msConfig?.loadNextAutomatically ?: false
                val hasNextEpisode = nextEpisodeConfig != null
                // Repeating the whole playlist is only wanted when the next episode is loaded
                // automatically.
                if (loadNextAutomatically && hasNextEpisode) {
                    msPlayer?.repeatMode = Player.REPEAT_MODE_ALL
                } else {
                    msPlayer?.repeatMode = Player.REPEAT_MODE_OFF
                }

                updateNextPreviousButtonStatus()
                needsPrepare = false
                // A reload always starts playing, whatever autoplay was before.
                autoplay = true
                configurePlayerWithServerSideAdsLoader()
                msPlayer?.playWhenReady = autoplay
                msPlayer?.prepare()
                initPreparePlayerTimestamp = Date()

                collector?.setNewConfig(config, msContentId)
            } else {
                // The non-reload path rebuilds the handler, bandwidth meter, data source and track
                // selector; a null msContext throws here and ends in the catch below.
                msHandler = Handler(Looper.getMainLooper())
                msBandWidthMeter = DefaultBandwidthMeter.Builder(msContext!!).build()
                msDefaultHttpDataSourceFactory = DefaultHttpDataSource.Factory()
                msDefaultHttpDataSourceFactory?.setUserAgent("MediastreamAndroidSDK")

                val videoTrackSelectionFactory = AdaptiveTrackSelection.Factory()
                msTrackSelector = DefaultTrackSelector(
                    msContext!!,
                    videoTrackSelectionFactory
                )
                msLoadControl = MediastreamPlayerLoadControl()

                // The collector lives across loads and is only reconfigured once created.
                if (collector == null) {
                    collector = MediastreamPlayerCollector(this, config, msContentId)
                } else {
                    collector?.setNewConfig(config, msContentId)
                }

                collector?.startCollector()

                isFirstTimeSeekCompleted = false

                val loadNextAutomatically = msConfig?.loadNextAutomatically ?: false
                val hasPrevEpisode = prevEpisodeConfig != null
                val hasNextEpisode = nextEpisodeConfig != null

                if (loadNextAutomatically && hasNextEpisode) {
                    msPlayer?.repeatMode = Player.REPEAT_MODE_ALL
                } else {
                    msPlayer?.repeatMode = Player.REPEAT_MODE_OFF
                }

                playerListener(config)

                msplayerView?.player = msPlayer

                configurePlayerWithServerSideAdsLoader()

                msplayerView?.useController = config.showControls

                if (config.showControls) {
                    // Controls start hidden with auto-show off; after 2 s auto-show and the 5 s
                    // timeout return, so later taps behave normally.
                    if (config.initialHideController) {
                        msplayerView?.controllerAutoShow = false
                        msplayerView?.controllerShowTimeoutMs = 0
                        msplayerView?.hideController()

                        Handler(Looper.getMainLooper()).postDelayed({
                            msplayerView?.controllerAutoShow = true
                            msplayerView?.controllerShowTimeoutMs = 5000
                        }, 2000)
                    } else {
                        msplayerView?.controllerAutoShow = true
                        msplayerView?.controllerShowTimeoutMs = 5000
                        msplayerView?.showController()
                    }
                }

                msplayerView?.setShowBuffering(PlayerView.SHOW_BUFFERING_ALWAYS)

                updateNextPreviousButtonStatus()

                val loading: ProgressBar? = msplayerView?.findViewById(androidx.media3.ui.R.id.exo_buffering)

                // With controls hidden the buffering spinner is tinted transparent, so it never
                // shows.
                if (msConfig?.showControls == true) {
                    loading?.indeterminateDrawable?.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)
                } else {
                    loading?.indeterminateDrawable?.setColorFilter(Color.TRANSPARENT, PorterDuff.Mode.SRC_IN)
                }

                initPreparePlayerTimestamp = Date()

                // Both ids must be non-empty to build an IMA SSAI live URI; otherwise the asset
                // key or the plain item is used.
                if (internalMediaInfoConfig?.video_id.isNullOrEmpty() == false && internalMediaInfoConfig?.source_id.isNullOrEmpty() == false) {
                    val ssaiLiveUri = ImaServerSideAdInsertionUriBuilder()
                        .setContentSourceId(internalMediaInfoConfig?.source_id)
                        .setVideoId(internalMediaInfoConfig?.video_id)
                        .setFormat(C.CONTENT_TYPE_HLS)
                        .build()

                    val mediaItem = createMediaItem(ssaiLiveUri)

                    // Overrides the repeat mode chosen above, so an SSAI live stream built from
                    // video_id and source_id always repeats, whatever the episode settings.
                    msPlayer?.repeatMode = Player.REPEAT_MODE_ALL
                    msPlayer?.setMediaItems(mediaItem)

                } else {
                    if (config.isDebug) Log.d(TAG, "googleDaiAssetKey: ${googleDaiAssetKey}")

                    if (googleDaiAssetKey.isNullOrEmpty()) {
                        msMediaItem?.let { mediaItem ->
                            msPlayer?.setMediaItem(mediaItem, 0)
                        }

                    } else {
                        // Any DVR setting sends an asset-key stream straight to plain playback of
                        // msMediaItem, bypassing the preroll and SSAI branches.
                        val isDvrConfigured = config.dvr || config.windowDvr > 0 || config.dvrStart != null || config.dvrEnd != null
                        if (isDvrConfigured) {
                            msMediaItem?.let { mediaItem ->
                                msPlayer?.setMediaItem(mediaItem, 0)
                            }
                            needsPrepare = false
                            msPlayer?.prepare()
                            msPlayer?.playWhenReady = autoplay
                            // This return skips everything after the try's if/else: volume, logo,
                            // background, fullscreen dialog, type-specific UI customization and
                            // the metadata fetch never run on the DVR path.
                            return
                        }

                        val hasAds = (config.adURL != null && config.adURL?.isEmpty() == false) ||
                                (mediaInfoConfig.adUrl != null && mediaInfoConfig.adUrl?.isEmpty() == false)

                        if (config.isDebug) {
                            Log.d(TAGDEBUG, "CurrentItem: ${Uri.parse(mediaInfoConfig.url)}")
                            Log.d(TAGDEBUG, "hasAds: ${hasAds}")
                        }

                        var adUrl = "";


                        // A non-null config.adURL wins over the media info ad URL.
                        if(hasAds){
                            // Query string is appended as is, so it must already carry its own
                            // separator.
                            adUrl = config.adURL ?: mediaInfoConfig.adUrl!!
                            adUrl += config.adQueryString
                        }

                        if (hasAds) {
                            initPrerollPlayer(adUrl)
                        } else {
                            playSsaiStream()
                        }
                    }
                }

                needsPrepare = false
                msPlayer?.prepare()
                msPlayer?.playWhenReady = autoplay
            }

            // -1 means take the volume from the media info; either source is a 0-100 value clamped
            // and scaled to 0-1, e.g. 40 gives 0.4 and 150 gives 1.0. A null result falls back to
            // full volume.
            val volume = if (msConfig?.volume == -1f) mediaInfo?.player?.volume?.toFloat()?.coerceIn(0f, 100f)?.div(100f) else msConfig?.volume?.coerceIn(0f,100f)?.toFloat()?.div(100f)

            msPlayer?.volume = volume ?: 1f

            setPlatformPlayerLogo()
            addBackgroundImage()

            setFullscreenDialog()

            if (config.type == VideoTypes.VOD || config.type == VideoTypes.EPISODE) {
                MediastreamPlayerCustomizer.customizeForVodAod(
                    msConfig, msplayerView, this, mediaInfo, prevEpisodeConfig != null, nextEpisodeConfig != null,
                )
            } else if (config.type == VideoTypes.LIVE) {
                if (config.isDebug) {
                    Log.d(TAGDEBUG, "Config DVR: ${config.dvr}")
                    Log.d(TAGDEBUG, "Config WindowDVR: ${config.windowDvr}")
                }

                when {
                    ((config.dvr && config.windowDvr > 0) || (config.dvr && config.dvrStart != null)) -> {
                        MediastreamPlayerCustomizer.customizeForDvr(msConfig, msplayerView, this, mediaInfo, false, false)
                    }
                    else -> {
                        MediastreamPlayerCustomizer.customizeForLive(msConfig, msplayerView, this, mediaInfo, false, false)
                    }
                }
            }

            // Metadata is fetched from the API only for live, non-DVR audio playback.
            if (config.type == VideoTypes.LIVE && !config.dvr && config.tryToGetMetadataFromLiveWhenAudio && config.playerType == PlayerType.AUDIO) {
                updateMetadataFromAPI()
            }

        } catch (e: Exception) {
            // Every failure here is logged and swallowed; callers are not told that preparation
            // failed.
            Log.e(TAG, "Error: ${e.message}")
        }
    }

}
