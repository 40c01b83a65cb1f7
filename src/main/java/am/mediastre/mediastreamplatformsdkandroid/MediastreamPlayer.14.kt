package am.mediastre.mediastreamplatformsdkandroid

import android.content.Context
import android.content.res.TypedArray
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.RelativeLayout
import androidx.annotation.OptIn
import androidx.appcompat.view.ContextThemeWrapper
import androidx.core.graphics.drawable.DrawableCompat
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.session.MediaController
import androidx.media3.ui.PlayerView
import androidx.mediarouter.app.MediaRouteButton
import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.MediaMetadata
import com.google.android.gms.cast.framework.CastButtonFactory
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.CastState
import com.google.android.gms.cast.framework.CastStateListener
import com.google.android.gms.cast.framework.SessionManagerListener
import com.google.android.gms.cast.framework.media.RemoteMediaClient
import com.google.android.gms.common.images.WebImage
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MediastreamPlayer {
    private var TAG: String = this::class.java.name

    var msContext: Context? = null
    var msConfig: MediastreamPlayerConfig? = null
    val msCallbacks:  java.util.ArrayList<MediastreamPlayerCallback> = java.util.ArrayList<MediastreamPlayerCallback>()
    private lateinit var msHandler: Handler

    var msplayerView: PlayerView? = null
    
    private var msPlayer: Player? = null

    private var castUrl: String? = null

    /**
     * In seconds; multiplied by 1000L where scheduled.
     */
    private val RETRY_FRECUENCY = 10 //in seconds
    private var retryTimer: java.util.Timer? = null
    var retryInit = false

    //Cast
    private var castContext: CastContext? = null

    private var msCastSession: CastSession? = null

    private var movieMetadata: MediaMetadata? = null

    private var castStateListener: com.google.android.gms.cast.framework.CastStateListener? =
        null

    private var sessionSessionManagerListener: com.google.android.gms.cast.framework.SessionManagerListener<com.google.android.gms.cast.framework.CastSession>? =
        null

    private var msRemoteMediaClient: RemoteMediaClient? = null

    private var mediaRouteButton: androidx.mediarouter.app.MediaRouteButton? = null

    /**
     * Polling period in milliseconds; 0 makes each poll log and return without calling metaData().
     */
    private var metadataUpdateAPITime: Long = 20000
    private var retrieveMetadataFromAPITimer: java.util.Timer? = null
    var lastFetchedSongCode: String? = null
    private var showDaiClickerViewCallbak: Runnable? = null

    private val errorHandler: CoroutineExceptionHandler = CoroutineExceptionHandler { _, exception ->
        Log.e(TAG, "Error: ${exception.localizedMessage}")
    }

    //Timers
    
    @OptIn(UnstableApi::class)
    inner class RetryTask : TimerTask() {
        /**
         * Runs on the Timer's background thread. prepare() is posted to the main looper because a
         * Media3 Player is used from its application thread. The catch covers only the posting; an
         * exception thrown later by prepare() on the main thread is not caught here.
         */
        override fun run() {
            try {
                runOnUiThread({
                    if (getMsPlayer() != null) {
                        getMsPlayer()?.let { it.prepare() }
                    }
                })
            } catch (e: Exception) {
                Log.e(getTAG(), e.toString())
            }
        }
    }


    /**
     * Does nothing until msHandler is initialised. The view lookup runs later on msHandler's
     * thread, after the runnable is posted.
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
                // Removes this runnable from the handler once it has run, so it leaves no pending
                // copy.
                msHandler.removeCallbacks(showDaiClickerViewCallbak!!)
            }
            msHandler.post(showDaiClickerViewCallbak!!)
        }
    }

    fun getVersion(): String? {
        return "9.6.4-ott01"
    }

    internal fun startRetryConnection() {
        startRetryPing()
    }

    internal fun stopRetryConnection() {
        stopRetryPing()
    }

    /**
     * Both retryTimer and retryInit must be clear, so repeated calls never stack timers. The first
     * retry runs after 10 s, then every 10 s (10 * 1000L = 10000 ms, computed as Long).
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

    /**
     * cancel() stops future runs and purge() drops the cancelled tasks. Clearing retryInit lets
     * startRetryPing schedule again.
     */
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
     * Always posts, even from the main thread, so the runnable runs after the current main-thread
     * work.
     */
    fun runOnUiThread(runnable: Runnable) {
        val mainHandler = Handler(Looper.getMainLooper())
        mainHandler.post(runnable)
    }

    /**
     * Needs msContext non-null. The button is added to msplayerView before initCastContext,
     * because that step brings the button to front and wires it to Cast.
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
            // Places the Cast button in the top-end corner of the player view.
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
        // The TypedArray is recycled right after the drawable is read; the tint below is applied
        // to the drawable it returned.
        styledAttributes.recycle()
        drawable?.let {
            DrawableCompat.setTint(
                it,
                Color.WHITE
            )
        }

        mediaRouteButton?.let {
            it.remoteIndicatorDrawable = drawable
        }

        msplayerView?.addView(mediaRouteButton);

        initCastContext();
    }

    private fun initCastContext() {
        mediaRouteButton?.let {
            it.bringToFront()
        }
        CastButtonFactory.setUpMediaRouteButton(msContext!!, mediaRouteButton!!);

        // Cast context setup gets its own single-thread executor.
        val castExecutor = Executors.newSingleThreadExecutor()
        castContext =
            CastContext.getSharedInstance(msContext!!, castExecutor)
                .result

        castContext?.let {
            sessionSessionManagerListener = object :
                SessionManagerListener<CastSession> {

                override fun onSessionEnded(session: CastSession, error: Int) {
                    for (cb in msCallbacks) {
                        cb?.let {
                            it.onCastSessionEnded()
                        }
                    }
                    // Local playback resumes once the Cast session ends, after listeners have been
                    // told.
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

                override fun onSessionStarted(
                    castSession: CastSession,
                    sessionId: String
                ) {
                    for (cb in msCallbacks) {
                        cb?.let {
                            it.onCastSessionStarted()
                        }
                    }
                    // Sends the current item to the receiver before pausing locally, so the remote
                    // load starts from the local position.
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
        // Sets the starting state: the button is shown and listeners get true unless no devices
        // are available. Later changes in either direction come through castStateListener.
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
     * Without a Cast session this does nothing. The load autoplays and starts at
     * getCurrentPosition(), so casting continues where local playback was.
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
        // Used as the Cast image only when getMediaPoster() returns an empty string.
        val placeholderPoster = "https://mediastream-platform-sdk-ios.s3.amazonaws.com/sources/default-cast.png"
        var imgUrl: String?

        if(getMediaPoster() == "") {
            imgUrl = placeholderPoster;
        } else {
            imgUrl = getMediaPoster();
        }

        movieMetadata = MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE)

        movieMetadata?.let {
            it.putString(
                     MediaMetadata.KEY_TITLE,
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


        // castUrl must be set before casting, or the !! throws. The stream is marked buffered with
        // a generic video content type.
        return MediaInfo.Builder(castUrl!!)
            .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
            .setContentType("video/x-unknown")
            .setMetadata(movieMetadata)
            .build()
    }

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
     * timer running. The first poll runs at once, then every metadataUpdateAPITime ms (20000 ms,
     * so every 20 s). Each tick launches its own IO coroutine.
     */
    fun updateMetadataFromAPI() {
        retrieveMetadataFromAPITimer?.let { it.cancel() }
        retrieveMetadataFromAPITimer = Timer()
        // Resetting to "" lets the first non-empty song code after a restart be reported even if
        // it matches the previous one.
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
                        val track = metaData()
                        handleMetadataUpdate(track)
                    } catch (e: Exception) {
                        if (e is ConnectException || e is SocketTimeoutException) {
                            Log.e(TAG, "Error during API call: ${e.localizedMessage}")
                        } else {
                            Log.e("Error", "Error during API call: ${e.localizedMessage}")
                        }
                    }
                }
            }
        }, 0, metadataUpdateAPITime.toLong())
    }

    /**
     * Switches to the main thread so onMetadataUpdate callbacks run on the UI thread. Callbacks
     * fire only when first is true, third and second are non-empty, and second differs from the
     * last song code reported.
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

    fun changeSpeed(playbackSpeed: Float) {
        msPlayer?.setPlaybackSpeed(playbackSpeed);
    }

    fun updateMsConfig(config: MediastreamPlayerConfig) {
        msConfig = config;
    }

    /**
     * The controller becomes the player used by changeSpeed and the retry tasks. callSetupConfig
     * runs only when a config is already set.
     */
    fun setPlayer(controller: MediaController, isRequiredToCallAPI: Boolean = false) {
        msPlayer = controller;
        msConfig?.let { callSetupConfig(true) }
    }

}
