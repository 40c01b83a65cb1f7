package am.mediastre.mediastreamplatformsdkandroid

import am.mediastre.mediastreamplatformsdkandroid.MediastreamPlayerConfig.PlayerType
import am.mediastre.mediastreamplatformsdkandroid.MediastreamPlayerConfig.VideoTypes
import am.mediastre.mediastreamplatformsdkandroid.model.config.ConfigMain
import am.mediastre.mediastreamplatformsdkandroid.model.config.DaiConfigModel
import am.mediastre.mediastreamplatformsdkandroid.model.config.Logo
import am.mediastre.mediastreamplatformsdkandroid.model.config.LogoPosition
import am.mediastre.mediastreamplatformsdkandroid.model.config.Subtitle
import am.mediastre.mediastreamplatformsdkandroid.utils.Util.AdTagParameter
import am.mediastre.mediastreamplatformsdkandroid.utils.Util.setFinalPlayableVideoUrl
import am.mediastre.mediastreamplatformsdkandroid.utils.isDeviceTV
import am.mediastre.mediastreamplatformsdkandroid.utils.isFireOS
import am.mediastre.mediastreamplatformsdkandroid.utils.isInternetAvailable
import am.mediastre.mediastreamplatformsdkandroid.utils.showAlertDialog
import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.content.res.TypedArray
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.ScaleGestureDetector
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.annotation.OptIn
import androidx.annotation.RequiresApi
import androidx.appcompat.view.ContextThemeWrapper
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.net.toUri
import androidx.fragment.app.FragmentManager
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.MimeTypes
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.common.util.Assertions
import androidx.media3.common.util.UnstableApi
import androidx.media3.common.util.Util
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.dash.DashMediaSource
import androidx.media3.exoplayer.dash.DefaultDashChunkSource
import androidx.media3.exoplayer.drm.DefaultDrmSessionManager
import androidx.media3.exoplayer.drm.DefaultDrmSessionManagerProvider
import androidx.media3.exoplayer.drm.DrmSessionManager
import androidx.media3.exoplayer.drm.FrameworkMediaDrm
import androidx.media3.exoplayer.drm.HttpMediaDrmCallback
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.ima.ImaAdsLoader
import androidx.media3.exoplayer.ima.ImaServerSideAdInsertionMediaSource
import androidx.media3.exoplayer.ima.ImaServerSideAdInsertionUriBuilder
import androidx.media3.exoplayer.smoothstreaming.DefaultSsChunkSource
import androidx.media3.exoplayer.smoothstreaming.SsMediaSource
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.exoplayer.source.ads.AdsLoader
import androidx.media3.exoplayer.trackselection.AdaptiveTrackSelection
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.exoplayer.trackselection.MappingTrackSelector
import androidx.media3.exoplayer.upstream.BandwidthMeter
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import androidx.media3.extractor.metadata.id3.TextInformationFrame
import androidx.media3.session.MediaController
import androidx.media3.ui.DefaultTimeBar
import androidx.media3.ui.PlayerView
import androidx.media3.ui.TrackSelectionDialogBuilder
import androidx.mediarouter.app.MediaRouteButton
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.google.ads.interactivemedia.v3.api.AdErrorEvent
import com.google.ads.interactivemedia.v3.api.AdErrorEvent.AdErrorListener
import com.google.ads.interactivemedia.v3.api.AdEvent
import com.google.ads.interactivemedia.v3.api.AdEvent.AdEventListener
import com.google.ads.interactivemedia.v3.api.AdEvent.AdEventType
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory
import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.framework.CastButtonFactory
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.CastState
import com.google.android.gms.cast.framework.CastStateListener
import com.google.android.gms.cast.framework.SessionManagerListener
import com.google.android.gms.cast.framework.media.RemoteMediaClient
import com.google.android.gms.common.images.WebImage
import com.npaw.youbora.lib6.plugin.Options
import com.npaw.youbora.lib6.plugin.Plugin
import java.io.IOException
import java.net.ConnectException
import java.net.CookieHandler
import java.net.CookieManager
import java.net.CookiePolicy
import java.net.CookieStore
import java.net.MalformedURLException
import java.net.SocketTimeoutException
import java.net.URL
import java.util.ArrayList
import java.util.Date
import java.util.HashMap
import java.util.Locale
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.Executors
import java.util.regex.Pattern
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.json.JSONException
import okhttp3.ResponseBody
import org.json.JSONObject

class MediastreamPlayer {
  /**
   * Shared context for views, Glide loads, IMA builders and data sources. Several paths
   * dereference it with !!, so it must be set before setup, initExoplayer or any ads loader is
   * built.
   */
  var msContext: Context? = null
  /**
   * Only the Activity constructor sets this; it is used there to build pipHandler.
   */
  private var msActivity: Activity? = null

  var msConfig: MediastreamPlayerConfig? = null

  /**
   * Starts as an empty config, but a constructor may replace it with null. CreateMediaItem reads
   * its songName and description as fallbacks for the notification metadata, and reloadPlayer
   * blanks both so a new item does not inherit them.
   */
  private var msMiniPlayerConfig: MediastreamMiniPlayerConfig? = MediastreamMiniPlayerConfig()
  /**
   * The MediaInfoConfig of the item last handed to preparePlayer. setup fills it for local sources
   * and checkAndPreparePlayer fills it for remote ones; currentUrl, createMediaItem and the SSAI
   * branch of preparePlayer read it.
   */
  private var internalMediaInfoConfig: MediaInfoConfig? = null


  /**
   * Outer container: it holds the progress bar and the zoom overlay, and it receives the player
   * view when fullscreen closes.
   */
  private var msContainer: FrameLayout? = null
  /**
   * Inner container that holds the inflated player layout; releasePlayer removes that layout from
   * here.
   */
  private var msPlayerContainer: FrameLayout? = null
  /**
   * Filled by addVideoUrl through setVideoUrls with one parsed Uri per given string.
   */
  private var mediaUris: Array<Uri?>? = null

  private var msAudioManager: AudioManager? = null
  /**
   * Rebuilt by every CreateMediaItem call so that it carries that item's request headers;
   * preparePlayer's first-time path also creates one with a fixed user agent.
   */
  internal var msDefaultHttpDataSourceFactory: DefaultHttpDataSource.Factory? = null
  /**
   * Built only in preparePlayer's first-time branch. getBandwidth catches the exception thrown
   * when it is read before then and returns 0.
   */
  lateinit var msBandWidthMeter: BandwidthMeter

  /**
   * Built only in preparePlayer's first-time branch; showSelectorDialog checks isInitialized
   * before using it.
   */
  private lateinit var msTrackSelector: DefaultTrackSelector
  private lateinit var msLoadControl: MediastreamPlayerLoadControl
  /**
   * Client-side IMA loader. getClientSideAdsLoader creates it lazily and then reuses it, and
   * releaseAdsLoader sets it back to null so the next request builds a new one.
   */
  private var msImaAdsLoader: ImaAdsLoader? = null
  /**
   * IMA loader for the preroll that plays before a DAI stream. It is created lazily in
   * getClientSideAdsLoaderForPreRollSSAI and bound to prerollPlayerForSsai.
   */
  private var preRollForSSAIImaAdsLoader: ImaAdsLoader? = null


  /**
   * Every dispatch in this class uses ?. on the entries, so null entries are skipped.
   * addPlayerCallback appends without checking for duplicates, so a callback added twice receives
   * each event twice.
   */
  val msCallbacks = ArrayList<MediastreamPlayerCallback?>()
  /**
   * Passed to Util.getDrmUuid to obtain the Widevine scheme UUID for DRM configurations.
   */
  private val DRM_SCHEME_EXTRA = "widevine"
  var TAG = MediastreamPlayer::class.java.name
  var TAGDEBUG ="MP-Debug"

  /**
   * Created only in preparePlayer's first-time branch; showDaiClickerView does nothing until it
   * exists.
   */
  private lateinit var msHandler: Handler


  /**
   * The view that shows msPlayer or the preroll player. The fullscreen code moves it between
   * containers, and releasePlayer nulls it only when the SDK inflated the layout itself.
   */
  var msplayerView: PlayerView? = null
  private var recconectConfig: MediastreamPlayerConfig? = null

  /**
   * Typed as Player rather than ExoPlayer so that setPlayer can install a MediaController in its
   * place.
   */
  var msPlayer: Player? = null
  /**
   * Second ExoPlayer that plays a client-side preroll before the DAI stream starts;
   * releasePrerollPlayerForSsai releases it and sets it to null.
   */
  var prerollPlayerForSsai: Player? = null
  var autoplay: Boolean = true
  /**
   * Set when the preroll reports STARTED. playSsaiStream then forces playWhenReady to true, so
   * content follows a played preroll even when autoplay is false.
   */
  var autoplaySSAIUsed: Boolean = false
  var castEnable: Boolean = false
  var playlistType: MediastreamPlayerConfig.AudioVideoFormat? = null

  private var msPlayOnAudioFocus: Boolean? = null
  /**
   * Built by getMediaInfo only when loadNextAutomatically is on and the response names a next
   * item. callSetupConfig resets it to null before each fetch; it drives the repeat mode and the
   * next button.
   */
  var nextEpisodeConfig: MediastreamPlayerConfig? = null
  /**
   * Mirror of nextEpisodeConfig for the previous item; when it is null, playPrev seeks to 0
   * instead.
   */
  var prevEpisodeConfig: MediastreamPlayerConfig? = null
  private var msDrmSessionManager: DefaultDrmSessionManager? = null
  private var msFullscreenDialog: Dialog? = null
  var formatType : String? = null
  var MDSTRMUID: String? = null
  var MDSTRMSID: String? = null
  var MDSTRMPID: String? = null

  /**
   * Stamped each time preparePlayer prepares and again by reloadPlayer.
   */
  var initPreparePlayerTimestamp: Date? = null
  var isOnFullscreen = false
  var isPlayingLocal: Boolean = false

  private var mediaInfo: ConfigMain? = null

  var collector: MediastreamPlayerCollector? = null

  /**
   * This field and the following state flags are public fields as well as having getter and setter
   * methods further down, so other classes can read and write them either way.
   */
  @JvmField var previousCurrentTime: Long = 0
  var playerCurrentTime: Long = 0

  @JvmField var bufferingInit: Long? = null
  @JvmField var isPlaying: Boolean = false
  @JvmField var isBuffering: Boolean = false
  var isFromSeek: Boolean = false
  var firstPlay: Boolean = true
  var dontSendPlayAtFirst: Boolean = true
  /**
   * One Timeline.Period instance, returned by getPeriod, so every caller shares the same object.
   */
  internal val period: Timeline.Period = Timeline.Period()
  /**
   * Created by startStreamCurrentTime and ended by stopStreamCurrentTime.
   */
  private var currentTimeTimer: MediastreamCustomTimer? = null

  @JvmField var mediaTitle: String = ""
  private var mediaSubTitle: String = ""
  /**
   * Holds the poster path as returned by the API. callOnConfigChange, CreateMediaItem and
   * addBackgroundImage prefix "https:" before using it.
   */
  internal var mediaPoster: String = ""
  /**
   * The playable URL with its query string, set by getMediaInfo. BuildMediaInfo dereferences it
   * with !!, so Cast loading needs a successful fetch first.
   */
  private var castUrl: String? = null
  /**
   * Together with heigthResolution, this feeds the resolution getter, which getStartQueryString
   * appends as res=.
   */
  var widthResolution: Int? = null
  var heigthResolution: Int? = null

  private var isCastCasting: Boolean = false


  private var loadingSpinner: RelativeLayout? = null
  var youboraOptions: Options? = null
  var youboraPlugin: Plugin? = null
  /**
   * Holds an error message until a callback exists. addPlayerCallback delivers it to every
   * callback and clears it; checkAndPreparePlayer delivers it at once only when needReload is set.
   */
  private var pendingError: String? = null
  /**
   * Works like pendingError, but for the JSON embed error object, which goes to onEmbedErrors.
   */
  private var pendigEmbedError: JSONObject? = null
  /**
   * True until the first prepare. The network error dialog's Retry uses it to choose between a
   * full setup and a plain prepare.
   */
  private var needsPrepare: Boolean = true
  /**
   * Used both as the retry ping period in seconds and as the starting retry budget for
   * current-song lookups.
   */
  private val RETRY_FRECUENCY = 2
  private var retryTimer: Timer? = null
  var retryInit: Boolean = false
  @JvmField var cookieStore: CookieStore? = null

  /**
   * Last song and artist seen in live ID3 metadata, compared by processMetadataAudio to detect a
   * change.
   */
  private var currentSongData: JSONObject? = null
  /**
   * Remaining lookups allowed when the song is unchanged. A failed or empty response decrements
   * it, and metadata without an artist resets it to 2.
   */
  private var currentSongGetDataRetry: Int = RETRY_FRECUENCY
  /**
   * Set while the track dialog is open, so repeated settings taps open only one.
   */
  private var isShowingTrackSelectionDialog = false

  /**
   * Only the FragmentManager constructor sets this; showSettingsMenu cannot open without it.
   */
  private var msFragmentManager: FragmentManager? = null


  /**
   * State returned when the server-side loader is released. createMediaSourceFactory passes it to
   * the next loader builder so ad state survives a rebuild.
   */
  private var serverSideAdsLoaderState: ImaServerSideAdInsertionMediaSource.AdsLoader.State? = null
  private var serverSideAdsLoader: ImaServerSideAdInsertionMediaSource.AdsLoader? = null


  private var exoNextButton: ImageButton? = null
  private var exoPreviousButton: ImageButton? = null


  /**
   * Guards openFullscreenDialog and closeFullscreenDialog against re-entry while the view is being
   * moved.
   */
  private var isTransitioningFullscreen = false

   /**
    * Null whenever the context is not an Activity, which makes PiP calls do nothing.
    */
   private var pipHandler: MediastreamPlayerPip? = null
  private var castContext: CastContext? = null
  private var msCastSession: CastSession? = null
  var movieMetadata: com.google.android.gms.cast.MediaMetadata? = null
  var castStateListener: CastStateListener? = null
  var sessionSessionManagerListener: SessionManagerListener<CastSession>? = null
  var msRemoteMediaClient: RemoteMediaClient? = null
  private var mediaRouteButton: MediaRouteButton? = null
  /**
   * Item built by CreateMediaItem; preparePlayer loads it and the mediaItem getter exposes it.
   */
  private var msMediaItem: MediaItem? = null

  /**
   * Host taken from the configured environment; it prefixes the media info URL built in
   * getMediaInfo.
   */
  var EMBED_HOST : String = ""
    private set
  /**
   * Base for the logo URL in setPlatformPlayerLogo; the DEV environment switches it to the dev
   * host.
   */
  private var STATIC_URL: String? = null
  /**
   * Period in milliseconds of the metadata polling timer; a value of 0 makes each tick return
   * early.
   */
  private var metadataUpdateAPITime: Long = 5000
  private var retrieveMetadataFromAPITimer: Timer? = null
  /**
   * The last song code sent through onMetadataUpdate; updateMetadataFromAPI resets it to "" so the
   * first result after a restart is always sent.
   */
  var lastFetchedSongCode: String? = null


  private var lastVolume: Float? = msPlayer?.volume
  private var backgroundImage: ImageView? = null
  /**
   * A non-empty value sends preparePlayer down the DAI path. callSetupConfig,
   * releaseServerSideAdsLoader and releasePlayer clear it.
   */
  private var googleDaiAssetKey: String?  = ""

