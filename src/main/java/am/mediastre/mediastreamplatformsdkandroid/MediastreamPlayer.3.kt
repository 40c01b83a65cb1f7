package am.mediastre.mediastreamplatformsdkandroid

import am.mediastre.mediastreamplatformsdkandroid.model.config.ConfigMain
import am.mediastre.mediastreamplatformsdkandroid.utils.showAlertDialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.ui.PlayerView
import org.json.JSONObject

class MediastreamPlayer {

    private var msContext: Context? = null
    private var msConfig: MediastreamPlayerConfig? = null
    private var internalMediaInfoConfig: MediaInfoConfig? = null
    private val msCallbacks = ArrayList<MediastreamPlayerCallback>()
    private var msplayerView: PlayerView? = null
    var msPlayer: Player? = null
        private set
    private var mediaInfo: ConfigMain? = null
    private var pendingError: String? = null
    private var pendigEmbedError: JSONObject? = null
    private var msMediaItem: MediaItem? = null


    private var googleDaiAssetKey: String? = null

    private lateinit var mediaInfoConfig: MediaInfoConfig

    /**
     * Checks run in a fixed order: ad-block dialog, embed errors, error message, thrown error,
     * then one of three prepare paths. The first two that stop here return before any player
     * preparation.
     */
    private fun checkAndPreparePlayer(config: MediastreamPlayerConfig) {
        if (mediaInfo?.player?.adblock_detector == true) {
            msContext?.let { context ->
                val isUserUsingAdBlock = adBlockCheck(context, "admob.com")
                if (!isUserUsingAdBlock) {
                    showAlertDialog(
                        context,
                        "ERROR",
                        "It seems you're using an ad blocker. Please disable it to continue using the app.",
                        "Retry",
                        "Close",
                        { dialogInterface ->
                            msConfig?.let { config1 ->
                                msPlayer?.stop()
                                // Both ad loaders are released before setup runs again, so the
                                // retry starts without the previous ad state.
                                releaseServerSideAdsLoader()
                                releaseAdsLoader()
                                setup(config1, true)
                            }
                        },
                        { _ ->
                            msCallbacks.forEach {
                                it?.onPlayerClosed()
                            }
                        },
                        false
                    )
                    // Leaving here skips every later step, so no media item is created and the
                    // player is not prepared while the dialog is up.
                    return
                }
            }

        }
        if (mediaInfoConfig?.embedErrors != null) {
            // The embed errors stay pending unless a reload is requested. In that case they go to
            // every callback and are then cleared.
            pendigEmbedError = mediaInfoConfig.embedErrors
            if (msConfig?.needReload == true) {
                msCallbacks.forEach {
                    it?.onEmbedErrors(pendigEmbedError)
                }
                pendigEmbedError = null
            }
        }
        // An error message always ends this method before preparation, even when the message
        // layout is not shown.
        if (mediaInfoConfig?.errorMessage != null) {
            pendingError = mediaInfoConfig.errorMessage.toString()
            if (msConfig?.showControls == true) {
                val inflater =
                    msContext?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                val messageLayout =
                    inflater.inflate(R.layout.messages, null)
                msplayerView?.addView(messageLayout)
            }
            if (msConfig?.needReload == true) {
                msCallbacks.forEach {
                    it?.onError(pendingError)
                }
                pendingError = null
            }
            // This only finds the layout when it was inflated above or added earlier, so without
            // controls it may be absent.
            if (msplayerView?.findViewById<RelativeLayout>(R.id.message_layout) != null) {
                val layout = msplayerView?.findViewById<RelativeLayout>(R.id.message_layout)
                layout?.visibility = View.VISIBLE
                val errorTextView = msplayerView?.findViewById<TextView>(R.id.message_text_view)
                errorTextView?.text = mediaInfoConfig.errorMessage
            }
            return
        }
        if (mediaInfoConfig?.error != null) {
            // This is reached only when no error message is set, so a message takes precedence
            // over a thrown error.
            throw mediaInfoConfig?.error!!
        }
        // Only the DAI branch keeps the asset key. The source/video-id branch never calls
        // addVideoUrl.
        if (mediaInfoConfig?.google_dai_assetKey != null) {
            googleDaiAssetKey = mediaInfoConfig.google_dai_assetKey
            if (mediaInfoConfig.url != null) {
                addVideoUrl(mediaInfoConfig.url!!)
            }
            if (mediaInfoConfig.url != null) {
                msMediaItem = CreateMediaItem(config, mediaInfoConfig)
            }
            setAudioManager(config)
            // Every branch stores the media info before preparePlayer, which may depend on it.
            internalMediaInfoConfig = mediaInfoConfig
            preparePlayer(config)
        } else if (!mediaInfoConfig?.source_id.isNullOrEmpty() && !mediaInfoConfig.video_id.isNullOrEmpty()) {
            setAudioManager(config)
            internalMediaInfoConfig = mediaInfoConfig
            if (mediaInfoConfig.url != null) {
                msMediaItem = CreateMediaItem(config, mediaInfoConfig)
            }
            preparePlayer(config)
        } else {
            if (mediaInfoConfig?.url != null) {
                addVideoUrl(mediaInfoConfig.url!!)
            }
            if (mediaInfoConfig?.url != null) {
                msMediaItem = CreateMediaItem(config, mediaInfoConfig)
            }
            setAudioManager(config)
            internalMediaInfoConfig = mediaInfoConfig
            preparePlayer(config)
        }
    }

    private fun provideAudioAttributes(): AudioAttributes {
        return AudioAttributes.Builder()
            .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
            .setUsage(C.USAGE_MEDIA)
            .build()
    }

    @UnstableApi
    private fun initExoplayer() {
        // Without a context no player is built, and msPlayer keeps its previous value.
        val context = msContext ?: return
        val trackSelector = DefaultTrackSelector(context)
        // The screen bound is always computed but applied only when the flag is set.
        val (maxWidth, maxHeight) = getMaxSupportedResolution(context)
        val trackSelectorParams = trackSelector.buildUponParameters()
        if (msConfig?.isMaxResolutionBasedOnScreenSize == true) {
            trackSelectorParams.setMaxVideoSize(maxWidth, maxHeight)
        }
        if (msConfig?.isForceHighestSupportedBitrateEnabled == true) {
            trackSelectorParams.setForceHighestSupportedBitrate(true)
        }
        // The parameters must be set on the selector before it is handed to the builder.
        trackSelector.setParameters(trackSelectorParams.build())
        val builder = ExoPlayer.Builder(context)
            .setTrackSelector(trackSelector)
            .setAudioAttributes(provideAudioAttributes(), true) // Let the player handle audio focus
            .setWakeMode(C.WAKE_MODE_NETWORK) // Keep CPU active during network activity
            .setHandleAudioBecomingNoisy(true) // Pause if audio output changes (e.g., headphones disconnect)
            .setRenderersFactory(
                DefaultRenderersFactory(context).setExtensionRendererMode(
                    DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER // Prefer extension renderers over platform decoders
                )
            )
            .setSeekForwardIncrementMs(5000)
            .setSeekBackIncrementMs(5000)
            .setMediaSourceFactory(createMediaSourceFactory())
        msPlayer = builder.build()
    }


}
