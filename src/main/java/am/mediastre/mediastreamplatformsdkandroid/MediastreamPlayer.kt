package am.mediastre.mediastreamplatformsdkandroid

import am.mediastre.mediastreamplatformsdkandroid.model.config.ConfigMain
import am.mediastre.mediastreamplatformsdkandroid.utils.isFireOS
import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.view.LayoutInflater
import android.view.ScaleGestureDetector
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.annotation.RequiresApi
import androidx.fragment.app.FragmentManager
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.drm.DefaultDrmSessionManager
import androidx.media3.exoplayer.ima.ImaAdsLoader
import androidx.media3.exoplayer.ima.ImaServerSideAdInsertionMediaSource
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.exoplayer.upstream.BandwidthMeter
import androidx.media3.ui.PlayerView
import androidx.mediarouter.app.MediaRouteButton
import com.google.android.gms.cast.MediaMetadata
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.CastStateListener
import com.google.android.gms.cast.framework.SessionManagerListener
import com.google.android.gms.cast.framework.media.RemoteMediaClient
import com.npaw.youbora.lib6.plugin.Options
import com.npaw.youbora.lib6.plugin.Plugin
import java.net.CookieHandler
import java.net.CookieManager
import java.net.CookiePolicy
import java.net.CookieStore
import java.util.Date
import java.util.Timer
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import org.json.JSONObject

/**
 * Owns the media3 player, its views, cast, PiP and analytics state for one embedded player; the
 * full constructor builds it all, the empty one builds nothing.
 */
class MediastreamPlayer {
  var msContext: Context? = null
  private var msActivity: Activity? = null

  var msConfig: MediastreamPlayerConfig? = null

  private var msMiniPlayerConfig: MediastreamMiniPlayerConfig? = MediastreamMiniPlayerConfig()
  private var internalMediaInfoConfig: MediaInfoConfig? = null


  private var msContainer: FrameLayout? = null
  private var msPlayerContainer: FrameLayout? = null
  private var mediaUris: Array<Uri>? = null

  private var msAudioManager: AudioManager? = null
  private var msDefaultHttpDataSourceFactory: DefaultHttpDataSource.Factory? = null
  lateinit var msBandWidthMeter: BandwidthMeter

  private lateinit var msTrackSelector: DefaultTrackSelector
  private lateinit var msLoadControl: MediastreamPlayerLoadControl
  private var msImaAdsLoader: ImaAdsLoader? = null
  private var preRollForSSAIImaAdsLoader: ImaAdsLoader? = null


  val msCallbacks = ArrayList<MediastreamPlayerCallback?>()
  private val DRM_SCHEME_EXTRA = "widevine"
  var TAG = MediastreamPlayer::class.java.name
  var TAGDEBUG ="MP-Debug"

  private lateinit var msHandler: Handler


  var msplayerView: PlayerView? = null
  private var recconectConfig: MediastreamPlayerConfig? = null

  var msPlayer: Player? = null
  var prerollPlayerForSsai: Player? = null
  var autoplay: Boolean = true
  var autoplaySSAIUsed: Boolean = false
  var castEnable: Boolean = false
  var playlistType: MediastreamPlayerConfig.AudioVideoFormat? = null

  private var msPlayOnAudioFocus: Boolean? = null
  var nextEpisodeConfig: MediastreamPlayerConfig? = null
  var prevEpisodeConfig: MediastreamPlayerConfig? = null
  private var msDrmSessionManager: DefaultDrmSessionManager? = null
  private var msFullscreenDialog: Dialog? = null
  var formatType : String? = null
  var MDSTRMUID: String? = null
  var MDSTRMSID: String? = null
  var MDSTRMPID: String? = null

  var initPreparePlayerTimestamp: Date? = null
  var isOnFullscreen = false
  var isPlayingLocal: Boolean = false

  private var mediaInfo: ConfigMain? = null

  var collector: MediastreamPlayerCollector? = null