  /**
   * Result of the latest getMediaInfo call, read by checkAndPreparePlayer and preparePlayer's DAI
   * branch. Reading it before the first assignment throws UninitializedPropertyAccessException.
   */
  private lateinit var mediaInfoConfig: MediaInfoConfig

  private var progressBarLayout: View? = null
  var isFirstTimeSeekCompleted: Boolean = false

  /**
   * Recomputed by shouldPauseOnScreenClick before each screen click; ad TAPPED handlers read it to
   * toggle play and pause.
   */
  private var shouldPauseOnClick: Boolean = false

  /**
   * Together with isProcessingAdEvent, this debounces ad pause and resume in handleAdEvent.
   */
  private var lastAdEventTime: Long = 0L
  private var isProcessingAdEvent: Boolean = false
  var isAdPlaying: Boolean = false

  var mediaMetadata: androidx.media3.common.MediaMetadata? = null


  /**
   * A 24-character id taken from an episode source URL; preparePlayer hands it to the collector.
   */
  private var msContentId: String? = null

  /**
   * When true, constructors skip callSetupConfig, and callSetupConfig itself records a "play"
   * analytics event after fetching.
   */
  var isFromSyncService: Boolean = false


  /**
   * Set only when the SDK inflates the player layout; releasePlayer removes it from
   * msPlayerContainer only in that case.
   */
  private var playerViewLayout: View? = null
  private var scaleGestureDetector: ScaleGestureDetector? = null

  /**
   * Main-thread scope used for the delayed controller hide.
   */
  val coroutineScope = CoroutineScope(Dispatchers.Main)

  /**
   * The pending delayed hide. It is cancelled on each restart and when the controller becomes
   * GONE.
   */
  var hideControllerJob: Job? = null

  private var showDaiClickerViewCallbak: Runnable? = null

  /**
   * Creates nothing: no context, config, view or player.
   */
  constructor() {

  }

  /**
   * Only stores the context and config; no view, cookie handler or player is created.
   */
  constructor(context: Context?, config: MediastreamPlayerConfig?) {
    msContext = context
    msConfig = config
  }

  /**
   * For the background services: the player drives the given PlayerView, which no container holds.
   * A music service builds the player only; its content is set later through updateMsConfig.
   */
  constructor(
    context: Context,
    config: MediastreamPlayerConfig,
    container: FrameLayout?,
    playerView: PlayerView,
    miniPlayerConfig: MediastreamMiniPlayerConfig?,
    isMusicService: Boolean
  ) {
    msContext = context
    msConfig = config
    msContainer = container
    msplayerView = playerView
    msMiniPlayerConfig = miniPlayerConfig
    isFromSyncService = isMusicService
    // The store backs a CookieManager installed as the process default, so every java.net
    // connection in the app shares these cookies. ACCEPT_ORIGINAL_SERVER accepts cookies only from
    // the host that set them.
    cookieStore = MediastreamPersistentCookieStore(context)
    CookieHandler.setDefault(CookieManager(cookieStore, CookiePolicy.ACCEPT_ORIGINAL_SERVER))
    // The progress bar must exist before callSetupConfig, which shows and hides it.
    addProgressBarToContainer()
    if (!isFromSyncService) {
      callSetupConfig()
    }
    // callSetupConfig only launches a coroutine, so when the constructor runs on the main thread,
    // the player is built before the coroutine's main-thread step can run.
    initExoplayer()
  }
  /**
   * Given to each polling coroutine in updateMetadataFromAPI; it discards any uncaught exception.
   */
  private val errorHandler = CoroutineExceptionHandler { _, _ ->
  }
  /**
   * A read-only view of the same list, not a copy, so later additions show through it.
   */
  val mediastreamCallbacks: List<MediastreamPlayerCallback?>
    get() = msCallbacks

  /**
   * Requires an Activity context and a non-null playerContainer and throws
   * IllegalArgumentException otherwise. It then builds the view, PiP handler, cookie handling,
   * progress bar, setup fetch, player and zoom gesture in that order.
   */
  @SuppressLint("ClickableViewAccessibility")
  constructor (
    context: Context,
    activity: Activity,
    playerContainer: FrameLayout?,
    config: MediastreamPlayerConfig,
    container: FrameLayout
  ) {
    if (context !is Activity) {
      throw IllegalArgumentException("MediastreamPlayer constructor - Context must be an instance of Activity")
    }
    if(playerContainer==null) {
      throw IllegalArgumentException("MediastreamPlayer constructor - playerContainer can't be null")
    }
    msContext = context
    msConfig = config
    msContainer = container
    msPlayerContainer = playerContainer

    // With a caller-supplied view, nothing is inflated and playerViewLayout stays null, so
    // releasePlayer leaves that view in place.
    if(config.customPlayerView != null) {
      msplayerView = config.customPlayerView

    } else {
      val layoutId = if (isFireOS(context)) {
        R.layout.player_view_layout_surface
      } else {
        R.layout.player_view_layout
      }
      // The layout is inflated with attachToRoot false and added explicitly, so playerViewLayout
      // keeps the root reference that releasePlayer later removes.
      playerViewLayout = LayoutInflater.from(context).inflate(layoutId, msPlayerContainer, false)
      msPlayerContainer?.addView(playerViewLayout)
      // The PlayerView is looked up inside the layout just added to the container.
      msplayerView = msPlayerContainer?.findViewById(R.id.playerView)
    }

    msActivity = activity;
    pipHandler = msActivity?.let { MediastreamPlayerPip(it) }

    cookieStore = MediastreamPersistentCookieStore(context)


    // Route all default HTTP cookie handling through the persistent store
    val cookieManager = CookieManager(cookieStore, CookiePolicy.ACCEPT_ORIGINAL_SERVER)
    CookieHandler.setDefault(cookieManager)

    addProgressBarToContainer()
    callSetupConfig()
    initExoplayer();

    // Runs last because it needs the player view and both containers to be in place.
    initZoomGesture()
  }

  /**
   * Returns the display size in pixels at call time, so it follows the current orientation. For
   * example, a 1080x2340 portrait screen caps video at 1080 wide and 2340 high when
   * isMaxResolutionBasedOnScreenSize is set.
   */
  private fun getMaxSupportedResolution(context: Context): Pair<Int, Int> {
    val displayMetrics = context.resources.displayMetrics
    val width = displayMetrics.widthPixels
    val height = displayMetrics.heightPixels
    return Pair(width, height)
  }

  /**
   * If an error arrived before any callback existed, the first registration delivers it to every
   * callback in the list, not just the new one, and then clears it.
   */
  fun addPlayerCallback(callback: MediastreamPlayerCallback?) {
    msCallbacks.add(callback)
    if(pendingError != null) {
      for (callback in msCallbacks) {
        callback?.onError(pendingError!!)
      }
      pendingError = null
    }
    if(pendigEmbedError != null) {
      for (callback in msCallbacks) {
        callback?.onEmbedErrors(pendigEmbedError!!)
      }
      pendigEmbedError = null
    }
  }
  /**
   * FlagStatus AUTO defers to the pip flag in the fetched media info, so PiP stays off before the
   * fetch or when that flag is absent.
   */
  @RequiresApi(Build.VERSION_CODES.O)
  fun startPiP() {
    val pipToUse = when (msConfig?.pip) {
      MediastreamPlayerConfig.FlagStatus.TRUE -> true
      MediastreamPlayerConfig.FlagStatus.FALSE -> false
      MediastreamPlayerConfig.FlagStatus.AUTO -> mediaInfo?.player?.pip
      else -> false
    }
    if (pipToUse == true) {
      pipHandler?.enterPictureInPictureMode()
    }
  }

