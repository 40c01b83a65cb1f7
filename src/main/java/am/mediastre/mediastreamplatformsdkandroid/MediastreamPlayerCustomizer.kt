/*
 * Sets up the control layer of a media3 PlayerView for three playback kinds: on-demand video or
 * audio, live, and DVR. Each public entry point forwards to one shared routine, and the three
 * differ only in the live, DVR and previous/next flags they pass. That routine finds the controls
 * by id, sets their visibility, and binds click handlers that call back into the given
 * MediastreamPlayer for seeking, volume, fullscreen, settings, dismissal and playlist skipping.
 * Time bar colors come from setupTimeBarColors, which weighs the local config color against the
 * one in the media info. Each call binds the click listeners again, replacing those set on the
 * same views by an earlier call.
 */
package am.mediastre.mediastreamplatformsdkandroid

import am.mediastre.mediastreamplatformsdkandroid.model.config.ConfigMain
import android.graphics.Color
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.OptIn
import androidx.core.graphics.ColorUtils
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.ui.DefaultTimeBar
import androidx.media3.ui.PlayerView

/**
 * Customizes the player views
 */
object MediastreamPlayerCustomizer {

    /**
     * Sets normal buttons with focus, buttons and timing
     */

    fun customizeForVodAod(
        msConfig: MediastreamPlayerConfig?,
        playerView: PlayerView?,
        mdstrm: MediastreamPlayer?,
        mediaInfo: ConfigMain?,
        prev: Boolean,
        next: Boolean
    ) {
        // Only this entry passes the caller's prev and next flags through, with both live and dvr
        // false.
        setNormalButtons(msConfig, playerView, mdstrm, mediaInfo, false, false, prev, next)
    }

    fun customizeForLive(
        msConfig: MediastreamPlayerConfig?,
        playerView: PlayerView?,
        mdstrm: MediastreamPlayer,
        mediaInfo: ConfigMain?,
        prev: Boolean,
        next: Boolean
    ) {
        // The prev and next arguments are ignored and forced false, so when skipping is enabled
        // both skip buttons are drawn gray.
        setNormalButtons(msConfig, playerView, mdstrm, mediaInfo, true, false, false, false)
    }

    fun customizeForDvr(
        msConfig: MediastreamPlayerConfig?,
        playerView: PlayerView?,
        mdstrm: MediastreamPlayer,
        mediaInfo: ConfigMain?,
        prev: Boolean,
        next: Boolean
    ) {
        // DVR keeps the ten-second buttons and the seek bar and adds the live button; prev and
        // next are forced false here as well.
        setNormalButtons(msConfig, playerView, mdstrm, mediaInfo, false, true, false, false)
    }