  var previousCurrentTime: Long = 0
  var playerCurrentTime: Long = 0

  var bufferingInit: Long? = null
  var isPlaying: Boolean = false
  var isBuffering: Boolean = false
  var isFromSeek: Boolean = false
  var firstPlay: Boolean = true
  var dontSendPlayAtFirst: Boolean = true
  private val period: Timeline.Period = Timeline.Period()
  private var currentTimeTimer: MediastreamCustomTimer? = null

  var mediaTitle: String = ""
  private var mediaSubTitle: String = ""
  private var mediaPoster: String = ""
  private var castUrl: String? = null
  var widthResolution: Int? = null
  var heigthResolution: Int? = null

  private var isCastCasting: Boolean = false


  private var loadingSpinner: RelativeLayout? = null
  var youboraOptions: Options? = null
  var youboraPlugin: Plugin? = null
  private var pendingError: String? = null
  private var pendigEmbedError: JSONObject? = null
  private var needsPrepare: Boolean = true
  private val RETRY_FRECUENCY = 2
  private var retryTimer: Timer? = null
  var retryInit: Boolean = false
  var cookieStore: CookieStore? = null

  private var currentSongData: JSONObject? = null
  private var currentSongGetDataRetry: Int = RETRY_FRECUENCY
  private var isShowingTrackSelectionDialog = false

  private var msFragmentManager: FragmentManager? = null


  private var serverSideAdsLoaderState: ImaServerSideAdInsertionMediaSource.AdsLoader.State? = null
  private var serverSideAdsLoader: ImaServerSideAdInsertionMediaSource.AdsLoader? = null


  private var exoNextButton: ImageButton? = null
  private var exoPreviousButton: ImageButton? = null


  private var isTransitioningFullscreen = false

   private var pipHandler: MediastreamPlayerPip? = null
  private var castContext: CastContext? = null
  private var msCastSession: CastSession? = null
  var movieMetadata: MediaMetadata? = null
  var castStateListener: CastStateListener? = null
  var sessionSessionManagerListener: SessionManagerListener<CastSession>? = null
  var msRemoteMediaClient: RemoteMediaClient? = null
  private var mediaRouteButton: MediaRouteButton? = null
  private var msMediaItem: MediaItem? = null

  var EMBED_HOST : String = ""
    private set
  private var STATIC_URL: String? = null
  private var metadataUpdateAPITime: Long = 5000
  private var retrieveMetadataFromAPITimer: Timer? = null
  var lastFetchedSongCode: String? = null


  /**
   * Property initializers run before the constructor body, and msPlayer is still null here, so
   * this always starts as null.
   */
  private var lastVolume: Float? = msPlayer?.volume
  private var backgroundImage: ImageView? = null
  private var googleDaiAssetKey: String?  = ""

  private lateinit var mediaInfoConfig: MediaInfoConfig

  private var progressBarLayout: View? = null
  var isFirstTimeSeekCompleted: Boolean = false

  private var shouldPauseOnClick: Boolean = false

  private var lastAdEventTime: Long = 0L
  private var isProcessingAdEvent: Boolean = false
  var isAdPlaying: Boolean = false

  var mediaMetadata: androidx.media3.common.MediaMetadata? = null


  private var msContentId: String? = null

  var isFromSyncService: Boolean = false


  private var playerViewLayout: View? = null
  private var scaleGestureDetector: ScaleGestureDetector? = null

  val coroutineScope = CoroutineScope(Dispatchers.Main)

  var hideControllerJob: Job? = null

  private var showDaiClickerViewCallbak: Runnable? = null

  /**
   * Leaves context, views and player null and every lateinit field unassigned; nothing is built.
   */
  constructor() {

  }
  /**
   * Any coroutine exception routed through this handler is discarded.
   */
  private val errorHandler = CoroutineExceptionHandler { _, _ ->
  }
  /**
   * Returns the live list itself, so later additions show through it.
   */
  val mediastreamCallbacks: List<MediastreamPlayerCallback?>
    get() = msCallbacks

