package am.mediastre.mediastreamplatformsdkandroid

import am.mediastre.mediastreamplatformsdkandroid.model.config.ConfigMain
import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.util.Log
import android.view.View
import android.widget.ImageButton
import androidx.annotation.OptIn
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.exoplayer.drm.DefaultDrmSessionManagerProvider
import androidx.media3.exoplayer.ima.ImaServerSideAdInsertionMediaSource
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.ui.DefaultTimeBar
import androidx.media3.ui.PlayerView
import com.google.ads.interactivemedia.v3.api.AdErrorEvent.AdErrorListener
import com.google.ads.interactivemedia.v3.api.AdEvent.AdEventListener
import com.google.ads.interactivemedia.v3.api.AdEvent.AdEventType
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory

// This file shows part 6 of 16 of the MediastreamPlayer class. This part holds the UI
// customization, the ad event wiring, the media item building and the media source factory.
// Members used here but declared in other parts:
//   private fun getClientSideAdsLoader(): AdsLoader
//   private fun handleAdVolume(isAdStarted: Boolean)
//   private fun handleAdEvent(eventType: AdEvent.AdEventType)
//   fun getPPID(): String
//   fun playNext()
//   fun playPrev()
//   class MediaInfoConfig
class MediastreamPlayer {

    private var TAG = "MediaStreamPlayer"

    // region Variables

    // region Internal Variables
    internal var msContext : Context? = null
    internal var msConfig : MediastreamPlayerConfig? = null
    internal val msCallbacks = arrayListOf<MediastreamPlayerCallback>()
    internal var msplayerView : PlayerView? = null
    internal var nextEpisodeConfig : MediastreamPlayerConfig? = null
    internal var prevEpisodeConfig : MediastreamPlayerConfig? = null
    internal lateinit var mediaTitle : String

    // endregion Internal Variables

    // region Private Variables

    private var internalMediaInfoConfig : MediaInfoConfig? = null

    private var msPlayer: Player? = null
    private var mediaInfo: ConfigMain? = null

    private var serverSideAdsLoaderState: ImaServerSideAdInsertionMediaSource.AdsLoader.State? = null
    private var serverSideAdsLoader: ImaServerSideAdInsertionMediaSource.AdsLoader? = null
    private var exoNextButton: ImageButton? = null
    private var exoPreviousButton: ImageButton? = null

    private var shouldPauseOnClick: Boolean = false
    // endregion Private Variables

    // endregion Variables

    // region Private Methods

    private fun customizeUi() {


        // ON and OFF force the setting, MEDIA_INFO defers to the media info, and a missing value
        // or field means false.
        val shouldShowSubtitles = when (msConfig?.showSubtitles) {
            MediastreamPlayerConfig.FlagStatus.ON -> true
            MediastreamPlayerConfig.FlagStatus.OFF -> false
            MediastreamPlayerConfig.FlagStatus.MEDIA_INFO -> mediaInfo?.player?.subtitles ?: false
            else -> false
        }
        msplayerView?.setShowSubtitleButton(shouldShowSubtitles)
        // Keeps the controller available while ads play.
        msplayerView?.setControllerHideDuringAds(false)

        shouldPauseOnScreenClick()

        msplayerView?.setOnClickListener {
            // Re-evaluates the flag on every click, so a config or media info change after setup
            // takes effect.
            shouldPauseOnScreenClick()
            if (shouldPauseOnClick) {
                if (msPlayer?.isPlaying == true) {
                    msPlayer?.pause()
                } else {
                    msPlayer?.play()
                }
            }

        }

        val settingsButton = msplayerView?.findViewById<View>(androidx.media3.ui.R.id.exo_settings)
        val shouldShowSpeedControl = when (msConfig?.speedInControlBar) {
            MediastreamPlayerConfig.FlagStatus.ON -> true
            MediastreamPlayerConfig.FlagStatus.OFF -> false
            MediastreamPlayerConfig.FlagStatus.MEDIA_INFO -> mediaInfo?.player?.speed_in_control_bar
                ?: false
            else -> false
        }
        settingsButton?.visibility = if (shouldShowSpeedControl) View.VISIBLE else View.GONE

        val defaultTimeBar = msplayerView?.findViewById<DefaultTimeBar>(androidx.media3.ui.R.id.exo_progress)
        // Applies time bar colors only when the media info has no base color and the config color
        // is white.
        if (mediaInfo?.player?.base_color == null && msConfig?.baseColor == Color.WHITE) {
            MediastreamPlayerCustomizer.setupTimeBarColors(defaultTimeBar, mediaInfo?.player?.base_color, msConfig?.baseColor ?: Color.WHITE)
        }

        val exoFullScreen = msplayerView?.findViewById<View>(androidx.media3.ui.R.id.exo_fullscreen)
        exoFullScreen?.visibility = if (msConfig?.showFullScreenButton == true) View.VISIBLE else View.GONE

    }