    /**
     * If the player is null, no view is touched. The live flag hides the seeking controls, dvr
     * shows the live button, and prev and next decide whether each skip button is active or only
     * tinted gray. Lookups are null-safe, so a layout that lacks an id just skips that control.
     */
    @OptIn(UnstableApi::class)
    private fun setNormalButtons(
        msConfig: MediastreamPlayerConfig?,
        playerView: PlayerView?,
        mdstrm: MediastreamPlayer?,
        mediaInfo: ConfigMain?,
        live: Boolean,
        dvr: Boolean,
        prev: Boolean,
        next: Boolean
    ) {
        // An exception in any step ends setup at that point without being reported, and later
        // controls stay as they were before the call.
        try {
            if (mdstrm != null) {

                var oldVolume = 0f
                mdstrm.msPlayer?.let {
                    // The volume is captured once, at setup, not when mute is pressed. If the
                    // player is already muted at setup, unmute later sets 100f; otherwise it
                    // restores the setup-time volume, and volume changes made after setup are not
                    // kept.
                    oldVolume = if (mdstrm.msPlayer?.volume == 0f) 100f else mdstrm.msPlayer?.volume!!
                }

                val dismissButton = playerView?.findViewById<ImageButton>(R.id.ic_dismiss)
                val backTenButton = playerView?.findViewById<ImageButton>(R.id.btn_back_ten)
                val forwTenButton = playerView?.findViewById<ImageButton>(R.id.btn_fwd_ten)
                val soundOnButton = playerView?.findViewById<ImageButton>(R.id.btn_volume_on)
                val soundOffButton = playerView?.findViewById<ImageButton>(R.id.btn_volume_off)
                val settingsButton = playerView?.findViewById<ImageButton>(R.id.btn_settings)
                val fullscreenOn = playerView?.findViewById<ImageButton>(R.id.btn_fullscreen_on)
                val fullscreenOff = playerView?.findViewById<ImageButton>(R.id.btn_fullscreen_off)
                val btnSubtitle = playerView?.findViewById<ImageButton>(androidx.media3.ui.R.id.exo_subtitle)
                val defaultTimeBar = playerView?.findViewById<DefaultTimeBar>(androidx.media3.ui.R.id.exo_progress)
                val textTitle = playerView?.findViewById<TextView>(R.id.txt_title)


                // Button showDismissButton
                if (msConfig?.showDismissButton == true) {
                dismissButton?.visibility = View.VISIBLE
                dismissButton?.setOnClickListener {
                mdstrm.dismissButton()
                }
                } else {
                dismissButton?.visibility = View.GONE
                }

                // Time bar color
                val player = mediaInfo?.player
                val base_color = player?.base_color
                // The fallback "#ffffff" equals Color.WHITE, which setupTimeBarColors treats as no
                // local color, so with a null config the API base_color decides.
                setupTimeBarColors(defaultTimeBar, base_color, msConfig?.baseColor ?: Color.parseColor("#ffffff"))

                // Shows whichever of the paired sound buttons matches the current volume, so
                // exactly one of them is visible afterwards.
                if (mdstrm.msPlayer?.volume == 0f) {
                    soundOnButton?.visibility = View.GONE
                    soundOffButton?.visibility = View.VISIBLE
                } else {
                    soundOnButton?.visibility = View.VISIBLE
                    soundOffButton?.visibility = View.GONE
                }

                // Go back ten seconds
                backTenButton?.setOnClickListener {
                    mdstrm.msPlayer?.let {
                        // The result is clamped at zero, so a press at 4000 ms seeks to 0 instead
                        // of a negative position.
                        it.seekTo((it.currentPosition - 10000).coerceAtLeast(0))
                    }
                }

                // Go forward ten seconds
                forwTenButton?.setOnClickListener {
                    mdstrm.msPlayer?.let {
                        // The result is clamped to the duration, so a press at 55000 ms in a 60000
                        // ms item seeks to 60000.
                        it.seekTo((it.currentPosition + 10000).coerceAtMost(it.duration))
                    }
                }

                // Mute
                soundOnButton?.setOnClickListener {
                    // Swaps the pair and moves focus to the button that is now visible, so D-pad
                    // focus does not stay on a hidden view.
                    soundOffButton?.visibility = View.VISIBLE
                    soundOnButton.visibility = View.GONE

                    if (mdstrm.msPlayer != null) {
                        mdstrm.msPlayer?.volume = 0f
                    }

                    soundOffButton?.requestFocus()
                }

                // Unmute
                soundOffButton?.setOnClickListener {
                    soundOffButton.visibility = View.GONE
                    soundOnButton?.visibility = View.VISIBLE

                    if (mdstrm.msPlayer != null) {
                        // Restores the volume captured at setup, not the volume that was in effect
                        // just before muting.
                        mdstrm.msPlayer?.volume = oldVolume
                    }

                    soundOnButton?.requestFocus()
                }

                // Settings button
                settingsButton?.setOnClickListener {
                    mdstrm.showSettingsMenu()
                }

                // Full screen on
                fullscreenOn?.setOnClickListener {
                    // The state check turns a second press into a no-op while the player reports
                    // fullscreen, and the button visibility flips only after enterFullscreen
                    // returns.
                    if (!mdstrm.isOnFullscreen) {
                        mdstrm.enterFullscreen()
                        fullscreenOn.visibility = View.GONE
                        fullscreenOff?.visibility = View.VISIBLE
                        fullscreenOff?.requestFocus()
                    }
                }

                // Full screen off
                fullscreenOff?.setOnClickListener {
                    if (mdstrm.isOnFullscreen) {
                        mdstrm.exitFullscreen()
                        fullscreenOn?.visibility = View.VISIBLE
                        fullscreenOff.visibility = View.GONE
                        fullscreenOn?.requestFocus()
                    }
                }

                // Live
                if (live) {
                    backTenButton?.visibility = View.GONE
                    forwTenButton?.visibility = View.GONE
                    // INVISIBLE, not GONE, so the seek bar keeps its space in the layout while
                    // hidden.
                    playerView?.findViewById<LinearLayout>(R.id.seek_bar_layout)?.visibility = View.INVISIBLE
                }

                // DVR
                if (dvr) {
                    playerView?.findViewById<ImageButton>(R.id.ic_live)?.visibility = View.VISIBLE

                    // Seeks to the current duration, which is the end of the seekable range.
                    playerView?.findViewById<ImageButton>(R.id.ic_live)?.setOnClickListener {
                        mdstrm.msPlayer?.let {
                            mdstrm.msPlayer?.seekTo(it.duration)
                        }
                    }
                }

                // Skipping
                if (mdstrm.currentMediaConfig?.loadNextAutomatically == true) {
                    // Previous
                    if (prev) {
                        // Reached only when the current media config sets loadNextAutomatically;
                        // if it does not, both skip buttons keep whatever state they already had.
                        // When a previous item exists, the button is enabled, tinted white and
                        // calls playPrev.
                        playerView?.findViewById<ImageButton>(R.id.prev_btn)?.visibility = View.VISIBLE
                        playerView?.findViewById<ImageButton>(R.id.prev_btn)?.isEnabled = true
                        playerView?.findViewById<ImageButton>(R.id.prev_btn)?.setColorFilter(Color.WHITE)
                        playerView?.findViewById<ImageButton>(R.id.prev_btn)?.setOnClickListener {
                            mdstrm.playPrev()
                        }
                    } else {
                        // With no previous item the button stays visible but tinted gray; this
                        // branch does not change its enabled state or click listener.
                        playerView?.findViewById<ImageButton>(R.id.prev_btn)?.visibility = View.VISIBLE
                        playerView?.findViewById<ImageButton>(R.id.prev_btn)?.setColorFilter(Color.GRAY)
                    }

                    // Next
                    if (next) {
                        // Uses the same scheme as the previous button, calling playNext.
                        playerView?.findViewById<ImageButton>(R.id.next_btn)?.visibility = View.VISIBLE
                        playerView?.findViewById<ImageButton>(R.id.next_btn)?.isEnabled = true
                        playerView?.findViewById<ImageButton>(R.id.next_btn)?.setColorFilter(Color.WHITE)
                        playerView?.findViewById<ImageButton>(R.id.next_btn)?.setOnClickListener {
                            mdstrm.playNext()
                        }
                    } else {
                        playerView?.findViewById<ImageButton>(R.id.next_btn)?.visibility = View.VISIBLE
                        playerView?.findViewById<ImageButton>(R.id.next_btn)?.setColorFilter(Color.GRAY)
                    }

                }

                // Title
                val title = mediaInfo?.title ?: ""
                // A null media info or title gives an empty title text.
                textTitle?.text = title
                // An explicit ENABLE or DISABLE in the config wins, and NONE defers to the API
                // show_title. A null config reaches else and hides the title.
                val shouldShowTitle = when (msConfig?.showTitle) {
                    MediastreamPlayerConfig.FlagStatus.ENABLE -> true
                    MediastreamPlayerConfig.FlagStatus.DISABLE -> false
                    MediastreamPlayerConfig.FlagStatus.NONE -> mediaInfo?.player?.show_title ?: false
                    else -> false
                }

                textTitle?.visibility = if (shouldShowTitle) View.VISIBLE else View.GONE
                // The subtitle button follows the same three-way rule and defers to the API
                // subtitles flag on NONE.
                val shouldShowSubtitles = when (msConfig?.showSubtitles) {
                    MediastreamPlayerConfig.FlagStatus.ENABLE -> true
                    MediastreamPlayerConfig.FlagStatus.DISABLE -> false
                    MediastreamPlayerConfig.FlagStatus.NONE -> mediaInfo?.player?.subtitles ?: false
                    else -> false
                }

                btnSubtitle?.visibility = if (shouldShowSubtitles) View.VISIBLE else View.GONE



                // Look for focus changes in the player buttons
                val allControls = listOf(dismissButton, backTenButton, forwTenButton, soundOnButton, soundOffButton,
                    settingsButton, fullscreenOn, fullscreenOff, btnSubtitle, defaultTimeBar)

                // The list holds ten controls. The skip buttons and the live button are not in it,
                // so giving them focus does not trigger this callback.
                for (control in allControls) {
                    control?.setOnFocusChangeListener { _, hasFocus ->
                        if (hasFocus) {
                            // Calls the player each time a control gains focus; losing focus does
                            // nothing.
                            mdstrm.restartControllerAutoHideIfPaused()
                        }
                    }
                }

                //full screen button
                fullscreenOn?.visibility = if (msConfig?.showFullScreenButton == true) View.VISIBLE else View.GONE

            }
        } catch (e: Exception) {
        }
    }