  /**
   * Forwards to the PiP handler; this does nothing when the context was not an Activity.
   */
  fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean) {
    pipHandler?.onPictureInPictureModeChanged(isInPictureInPictureMode)
  }
    /**
     * Like the Activity constructor, but it accepts any context, builds the PiP handler only for
     * an Activity, and skips the setup fetch when isFromSyncService is true.
     */
    constructor(
        context: Context,
        config: MediastreamPlayerConfig,
        container: FrameLayout?,
        playerContainer: FrameLayout?,
        msMiniPlayerConfig: MediastreamMiniPlayerConfig?,
        isFromSyncService: Boolean = false
    ) {

        // requireNotNull throws IllegalArgumentException with this message when playerContainer is
        // null.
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
            var layout = if (isFireOS(context)) R.layout.player_view_layout_surface else R.layout.player_view_layout
            playerViewLayout = LayoutInflater.from(context).inflate(layout, playerContainer, false)
            playerContainer?.addView(playerViewLayout)
            msplayerView = msPlayerContainer?.findViewById<PlayerView>(R.id.playerView)
        }
        pipHandler = msContext?.let { if (it is Activity) MediastreamPlayerPip(it) else null }
        cookieStore = MediastreamPersistentCookieStore(context)
        val cookieManager = CookieManager(cookieStore, CookiePolicy.ACCEPT_ORIGINAL_SERVER)
        CookieHandler.setDefault(cookieManager)
        addProgressBarToContainer()

        if(!isFromSyncService) {
            callSetupConfig()
        }

        initExoplayer()
        initZoomGesture()
    }
    /**
     * The only constructor that records a FragmentManager, which showSettingsMenu requires.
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

    /**
     * Shows the progress bar, then on an IO coroutine fetches media info for a non-empty id,
     * resets the episode configs and DAI key, and picks hosts. It switches to the main thread for
     * the audio setup and completeSetupConfig, and finally hides the bar. With a null or empty id,
     * it only hides the bar.
     */
    private fun callSetupConfig(isFromSetup: Boolean = false) {

        /* Show the progress bar only when the controls are shown */
        msConfig?.showControls?.let { setProgressBarVisibility(it) }

        // Each call launches in a new scope, and nothing here cancels an earlier launch.
        CoroutineScope(Dispatchers.IO).launch {
            msConfig?.let {
                if (!it.id.isNullOrEmpty()) {
                    nextEpisodeConfig = null
                    prevEpisodeConfig = null
                    googleDaiAssetKey = ""

                    EMBED_HOST = it.environment.url
                    STATIC_URL = StaticUrl.PRODUCTION.toString()
                    if (it.environment === MediastreamPlayerConfig.Environment.DEV) {
                        STATIC_URL = StaticUrl.DEV.toString()
                    }
                    // Suspends until the fetch returns. As side effects it also sets mediaInfo,
                    // titles, the poster, IDs and episode configs.
                    mediaInfoConfig = getMediaInfo(it)
                    mediaInfoConfig.google_dai_assetKey?.let {
                        googleDaiAssetKey = mediaInfoConfig.google_dai_assetKey
                    }
                    withContext(Dispatchers.Main) {
                        // isDebug is read only to enter the let, so the block runs whenever
                        // msConfig is set; only the sync service branch inside it does any work.
                        msConfig?.isDebug?.let { _ ->
                            if (isFromSyncService) {

                                mediaTitle = mediaInfoConfig.title.toString()
                                mediaPoster = mediaInfo?.poster.toString()
                                callGoogleAnalytics("play")
                            }
                        }
                        msConfig?.let { setAudioManager(it) }
                        // setup (isFromSetup false) or checkAndPreparePlayer (true) builds the item and prepares.
                        completeSetupConfig(isFromSetup)
                    }
                }
            }
            // Runs on every path, including an empty id, so the bar never stays visible after the
            // fetch.
            withContext(Dispatchers.Main) {
                msConfig?.showControls?.let { setProgressBarVisibility(false) }
            }
        }

    }
    /**
     * Entry point for a new source. A local src plays straight away; otherwise it fetches media
     * info again or reuses it. With no network and no local src, it only shows a Retry dialog, and
     * only when controls are shown. Other exceptions are logged, but failures in the remote branch
     * are rethrown as java.lang.Error, which the outer catch(Exception) does not catch, so they
     * reach the caller.
     */
    @OptIn(UnstableApi::class)
    internal fun setup(config: MediastreamPlayerConfig, callConfigApi: Boolean) {
        try {
            if (config.isDebug) {
                Log.d(TAGDEBUG, "Debugging Mode: " + getVersion())
                Log.d(TAGDEBUG, "Config SourceID: " + config.id)
                Log.d(TAGDEBUG, "Config AccountID: " + config.accountID)
                Log.d(TAGDEBUG, "Config TYPE: " + config.type)
            }

            // removes message layout if previous was shown
            removeMessageLayout()
            removeBackgroundImageFromPlayerView()

            // Local sources skip the network check, so they can start offline.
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

                try {
                    msContext?.let {
                        if (config.castAvailable && !isDeviceTV(it)) {
                            addCastSupport()
                        }
                    }
                } catch (e: java.lang.Exception) {
                    Log.e("CASTERROR", "Error: ${e.message}")
                }

                // Cleared first so a failed build does not leave the previous URL reported as
                // playable.
                setFinalPlayableVideoUrl("")
                if (config.src != null) {
                    isPlayingLocal = true
                    for (callback in msCallbacks) {
                        callback?.onLocalSourceAdded()
                    }

                    // A local source still needs config.id: a null id throws here, and the outer
                    // catch logs it and stops.
                    internalMediaInfoConfig = MediaInfoConfig(
                        config.id!!,
                        config.type,
                        config.videoFormat
                    )
                    config.src?.let { addVideoUrl(it) }
                    // With a src set, CreateMediaItem returns a bare item built from that src and
                    // ignores the media info.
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
                    // The id is checked after the hosts are chosen but before any fetch.
                    if (config.id == null) {
                        throw IllegalArgumentException("MediastreamPlayer setup - Id cannot be null")
                    }
                    try {
                        // callConfigApi true refetches through callSetupConfig; false reuses the
                        // mediaInfoConfig already fetched.
                        if (callConfigApi) {
                            callSetupConfig(true)
                        } else {
                            checkAndPreparePlayer(config)
                        }
                    } catch (e: Exception) {
                        throw java.lang.Error(e)
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error while setup: ${e.message}")
        }
    }

    /**
     * Turns the fetched mediaInfoConfig into playback. It checks, in order, the ad block probe,
     * embed errors, an error message (which shows an overlay and stops), and a stored exception.
     * Only then does it pick one of three ways to prepare: DAI asset key, IMA source and video id
     * pair, or a plain URL.
     */
    internal fun checkAndPreparePlayer(config: MediastreamPlayerConfig) {
        if (mediaInfo?.player?.adblock_detector == true) {
            msContext?.let { context ->
                val isAdHostReachable = adBlockCheck(context, "admob.com")
                if (!isAdHostReachable) {
                    showAlertDialog(
                        context,
                        "ERROR",
                        "It seems you're using an ad blocker. Please disable it to continue using the app.",
                        "Retry",
                        "Close",
                        { dialogInterface ->
                            msConfig?.let { config1 ->
                                msPlayer?.stop()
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
                    return
                }
            }

        }
        // Embed errors are delivered at once only on reload; on a first load they wait for the
        // next addPlayerCallback.
        if (mediaInfoConfig?.embedErrors != null) {
            pendigEmbedError = mediaInfoConfig.embedErrors
            if (msConfig?.needReload == true) {
                msCallbacks.forEach {
                    it?.onEmbedErrors(pendigEmbedError)
                }
                pendigEmbedError = null
            }
        }
        // The overlay is inflated only when controls are shown; its text is filled only if the
        // layout is then found, and either way preparation stops.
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
            if (msplayerView?.findViewById<RelativeLayout>(R.id.message_layout) != null) {
                val layout = msplayerView?.findViewById<RelativeLayout>(R.id.message_layout)
                layout?.visibility = View.VISIBLE
                val errorTextView = msplayerView?.findViewById<TextView>(R.id.message_text_view)
                errorTextView?.text = mediaInfoConfig.errorMessage
            }
            return
        }
        // A stored fetch exception is thrown here; from setup it arrives wrapped in
        // java.lang.Error.
        if (mediaInfoConfig?.error != null) {
            throw mediaInfoConfig?.error!!
        }
        // DAI path: the plain URL becomes the item, and preparePlayer later swaps in the DAI
        // stream when the key is non-empty.
        if (mediaInfoConfig?.google_dai_assetKey != null) {
            googleDaiAssetKey = mediaInfoConfig.google_dai_assetKey
            if (mediaInfoConfig.url != null) {
                addVideoUrl(mediaInfoConfig.url!!)
            }
            if (mediaInfoConfig.url != null) {
                msMediaItem = CreateMediaItem(config, mediaInfoConfig)
            }
            setAudioManager(config)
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

    /**
     * Music content with media usage. Because the builder passes handleAudioFocus as true, the
     * player requests and releases audio focus itself.
     */
    private fun provideAudioAttributes(): AudioAttributes {
        return AudioAttributes.Builder()
            .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
            .setUsage(C.USAGE_MEDIA)
            .build()
    }

    @UnstableApi
    private fun initExoplayer() {
        val context = msContext ?: return
        val trackSelector = DefaultTrackSelector(context)
        val (maxWidth, maxHeight) = getMaxSupportedResolution(context)
        val trackSelectorParams = trackSelector.buildUponParameters()
        if (msConfig?.isMaxResolutionBasedOnScreenSize == true) {
            trackSelectorParams.setMaxVideoSize(maxWidth, maxHeight)
        }
        if (msConfig?.isForceHighestSupportedBitrateEnabled == true) {
            trackSelectorParams.setForceHighestSupportedBitrate(true)
        }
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

    // Sets up a new player or reloads the current item, then applies volume, UI customization and metadata.
    @OptIn(UnstableApi::class)
    private fun preparePlayer(config: MediastreamPlayerConfig) {
        // Fires 3000 ms later on every call, whether or not preparation succeeds.
        Handler(Looper.getMainLooper()).postDelayed({
            for (callback in msCallbacks) {
                callback?.playerViewReady(msplayerView)
            }
        }, 3000)

        try {
            customizeUi()

            // Reload path: the same player gets the new item at position 0 and then seeks to
            // startAt, which is given in seconds; startAt 90 becomes seekTo(90000).
            if (config.needReload) {
                msMediaItem?.let { mediaItem ->
                    msPlayer?.setMediaItem(mediaItem, 0)
                }

                if (config.startAt > 0) {
                    msPlayer?.seekTo((config.startAt * 1000).toLong())
                }
                // REPEAT_MODE_ALL is set only when automatic loading is on and a next item exists;
                // both paths of this method repeat the same rule.
                val loadNextAutomatically = msConfig?.loadNextAutomatically ?: false
                val hasNextEpisode = nextEpisodeConfig != null
                if (loadNextAutomatically && hasNextEpisode) {
                    msPlayer?.repeatMode = Player.REPEAT_MODE_ALL
                } else {
                    msPlayer?.repeatMode = Player.REPEAT_MODE_OFF
                }

                updateNextPreviousButtonStatus()
                needsPrepare = false
                // autoplay is forced to true, so a reloaded item always starts playing whatever
                // config.autoplay says.
                autoplay = true
                // The server-side loader must be bound to the player before prepare, because the
                // loader is rebuilt after reloadPlayer releases it.
                configurePlayerWithServerSideAdsLoader()
                msPlayer?.playWhenReady = autoplay
                msPlayer?.prepare()
                initPreparePlayerTimestamp = Date()

                collector?.setNewConfig(config, msContentId)
            } else {
                // First-time path: it builds the handler, bandwidth meter, HTTP factory, track
                // selector and load control, then wires the collector, listeners and controller.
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

                // The collector is created once and afterwards only receives the new config and
                // content id.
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

                // Adds the PlayerListener and the controller visibility listener; this happens on
                // every first-time call.
                playerListener(config)

                msplayerView?.player = msPlayer

                configurePlayerWithServerSideAdsLoader()

                msplayerView?.useController = config.showControls

                if (config.showControls) {
                    // The controller starts hidden with auto-show off; 2000 ms later, auto-show
                    // returns with a 5000 ms hide timeout.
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

                // With controls off, the buffering spinner is tinted transparent rather than
                // removed, so it is present but invisible.
                val loading: ProgressBar? = msplayerView?.findViewById(androidx.media3.ui.R.id.exo_buffering)

                if (msConfig?.showControls == true) {
                    loading?.indeterminateDrawable?.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)
                } else {
                    loading?.indeterminateDrawable?.setColorFilter(Color.TRANSPARENT, PorterDuff.Mode.SRC_IN)
                }

                initPreparePlayerTimestamp = Date()

                // When both IMA ids are set, a server-side HLS URI is built from them.
                // createMediaItem may place an ad-carrying item before it, and the player loops
                // the list.
                if (internalMediaInfoConfig?.video_id.isNullOrEmpty() == false && internalMediaInfoConfig?.source_id.isNullOrEmpty() == false) {
                    val ssaiLiveUri = ImaServerSideAdInsertionUriBuilder()
                        .setContentSourceId(internalMediaInfoConfig?.source_id)
                        .setVideoId(internalMediaInfoConfig?.video_id)
                        .setFormat(C.CONTENT_TYPE_HLS)
                        .build()

                    val mediaItem = createMediaItem(ssaiLiveUri)

                    msPlayer?.repeatMode = Player.REPEAT_MODE_ALL
                    msPlayer?.setMediaItems(mediaItem)

                } else {
                    if (config.isDebug) Log.d(TAG, "googleDaiAssetKey: ${googleDaiAssetKey}")

                    // With no DAI key, the item built earlier is loaded as it is.
                    if (googleDaiAssetKey.isNullOrEmpty()) {
                        msMediaItem?.let { mediaItem ->
                            msPlayer?.setMediaItem(mediaItem, 0)
                        }

                    } else {
                        // With DAI and any DVR setting, the plain item plays without DAI. This
                        // early return also skips the volume, logo, background, fullscreen dialog
                        // and customizer steps below.
                        val isDvrConfigured = config.dvr || config.windowDvr > 0 || config.dvrStart != null || config.dvrEnd != null
                        if (isDvrConfigured) {
                            msMediaItem?.let { mediaItem ->
                                msPlayer?.setMediaItem(mediaItem, 0)
                            }
                            needsPrepare = false
                            msPlayer?.prepare()
                            msPlayer?.playWhenReady = autoplay
                            return
                        }

                        // Ads come from the config adURL or, failing that, from the media info
                        // adUrl; an empty string counts as no ad.
                        val hasAds = (config.adURL != null && config.adURL?.isEmpty() == false) ||
                                (mediaInfoConfig.adUrl != null && mediaInfoConfig.adUrl?.isEmpty() == false)

                        if (config.isDebug) {
                            Log.d(TAGDEBUG, "CurrentItem: ${Uri.parse(mediaInfoConfig.url)}")
                            Log.d(TAGDEBUG, "hasAds: ${hasAds}")
                        }

                        var adUrl = "";


                        // The config URL wins over the media info one, and the config's ad query
                        // string is appended to whichever is used.
                        if(hasAds){
                            adUrl = config.adURL ?: mediaInfoConfig.adUrl!!
                            adUrl += config.getAdQueryString()
                        }

                        // With ads, the preroll player plays the client-side ad first and its
                        // error handler switches to the DAI stream; without ads, the DAI stream is
                        // set at once.
                        if (hasAds) {
                            initPrerollPlayer(adUrl)
                        } else {
                            playSsaiStream()
                        }
                    }
                }

                // msPlayer is prepared in every branch that reaches here, even while the preroll
                // player is the one showing.
                needsPrepare = false
                msPlayer?.prepare()
                msPlayer?.playWhenReady = autoplay
            }

            // A config volume of -1 means use the fetched value. Both are percentages clamped to
            // 0..100 and divided by 100: a fetched 80 gives 0.8, and a config of 150 gives 1.0.
            // With no value at all, volume falls back to 1.
            val volume = if (msConfig?.volume == -1f) mediaInfo?.player?.volume?.toFloat()?.coerceIn(0f, 100f)?.div(100f) else msConfig?.volume?.coerceIn(0f,100f)?.div(100f)

            msPlayer?.volume = volume ?: 1f

            setPlatformPlayerLogo()
            addBackgroundImage()

            // A new fullscreen dialog object is created on every prepare.
            setFullscreenDialog()

            // VOD and episodes get the on-demand controls with the prev and next state; live
            // content uses the DVR layout when dvr is on and a window or start is set, and the
            // live layout otherwise.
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

            // Polling runs only for live non-DVR audio with the metadata flag set.
            if (config.type == VideoTypes.LIVE && !config.dvr && config.tryToGetMetadataFromLiveWhenAudio && config.playerType == PlayerType.AUDIO) {
                updateMetadataFromAPI()
            }

        } catch (e: Exception) {
            Log.e(TAG, "Error: ${e.message}")
        }
    }

    /**
     * Builds a separate ExoPlayer whose ads loader is the preroll IMA loader. The item has an
     * empty content URI and carries only the ad tag, with the tag itself as ads id, so it plays
     * just the ad. The view is switched to this player until playSsaiStream takes it back.
     */
    private fun initPrerollPlayer(adUrl: String) {
        msContext?.let {
            prerollPlayerForSsai = ExoPlayer.Builder(it)
            .setMediaSourceFactory(createMediaSourceFactoryForPreRollSSAI()).build()
            prerollPlayerForSsai?.addListener(PrerollPlayerListener(this))


        var tempUrl = if (msConfig?.src != null) msConfig?.src else mediaInfoConfig.url

        val mediaItem: MediaItem =
            MediaItem.Builder().setUri("")
                .setAdsConfiguration(
                    MediaItem.AdsConfiguration.Builder(
                        Uri.parse(
                            adUrl
                        )
                    )
                        .setAdsId(adUrl)
                        .build()
                ).build()
        msplayerView?.player = prerollPlayerForSsai
        msplayerView?.setKeepContentOnPlayerReset(false)

        prerollPlayerForSsai?.setMediaItem(mediaItem)
        prerollPlayerForSsai?.playWhenReady = autoplay
        prerollPlayerForSsai?.prepare()

        }

    }


    /**
     * Needs both msContext and msplayerView to be non-null; Media3 calls the loader lambda when
     * the item's ads configuration is first resolved.
     */
    private fun createMediaSourceFactoryForPreRollSSAI(): MediaSource.Factory {
        return DefaultMediaSourceFactory(msContext!!)
            .setDataSourceFactory(DefaultDataSource.Factory(msContext!!))
            .setLocalAdInsertionComponents(
                { getClientSideAdsLoaderForPreRollSSAI() },
                msplayerView!!
            )
    }
    @OptIn(UnstableApi::class)
private fun getClientSideAdsLoaderForPreRollSSAI(): AdsLoader? {
    val adEventErrorListener = AdErrorEvent.AdErrorListener { it ->
            handleAdVolume(false)
            //on pre roll ssai error resume content
            msCallbacks.forEach({c -> c?.onAdErrorEvent(it.error)})
            releasePrerollPlayerForSsai()
            playSsaiStream()

    }

    val adEventListener = AdEvent.AdEventListener { it ->
            if (it.type != AdEventType.PAUSED && it.type != AdEventType.RESUMED) {
                msCallbacks.forEach { m -> m?.onAdEvents(it.type) }
            }
            when (it.type) {
                AdEventType.PAUSED -> {
                    handleAdEvent(AdEventType.PAUSED)
                }
                AdEventType.RESUMED -> {
                    handleAdEvent(AdEventType.RESUMED)
                }
                AdEventType.STARTED -> {
                    this.autoplaySSAIUsed = true
                }
                AdEventType.CONTENT_PAUSE_REQUESTED -> {
                    handleAdVolume(true)
                }
                AdEventType.CONTENT_RESUME_REQUESTED -> {
                    handleAdVolume(false)
                }
                AdEventType.ICON_TAPPED -> {
                    if (msPlayer != null && msPlayer!!.isPlayingAd) {
                        msplayerView?.useController = false
                        msPlayer?.pause()
                    }
                }
                AdEventType.ICON_FALLBACK_IMAGE_CLOSED -> {
                    if (msPlayer?.isPlayingAd == true) {
                        msplayerView?.useController = true
                        msPlayer?.play()
                    }
                }
                AdEventType.TAPPED -> {
                    if (shouldPauseOnClick) {
                        if (prerollPlayerForSsai?.isPlaying == true && prerollPlayerForSsai?.isPlayingAd == true) {
                            prerollPlayerForSsai?.pause()
                        } else {
                            prerollPlayerForSsai?.play()
                        }
                    }
                }
                else -> {
                }
            }
            if (it.type == AdEventType.PAUSED) {
                Log.d(TAG, "AdEventListener: SSAI: ad paused")
            }
    }
    // The loader is built once and reused; only setPlayer runs on each call, so it follows the
    // current preroll player.
    if (preRollForSSAIImaAdsLoader == null) {
        val builder = ImaAdsLoader.Builder(msContext!!)
            .setAdEventListener(adEventListener)
            .setAdErrorListener(adEventErrorListener)
        // A timeout of 0 or less keeps the IMA default.
        msConfig?.adPreloadTimeoutMs?.takeIf { it > 0 }?.let {
            builder.setAdPreloadTimeoutMs(
                it
            )
        }
        preRollForSSAIImaAdsLoader = builder.build()

    }
    preRollForSSAIImaAdsLoader?.setPlayer(prerollPlayerForSsai)
    return preRollForSSAIImaAdsLoader
}

    /**
     * Releases the preroll player and its loader and drops the player reference.
     */
    fun releasePrerollPlayerForSsai(){
        prerollPlayerForSsai?.release()
        preRollForSSAIImaAdsLoader?.release()
        prerollPlayerForSsai = null
    }

    /**
     * Detaches the view, turns each ad tag parameter enum into its key string, and builds an HLS
     * DAI URI from the asset key. It then hands the view back to msPlayer and sets the item. It
     * does not call prepare itself; preparation comes from msPlayer.prepare in preparePlayer.
     */
    fun playSsaiStream(){
        Log.d(TAGDEBUG, "EventAD: switching to SSAI stream")
        msplayerView?.player = null
        msplayerView?.videoSurfaceView?.visibility = View.GONE
        var adTagParameters: MutableMap<String, String>? = null
        if(msConfig?.adTagParameters?.isNotEmpty() == true) {
            adTagParameters = mutableMapOf<String, String>()
            msConfig?.adTagParameters?.forEach {
                adTagParameters.put(it.key.key, it.value)
            }
        }
        // The asset key is read at call time, so a key cleared by releaseServerSideAdsLoader
        // yields a request without one.
        val ssaiImaStreamRequest =
            ImaServerSideAdInsertionUriBuilder().setAssetKey(this.googleDaiAssetKey)

        if(!adTagParameters.isNullOrEmpty())
        ssaiImaStreamRequest.setAdTagParameters(adTagParameters)
        val ssaiUri = ssaiImaStreamRequest.setFormat(
            C.CONTENT_TYPE_HLS
        ).build()

        val ssaiMediaItem = MediaItem.fromUri(ssaiUri)
        msplayerView?.player = msPlayer
        if(autoplaySSAIUsed)   msPlayer?.playWhenReady = true
        else          msPlayer?.playWhenReady = autoplay
        msPlayer?.setMediaItem(ssaiMediaItem)

    }


    /**
     * Draws the platform logo in one of four corners over the player view, unless its position is
     * the control bar. Each call inflates and adds another overlay.
     */
    private fun setPlatformPlayerLogo() {
        try {
            val platformPlayer = mediaInfo?.player
            val platformPlayerLogo = platformPlayer?.logo

            if (msplayerView != null && platformPlayerLogo != null && platformPlayerLogo.enabled == true && platformPlayerLogo.getPositionEnum() != LogoPosition.CONTROL_BAR) {
                val logoView: View
                val logoTopLeft: ImageView
                val logoTopRight: ImageView
                val logoBottomLeft: ImageView
                val logoBottomRight: ImageView

                val context: Context? = playerContext

                val layoutInflater = context?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

                logoView = layoutInflater.inflate(R.layout.logo_layout, null)

                logoTopLeft = logoView.findViewById(R.id.logo_top_left)
                logoTopRight = logoView.findViewById(R.id.logo_top_right)
                logoBottomRight = logoView.findViewById(R.id.logo_bottom_right)
                logoBottomLeft = logoView.findViewById(R.id.logo_bottom_left)


                var logo: ImageView? = null

                // declaring a string variable for url
                var url = ""
                // With playerId "p1", this gives STATIC_URL + "/player/logo/p1.png", or ".svg"
                // when the logo is marked as SVG.
                url = "$STATIC_URL/player/logo/" + msConfig?.playerId + ".png"

                if (platformPlayerLogo.isSVG) {
                    url = "$STATIC_URL/player/logo/" + msConfig?.playerId + ".svg"
                }

                Log.d(TAG, "setPlatformPlayerLogo: $url")

                logoTopLeft.visibility = View.GONE
                logoTopRight.visibility = View.GONE
                logoBottomRight.visibility = View.GONE
                logoBottomLeft.visibility = View.GONE


                if (platformPlayerLogo.getPositionEnum() == LogoPosition.TOP_LEFT) {
                    logoTopLeft.visibility = View.VISIBLE
                    logo = logoTopLeft
                } else if (platformPlayerLogo.getPositionEnum() == LogoPosition.TOP_RIGHT) {
                    logoTopRight.visibility = View.VISIBLE
                    logo = logoTopRight
                } else if (platformPlayerLogo.getPositionEnum() == LogoPosition.BOTTOM_RIGHT) {
                    logoBottomRight.visibility = View.VISIBLE
                    logo = logoBottomRight
                } else if (platformPlayerLogo.getPositionEnum() == LogoPosition.BOTTOM_LEFT) {
                    logoBottomLeft.visibility = View.VISIBLE
                    logo = logoBottomLeft
                }

                // When the position matches none of the four corners, logo stays null and nothing
                // is loaded.
                logo?.let {
                    Glide.with(msContext!!).load(url).into(
                        it
                    )


                }


                // The click opens the logo's URL through an ACTION_VIEW intent only when that URL
                // is non-empty.
                if (platformPlayerLogo.url != null && !platformPlayerLogo.url!!.isEmpty()) {
                    logo?.setOnClickListener { vl ->
                     setPlatformPlayerLogoClick(platformPlayerLogo,this,vl)
                    }
                }
                msplayerView?.addView(logoView)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    // endregion Private Variables

    // endregion Variables

    // region Private Methods

    private fun customizeUi() {


        // ON and OFF force the subtitle button; MEDIA_INFO defers to the fetched flag; any other
        // value hides it.
        val shouldShowSubtitles = when (msConfig?.showSubtitles) {
            MediastreamPlayerConfig.FlagStatus.ON -> true
            MediastreamPlayerConfig.FlagStatus.OFF -> false
            MediastreamPlayerConfig.FlagStatus.MEDIA_INFO -> mediaInfo?.player?.subtitles ?: false
            else -> false
        }
        msplayerView?.setShowSubtitleButton(shouldShowSubtitles)
        // The controller stays available during ads.
        msplayerView?.setControllerHideDuringAds(false)

        // Computed once now and again on every click, so a changed config takes effect without
        // rebuilding the listener.
        shouldPauseOnScreenClick()

        msplayerView?.setOnClickListener {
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
        // Time bar colors are applied only when the fetch gave no base color and the config color
        // is still white.
        if (mediaInfo?.player?.base_color == null && msConfig?.baseColor == Color.WHITE) {
            MediastreamPlayerCustomizer.setupTimeBarColors(defaultTimeBar, mediaInfo?.player?.base_color, msConfig?.baseColor ?: Color.WHITE)
        }

        val exoFullScreen = msplayerView?.findViewById<View>(androidx.media3.ui.R.id.exo_fullscreen)
        exoFullScreen?.visibility = if (msConfig?.showFullScreenButton == true) View.VISIBLE else View.GONE

    }

    /**
     * ON and OFF decide directly, MEDIA_INFO defers to the fetched flag, and anything else means
     * no pause on click.
     */
    private fun shouldPauseOnScreenClick() {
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
            val preRollMediaItem = MediaItem.Builder().setUri(Uri.EMPTY).setAdsConfiguration(
                MediaItem.AdsConfiguration.Builder(Uri.parse(adURL)).build()
            ).build()
            listOf(preRollMediaItem,mediaItem.build())
        } else {
            listOf(mediaItem.build())
        }
    }

    @OptIn(UnstableApi::class)
    private fun createMediaSourceFactory(): MediaSource.Factory {
        val drmSessionManagerProvider = DefaultDrmSessionManagerProvider()
        drmSessionManagerProvider.setDrmHttpDataSourceFactory(
            DemoUtil.getHttpDataSourceFactory(
                msContext
            )
        )

        @OptIn(UnstableApi::class)
        val serverSideAdLoaderBuilder = if(msplayerView != null) {
            // The volume is restored on any server-side ad error, so a muted ad does not leave
            // content silent.
            val adEventErrorListener = AdErrorListener { adErrorEvent ->
                handleAdVolume(false)
                Log.d(TAG, "AdEvent.AdErrorListener: ${adErrorEvent.error.message}")
                for (listener in msCallbacks) listener?.onAdErrorEvent(adErrorEvent.error)
            }

            val adEventListener = AdEventListener {
                // PAUSED and RESUMED are left to handleAdEvent, which notifies after its debounce;
                // every other type reaches the callbacks at once.
                if (it.type != AdEventType.PAUSED && it.type != AdEventType.RESUMED) {
                    for (listener in msCallbacks) listener?.onAdEvents(it.type)
                }
                when (it.type) {
                    AdEventType.TAPPED -> if (shouldPauseOnClick) {
                        if (msPlayer?.isPlaying == true && msPlayer?.isPlayingAd == true) {
                            msPlayer?.pause()
                        } else {
                            msPlayer?.play()
                        }
                    }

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

                    AdEventType.CONTENT_RESUME_REQUESTED -> handleAdVolume(false)
                    AdEventType.CONTENT_PAUSE_REQUESTED -> handleAdVolume(true)

                    else -> {}
                }
            }

            // The PPID comes from googleImaPpid when set, otherwise from MDSTRMUID.
            var ppid = pPID
            Log.e(TAG, "ppidTest: $ppid")
            val imaSdkSettings = ImaSdkFactory.getInstance().createImaSdkSettings()
            imaSdkSettings.ppid = ppid.toString()
            ImaServerSideAdInsertionMediaSource.AdsLoader.Builder(msContext!!, msplayerView!!)
                .setAdEventListener(adEventListener)
                .setAdErrorListener(adEventErrorListener)
                .setImaSdkSettings(imaSdkSettings)
        } else {
            null
        }

        // A state saved by an earlier release lets the new loader resume ad playback state.
        if (serverSideAdsLoaderState != null && serverSideAdLoaderBuilder != null) {
            serverSideAdLoaderBuilder.setAdsLoaderState(serverSideAdsLoaderState!!)
        }
        serverSideAdsLoader = serverSideAdLoaderBuilder?.build()
        val imaServerSideAdInsertionMediaSourceFactory =
            ImaServerSideAdInsertionMediaSource.Factory(
                serverSideAdsLoader!!,
                CustomMediaSourceFactory(msContext!!)
            )
        // The adTagUri argument is ignored; every client-side ad tag uses the one shared loader.
        return DefaultMediaSourceFactory(msContext!!)
            .setDataSourceFactory(DefaultDataSource.Factory(msContext!!))
            .setDrmSessionManagerProvider(drmSessionManagerProvider)
            // Set up the factory for media sources, passing the ads loader and ad view providers.
            .setLocalAdInsertionComponents({ adTagUri -> getClientSideAdsLoader() }, msplayerView!!)
            .setServerSideAdInsertionMediaSourceFactory(imaServerSideAdInsertionMediaSourceFactory)
    }

  /**
   * Base hosts for cropped now-playing images, chosen by environment in processMetadataAudio.
   */
  enum class NowPlayingCropUrl(val url: String) {
    DEV("https://devimages-meta-platform.cdn.mdstrm.com"),
    PRODUCTION("https://images-meta-platform.cdn.mdstrm.com");
    /**
     * Returning the URL lets the value be used directly in string templates.
     */
    override fun toString() = url
  }

  /**
   * Replace the ad tag parameters
   *
   * @param serverSideAdsLoader The server-side ads loader.
   * @param adTagParams The ad tag parameters to replace.
   */
  private fun replaceAdTagParameters(
    serverSideAdsLoader: ImaServerSideAdInsertionMediaSource.AdsLoader,
    adTagParams: Map<AdTagParameter, String>
  ) {
    val adTagMap = mutableMapOf<String, String>()
    adTagParams.forEach { (param, value) ->
      adTagMap[param.key] = value
    }

    Log.d(TAG, "Replacing Ad Tag Parameters: $adTagMap")
    serverSideAdsLoader.replaceAdTagParameters(adTagMap)

  }

  @OptIn(UnstableApi::class)
  private fun getClientSideAdsLoader(): AdsLoader? {
    val adEventErrorListener =
      AdErrorEvent.AdErrorListener { adErrorEvent ->
        handleAdVolume(false)
        msCallbacks.forEach { callback ->
          callback?.onAdErrorEvent(adErrorEvent.error)
        }
      }

    val adEventListener = AdEvent.AdEventListener { adEvent ->
      Log.d(TAG, "AdEvent.AdEventListener from clientsideadloader: " + adEvent.type)
      when (adEvent.type) {
        AdEvent.AdEventType.PAUSED,AdEvent.AdEventType.RESUMED  -> {

        }
        else -> {
          for (callback in msCallbacks) {
            callback?.onAdEvents(adEvent.type)
          }
        }
      }

      when (adEvent.type) {
        AdEvent.AdEventType.CLICKED -> {
          if (msContext?.let { isDeviceTV(it) } == true && shouldPauseOnClick) {
            msPlayer?.let { player ->
              if (player.isPlaying && player.isPlayingAd) {
                player.pause()
              } else {
                player.play()
              }
            }
          }
          // On mobile, let the ad click handler work normally
        }
        AdEvent.AdEventType.TAPPED -> {
          if (shouldPauseOnClick) {
            msPlayer?.let { player ->
            if (player.isPlaying && player.isPlayingAd) {
              player.pause()
            } else {
              player.play()
            }
          }
          }
        }
        AdEvent.AdEventType.ICON_TAPPED -> {
          if (msPlayer?.isPlayingAd == true) {
            // Pause the ad and player
            msplayerView?.useController = false
            msPlayer?.pause()
          }
        }
        AdEvent.AdEventType.ICON_FALLBACK_IMAGE_CLOSED -> {
          if (msPlayer?.isPlayingAd == true) {
            // Resume the ad and player
            msplayerView?.useController = true
            msPlayer?.play()
          }
        }
        AdEvent.AdEventType.PAUSED -> {
          // Pause GAM / IMA

          handleAdEvent(adEvent!!.type)

        }
        AdEvent.AdEventType.STARTED -> {
          val showAdControls = mediaInfo?.player?.ad_controls ?: false
          if (showAdControls) {
            msplayerView?.showController()
          } else {
            msplayerView?.hideController()
          }

        }
        AdEvent.AdEventType.RESUMED -> {
          // Resume GAM / IMA

          handleAdEvent(adEvent!!.type)
        }
        AdEvent.AdEventType.CONTENT_RESUME_REQUESTED -> {
          // All ads have finished; resume content
          handleAdVolume(false)
          msplayerView?.hideController()

        }
        AdEvent.AdEventType.CONTENT_PAUSE_REQUESTED -> {
          // Ad is starting
          handleAdVolume(true)

        }
        else -> {
          // Do nothing
        }
      }
    }
    val ppid = pPID
    val settings = ImaSdkFactory.getInstance().createImaSdkSettings().apply {
      // Set the publisher provided ID
      setPpid(ppid)
    }
    // The PPID and timeout apply only when the loader is first built; later calls reuse it
    // unchanged.
    if (msImaAdsLoader == null) {
      val imaAdsLoaderBuilder = ImaAdsLoader.Builder(msContext!!)
        .setImaSdkSettings(settings)
        .setAdEventListener(adEventListener)
        .setAdErrorListener(adEventErrorListener)

      msConfig?.let { config ->
        config.adPreloadTimeoutMs?.let { timeout ->
          if (timeout > 0) {
            imaAdsLoaderBuilder.setAdPreloadTimeoutMs(timeout)

          }
        }
      }
      msImaAdsLoader =
        imaAdsLoaderBuilder.build()
    }
    // Set the player on the ads loader
    msImaAdsLoader?.setPlayer(msPlayer)
    return msImaAdsLoader
  }

  //For server side
  /**
   * Configure the player with the server-side ads loader
   */
  @OptIn(UnstableApi::class)
  private fun configurePlayerWithServerSideAdsLoader() {
    // Does nothing if either the player or the server-side loader is missing.
    msPlayer?.let { player ->
      serverSideAdsLoader?.setPlayer(player)

    }
  }

  /**
   * Process metadata audio
   *
   * @param metadata The metadata to process.
   */
  @OptIn(UnstableApi::class)
  internal fun processMetadataAudio(metadata: List<TextInformationFrame>) {
    // Acts only for live audio with the metadata flag set. TPE1 and TIT2 are the ID3 frame ids for
    // artist and title.
    if (msConfig?.tryToGetMetadataFromLiveWhenAudio == true && msConfig?.type == MediastreamPlayerConfig.VideoTypes.LIVE && msConfig?.playerType == MediastreamPlayerConfig.PlayerType.AUDIO) {

      val metadataArtist: String? = metadata.firstOrNull { it.id == "TPE1" }?.value
      val metadataSong: String? = metadata.firstOrNull { it.id == "TIT2" }?.value


      if (metadataArtist != null && metadataSong != null) {
        val currentSongData = this.currentSongData ?: JSONObject()
        val oldSong = currentSongData.optString("song")
        val oldArtist = currentSongData.optString("artist")

        // A lookup runs when the song or artist differs from the stored values, or while the retry
        // budget is above zero.
        if (metadataSong != oldSong || metadataArtist != oldArtist || currentSongGetDataRetry > 0) {
          currentSongData.put("song", metadataSong)
          currentSongData.put("artist", metadataArtist)

          val jsonURL = if (msConfig?.environment == MediastreamPlayerConfig.Environment.DEV) {
            StaticUrl.DEV.toString()
          } else {
            StaticUrl.PRODUCTION.toString()
          }
          val retrieveSongAPI = "${jsonURL}/events/currentSong/${msConfig?.id}.json"
          //Retrieve current song data

          val currentSongResponse =
            runBlocking { retrieveCurrentSongAPI(retrieveSongAPI) }

          if (currentSongResponse.first) {
            if (currentSongResponse.second != null) {
              val currentSongJSON = if (currentSongResponse.second != null) {
                // ResponseBody.string() reads the body, which can be consumed only once.
                JSONObject(currentSongResponse.second!!.string())
              } else {
                null
              }
              val dataToSend = JSONObject()

              // API codes win over the raw ID3 text; a missing field falls back to the metadata
              // value.
              dataToSend.put("artist", if (currentSongJSON != null && currentSongJSON.has("artist_code")) {
                currentSongJSON.getString("artist_code")
              } else {
                 metadataArtist
              })
              dataToSend.put("song", if (currentSongJSON != null && currentSongJSON.has("song_code")) {
                currentSongJSON.getString("song_code")
              } else {
                metadataSong
              })

              // The image path is joined to the environment crop host; a malformed result is
              // logged and no poster is added.
              if(currentSongJSON != null && currentSongJSON.has("image_src")) {
                // transform image url into a crop url
                val baseUrl = if (msConfig?.environment == MediastreamPlayerConfig.Environment.DEV) {
                  NowPlayingCropUrl.DEV.toString()
                } else {
                  NowPlayingCropUrl.PRODUCTION.toString()
                }
                try {
                  val imageUrl = URL("$baseUrl/${currentSongJSON.getString("image_src")}")
                  dataToSend.put("poster", imageUrl)
                } catch (e: MalformedURLException) {
                  e.printStackTrace()
                }
              } else {
                dataToSend.put("poster", msConfig?.notificationImageUrl)
              }
              msCallbacks.forEach { callback ->
                callback?.onLiveAudioCurrentSongChanged(dataToSend)
              }
            } else {
              // A successful call with no body still uses up one retry.
              currentSongGetDataRetry--
            }
          } else {
            currentSongGetDataRetry--
          }
        }
      } else if (metadataSong != null) {
        // A title without an artist resets the budget to 2 and reports the configured notification
        // fields instead of looking anything up.
        currentSongGetDataRetry = 2
        val dataToSend = JSONObject()
        dataToSend
          .put("song", if (mediaTitle != null) mediaTitle else msConfig?.notificationSongName)
        dataToSend.put("poster", msConfig?.notificationImageUrl ?: "")
        dataToSend.put("artist", msConfig?.notificationDescription ?: "")
        msCallbacks.forEach { callback ->
          callback?.onLiveAudioCurrentSongChanged(dataToSend)
        }
      } else {
        // With neither frame present, callbacks receive an empty JSON object.
        currentSongGetDataRetry = 2
        msCallbacks.forEach { callback ->
          callback?.onLiveAudioCurrentSongChanged(JSONObject())
        }
      }
    }
  }
    /**
     * For each callback, onReady is called first, then onConfigChange with a fresh mini config.
     * The poster in that config is prefixed with "https:" and the next and previous flags follow
     * the episode configs.
     */
    fun callOnConfigChange() {
        for (callback in msCallbacks) {
            callback?.onReady()

            val config = MediastreamMiniPlayerConfig().apply {
                imageUrl = "https:$mediaPoster"
                songName = mediaTitle
                setStateNext = nextEpisodeConfig != null
                setStatePrev = prevEpisodeConfig != null
            }

            callback?.onConfigChange(config)
        }
    }


    @OptIn(UnstableApi::class)
    fun playerListener(config: MediastreamPlayerConfig) {
        observeFocusOnPlayerControls()
        val wasUserPaused =
            Ref.BooleanRef()  // Tracks if the player was manually paused by the user

        // Listen to controller visibility changes
        msplayerView?.setControllerVisibilityListener(PlayerView.ControllerVisibilityListener { visibility ->
            when (visibility) {
                View.VISIBLE -> {
                    mediaRouteButton?.visibility = View.VISIBLE
                    restartControllerAutoHideIfPaused()
                }

                View.GONE -> {
                    mediaRouteButton?.visibility = View.GONE
                    hideControllerJob?.cancel()
                }
            }
        })

        // Add the player event listener
        msPlayer?.addListener(
            PlayerListener(this, config, wasUserPaused) 
        )
    }

    /**
     * Focus on any transport control, as with D-pad navigation, restarts the delayed hide.
     */
    private fun observeFocusOnPlayerControls() {
        val playerControls =
            listOf(
                msplayerView?.findViewById<ImageButton?>(androidx.media3.ui.R.id.exo_play_pause),
                msplayerView?.findViewById<Button?>(androidx.media3.ui.R.id.exo_rew_with_amount),
                msplayerView?.findViewById<Button?>(androidx.media3.ui.R.id.exo_ffwd_with_amount),
                msplayerView?.findViewById<View?>(androidx.media3.ui.R.id.exo_progress),
                msplayerView?.findViewById<View?>(androidx.media3.ui.R.id.exo_fullscreen),
                msplayerView?.findViewById<View?>(androidx.media3.ui.R.id.exo_settings)
            )

        playerControls.forEach { control ->
            control?.setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus) {
                    restartControllerAutoHideIfPaused()
                }
            }
        }
    }

    /**
     * Cancels any pending hide, then hides the controller after 5000 ms if it is still fully
     * visible at that point. The code does not check whether playback is paused.
     */
    fun restartControllerAutoHideIfPaused() {
        hideControllerJob?.cancel()

        if (msplayerView?.isControllerFullyVisible == true) {
            hideControllerJob = coroutineScope.launch {
                delay(5000L)
                if (msplayerView?.isControllerFullyVisible == true) {
                    msplayerView?.hideController()  
                    Log.e(TAG, "Controller hidden after delay")
                }
            }
        }
    }

    /**
     * When an ad starts, it mutes if configured (saving lastVolume); otherwise it raises volume to
     * 1 when the fetched volume is 0 so the ad can be heard. When the ad ends, it restores the
     * configured level: for example, config -1 with a fetched 60 gives 0.6, and no fetched value
     * gives 1.0.
     */
    internal fun handleAdVolume(isAdStarted: Boolean) {
        val shouldMuteAds = when (msConfig?.muteAds) {
            MediastreamPlayerConfig.FlagStatus.YES -> true
            MediastreamPlayerConfig.FlagStatus.NO -> false
            MediastreamPlayerConfig.FlagStatus.DEFAULT -> mediaInfo?.player?.mute_ads ?: false
            else -> false
        }

        if (isAdStarted) {
            if (shouldMuteAds) {
                lastVolume = msPlayer?.volume
                msPlayer?.volume = 0f // Mute ads
            } else {
                if (mediaInfo?.player?.volume == 0) {
                    msPlayer?.volume = 1f
                }
            }
        } else {

            val volumeToRestore = if (msConfig?.volume == -1f) {
                 (mediaInfo?.player?.volume?.coerceIn(0, 100) ?: 100).toFloat() / 100f
            } else {
                msConfig?.volume?.coerceIn(0f, 100f)?.div(100f) ?: 1f
            }

            msPlayer?.volume = volumeToRestore
        }
    }

    @UnstableApi
    fun CreateMediaItem(
        config: MediastreamPlayerConfig,
        mediaInfoConfig: MediaInfoConfig?,
        isFromAndroidAuto: Boolean = false,
    ): MediaItem {
        val hasLocalSource = config.src != null
        if (hasLocalSource) {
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
            adUrl = config.adURL
            if (adUrl == null) {
                adUrl = mediaInfoConfig?.adUrl
                adUrl += config.getAdQueryString()
            } else {
                adUrl += config.getAdQueryString()
            }
        } else {
            // With no ads, the client-side loader is released so the next ad request builds a new
            // one.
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
        // A non-empty poster becomes "https:" + poster; otherwise notificationImageUrl is used.
        val mediaPoster = getMediaPoster()?.takeIf { it.isNotEmpty() }?.let { "https:${getMediaPoster()}" }
            ?: config.notificationImageUrl
        // When nothing else is set, the description falls back to the title, or to an empty string
        // when isFromAndroidAuto is true.
        val mediaDescription = msConfig?.notificationDescription?.takeIf { it.isNotEmpty() }
            ?: msMiniPlayerConfig?.description?.takeIf { it.isNotEmpty() }
            ?: mediaInfo?.showTitle?.takeIf { it.isNotEmpty() }
            ?: if (!isFromAndroidAuto) mediaTitle else ""


        val metadata = MediaMetadata.Builder()
            .setTitle(mediaTitle)
            .setArtworkUri(mediaPoster.toUri())
            .setAlbumTitle(mediaDescription)
            .setDescription(mediaDescription)
            .build()
        mediaItemBuilder.setMediaMetadata(
            metadata
        )

        // Add subtitles to MediaItem if available
        if (mediaInfo != null && !mediaInfo?.subtitles.isNullOrEmpty()) {
            // The subtitles come from the fetched media info, not from config.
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

        // A referer adds a "referrer" header. For content of type OTHER, the map is replaced, so
        // only the Range header bytes=0- is sent.
        var customHeaders: MutableMap<String, String> = mutableMapOf<String, String>()
        if (msConfig?.referer != null) {
            customHeaders = HashMap()
            customHeaders["referrer"] = "${msConfig?.referer}"
        }
        if (type == C.CONTENT_TYPE_OTHER) {
            customHeaders = HashMap()
            customHeaders["Range"] = "bytes=0-"
        }

        this.msDefaultHttpDataSourceFactory =
            DefaultHttpDataSource.Factory().setUserAgent(
                Util.getUserAgent(
                    this.msContext!!,
                    "MediastreamAndroidSDK"
                )
            )
                .setDefaultRequestProperties(customHeaders)
        // Only this caller sets the repeat mode here, using the same next-episode rule as
        // preparePlayer.
        if (isFromAndroidAuto) {
            if (nextEpisodeConfig != null) {
                msPlayer?.repeatMode = Player.REPEAT_MODE_ALL
            } else {
                msPlayer?.repeatMode = Player.REPEAT_MODE_OFF
            }
        }

        // formatType records the chosen family for currentVideoPlayingFormat.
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


    @OptIn(markerClass = [UnstableApi::class])
    private fun buildMediaSource(uri: Uri, config: MediastreamPlayerConfig): MediaSource {
        val type = Util.inferContentType(uri)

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

                val drmSchemeUuid = Util.getDrmUuid(DRM_SCHEME_EXTRA)
                val drmLicenseUrl = config.drmData?.drmUrl
                val licenseDataSourceFactory = DefaultHttpDataSource.Factory()

                val drmSessionManager = if (Util.SDK_INT < 18) {
                    DrmSessionManager.DRM_UNSUPPORTED
                } else {
                    val drmCallback =
                        HttpMediaDrmCallback(drmLicenseUrl, licenseDataSourceFactory)
                    config.drmData?.drmHeaders?.forEach { (key, value) ->
                        drmCallback.setKeyRequestProperty(key, value)
                    }
                    DefaultDrmSessionManager.Builder()
                        .setUuidAndExoMediaDrmProvider(
                            Assertions.checkNotNull(drmSchemeUuid), FrameworkMediaDrm.DEFAULT_PROVIDER
                        ).build(drmCallback)
                }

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

                if (isPlayingLocal) {
                    ProgressiveMediaSource.Factory(msDefaultHttpDataSourceFactory!!).createMediaSource(MediaItem.fromUri(uri))
                } else {
                    val dataSourceFactory = DefaultHttpDataSource.Factory()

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
                throw IllegalStateException("Unsupported type: $type")
            }
        }
    }

    /**
     * Drops an event while another is pending or within 500 ms of the last accepted one. After 200
     * ms on the main thread it pauses or resumes only if the player state matches, then notifies
     * callbacks. For example, PAUSED at 0 ms is handled, RESUMED at 300 ms is dropped, and one at
     * 600 ms is accepted.
     */
    private fun handleAdEvent(eventType: AdEventType) {
        val currentTime = System.currentTimeMillis()
        if (isProcessingAdEvent || currentTime - lastAdEventTime <= 500) return // Игнорируем частые события

        isProcessingAdEvent = true
        lastAdEventTime = currentTime

        Handler(Looper.getMainLooper()).postDelayed({
            when (eventType) {
                AdEventType.PAUSED -> {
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

            isProcessingAdEvent = false
        }, 200)
    }

    /**
     * Static asset hosts by environment; toString returns the URL for use in templates.
     */
    enum class StaticUrl(val url: String) {
        DEV("https://platform-devel.s-mdstrm.com"),
        PRODUCTION("https://platform-static.cdn.mdstrm.com");

        override fun toString(): String {
            return url
        }
    }

    // Loads the media description for the given content and applies it to the player,
    // its Youbora options, its episode configs and its ad and show settings.
    suspend fun getMediaInfo(config: MediastreamPlayerConfig): MediaInfoConfig {
        // These copies only happen when msConfig is already set. Otherwise EMBED_HOST keeps its
        // earlier value, empty at first, when mediaInfoUrl is built.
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

        // The path segment is the VOD type unless config is LIVE or EPISODE.
        var type = MediastreamPlayerConfig.VideoTypes.VOD.toString()
        if (config.type == MediastreamPlayerConfig.VideoTypes.LIVE)
            type = MediastreamPlayerConfig.VideoTypes.LIVE.toString()
        else if (config.type == MediastreamPlayerConfig.VideoTypes.EPISODE)
            type = MediastreamPlayerConfig.VideoTypes.EPISODE.toString()

        // For example, EMBED_HOST + "/<type>/<id>.json?player=<playerId>&c=<customerID>", where
        // each query part appears only when its value is set.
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


        // The Triple holds success, the parsed response and an error text.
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

                    // The entry at index i goes to the setter named setContentCustomDimension(i+1)
                    // through reflection; null entries are skipped.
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
            mediaInfo?.title?.let {
                mediaTitle = it
                mediaInfoConfig.title = it
                youboraOptions?.contentTitle = it
            }
            mediaInfo?.showTitle?.let { mediaSubTitle = it }

            var posterUrl = mediaInfo?.poster
            val previewUrl = mediaInfo?.preview_thumbnail


            // The poster comes from the response first, then the preview thumbnail, then the
            // earlier mediaPoster.
            posterUrl = when {
                // For example, with no poster but a preview thumbnail, the thumbnail becomes the
                // poster.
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

                // The literal string "null" counts as no previous item.
                if (!prevId.isNullOrEmpty() && prevId != "null") {
                    prevEpisodeConfig = MediastreamPlayerConfig()

                    prevEpisodeConfig?.id = prevId
                    prevEpisodeConfig?.type = MediastreamPlayerConfig.VideoTypes.EPISODE
                    prevEpisodeConfig?.environment = msConfig?.environment!!
                    prevEpisodeConfig?.loadNextAutomatically = true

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

            // playlistVideoFormat wins even when the map lacks it, in which case no URL is set.
            // Otherwise videoFormat is used if present, else DEFAULT.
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
                        // Each match overwrites msContentId, so the last 24-character alphanumeric
                        // run in the source URL is the one kept.
                        val p =
                            Pattern.compile("[0-9a-zA-Z]{24}")//24chars
                        val m = p.matcher(original)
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

                    // The source gets the start query string appended, such as
                    // "?uid=..&proto=..&res=..&sdk=true&at=android-app&dnt=true".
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
            // These custom values override the show, season and episode titles set just above.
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
                    // An asset key takes priority; the IMA pair is used only when both video_id
                    // and source_id are non-empty.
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
            // A JSON error body becomes embedErrors, and its "message" becomes errorMessage; if
            // the body is not JSON, the raw text is the message.
            try {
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

    /**
     * Gives "1920x1080" only when both sides are known and non-zero, else "".
     */
    val resolution: String
        get() {
            return if (widthResolution != null &&
                heigthResolution != null &&
                (widthResolution != 0 && heigthResolution != 0)
            ) {
                "${widthResolution}x$heigthResolution"
            } else {
                ""
            }
        }
    fun enterFullscreen(){
        openFullscreenDialog()
    }
    fun exitFullscreen(){
        closeFullscreenDialog()
    }
    val playerContext: Context?get() {
        return msContext
    }

    val currentUrl:String? get() {
        return internalMediaInfoConfig?.url
    }

    val currentVideoPlayingFormat: String? get() {
        return formatType
    }

    val currentMediaConfig: MediastreamPlayerConfig? get() {
        return msConfig
    }

    fun getCookieStore(): CookieStore? {
        return cookieStore
    }

    val pBId:String? get() {
        return MDSTRMPID
    }

    val sId:String? get() {
        return MDSTRMSID
    }

    val uId:String? get() {
        return MDSTRMUID
    }

    /**
     * The configured IMA PPID wins; otherwise MDSTRMUID is used.
     */
    val pPID:String? get() {
        return if (msConfig?.googleImaPpid != null) {
            msConfig?.googleImaPpid.toString()
        } else MDSTRMUID
    }

    fun isPlayingLocalSource() :Boolean? {
        return isPlayingLocal
    }

    /**
     * Does nothing when there is no next item.
     */
    fun playNext() {
        val config = nextEpisodeConfig
        if (config != null) {
            reloadPlayer(config)
        }
    }

    /**
     * Without a previous item it seeks to 0. With automatic loading on, REPEAT_MODE_ALL is set
     * again after the reload.
     */
    fun playPrev() {
        if (prevEpisodeConfig != null) {
            reloadPlayer(prevEpisodeConfig!!)
        } else {
            msPlayer?.seekTo(0)
        }
        if (msConfig?.loadNextAutomatically == true && prevEpisodeConfig != null) {
            msPlayer?.repeatMode = Player.REPEAT_MODE_ALL
        }
    }

    fun getFixedCurrentTime(): Long {
        return playerCurrentTime
    }

    fun isPlaying(): Boolean {
        return isPlaying
    }

    fun isBuffering(): Boolean {
        return isBuffering
    }

    fun getPreviousCurrentTime(): Long {
        return this.previousCurrentTime
    }

    fun getBufferingInit(): Long? {
        return bufferingInit
    }

    fun setBufferingInit(time: Long) {
        bufferingInit = time
    }

    fun setPreviousCurrentTime(currentTime: Long) {
        this.previousCurrentTime = currentTime
    }

    fun getPeriod(): Timeline.Period {
        return this.period
    }

    /***
     * Get media title.
     */
    fun getMediaTitle(): String {
        return mediaTitle
    }

    /***
     * Get media poster.
     */
    fun getMediaPoster(): String {
        return mediaPoster
    }


    /**
     * The timer builds its tasks through GetCurrentTimeTask; a failure to start is logged only.
     */
    internal fun startStreamCurrentTime() {
        try {
            currentTimeTimer = MediastreamCustomTimer(GetCurrentTimeTask(), true)
            currentTimeTimer?.startTimer()
        } catch (ex: Exception) {
            Log.e(TAG, ex.toString())
        }
    }

    internal fun stopStreamCurrentTime() {
        if (currentTimeTimer != null) {
            currentTimeTimer?.endTimer()
        }
    }

    @OptIn(androidx.media3.common.util.UnstableApi::class)
    private fun setAudioManager(exoplayerSource: MediastreamPlayerConfig) {
    }

    //* PLAYER EVENTS
    @OptIn(androidx.media3.common.util.UnstableApi::class)
    fun play() {
        // Without network and without a local src, it reports "Network Error" and does not play. A
        // paused preroll is resumed along with the main player, and any exception is swallowed.
        try {
            if (msContext?.let { isInternetAvailable(it) } != true && msConfig?.src == null){
                for (child in msCallbacks){
                    child?.onError("Network Error")
                }
                return
            }
            if (prerollPlayerForSsai != null && prerollPlayerForSsai?.isPlaying == false) {
                prerollPlayerForSsai?.play()
            }
            msPlayer?.play()
        } catch (ex: Exception) {
            //* pass
        }
    }

    @OptIn(androidx.media3.common.util.UnstableApi::class)
    fun pause() {
        try {
            if (msContext?.let { isInternetAvailable(it) } != true && msConfig?.src == null){
                for (child in msCallbacks){
                    child?.onError("Network Error")
                }
                return
            }
            if (prerollPlayerForSsai != null && prerollPlayerForSsai?.isPlaying == true) {
                prerollPlayerForSsai?.pause()
            }
            msPlayer?.pause()
        } catch (ex: Exception) {
            //* pass
        }
    }

    /**
     * The result is clamped to the duration: position 58000 plus 5000 with a duration of 60000
     * seeks to 60000.
     */
    fun forward(amount: Long) {
        try {
            if (msContext?.let { isInternetAvailable(it) } != true && msConfig?.src == null){
                for (child in msCallbacks){
                    child?.onError("Network Error")
                }
                return
            }
            var seekPosition: Long? = msPlayer?.currentPosition?.plus(amount)
            if (seekPosition != null && seekPosition > (msPlayer?.duration ?: 0)) seekPosition = msPlayer?.duration
            if (seekPosition != null) msPlayer?.seekTo(seekPosition)
        } catch (ex: Exception) {
            //* pass
        }
    }

    /**
     * The result is clamped at 0: position 3000 minus 5000 seeks to 0.
     */
    fun backward(amount: Long) {
        try {
        if (msContext?.let { isInternetAvailable(it) } != true && msConfig?.src == null){
            for (child in msCallbacks){
                child?.onError("Network Error")
            }
            return
        }
        var seekPosition: Long? = msPlayer?.currentPosition?.minus(amount)
        if (seekPosition != null && seekPosition < 0) seekPosition = 0
        if (seekPosition != null) msPlayer?.seekTo(seekPosition)
        } catch (ex: Exception){
            //* pass
        }
    }

    /**
     * Applies the same network guard, then seeks without clamping.
     */
    fun seekTo(position: Long) {
        try {
            if (msContext?.let { isInternetAvailable(it) } != true && msConfig?.src == null){
                for (child in msCallbacks){
                    child?.onError("Network Error")
                }
                return
            }
            msPlayer?.seekTo(position)
        } catch (ex: Exception){
            //* pass
        }
    }

    /**
     * Only notifies callbacks; this does not change the item itself.
     */
    fun next() {
        for (child in msCallbacks) {
            child?.onNext()
        }
    }

    fun previous() {
        for (child in msCallbacks) {
            child?.onPrevious()
        }
    }

    /**
     * Runs the top-level fetch of the same name on the IO dispatcher; note that the argument order
     * is swapped.
     */
    private suspend fun getMediaInfoFromAPI(url: String, config: MediastreamPlayerConfig): Triple<Boolean, ConfigMain?, String> =
        withContext(Dispatchers.IO) { getMediaInfoFromAPI(config, url) }

    private suspend fun getDaiConfig(url: String): Triple<Boolean, DaiConfigModel?, String> =
        withContext(Dispatchers.IO) { fetchDaiConfig(url) }

    /**
     * SilentExceptionHandler is added to the IO context for this request.
     */
    internal suspend fun retrieveCurrentSongAPI(url: String): Triple<Boolean, ResponseBody?, String> {
        val errorHandler = SilentExceptionHandler()
        return withContext(Dispatchers.IO + errorHandler) { am.mediastre.mediastreamplatformsdkandroid.retrieveCurrentSongAPI(url) }
    }

    /**
     * Notifies onNewSourceAdded, clears the mini player text, stops metadata polling, releases
     * both ads loaders and the overlays, and marks the config needReload so that preparePlayer
     * reuses the current player. It then runs a full setup with a new fetch.
     */
    @OptIn(androidx.media3.common.util.UnstableApi::class)
    fun reloadPlayer(config: MediastreamPlayerConfig) {
        try {
        for (child in msCallbacks){
            child?.onNewSourceAdded(config)
        }

        msMiniPlayerConfig?.let {
            it.songName = ""
            it.description = ""
        }
        retrieveMetadataFromAPITimer?.cancel()
        releaseServerSideAdsLoader()
        releaseAdsLoader()
        removeMessageLayout()
        removeBackgroundImageFromPlayerView()

        config.needReload = true

        setup(config, true)
        initPreparePlayerTimestamp = Date()
        } catch (ex: Exception){
            Log.e("MediastreamPlayer", "Error reloading player: " + ex.message, ex)
        }
    }

    @OptIn(androidx.media3.common.util.UnstableApi::class)
    fun getHeight(): Int {
        // Returns 0 when there is no player or reading the size throws.
        return try {
            if (msPlayer?.videoSize != null) msPlayer?.videoSize?.height ?: -1 else 0
        }catch (ex: Exception){
            0
        }
    }

    @OptIn(androidx.media3.common.util.UnstableApi::class)
    fun getBitrate(): Int {
        return getVideoBitrate(msPlayer)
    }

    /**
     * Returns the bitrate of the first video format in the current track groups; Media3 reports -1
     * for an unknown bitrate, and the method returns 0 when no video track exists.
     */
    private fun getVideoBitrate(player: Player?): Int {
        if (player == null) return 0

        for (trackGroup in player.currentTracks.groups) {
            val mediaTrackGroup = trackGroup.mediaTrackGroup
            for (i in 0 until mediaTrackGroup.length) {
                val format = mediaTrackGroup.getFormat(i)
                if (format.sampleMimeType?.startsWith("video/") == true) {
                    return format.bitrate // Returns actual video bitrate
                }
            }
        }
        return 0 // Unknown bitrate
    }

    @OptIn(androidx.media3.common.util.UnstableApi::class)
    fun getBandwidth(): Long {
        // Returns 0 until preparePlayer's first-time path has built the meter.
        return try {
            msBandWidthMeter.getBitrateEstimate()
        }catch (ex: Exception){
            0
        }
    }

    @OptIn(androidx.media3.common.util.UnstableApi::class)
    fun getCurrentPosition(): Long {
        return try {
            msPlayer?.currentPosition ?: 0
        }catch (ex: Exception){
            0
        }
    }

    @OptIn(androidx.media3.common.util.UnstableApi::class)
    fun getDuration(): Long {
        return try {
            msPlayer?.duration ?: 0
        }catch (ex: Exception){
            0
        }
    }

    /**
     * Releases the IMA loader, clears its ad views and drops it; errors are ignored.
     */
    @OptIn(androidx.media3.common.util.UnstableApi::class)
    fun releaseAdsLoader() {
        try {
            msImaAdsLoader?.release()
            msImaAdsLoader?.adDisplayContainer?.adContainer?.removeAllViews()
            msImaAdsLoader = null
        } catch (ex: Exception){

        }
    }

    /**
     * Saves the loader state for the next createMediaSourceFactory and clears the DAI key and the
     * playable URL.
     */
    @OptIn(UnstableApi::class)
    private fun releaseServerSideAdsLoader() {
        googleDaiAssetKey = ""
        setFinalPlayableVideoUrl("")
        serverSideAdsLoaderState = serverSideAdsLoader?.release()
        serverSideAdsLoader = null
    }

    @OptIn(UnstableApi::class)
    fun releasePlayer() {
        // Teardown order: ads, overlays, a last collector report, the Cast listener, DAI and
        // polling state, the server-side loader, the time timer, the main player, the preroll
        // player, and finally the views this class added. Any exception is logged and ends the
        // teardown at that step.
        try {
            if (msPlayer?.isPlayingAd == true) {
                releaseAdsLoader()
            }
            removeMessageLayout()
            removeBackgroundImageFromPlayerView()
            if (this.collector != null) {
                this.collector?.track()
                this.collector?.stopCollector()
            }

            // The listener is dereferenced with !!, so it must have been registered by
            // initCastContext.
            if (this.castEnable) {
                (this.castContext?.getSessionManager())?.removeSessionManagerListener(
                        this.sessionSessionManagerListener!!,
                        CastSession::class.java
                )
            }

            googleDaiAssetKey = ""
            setFinalPlayableVideoUrl("")
            retrieveMetadataFromAPITimer?.cancel()

            releaseServerSideAdsLoader()

            stopStreamCurrentTime()
            msPlayer?.release()
            msPlayer = null
            releasePrerollPlayerForSsai()
            playerViewLayout?.let {
                msPlayerContainer?.removeView(it)
                playerViewLayout = null
                msplayerView = null
            }
            progressBarLayout?.let {
                msContainer?.removeView(it)
                progressBarLayout = null
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error releasing player: ${e.message}", e)
        }
    }

    @OptIn(UnstableApi::class)
    private fun showSelectorDialog(rendererIndex: Int) {
        if (msPlayer == null || !::msTrackSelector.isInitialized) return
        val mappedTrackInfo = msTrackSelector.currentMappedTrackInfo ?: return
        val title = when (rendererIndex) {
            0 -> "Quality"
            1 -> "Audio"
            2 -> "Subtitle"
            else -> "Select an option"
        }
        val rendererType = mappedTrackInfo.getRendererType(rendererIndex)
        val allowAdaptiveSelections =
                rendererType == C.TRACK_TYPE_VIDEO ||
                        (rendererType == C.TRACK_TYPE_AUDIO &&
                                mappedTrackInfo.getTypeSupport(C.TRACK_TYPE_VIDEO) ==
                                        MappingTrackSelector.MappedTrackInfo.RENDERER_SUPPORT_NO_TRACKS)

        val builder = msContext?.let {
            TrackSelectionDialogBuilder(
                    it,
                    title,
                    msPlayer!!,
                    rendererIndex
            )
        }
        builder?.setAllowAdaptiveSelections(allowAdaptiveSelections)
        if (rendererIndex == 2) {
            builder?.setShowDisableOption(true)
        }

        val dialog = builder?.build()
        dialog?.show()
    }
    /**
     * Requires the FragmentManager constructor and a player, opens at most one dialog, and skips
     * players with no selectable tracks. The close callback clears the guard flag.
     */
    fun showSettingsMenu() {
        val fragmentManager = msFragmentManager
        val player = msPlayer

        if (fragmentManager == null || player == null) {
            Log.e(TAG, "Cannot show settings: missing FragmentManager or Player")
            return
        }

        if (isShowingTrackSelectionDialog) {
            // Already showing, ignore
            return
        }

        if (!TrackSelectionDialog.willHaveContent(player)) {
            Log.d(TAG, "No selectable tracks available")
            return
        }

        try {
            isShowingTrackSelectionDialog = true
            val dialog = TrackSelectionDialog()
            dialog.createForPlayer(player) {
                isShowingTrackSelectionDialog = false
            }
            dialog.show(fragmentManager, "TrackSelectionDialog")
        } catch (e: Exception) {
            Log.e(TAG, "Error showing settings menu: ${e.message}", e)
            isShowingTrackSelectionDialog = false
        }
    }

    /**
     * When in fullscreen, back first leaves fullscreen, then forwards the back press to the
     * Activity if forceBackPressedWhenFullScreen is set.
     */
    private fun setFullscreenDialog() {
        msFullscreenDialog = object : Dialog(msContext!!, R.style.MediastreamFullscreenDialogTheme) {
            @Deprecated("Deprecated in Java")
            override fun onBackPressed() {
                if (isOnFullscreen) {
                    closeFullscreenDialog()
                    if (msConfig?.forceBackPressedWhenFullScreen == true) {
                        (msContext as? android.app.Activity)?.onBackPressed()
                    }
                } else {
                    super.onBackPressed()
                }
            }
        }
    }

    /**
     * Detaches the surface, moves the view into the dialog at full size, reattaches the surface,
     * shows the dialog and notifies onFullscreen. The flags make repeated calls return early.
     */
    private fun openFullscreenDialog() {
        if (isTransitioningFullscreen || isOnFullscreen) return
        isTransitioningFullscreen = true

        // Detaches the current surface view from the player while the view is moved
        val surfaceView = msplayerView?.videoSurfaceView as? SurfaceView
        surfaceView?.let { msPlayer?.clearVideoSurfaceView(it) }

        // Eliminates the playerView from its current container
        (msplayerView?.parent as? ViewGroup)?.removeView(msplayerView)

        msFullscreenDialog?.addContentView(msplayerView!!, ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ))

        surfaceView?.let { msPlayer?.setVideoSurfaceView(it) }

        isOnFullscreen = true
        msFullscreenDialog?.show()
        isTransitioningFullscreen = false

        msCallbacks.filterNotNull().forEach { it.onFullscreen() }
    }

    /**
     * Reverses openFullscreenDialog, but the view is added back to msContainer rather than
     * msPlayerContainer; it then notifies offFullscreen.
     */
    private fun closeFullscreenDialog() {
        if (isTransitioningFullscreen || !isOnFullscreen) return
        isTransitioningFullscreen = true

        // Detaches the current surface view from the player while the view is moved
        val surfaceView = msplayerView?.videoSurfaceView as? SurfaceView
        surfaceView?.let { msPlayer?.clearVideoSurfaceView(it) }

        (msplayerView?.parent as? ViewGroup)?.removeView(msplayerView)
        msContainer?.addView(msplayerView)

        surfaceView?.let { msPlayer?.setVideoSurfaceView(it) }

        isOnFullscreen = false
        msFullscreenDialog?.dismiss()
        isTransitioningFullscreen = false

        msCallbacks.filterNotNull().forEach { it.offFullscreen() }
    }

    /**
     * Builds the query string in a fixed order. With only a protocol set and an unknown
     * resolution, it yields "?proto=<protocol>&res=&sdk=true&at=android-app&dnt=true". The DVR
     * offset, start and end appear only for live content with dvr enabled.
     */
    private fun getStartQueryString(): String {
        val queryStringArray = mutableListOf<String>()

        MDSTRMUID?.let { queryStringArray.add("uid=$it") }
        MDSTRMPID?.let { queryStringArray.add("pid=$it") }
        MDSTRMSID?.let { queryStringArray.add("sid=$it") }

        msConfig?.appName?.let { queryStringArray.add("an=${msConfig?.appName}") }
        msConfig?.appVersion?.let { queryStringArray.add("av=${msConfig?.appVersion}") }
        msConfig?.customerID?.let { queryStringArray.add("c=${msConfig?.customerID}") }
        msConfig?.accessToken?.let { queryStringArray.add("access_token=${msConfig?.accessToken}") }
        msConfig?.maxProfile?.let { queryStringArray.add("max_profile=${msConfig?.maxProfile}") }

        if (msConfig?.type == MediastreamPlayerConfig.VideoTypes.LIVE && msConfig?.dvr == true) {
            if ((msConfig?.windowDvr ?: 0) > 0) {
                queryStringArray.add("dvrOffset=${msConfig?.windowDvr}")
            }
        }

        if (msConfig?.type == MediastreamPlayerConfig.VideoTypes.LIVE && msConfig?.dvr == true) {
            msConfig?.dvrStart?.let { queryStringArray.add("start=$it") }
        }

        if (msConfig?.type == MediastreamPlayerConfig.VideoTypes.LIVE && msConfig?.dvr == true) {
            msConfig?.dvrEnd?.let { queryStringArray.add("end=$it") }
        }

        msConfig?.distributorId?.let { queryStringArray.add("ds=$it") }
        if (msConfig?.dvr == true) queryStringArray.add("dvr=true")
        queryStringArray.add("proto=${msConfig?.protocol}")
        queryStringArray.add("res=${resolution}")
        queryStringArray.add("sdk=true")
        queryStringArray.add("at=android-app")
        queryStringArray.add("dnt=true")

        return "?${queryStringArray.joinToString("&")}"
    }

    /**
     * Uses the system display metrics, for example "1080x2340".
     */
    fun getScreenResolution(): String? {
        val screenWidth = Resources.getSystem().displayMetrics.widthPixels
        val screenHeight = Resources.getSystem().displayMetrics.heightPixels
        return "$screenWidth" + 'x' + "$screenHeight"
    }

    /**
     * Replaces mediaUris with one Uri per input string.
     */
    private fun setVideoUrls(urls: Array<String>) {
        mediaUris = arrayOfNulls(urls.size)
        for (i in urls.indices) {
            mediaUris?.set(i, Uri.parse(urls[i]))
        }
    }

    private fun addVideoUrl(vararg url: String) {
        setVideoUrls(url as Array<String>)
    }


    /**
     * Posts the show or hide step to the main handler; it does nothing before preparePlayer has
     * created that handler.
     */
    fun showDaiClickerView(show: Boolean) {
        if (this::msHandler.isInitialized) {
            showDaiClickerViewCallbak = Runnable {
                if (msplayerView?.findViewById<RelativeLayout>(R.id.dai_clicker_layout) != null) {
                    println("Google DAI - Click" + show)
                    if (show) {
                        msplayerView?.findViewById<RelativeLayout>(R.id.dai_clicker_layout)
                            ?.let { it.setVisibility(View.VISIBLE) }
                        msplayerView?.findViewById<RelativeLayout>(R.id.dai_clicker_layout)
                            ?.let { it.bringToFront() }
                    } else {
                        msplayerView?.findViewById<RelativeLayout>(R.id.dai_clicker_layout)
                            ?.let { it.setVisibility(View.GONE) }
                    }
                } else {
                    println("Google DAI - NUll view")
                }
                msHandler.removeCallbacks(showDaiClickerViewCallbak!!)
            }
            msHandler.post(showDaiClickerViewCallbak!!)
        }
    }

    fun getVersion(): String? {
        return "9.6.4-ott01"
    }

    /**
     * The two wrappers start and stop the 2-second prepare ping.
     */
    internal fun startRetryConnection() {
        startRetryPing()
    }

    internal fun stopRetryConnection() {
        stopRetryPing()
    }

    /**
     * Both retryTimer and retryInit must be clear, so repeated calls never stack timers. The first
     * retry runs after 2 s, then every 2 s (2 * 1000L = 2000 ms, computed as Long).
     */
    private fun startRetryPing() {
        try {
            if (retryTimer == null && !retryInit) {
                retryInit = true
                retryTimer = java.util.Timer()
                retryTimer?.let {
                    it.schedule(RetryTask(), RETRY_FRECUENCY * 1000L, RETRY_FRECUENCY * 1000L)
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, e.toString())
        }
    }

    private fun stopRetryPing() {
        try {
            if (retryTimer != null) {
                retryTimer?.let {
                    it.cancel()
                    it.purge()
                }
                retryTimer = null
                retryInit = false
            }
        } catch (e: Exception) {
            Log.e(TAG, e.toString())
        }
    }

    
    @OptIn(UnstableApi::class)
    fun RetryNetworkConnection() {
        try {
                if (msPlayer != null) {
                    msPlayer?.let { it.prepare() }
                }
        } catch (e: java.lang.Exception) {
            Log.e(TAG, e.toString())
        }
    }

    /**
     * Posts the runnable to the main looper, even when called from the main thread.
     */
    fun runOnUiThread(runnable: Runnable) {
        val mainHandler = Handler(Looper.getMainLooper())
        mainHandler.post(runnable)
    }

    /**
     * Adds a MediaRouteButton at the top end of the player view, tinted white using the
     * MediaRouter theme's default indicator, then sets up the Cast context.
     */
    private fun addCastSupport() {

        mediaRouteButton =  androidx.mediarouter.app.MediaRouteButton(msContext!!);
        mediaRouteButton?.let {
            it.id = R.id.media_route_button
        }
        mediaRouteButton?.let {
            val lp =
                FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
            lp.gravity = Gravity.TOP or Gravity.END
            it.layoutParams = lp
        }
        val themeWrapper: Context =
            ContextThemeWrapper(msContext, androidx.mediarouter.R.style.Theme_MediaRouter)
        val styledAttributes: TypedArray = themeWrapper.obtainStyledAttributes(
            null,
            androidx.mediarouter.R.styleable.MediaRouteButton,
            androidx.mediarouter.R.attr.mediaRouteButtonStyle, 0
        )
        // Reuse the default Cast indicator drawable, tinted white, for the MR button.
        val drawable: Drawable? =
            styledAttributes.getDrawable(androidx.mediarouter.R.styleable.MediaRouteButton_externalRouteEnabledDrawable)
        styledAttributes.recycle()
        drawable?.let {
            DrawableCompat.setTint(
                it,
                Color.WHITE
            )
        }

        mediaRouteButton?.let {
            it.setRemoteIndicatorDrawable(drawable)
        }

        msplayerView?.addView(mediaRouteButton);

        initCastContext();
    }

    private fun initCastContext() {
        mediaRouteButton?.let {
            it.bringToFront()
        }
        // Binds the button to the Cast route selector.
        CastButtonFactory.setUpMediaRouteButton(msContext!!, mediaRouteButton!!);

        val castExecutor = Executors.newSingleThreadExecutor()
        castContext =
            CastContext.getSharedInstance(msContext!!, castExecutor)
                .result

        castContext?.let {
            sessionSessionManagerListener = object :
                SessionManagerListener<CastSession> {

                // When a Cast session ends, local playback resumes.
                override fun onSessionEnded(session: CastSession, error: Int) {
                    for (cb in msCallbacks) {
                        cb?.let {
                            it.onCastSessionEnded()
                        }
                    }
                    play();
                }

                override fun onSessionEnding(session: CastSession) {
                    for (cb in msCallbacks) {
                        cb?.let {
                            it.onCastSessionEnding()
                        }
                    }
                }

                override fun onSessionResumeFailed(session: CastSession, error: Int) {
                    for (cb in msCallbacks) {
                        cb?.let {
                            it.onCastSessionResumeFailed()
                        }
                    }
                }

                override fun onSessionResumed(
                    session: CastSession, wasSuspended: Boolean
                ) {
                    for (cb in msCallbacks) {
                        cb?.let {
                            it.onCastSessionResumed()
                        }
                    }
                }

                override fun onSessionResuming(session: CastSession, sessionId: String) {
                    for (cb in msCallbacks) {
                        cb?.let {
                            it.onCastSessionResuming()
                        }
                    }
                }

                override fun onSessionStartFailed(session: CastSession, error: Int) {
                    for (cb in msCallbacks) {
                        cb?.let {
                            it.onCastSessionStartFailed()
                        }
                    }
                }

                // When a Cast session starts, the current item loads on the receiver at the local
                // position, and local playback pauses.
                override fun onSessionStarted(
                    castSession: CastSession,
                    sessionId: String
                ) {
                    for (cb in msCallbacks) {
                        cb?.let {
                            it.onCastSessionStarted()
                        }
                    }
                    onCastApplicationConnected(castSession);
                    pause();
                }

                override fun onSessionStarting(session: CastSession) {
                    for (cb in msCallbacks) {
                        cb?.let {
                            it.onCastSessionStarting()
                        }
                    }
                }

                override fun onSessionSuspended(session: CastSession, reason: Int) {
                    for (cb in msCallbacks) {
                        cb?.let {
                            it.onCastSessionSuspended()
                        }
                    }
                }
            }
        }

        castContext?.sessionManager?.addSessionManagerListener(
            sessionSessionManagerListener!!, CastSession::class.java
        )
        // Availability is reported once at start, and afterwards through the state listener.
        if (castContext?.castState != CastState.NO_DEVICES_AVAILABLE) {
            mediaRouteButton?.let {
                it.visibility = View.VISIBLE
            }
            for (cb in msCallbacks) {
                cb?.let {
                    it.onCastAvailable(true)
                }
            }
        }


        castStateListener =
            CastStateListener { state ->
                if (state == CastState.NO_DEVICES_AVAILABLE) {
                    for (cb in msCallbacks) {
                        cb?.let {
                            it.onCastAvailable(false)
                        }
                    }
                } else {
                    for (cb in msCallbacks) {
                        cb?.let {
                            it.onCastAvailable(true)
                        }
                    }
                }
            }

        castContext?.addCastStateListener(castStateListener!!)


    }

    private fun onCastApplicationConnected(castSession: CastSession) {
        msCastSession = castSession

        LoadRemoteMedia();
    }

    /**
     * Loads BuildMediaInfo with autoplay at getCurrentPosition(); when there is no remote client,
     * it logs and returns.
     */
    private fun LoadRemoteMedia() {
        if (msCastSession != null) {
            msRemoteMediaClient = msCastSession?.remoteMediaClient
            val pendingResult = msRemoteMediaClient?.load(
                BuildMediaInfo(), true,
                getCurrentPosition()
            )

            if (pendingResult == null) {
                println("No Remote Media Client Found")
                return
            }
        }
    }

    @OptIn(UnstableApi::class)
    private fun BuildMediaInfo(): MediaInfo {
        val placeholderPoster = "https://mediastream-platform-sdk-ios.s3.amazonaws.com/sources/default-cast.png"
        var imgUrl: String?

        if(getMediaPoster() == "") {
            imgUrl = placeholderPoster;
        } else {
            imgUrl = getMediaPoster();
        }

        movieMetadata = com.google.android.gms.cast.MediaMetadata(com.google.android.gms.cast.MediaMetadata.MEDIA_TYPE_MOVIE)

        movieMetadata?.let {
            it.putString(
                     com.google.android.gms.cast.MediaMetadata.KEY_TITLE,
                      getMediaTitle()
                   );
        };
        movieMetadata?.let {
            it.addImage(
                WebImage(
                    Uri.parse(
                        imgUrl
                    )
                )
            );
        }


        return MediaInfo.Builder(castUrl!!)
            .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
            .setContentType("video/x-unknown")
            .setMetadata(movieMetadata)
            .build()
    }

    /**
     * Opens the route chooser only when Cast support was added.
     */
    fun showChromeCastDialog() {
        mediaRouteButton?.let {
            it.showDialog()
        }
    }

    fun SendCurrentItemToCast() {
        LoadRemoteMedia();
    }

    fun currentRemoteMediaClient(): RemoteMediaClient? {
        return msRemoteMediaClient
    }

    /**
     * Cancels any earlier polling timer before starting a new one, so repeated calls leave one
     * timer running. The first poll runs at once, then every metadataUpdateAPITime ms (5000 ms,
     * so every 5 s). Each tick launches its own IO coroutine.
     */
    fun updateMetadataFromAPI() {
        retrieveMetadataFromAPITimer?.let { it.cancel() }
        retrieveMetadataFromAPITimer = Timer()
        lastFetchedSongCode = "" // Last found song ID to avoid duplicated calls
        Log.e(TAG, "TimerCall: calling updateMetadataFromAPI()")
        retrieveMetadataFromAPITimer?.schedule(object : TimerTask() {
            override fun run() {
                CoroutineScope(Dispatchers.IO).launch(errorHandler) {
                    try {
                        if(metadataUpdateAPITime == 0L) {
                            Log.e(TAG, "metadataUpdateAPITime not found")
                            return@launch
                        }
                        updateMetadataRun()
                    } catch (e: Exception) {
                        if (e is ConnectException || e is SocketTimeoutException) {
                            Log.e(TAG, "Error during API call: ${e.localizedMessage}")
                        } else {
                            Log.e("Error", "Error during API call: ${e.localizedMessage}")
                        }
                    }
                }
            }
        }, 0, metadataUpdateAPITime)
    }

    /**
     * Runs on the main thread. It sends the song code only when the call succeeded, the third
     * value is non-empty and the code differs from the last one sent; receiving the same code
     * twice sends it once.
     */
    internal suspend fun handleMetadataUpdate(trackSong: Triple<Boolean, String, String>) = withContext(
        Dispatchers.Main + CoroutineExceptionHandler { _, exception ->
            Log.e(TAG, "Error during UI update: ${exception.localizedMessage}")
        }
    ) {
        Log.e(TAG, "handleMetadataUpdate start")
        trackSong.let {
            if (it.first && it.third.isNotEmpty() && !it.second.isNullOrEmpty() && lastFetchedSongCode != it.second) {
                lastFetchedSongCode = it.second
                for (cb in msCallbacks) {
                    cb?.let { callback ->
                        callback.onMetadataUpdate(lastFetchedSongCode!!)
                    }
                }
            }
        }
    }

    /**
     * Applies the speed directly to the current player.
     */
    fun changeSpeed(playbackSpeed: Float) {
        msPlayer?.setPlaybackSpeed(playbackSpeed);
    }

    /**
     * Replaces the config only; nothing is reloaded.
     */
    fun updateMsConfig(config: MediastreamPlayerConfig) {
        msConfig = config;
    }

    /**
     * Swaps in the controller as msPlayer, then reruns the fetch with isFromSetup set to true when
     * a config exists.
     */
    fun setPlayer(controller: MediaController, isRequiredToCallAPI: Boolean = false) {
        msPlayer = controller;
        msConfig?.let { callSetupConfig(true) }
    }

    /**
     * Returns true when no network is connected, so offline devices do not see the dialog.
     * Otherwise it pings the host once and waits for the exit code, where 0 means reachable; an
     * exception leaves the result false.
     */
    private fun adBlockCheck(context: Context, url: String): Boolean {
        var finalValue = false
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        if (connectivityManager.activeNetworkInfo?.isConnected == true) {
            try {
                val command = arrayOf("ping", "-c", "1", "--", url)
                val process = Runtime.getRuntime().exec(command)
                val exitValue = process.waitFor()
                finalValue = exitValue == 0
                return finalValue
            } catch (e: InterruptedException) {
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        } else {
            finalValue = true
        }
        return finalValue
    }

    val playerView: PlayerView?
        get() = msplayerView

    /**
     * Maps the code to a message, with a generic fallback for unknown codes; 2002, for example,
     * gives the timeout text. It then inflates and adds a new message overlay showing that text.
     */
    internal fun setErrorMessageFromPlayer(errorCode: Int) {
        val errorMessage = when (errorCode) {
            // Custom Errors
            -110 -> "This content is already being played elsewhere."
            -109 -> "You have reached the end of the playlist."
            -108 -> "Playback cannot start until the setup is completed."
            -107 -> "You have reached the skip limit for this content."
            -106 -> "This content is unavailable in your region."
            -105 -> "This content is restricted due to parental controls."
            -104 -> "The maximum number of streams has been reached."
            -103 -> "This content requires a premium account."
            -102 -> "Authentication expired. Please refresh your credentials."
            -100 -> "The network connection was lost. Please check your connection."
            -6 -> "This content format is not supported on your device."
            -4 -> "Access to this content is denied."
            -3 -> "An unexpected error occurred while loading the content."
            -2 -> "There was an issue with the player. Please try again later."

            // Common Errors
            1000 -> "An unknown error occurred. Please try again later."
            1001 -> "A server connection issue occurred. Please try again later."
            1002 -> "Playback is too far behind the live stream."
            1003 -> "The playback operation timed out. Please check your connection."
            1004 -> "A critical playback error occurred."

            // I/O Errors
            2000 -> "An unspecified network error occurred. Please try again later."
            2001 -> "Failed to establish a network connection. Please check your internet."
            2002 -> "The network connection timed out. Please try again later."
            2003 -> "The content format is invalid. Please verify the source."
            2004 -> "The server response was invalid. Please try again later."
            2005 -> "The requested media file could not be found."
            2006 -> "Access to the media file is denied."
            2007 -> "Cleartext HTTP traffic is not allowed."
            2008 -> "An error occurred while accessing the media."

            // Parsing Errors
            3001 -> "The media file may be corrupted and cannot be played."
            3002 -> "The media manifest is malformed and cannot be loaded."
            3003 -> "The media container format is unsupported."
            3004 -> "The media manifest format is unsupported."

            // Decoder Errors
            4001 -> "Failed to initialize the video decoder."
            4002 -> "The media format is unsupported by the decoder."
            4003 -> "An error occurred while decoding the media."
            4004 -> "The media format exceeds the device's capabilities."
            4005 -> "The media format is unsupported by this device."

            // Audio Errors
            5001 -> "Failed to initialize the audio track."
            5002 -> "An error occurred with audio playback."
            5003 -> "An issue occurred with audio offloading."
            5004 -> "Failed to enable audio offloading."

            // DRM Errors
            6000 -> "A DRM-related error occurred. Please verify the content permissions."
            6001 -> "The DRM scheme is unsupported on this device."
            6002 -> "Failed to provision DRM for this content."
            6003 -> "This content is restricted by DRM settings."
            6004 -> "Failed to acquire a DRM license for this content."
            6005 -> "This operation is not permitted for DRM-protected content."
            6006 -> "A DRM system error occurred."
            6007 -> "This device is no longer authorized to play DRM content."
            6008 -> "The DRM license for this content has expired."

            // Fallback for unknown or unclassified errors
            else -> "An unexpected error occurred. Please try again later."
        }

        val inflater =
            msContext?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val messageLayout = inflater.inflate(R.layout.messages, null)

        msplayerView?.addView(messageLayout)
        msplayerView?.findViewById<RelativeLayout>(R.id.message_layout)?.run {
            visibility = View.VISIBLE
            msplayerView?.findViewById<TextView>(R.id.message_text_view)?.text = errorMessage
        }
    }

    /**
     * Removes the message layout found first, if there is one.
     */
    private fun removeMessageLayout() {
        msplayerView?.findViewById<RelativeLayout>(R.id.message_layout)?.let { messageLayout ->
            msplayerView?.removeView(messageLayout)
        }
    }

    /**
     * When the fetched background flag is on and a poster exists, the poster becomes the shutter's
     * background, which shows until video frames render.
     */
    private fun addBackgroundImage() {
        if (mediaInfo?.player?.background?.enabled == true && !mediaInfo?.poster.isNullOrEmpty()) {
            val exoShutter = msplayerView?.findViewById<View>(androidx.media3.ui.R.id.exo_shutter)

            Glide.with(msContext!!)
                .asDrawable()
                .load("https:${mediaInfo?.poster}")
                .into(object : CustomTarget<Drawable>() {
                    override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                        exoShutter?.background = resource
                    }

                    override fun onLoadCleared(placeholder: Drawable?) {
                    }
                })
        }
    }

    internal fun removeBackgroundImageFromPlayerView() {
        msplayerView?.findViewById<View>(androidx.media3.ui.R.id.exo_shutter)?.run {
            background = null
        }
    }

    /**
     * Notifies onDismissButton first. Outside fullscreen it sends back to the Activity; in
     * fullscreen it exits, and forwards back only if configured.
     */
    fun dismissButton() {
        for (callBack in msCallbacks) {
            callBack?.onDismissButton()
        }

        if (isOnFullscreen) {
            closeFullscreenDialog()

            if (msConfig?.forceBackPressedWhenFullScreen == true) {
                if (msContext is Activity) {
                    (msContext as Activity).onBackPressed()
                }
            }
        } else {
            if (msContext is Activity) {
                (msContext as Activity).onBackPressed()
            }
        }
    }

    /**
     * Inflates the bar into msContainer only when that container exists.
     */
    private fun addProgressBarToContainer() {
        msContainer?.let {
            val inflater = LayoutInflater.from(msContext)
            progressBarLayout = inflater.inflate(
                R.layout.progress_bar_layout,
                msContainer,
                false
            )
            msContainer?.addView(progressBarLayout)
        }
    }

    /**
     * A bar being shown is brought to the front over the player layout.
     */
    internal fun setProgressBarVisibility(isVisible: Boolean) {
        msContainer?.findViewById<ProgressBar>(R.id.progressBarView)?.apply {
            visibility = if (isVisible) ProgressBar.VISIBLE else ProgressBar.GONE
            if (isVisible) bringToFront()
        }
    }

    /**
     * Blocks the calling thread for the network check.
     */
    private fun isValidWebVTT(uri: Uri): Boolean {
        return runBlocking {
            am.mediastre.mediastreamplatformsdkandroid.isValidWebVTT(uri)
        }
    }

    private fun isValidSSA(uri: Uri): Boolean {
        return runBlocking {
            am.mediastre.mediastreamplatformsdkandroid.isValidSSA(uri)
        }
    }

    /**
     * For example, "subs/es.SRT" matches because the extension is compared in lower case.
     */
    private fun isValidSRT(uri: Uri): Boolean {
        val fileExtension = uri.lastPathSegment?.substringAfterLast(".")
            ?.lowercase(Locale.ROOT)
        return fileExtension == "srt"
    }

    private fun isValidXmlSubtitle(uri: Uri): Boolean {
        return uri.toString().endsWith(".xml", ignoreCase = true)
    }

    /**
     * Reports 0 until the player reaches STATE_READY.
     */
    val contentDuration: Long
        get() = if (msPlayer?.playbackState != Player.STATE_READY) {
            0
        } else msPlayer?.contentDuration ?: 0

    val mediaMetaData: MediaMetadata?
        get() = mediaMetadata

    val mediaItem: MediaItem?
        get() = msMediaItem

    /**
     * Skipped only when enablePlayerZoom is false, or when either container or the context is
     * missing. It adds a zoom overlay to msContainer and scales the content frame; the touch
     * listener returns true while scaling, which stops taps from reaching the player.
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun initZoomGesture() {
        if (msConfig?.enablePlayerZoom == false)
            return

        val containerView = msPlayerContainer ?: return
        val msContainerView = msContainer ?: return
        val context = msContext ?: return
        val playerView = this.msplayerView

        // Inflate and add the zoom overlay
        val inflater = LayoutInflater.from(context)
        val zoomOverlayView = inflater.inflate(R.layout.view_zoom_level_overlay, msContainerView, false)
        msContainerView.addView(zoomOverlayView)

        // Get the content frame of the PlayerView
        val zoomTextView = zoomOverlayView.findViewById<TextView>(R.id.zoomLevelTextView)
        val videoView = playerView?.findViewById<View>(androidx.media3.ui.R.id.exo_content_frame)
            ?: playerView ?: return

        val zoomListener = PlayerZoomGestureListener(videoView, zoomTextView)
        scaleGestureDetector = ScaleGestureDetector(context, zoomListener)

        playerView?.setOnTouchListener { _, event ->
            scaleGestureDetector?.onTouchEvent(event)
            zoomListener.onTouchEvent(event)
            zoomListener.isScaling() // Prevent player taps interfering during zoom
        }
    }

    /**
     * Opens the logo URL with an ACTION_VIEW intent; a failure is only printed.
     */
    private fun setPlatformPlayerLogoClick(
        playerLogo: Logo,
        player: MediastreamPlayer,
        view: View
    ) {
        try {
            val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(playerLogo.url))
            player.msContext?.startActivity(browserIntent)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun onAudioFocusChangeFirst(player: MediastreamPlayer, focusChange: Int) {
        player.msPlayer?.let { msPlayer ->
            when (focusChange) {
                AudioManager.AUDIOFOCUS_GAIN -> {
                    try {
                        if (player.msPlayOnAudioFocus == true && msPlayer.playWhenReady == false)
                            player.play()
                        else {
                            if (msPlayer.playWhenReady) {
                                player.pause()
                            }
                        }

                        player.msPlayOnAudioFocus = false
                    } catch (e: Exception) { }
                }
                AudioManager.AUDIOFOCUS_LOSS -> {
                    player.msPlayOnAudioFocus = false
                    player.pause()
                }
                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                    try {
                        // if already playing
                        // set audio focus parameter true to resume playing after regain audio focus
                        if (msPlayer.playWhenReady) {
                            player.msPlayOnAudioFocus = true
                            player.pause()
                        }

                    } catch (e: Exception) { }
                }
                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                    player. pause()
                }
            }
        }
    }

    private fun onAudioFocusChangeSecond(player: MediastreamPlayer, focusChange: Int) {
        player.msPlayer?.let { msPlayer ->
            when (focusChange) {
                AudioManager.AUDIOFOCUS_GAIN -> {
                    try {
                        if (player.msPlayOnAudioFocus == true && msPlayer.playWhenReady == false)
                            player.play()
                        else {
                            if (msPlayer.playWhenReady) {
                                player.pause()
                            }
                        }

                        player.msPlayOnAudioFocus = false
                    } catch (e: Exception) { }
                }
                AudioManager.AUDIOFOCUS_LOSS -> {
                    player.msPlayOnAudioFocus = false
                    player.pause()
                }
                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                    try {
                        // if already playing
                        // set audio focus parameter true to resume playing after regain audio focus
                        if (msPlayer.playWhenReady) {
                            player.msPlayOnAudioFocus = true
                            player.pause()
                        }

                    } catch (e: Exception) { }
                }
                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                    player.pause()
                }
            }
        }
    }

    /**
     * GetCurrentTimeTask: Custom task for retrieving the current playback time.
     * This nested class implements the MediastreamICustomTaskFactory interface
     * to provide a TimerTask that periodically fetches the current playback time.
     */
    @OptIn(UnstableApi::class)
    inner class GetCurrentTimeTask :
        MediastreamICustomTaskFactory {
        /**
         * Creates and returns a new TimerTask for retrieving the current time.
         *
         * @return TimerTask An instance of CurrentTimeTimerTask for time updates.
         */
        override val newTask: TimerTask
            get() = CurrentTimeTimerTask(this@MediastreamPlayer)
    }

	/**
	 * Per-item result of getMediaInfo: URL, error fields, ad URL, title and the IMA ids.
	 * checkAndPreparePlayer chooses its path from which of these are set.
	 */
	class MediaInfoConfig(
		val id: String,
		type: MediastreamPlayerConfig.VideoTypes,
		format: MediastreamPlayerConfig.AudioVideoFormat
	) {
		var url: String? = null
		var hostname: String? = null
		var errorMessage:String? = null
		var embedErrors: JSONObject? = null
		var adUrl: String? = null
		var showTitle = false
		var title: String? = null
		var subtitlesTracks: Map<String, String>

		var error: Exception? = null

		var google_dai_assetKey:String? = null
		var video_id:String? = null
		var source_id:String? = null

		init {
			subtitlesTracks = HashMap()
			// Builds the embed URL from a fresh player's host, the content type, id and format
			this.url = MediastreamPlayer().EMBED_HOST + '/' + type + '/' + id + '.' + format
		}
	}

	/**
	 * Runs on the timer thread and posts prepare to the main looper, because the player must be
	 * called from its application thread.
	 */
	@OptIn(markerClass = [UnstableApi::class])
	inner class RetryTask : TimerTask() {
		override fun run() {
			try {
				runOnUiThread {
					if (msPlayer != null) {
						msPlayer?.prepare()
					}
				}
			} catch (ex: Exception) {
				Log.e(TAG, ex.toString())
			}
		}
	}
}