    private fun shouldPauseOnScreenClick() {
        // Stores the result in shouldPauseOnClick, which both the screen click and the ad TAPPED
        // handler read.
        shouldPauseOnClick = when (msConfig?.pauseOnScreenClick) {
            MediastreamPlayerConfig.FlagStatus.ON -> true
            MediastreamPlayerConfig.FlagStatus.OFF -> false
            MediastreamPlayerConfig.FlagStatus.MEDIA_INFO -> mediaInfo?.player?.pause_on_screen_click
                ?: false

            else -> false
        }
    }

    @OptIn(UnstableApi::class)
    private fun updateNextPreviousButtonStatus() {
        exoNextButton = msplayerView?.findViewById(androidx.media3.ui.R.id.exo_next)
        exoPreviousButton = msplayerView?.findViewById(androidx.media3.ui.R.id.exo_prev)

        // Both buttons are always shown. The next button is disabled when there is no next episode
        // config.
        msplayerView?.setShowNextButton(true)
        msplayerView?.setShowPreviousButton(true)

        val isPrevEnabled = prevEpisodeConfig != null
        val isNextEnabled = nextEpisodeConfig != null

      exoPreviousButton?.setOnClickListener {
            playPrev()
        }

        exoNextButton?.isEnabled = isNextEnabled
        exoNextButton?.isClickable = isNextEnabled
        exoNextButton?.setOnClickListener {
            playNext()
        }
    }


    @OptIn(UnstableApi::class)
    private fun createMediaItem(uri: Uri): List<MediaItem> {

        // The config ad URL takes precedence over the media info ad URL, and an empty string
        // counts as absent. An empty result means no ads.
        val adURL = if( msConfig?.adURL.isNullOrEmpty() == false ) {
            msConfig?.adURL ?: ""
        } else if( internalMediaInfoConfig?.adUrl.isNullOrEmpty()==false ) {
            internalMediaInfoConfig?.adUrl ?: ""
        } else {
            ""
        }

        val mediaItem = MediaItem.Builder()
            .setUri(uri)
            .setMediaMetadata(MediaMetadata.Builder().setTitle(mediaTitle).build())

        return if (adURL.isNotEmpty()) {
            val adTagUri = adURL
            // Holds no content (Uri.EMPTY) and exists only to carry the ad tag, so it plays as a
            // pre-roll before the content item.
            val preRollMediaItem = MediaItem.Builder().setUri(Uri.EMPTY).setAdsConfiguration(
                MediaItem.AdsConfiguration.Builder(Uri.parse(adTagUri)).build()
            ).build()
            listOf(preRollMediaItem,mediaItem.build())
        } else {
            listOf(mediaItem.build())
        }
    }