    /**
     * This method is public and also usable outside setNormalButtons. A null time bar still gets
     * its colors computed, but nothing is applied.
     */
    @OptIn(UnstableApi::class)
    fun setupTimeBarColors(
        defaultTimeBar: DefaultTimeBar?,
        apiBaseColor: String?,
        localBaseColor: Int,
        opacityPercentage: Float = 30f // Default low opacity
    ) {
        // The local color wins unless it is white, which counts as "not set" and defers to the API
        // color. If neither applies, the method returns and the time bar keeps its current colors.
        // An unparseable API color string counts as not set.
        val baseColorInt = when {
            localBaseColor != Color.WHITE -> localBaseColor
            !apiBaseColor.isNullOrEmpty() -> runCatching { Color.parseColor(apiBaseColor) }.getOrNull()
            else -> null
        } ?: return

        // Compute buffered color with custom opacity
        val alphaValue = ((opacityPercentage / 100f) * 255).toInt()
        // At the default 30 percent, alpha is 0.3 × 255 = 76.5, truncated to 76, on the same RGB
        // as the played color.
        val bufferedColorInt = ColorUtils.setAlphaComponent(baseColorInt, alphaValue)

        defaultTimeBar?.apply {
            setScrubberColor(baseColorInt)     // scrubber ball
            setPlayedColor(baseColorInt)        // progress played part
            setBufferedColor(bufferedColorInt) // buffered part, lighter
        }
    }
}
