package am.mediastre.mediastreamplatformsdkandroid

import am.mediastre.mediastreamplatformsdkandroid.model.config.ConfigMain
import am.mediastre.mediastreamplatformsdkandroid.utils.Util
import am.mediastre.mediastreamplatformsdkandroid.utils.isDeviceTV
import am.mediastre.mediastreamplatformsdkandroid.utils.isFireOS
import am.mediastre.mediastreamplatformsdkandroid.utils.isInternetAvailable
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import androidx.annotation.OptIn
import androidx.fragment.app.FragmentManager
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.common.util.UnstableApi
import androidx.media3.ui.PlayerView
import java.net.CookieHandler
import java.net.CookieManager
import java.net.CookiePolicy
import java.net.CookieStore
import java.util.ArrayList
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MediastreamPlayer {
    private val DRM_SCHEME_EXTRA = "widevine"
    private var cookieStore: CookieStore? = null
    private var TAG = MediastreamPlayer::class.java.name
    private var TAGDEBUG: String = "MP-Debug"
    private var msContext: Context? = null
    private var msMiniPlayerConfig: MediastreamMiniPlayerConfig? = MediastreamMiniPlayerConfig()
    private var msConfig: MediastreamPlayerConfig? = null
    private var msContainer: FrameLayout? = null
    private var msPlayerContainer: FrameLayout? = null
    private val msCallbacks: ArrayList<MediastreamPlayerCallback?> = ArrayList()
    private var msplayerView: PlayerView? = null
    private var msPlayer: Player? = null
    private var autoplay: Boolean = true
    private var castEnable = false
    private var nextEpisodeConfig: MediastreamPlayerConfig? = null
    private var prevEpisodeConfig: MediastreamPlayerConfig? = null
    private var isPlayingLocal = false
    private var mediaInfo: ConfigMain? = null
    private var firstPlay: Boolean = true
    private var dontSendPlayAtFirst: Boolean = true
    private val period = Timeline.Period()
    private var mediaTitle: String = ""
    private var mediaSubTitle: String = ""
    private var mediaPoster: String = ""
    private var needsPrepare = true
    private var currentSongGetDataRetry = 2
    private val RETRY_FRECUENCY = 2
    private var metadataUpdateAPITime: Long = 5000L
    private var lastVolume: Float? = msPlayer?.volume
    private var googleDaiAssetKey: String? = ""
    private var isFromSyncService = false
    enum class StaticUrl(val url: String) {
        DEV("https://platform-devel.videoplatform.example"),
        PRODUCTION("https://platform-static.videoplatform.example"),
        ;

        /**
         * Returning the url lets toString() be used directly as the static base address.
         */
        override fun toString(): String = url
    }
    private var playerViewLayout: View? = null
    private lateinit var mediaInfoConfig: MediaInfoConfig
    private val errorHandler = CoroutineExceptionHandler { _, throwable ->

    }
    private var internalMediaInfoConfig: MediaInfoConfig? = null

    // Private variable only accessed from within the class
    private  val coroutineScope = CoroutineScope(Dispatchers.Main)
    constructor(
        context: Context,
        config: MediastreamPlayerConfig,
        container: FrameLayout?,
        playerContainer: FrameLayout?,
        msMiniPlayerConfig: MediastreamMiniPlayerConfig?,
        isFromSyncService: Boolean = false
    ) {

        // This check fails before any field is set. After it, playerContainer is known to be
        // non-null.
        requireNotNull(playerContainer) {
            "MediastreamPlayer constructor - playerContainer can't be null"
        }

        this.msMiniPlayerConfig = msMiniPlayerConfig

        this.msContext = context
        this.msConfig = config
        this.msContainer = container
        this.msPlayerContainer = playerContainer
        this.isFromSyncService = isFromSyncService

        if (config.customPlayerView != null) {
            msplayerView = config.customPlayerView;
        } else {
            // Fire OS devices get the surface-based layout variant.
            var layout = if (isFireOS(context)) R.layout.player_view_layout_surface else R.layout.player_view_layout
            // The view is inflated without attaching it so that it is added exactly once by
            // addView. The layout must contain R.id.playerView for the lookup below.
            playerViewLayout = LayoutInflater.from(context).inflate(layout, playerContainer, false)
            playerContainer?.addView(playerViewLayout)
            msplayerView = msPlayerContainer?.findViewById<PlayerView>(R.id.playerView)
        }
        // Picture-in-picture is only available when the context is an Activity; otherwise
        // pipHandler stays null.
        pipHandler = msContext?.let { if (it is Activity) MediastreamPlayerPip(it) else null }
        cookieStore = MediastreamPersistentCookieStore(context)
        val cookieManager = CookieManager(cookieStore, CookiePolicy.ACCEPT_ORIGINAL_SERVER)
        // This replaces the process-wide default cookie handler, so the most recently built player
        // decides cookie handling for all java.net connections. ACCEPT_ORIGINAL_SERVER keeps only
        // cookies whose domain matches the host that sent them.
        CookieHandler.setDefault(cookieManager)
        addProgressBarToContainer()

        // When the sync service creates the player, the config is not fetched here, but the player
        // is still initialised.
        if(!isFromSyncService) {
            callSetupConfig()
        }

        initExoplayer()
        initZoomGesture()
    }
    /**
     * This variant keeps a FragmentManager, has no mini player config, and always fetches the
     * config.
     */
    constructor(
        context: Context,
        config: MediastreamPlayerConfig,
        container: FrameLayout?,
        playerContainer: FrameLayout?,
        fragmentManager: FragmentManager
    ) {
        requireNotNull(playerContainer) {
            "MediastreamPlayer constructor - playerContainer can't be null"
        }

        this.msContext = context
        this.msConfig = config
        this.msContainer = container
        this.msPlayerContainer = playerContainer

        if (config.customPlayerView != null) {
            msplayerView = config.customPlayerView;
        } else {
            var layout = if (isFireOS(context)) R.layout.player_view_layout_surface else R.layout.player_view_layout
            playerViewLayout = LayoutInflater.from(context).inflate(layout, playerContainer, false)
            playerContainer?.addView(playerViewLayout)
            msplayerView = msPlayerContainer?.findViewById<PlayerView>(R.id.playerView)
        }

        msFragmentManager = fragmentManager
        pipHandler = msContext?.let { if (it is Activity) MediastreamPlayerPip(it) else null }

        cookieStore = MediastreamPersistentCookieStore(context)
        val cookieManager = CookieManager(cookieStore, CookiePolicy.ACCEPT_ORIGINAL_SERVER)
        CookieHandler.setDefault(cookieManager)
        addProgressBarToContainer()
        callSetupConfig()
        initExoplayer()
        initZoomGesture()
    }
    private var EMBED_HOST: String = ""
    private var STATIC_URL: String? = null

    private fun callSetupConfig(isFromSetup: Boolean = false) {

        /* Show the progress bar only when the controls are shown */
        msConfig?.showControls?.let { setProgressBarVisibility(it) }

        // This is a new scope that is not kept, so the fetch cannot be cancelled through
        // coroutineScope. The network call stays on IO, and all player work switches to Main.
        CoroutineScope(Dispatchers.IO).launch {
            msConfig?.let {
                // Without an id, the only effect is hiding the progress bar again.
                if (!it.id.isNullOrEmpty()) {
                    // These are cleared before the new fetch so that values from the previous
                    // media do not carry over when the new one has none.
                    nextEpisodeConfig = null
                    prevEpisodeConfig = null
                    googleDaiAssetKey = ""

                    EMBED_HOST = it.environment.url
                    // Only the DEV environment uses the DEV static URL; every other environment
                    // uses production.
                    STATIC_URL = StaticUrl.PRODUCTION.toString()
                    if (it.environment === MediastreamPlayerConfig.Environment.DEV) {
                        STATIC_URL = StaticUrl.DEV.toString()
                    }
                    mediaInfoConfig = getMediaInfo(it)
                    mediaInfoConfig.google_dai_assetKey?.let {
                        googleDaiAssetKey = mediaInfoConfig.google_dai_assetKey
                    }
                    withContext(Dispatchers.Main) {
                        msConfig?.isDebug?.let { _ ->
                            if (isFromSyncService) {

                                mediaTitle = msConfig?.mediaInfoConfig?.title.toString()
                                mediaPoster = msConfig?.mediaInfoConfig?.poster.toString()
                                callGoogleAnalytics("play")
                            }
                        }
                        msConfig?.let { setAudioManager(it) }
                        addVideoUrl(mediaInfoConfig.id)
                        msMediaItem = CreateMediaItem(msConfig!!, mediaInfoConfig)
                        preparePlayer(msConfig!!)
                    }
                }
            }
            withContext(Dispatchers.Main) {
                msConfig?.showControls?.let { setProgressBarVisibility(false) }
            }
        }

    }
    @OptIn(UnstableApi::class)
    internal fun setup(config: MediastreamPlayerConfig, callConfigApi: Boolean) {
        try {
            if (config.isDebug) {
                Log.d(TAGDEBUG, "Debugging Mode: " + version)
                Log.d(TAGDEBUG, "Config SourceID: " + config.id)
                Log.d(TAGDEBUG, "Config AccountID: " + config.accountID)
                Log.d(TAGDEBUG, "Config TYPE: " + config.type)
            }

            // removes message layout if previous was shown
            removeMessageLayout()
            removeBackgroundImageFromPlayerView()

            // The network check only applies when there is no local src, because local playback
            // needs no API call. When offline without controls, nothing is shown and the config is
            // not stored.
            if (config.src == null && msContext != null && !isInternetAvailable(msContext!!)) {
                if (config.showControls) {
                    val alertDialog: AlertDialog = AlertDialog.Builder(msContext).create()
                    alertDialog.setTitle("Network Error")
                    alertDialog.setMessage("Unable to access the network")
                    alertDialog.setButton(
                        AlertDialog.BUTTON_NEUTRAL, "Retry"
                    ) { dialog, which ->
                        if (needsPrepare) {
                            setup(config, true)
                        } else if (msPlayer != null) {
                            msPlayer?.prepare()
                        }
                    }
                    alertDialog.show()
                }
            } else {
                msConfig = config
                autoplay = config.autoplay
                castEnable = config.castAvailable

                // A cast setup failure is logged and does not stop playback setup. Cast is never
                // added on TV devices.
                try {
                    msContext?.let {
                        if (config.castAvailable && !isDeviceTV(it)) {
                            addCastSupport()
                        }
                    }
                } catch (e: java.lang.Exception) {
                    Log.e("CASTERROR", "Error: ${e.message}")
                }

                // This resets the final playable URL before any new source is added.
                Util.setFinalPlayableVideoUrl("")
                if (config.src != null) {
                    isPlayingLocal = true
                    for (callback in msCallbacks) {
                        callback?.onLocalSourceAdded()
                    }

                    // A local source still needs config.id; a null id throws here, and the outer
                    // catch only logs it.
                    internalMediaInfoConfig = MediaInfoConfig(
                        config.id!!,
                        config.type,
                        config.videoFormat
                    )
                    config.src?.let { addVideoUrl(it) }
                    msMediaItem = CreateMediaItem(config, null)

                    setAudioManager(config);
                    preparePlayer(config)
                } else {
                    isPlayingLocal = false
                    EMBED_HOST = config.environment.url
                    STATIC_URL = StaticUrl.PRODUCTION.toString()
                    if (config.environment === MediastreamPlayerConfig.Environment.DEV) {
                        STATIC_URL = StaticUrl.DEV.toString()
                    }
                    if (config.id == null) {
                        throw IllegalArgumentException("MediastreamPlayer setup - Id cannot be null")
                    }
                    try {
                        if (callConfigApi) {
                            callSetupConfig(true)
                        } else {
                            checkAndPreparePlayer(config)
                        }
                    } catch (e: Exception) {
                        // Wrapping in java.lang.Error lets a failure here escape the outer catch,
                        // because Error is not an Exception, so it reaches the caller instead of
                        // only being logged.
                        throw java.lang.Error(e)
                    }
                }
            }
        } catch (e: Exception) {
            // Every Exception from setup ends here and is only logged, so setup returns normally
            // even when the id is missing or the local source has no id.
            Log.e(TAG, "Error while setup: ${e.message}")
        }
    }
    private var msFragmentManager: FragmentManager? = null
    private var pipHandler: MediastreamPlayerPip? = null
    private var msMediaItem: MediaItem? = null

}