    @OptIn(UnstableApi::class)
    private fun createMediaSourceFactory(): MediaSource.Factory {
        val drmSessionManagerProvider = DefaultDrmSessionManagerProvider()
        // DRM license requests go through the shared HTTP data source factory.
        drmSessionManagerProvider.setDrmHttpDataSourceFactory(
            DemoUtil.getHttpDataSourceFactory(
                msContext
            )
        )

        @OptIn(UnstableApi::class)
        val serverSideAdLoaderBuilder = if(msplayerView != null) {
            val adEventErrorListener = AdErrorListener { adErrorEvent ->
                handleAdVolume(false)
                Log.d(TAG, "AdEvent.AdErrorListener: ${adErrorEvent.error.message}")
                for (listener in msCallbacks) listener?.onAdErrorEvent(adErrorEvent.error)
            }

            val adEventListener = AdEventListener {
                // PAUSED and RESUMED are not forwarded to callbacks; they are routed to
                // handleAdEvent instead.
                if (it.type != AdEventType.PAUSED && it.type != AdEventType.RESUMED) {
                    for (listener in msCallbacks) listener?.onAdEvents(it.type)
                }
                when (it.type) {
                    AdEventType.TAPPED -> if (shouldPauseOnClick) {
                        // Pauses only while an ad is actually playing; any other tap resumes
                        // playback.
                        if (msPlayer?.isPlaying == true && msPlayer?.isPlayingAd == true) {
                            msPlayer?.pause()
                        } else {
                            msPlayer?.play()
                        }
                    }

                    // Hides the controller while the ad icon overlay is open;
                    // ICON_FALLBACK_IMAGE_CLOSED shows it again and resumes.
                    AdEventType.ICON_TAPPED -> if (msPlayer?.isPlayingAd == true) {
                        msplayerView?.setUseController(false)
                        msPlayer?.pause()

                    }

                    AdEventType.ICON_FALLBACK_IMAGE_CLOSED -> if (msPlayer?.isPlayingAd == true) {
                        msplayerView?.setUseController(true)
                        msPlayer?.play()
                    }

                    AdEventType.PAUSED -> {
                        handleAdEvent(AdEventType.PAUSED)
                    }
                    AdEventType.RESUMED -> {
                        handleAdEvent(AdEventType.RESUMED)
                    }

                    // Content resuming means the ad ended, so ad volume handling is switched off;
                    // CONTENT_PAUSE_REQUESTED marks the ad start.
                    AdEventType.CONTENT_RESUME_REQUESTED -> handleAdVolume(false)
                    AdEventType.CONTENT_PAUSE_REQUESTED -> handleAdVolume(true)

                    else -> {}
                }
            }

            var ppid = getPPID()
            Log.e(TAG, "ppidTest: $ppid")
            val imaSdkSettings = ImaSdkFactory.getInstance().createImaSdkSettings()
            imaSdkSettings.ppid = ppid.toString()
            // Builds the server-side ads loader only when a player view exists, because the IMA
            // builder needs both the context and the view as non-null.
            ImaServerSideAdInsertionMediaSource.AdsLoader.Builder(msContext!!, msplayerView!!)
                .setAdEventListener(adEventListener)
                .setAdErrorListener(adEventErrorListener)
                .setImaSdkSettings(imaSdkSettings)
        } else {
            null
        }

        if (serverSideAdsLoaderState != null && serverSideAdLoaderBuilder != null) {
            // Restores the saved ads loader state so a rebuilt loader resumes from the earlier
            // server-side ad session.
            serverSideAdLoaderBuilder.setAdsLoaderState(serverSideAdsLoaderState!!)
        }
        // Requires msplayerView and msContext to be set before this call, since the loader and
        // context are dereferenced with !!.
        serverSideAdsLoader = serverSideAdLoaderBuilder?.build()
        val imaServerSideAdInsertionMediaSourceFactory =
            ImaServerSideAdInsertionMediaSource.Factory(
                serverSideAdsLoader!!,
                CustomMediaSourceFactory(msContext!!)
            )
        return DefaultMediaSourceFactory(msContext!!)
            .setDataSourceFactory(DefaultDataSource.Factory(msContext!!))
            .setDrmSessionManagerProvider(drmSessionManagerProvider)
            // Set up the factory for media sources, passing the ads loader and ad view providers.
            .setLocalAdInsertionComponents({ adTagUri -> getClientSideAdsLoader() }, msplayerView!!)
            .setServerSideAdInsertionMediaSourceFactory(imaServerSideAdInsertionMediaSourceFactory)
    }

    // endregion Private Methods
}
