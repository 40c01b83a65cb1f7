package am.mediastre.mediastreamplatformsdkandroid

import am.mediastre.mediastreamplatformsdkandroid.model.config.ConfigMain
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import androidx.annotation.OptIn
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.ui.PlayerView
import androidx.mediarouter.app.MediaRouteButton
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MediastreamPlayer {
    internal var msConfig: MediastreamPlayerConfig? = null
    internal val msCallbacks: ArrayList<MediastreamPlayerCallback?> = ArrayList<MediastreamPlayerCallback?>()
    internal var nextEpisodeConfig: MediastreamPlayerConfig? = null
    internal var prevEpisodeConfig: MediastreamPlayerConfig? = null
    internal var msplayerView: PlayerView? = null
    private var msPlayer: Player? = null
    private var mediaInfo: ConfigMain? = null
    private var mediaRouteButton: MediaRouteButton? = null
    private var lastVolume: Float? = null

    private lateinit var coroutineScope: CoroutineScope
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


    private var hideControllerJob: Job? = null


    @OptIn(UnstableApi::class)
    fun playerListener(config: MediastreamPlayerConfig) {
        observeFocusOnPlayerControls()
        // A shared mutable holder lets the listener update the pause state across events.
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
                    // Stops a pending hide from firing after the controller is already gone.
                    hideControllerJob?.cancel()
                }
            }
        })

        // Add the player event listener
        msPlayer?.addListener(
            MediastreamPlayerListener(this, config, wasUserPaused) 
        )
    }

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

        // Focus moving onto any control restarts the timer, so the controller stays up while the
        // user navigates it.
        playerControls.forEach { control ->
            control?.setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus) {
                    restartControllerAutoHideIfPaused()
                }
            }
        }
    }

    fun restartControllerAutoHideIfPaused() {
        // Cancelling first keeps a single pending hide, so each call restarts the full 5-second
        // window.
        hideControllerJob?.cancel()

        if (msplayerView?.isControllerFullyVisible == true) {
            // coroutineScope must be initialized before this runs, or the access throws.
            hideControllerJob = coroutineScope.launch {
                delay(5000L)
                // Re-checked after the delay because the controller may have been hidden
                // meanwhile.
                if (msplayerView?.isControllerFullyVisible == true) {
                    msplayerView?.hideController()  
                    Log.e(TAG, "Controller hidden after delay")
                }
            }
        }
    }

    private fun handleAdVolume(isAdStarted: Boolean) {
        // YES and NO in the config override the server, and DEFAULT defers to the server's
        // mute_ads. A null config or flag means ads are not muted.
        val number = when (msConfig?.muteAds) {
            MediastreamPlayerConfig.FlagStatus.YES -> true
            MediastreamPlayerConfig.FlagStatus.NO -> false
            MediastreamPlayerConfig.FlagStatus.DEFAULT -> mediaInfo?.player?.mute_ads ?: false
            else -> false
        }

        if (isAdStarted) {
            if (number) {
                lastVolume = msPlayer?.volume
                msPlayer?.volume = 0f // Mute ads
            } else {
                // When ads are not muted but the server volume is 0, the ad plays at full volume
                // so it is audible.
                if (mediaInfo?.player?.volume == 0) {
                    msPlayer?.volume = 1f
                }
            }
        } else {

            // The value -1 means "use the server volume", a 0–100 scale. A server volume of 80
            // gives 0.8, and a missing one gives 1.0.
            val volumeToRestore = if (msConfig?.volume == -1f) {
                 (mediaInfo?.player?.volume?.coerceIn(0, 100) ?: 100).toFloat() / 100f
            } else {
                // A configured volume is clamped to 0–100 and scaled, so 150 gives 1.0. A null
                // config gives full volume.
                msConfig?.volume?.coerceIn(0f, 100f)?.div(100f) ?: 1f
            }

            msPlayer?.volume = volumeToRestore
        }
    }
}
