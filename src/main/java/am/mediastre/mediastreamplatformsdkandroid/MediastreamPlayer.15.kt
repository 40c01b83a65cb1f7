package am.mediastre.mediastreamplatformsdkandroid

import am.mediastre.mediastreamplatformsdkandroid.model.config.ConfigMain
import am.mediastre.mediastreamplatformsdkandroid.model.config.Logo
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.Uri
import android.view.LayoutInflater
import android.view.ScaleGestureDetector
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.annotation.OptIn
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.ui.PlayerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import java.io.IOException
import java.util.Locale
import java.util.TimerTask
import kotlinx.coroutines.runBlocking

class MediastreamPlayer {

    internal var msContext: Context? = null
    internal var msConfig: MediastreamPlayerConfig? = null
    private var msContainer: FrameLayout? = null
    private var msPlayerContainer: FrameLayout? = null
    internal val msCallbacks: ArrayList<MediastreamPlayerCallback> = ArrayList()
    internal var msplayerView: PlayerView? = null
    private var msPlayer: Player? = null
    /**
     * Set to true only on a transient focus loss while playing, so the next focus gain knows to
     * resume.
     */
    private var msPlayOnAudioFocus: Boolean? = null
    private var isOnFullscreen = false
    private var mediaInfo: ConfigMain? = null
    private var msMediaItem: MediaItem? = null
    private var progressBarLayout: View? = null
    internal var mediaMetadata: MediaMetadata? = null
    private var scaleGestureDetector: ScaleGestureDetector? = null