  @SuppressLint("ClickableViewAccessibility")
  constructor (
    context: Context,
    activity: Activity,
    playerContainer: FrameLayout?,
    config: MediastreamPlayerConfig,
    container: FrameLayout
  ) {
    // Both checks run before any field is assigned, so a rejected call leaves nothing half set up.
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

    // With a custom view nothing is inflated, so playerViewLayout stays null.
    if(config.customPlayerView != null) {
      msplayerView = config.customPlayerView

    } else {
      // Fire OS devices get the layout variant named for a surface view; all others get the
      // default layout.
      val layoutId = if (isFireOS(context)) {
        R.layout.player_view_layout_surface
      } else {
        R.layout.player_view_layout
      }
      playerViewLayout = LayoutInflater.from(context).inflate(layoutId, msPlayerContainer, false)
      msPlayerContainer?.addView(playerViewLayout)
      msplayerView = msPlayerContainer?.findViewById(R.id.playerView)
    }

    msActivity = activity;
    // msActivity was assigned just above, so the handler is always created here.
    pipHandler = msActivity?.let { MediastreamPlayerPip(it) }

    cookieStore = MediastreamPersistentCookieStore(context)


    // Route all default HTTP cookie handling through the persistent store
    val cookieManager = CookieManager(cookieStore, CookiePolicy.ACCEPT_ORIGINAL_SERVER)
    // This replaces the process-wide default, so each new player swaps in its own store for all
    // later default cookie handling. ACCEPT_ORIGINAL_SERVER only keeps cookies whose domain
    // matches the server that sent them.
    CookieHandler.setDefault(cookieManager)

    // The progress bar is added to the container before config setup and player creation run.
    addProgressBarToContainer()
    callSetupConfig()
    initExoplayer();

    initZoomGesture()
  }

  /**
   * Returns the display's current pixel size, so width and height swap with orientation, e.g.
   * 1080x2400 in portrait becomes 2400x1080 in landscape.
   */
  private fun getMaxSupportedResolution(context: Context): Pair<Int, Int> {
    val displayMetrics = context.resources.displayMetrics
    val width = displayMetrics.widthPixels
    val height = displayMetrics.heightPixels
    return Pair(width, height)
  }

  /**
   * Null callbacks are accepted and skipped when notifying.
   */
  fun addPlayerCallback(callback: MediastreamPlayerCallback?) {
    msCallbacks.add(callback)
    // An error recorded while no callback was listening goes to every registered callback once,
    // then is cleared so a later registration does not replay it.
    if(pendingError != null) {
      for (callback in msCallbacks) {
        callback?.onError(pendingError!!)
      }
      pendingError = null
    }
    // Embed errors follow the same deliver-once-then-clear rule as pendingError.
    if(pendigEmbedError != null) {
      for (callback in msCallbacks) {
        callback?.onEmbedErrors(pendigEmbedError!!)
      }
      pendigEmbedError = null
    }
  }
  @RequiresApi(Build.VERSION_CODES.O)
  fun startPiP() {
    // TRUE and FALSE force the choice; AUTO follows the pip flag from the fetched media info. A
    // null config, null media info or missing flag all mean no PiP.
    val pipToUse = when (msConfig?.pip) {
      MediastreamPlayerConfig.FlagStatus.TRUE -> true
      MediastreamPlayerConfig.FlagStatus.FALSE -> false
      MediastreamPlayerConfig.FlagStatus.AUTO -> mediaInfo?.player?.pip
      else -> false
    }
    // pipToUse is nullable, so only an explicit true enters PiP.
    if (pipToUse == true) {
      pipHandler?.enterPictureInPictureMode()
    }
  }

  fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean) {
    pipHandler?.onPictureInPictureModeChanged(isInPictureInPictureMode)
  }

}