    /**
     * Returns true when no network is connected, and false on an interrupted or failed ping. It
     * blocks the calling thread until ping exits.
     */
    private fun adBlockCheck(context: Context, url: String): Boolean {
        var finalValue = false
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        if (connectivityManager.activeNetworkInfo?.isConnected == true) {
            try {
                // The "--" keeps a url starting with "-" from being read as a ping option. One
                // packet is sent, and exit code 0 means it answered.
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

    internal fun setErrorMessageFromPlayer(errorCode: Int) {
        // Negative codes are the player's own. Positive codes are grouped by thousands like Media3
        // PlaybackException codes. Any unlisted code, such as -101, gets the generic fallback
        // text.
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

        // Requires msContext to be set. Each call inflates and adds a new message layout to the
        // player view.
        val inflater =
            msContext?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val messageLayout = inflater.inflate(R.layout.messages, null)

        msplayerView?.addView(messageLayout)
        msplayerView?.findViewById<RelativeLayout>(R.id.message_layout)?.run {
            visibility = View.VISIBLE
            msplayerView?.findViewById<TextView>(R.id.message_text_view)?.text = errorMessage
        }
    }

    private fun removeMessageLayout() {
        // Only the first view with this id is found, so each call removes one message layout.
        msplayerView?.findViewById<RelativeLayout>(R.id.message_layout)?.let { messageLayout ->
            msplayerView?.removeView(messageLayout)
        }
    }

    private fun addBackgroundImage() {
        // Runs only when the background is enabled and a poster URL is present. msContext must be
        // non-null here.
        if (mediaInfo?.player?.background?.enabled == true && !mediaInfo?.poster.isNullOrEmpty()) {
            val exoShutter = msplayerView?.findViewById<View>(androidx.media3.ui.R.id.exo_shutter)

            Glide.with(msContext!!)
                .asDrawable()
                .load(mediaInfo?.poster.toString())
                .into(object : CustomTarget<Drawable>() {
                    override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                        exoShutter?.background = resource
                    }

                    // Left empty, so the poster stays on the shutter until
                    // removeBackgroundImageFromPlayerView clears it.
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
     * Callbacks run first, in registration order, before any fullscreen or back handling.
     */
    fun dismissButton() {
        for (callBack in msCallbacks) {
            callBack?.onDismissButton()
        }

        if (isOnFullscreen) {
            closeFullscreenDialog()

            // In fullscreen, back is pressed only when forceBackPressedWhenFullScreen is set.
            // Otherwise leaving fullscreen is the whole dismissal.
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

    private fun addProgressBarToContainer() {
        msContainer?.let {
            val inflater = LayoutInflater.from(msContext)
            // attachToRoot is false so the layout gets the container's layout params without being
            // added twice. It is added explicitly below.
            progressBarLayout = inflater.inflate(
                R.layout.progress_bar_layout,
                msContainer,
                false
            )
            msContainer?.addView(progressBarLayout)
        }
    }

    internal fun setProgressBarVisibility(isVisible: Boolean) {
        msContainer?.findViewById<ProgressBar>(R.id.progressBarView)?.apply {
            visibility = if (isVisible) ProgressBar.VISIBLE else ProgressBar.GONE
            // Brought to front so overlays added to the container later, such as the zoom overlay,
            // do not cover it.
            if (isVisible) bringToFront()
        }
    }

    private fun isValidWebVTT(uri: Uri): Boolean {
        // runBlocking blocks the calling thread until validation finishes. Calling this on the
        // main thread stalls the UI for that time.
        return runBlocking {
            WebVttValidation(uri)
        }
    }

    private fun isValidSSA(uri: Uri): Boolean {
        return runBlocking {
            SsaValidation(uri)
        }
    }

    private fun isValidSRT(uri: Uri): Boolean {
        // lastPathSegment excludes any query string, and the check ignores case. For example,
        // "/subs/Movie.SRT?x=1" gives "srt".
        val fileExtension = uri.lastPathSegment?.substringAfterLast(".")
            ?.lowercase(Locale.ROOT)
        return fileExtension == "srt"
    }

    private fun isValidXmlSubtitle(uri: Uri): Boolean {
        // Matches the whole URI string, so a query after ".xml" makes this false.
        return uri.toString().endsWith(".xml", ignoreCase = true)
    }

    val contentDuration: Long
        get() = if (msPlayer?.playbackState != Player.STATE_READY) {
            0
        } else msPlayer?.contentDuration ?: 0

    val mediaMetaData: MediaMetadata?
        get() = mediaMetadata

    val mediaItem: MediaItem?
        get() = msMediaItem

    @SuppressLint("ClickableViewAccessibility")
    private fun initZoomGesture() {
        // Skips only when zoom is explicitly disabled. A null config or flag still enables zoom.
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
        // Falls back to the whole PlayerView when it has no content frame.
        val videoView = playerView?.findViewById<View>(androidx.media3.ui.R.id.exo_content_frame)
            ?: playerView ?: return

        val zoomListener = PlayerZoomGestureListener(videoView, zoomTextView)
        scaleGestureDetector = ScaleGestureDetector(context, zoomListener)

        // Both the scale detector and the listener see every event. Returning true consumes it, so
        // the player's tap handling does not run while scaling.
        playerView?.setOnTouchListener { _, event ->
            scaleGestureDetector?.onTouchEvent(event)
            zoomListener.onTouchEvent(event)
            zoomListener.isScaling() // Prevent player taps interfering during zoom
        }
    }

    private fun setPlatformPlayerLogoClick(
        playerLogo: Logo,
        player: MediastreamPlayer,
        view: View
    ) {
        // startActivity throws if no app handles the URL or the context cannot start it. The error
        // is logged and the click does nothing.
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
                // On gain, playback resumes only if a transient loss paused it. Otherwise anything
                // still playing is paused. The flag is cleared either way.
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
                    // Permanent loss clears the flag so a later gain never resumes playback.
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
                    // Ducking pauses without setting the flag, so regaining focus does not resume.
                    player. pause()
                }
            }
        }
    }

    private fun onAudioFocusChangeSecond(player: MediastreamPlayer, focusChange: Int) {
        player.msPlayer?.let { msPlayer ->
            when (focusChange) {
                // On gain, playback resumes only if a transient loss paused it. Otherwise anything
                // still playing is paused. The flag is cleared either way.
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
                    // Permanent loss clears the flag so a later gain never resumes playback.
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
                    // Ducking pauses without setting the flag, so regaining focus does not resume.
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
         * @return TimerTask An instance of CurrentTimeTask for time updates.
         */
        override val newTask: TimerTask
            get() = CurrentTimeTask(this@MediastreamPlayer)
    }
}
