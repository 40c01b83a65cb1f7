/*
 * Turns Media3 player events into state changes on mediastreamPlayer, calls to every registered
 * callback in msCallbacks, and analytics events on its collector. onPlaybackStateChanged,
 * onIsPlayingChanged, onPlayWhenReadyChanged and onPositionDiscontinuity share the flags
 * isFromSeek, dontSendPlayAtFirst, firstPlay and isBuffering, which decide which handler records a
 * play, buffering or load event. endHandler holds a delayed end task for VOD, posted when
 * buffering starts within a second of the end. wasUserPaused records a user pause so that a live
 * stream without DVR jumps to its default position when resumed. onPlayerError picks between
 * starting a reconnection, retrying or advancing playback, and showing the error.
 */
package am.mediastre.mediastreamplatformsdkandroid

import am.mediastre.mediastreamplatformsdkandroid.utils.isInternetAvailable

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View

import androidx.media3.common.MediaMetadata
import androidx.media3.common.Metadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.extractor.metadata.emsg.EventMessage
import androidx.media3.extractor.metadata.id3.TextInformationFrame

import com.npaw.youbora.lib6.media3.Media3Adapter
import com.npaw.youbora.lib6.plugin.Plugin

import java.util.Date

import kotlin.jvm.internal.Ref
import kotlin.text.Charsets

import org.json.JSONException
import org.json.JSONObject

/**
 * Keeps no playback state of its own apart from endHandler; it reads and writes fields of
 * mediastreamPlayer. wasUserPaused is a Ref.BooleanRef, so changes made here are seen by whoever
 * passed it in.
 */
internal class PlayerListener(
    private val mediastreamPlayer: MediastreamPlayer,
    private val config: MediastreamPlayerConfig,
    private val wasUserPaused: Ref.BooleanRef
) : Player.Listener {
    // Runs the delayed near-end task; any later state change or seek cancels it.
    private val endHandler = Handler(Looper.getMainLooper())

   /**
    * Only logs the batch; all handling is done in the specific callbacks below.
    */
   override fun onEvents(player: Player, events: Player.Events) {
       Log.d(mediastreamPlayer.TAG, "onEvents: $events")
    }

    /**
     * In Media3, isPlaying is false whenever playback is not running, so the else branch also runs
     * when playback stops for buffering, an error or the end, not only for a pause.
     */
    override fun onIsPlayingChanged(isPlaying: Boolean) {
        super.onIsPlayingChanged(isPlaying)
        when {
            isPlaying -> {
                mediastreamPlayer.hideControllerJob?.cancel()
                mediastreamPlayer.msCallbacks.forEach {
                    it?.onPlay()
                }
                // The stream-time updater is stopped and then started, so each start of playback
                // restarts it.
                mediastreamPlayer.stopStreamCurrentTime()
                mediastreamPlayer.startStreamCurrentTime()
                mediastreamPlayer.isPlaying = true
                // No play event is sent when the start follows a seek, because
                // onPositionDiscontinuity already recorded a SEEK. None is sent when
                // dontSendPlayAtFirst is set either. Both flags are cleared right after, so the
                // next start sends one normally.
                if (!mediastreamPlayer.isFromSeek && !mediastreamPlayer.dontSendPlayAtFirst) {
                    mediastreamPlayer.collector?.addPlayEvent(mediastreamPlayer.getFixedCurrentTime())
                }
                mediastreamPlayer.dontSendPlayAtFirst = false
                mediastreamPlayer.isFromSeek = false
                mediastreamPlayer.collector?.stopCollector()
                mediastreamPlayer.collector?.startCollector()
            }

            else -> {
                // The PAUSE event uses the stored playerCurrentTime, not a fresh read of the
                // player position.
                mediastreamPlayer.restartControllerAutoHideIfPaused()
                mediastreamPlayer.msCallbacks.forEach {
                    it?.onPause()
                }
                mediastreamPlayer.stopStreamCurrentTime()
                mediastreamPlayer.collector?.stopCollector()
                mediastreamPlayer.isPlaying = false
                mediastreamPlayer.collector?.addPlayingEvent(
                    mediastreamPlayer.playerCurrentTime,
                    MediastreamPlayerCollector.EventName.PAUSE
                )
            }
        }
    }

    override fun onMediaMetadataChanged(mediaMetadata: MediaMetadata) {
        super.onMediaMetadataChanged(mediaMetadata)
        mediastreamPlayer.mediaMetadata = mediaMetadata
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        // Refreshed before the null check, so it becomes false once msPlayer is gone.
        mediastreamPlayer.isAdPlaying = mediastreamPlayer.msPlayer?.isPlayingAd == true
        Log.e(
            mediastreamPlayer.TAG, "onPlaybackStateChanged: $playbackState, playwhenready: " +
                    "${mediastreamPlayer.msPlayer?.playWhenReady}, isAdPlaying: ${mediastreamPlayer.msPlayer?.isPlayingAd}")
        if (mediastreamPlayer.msPlayer == null) return
        // With a duration of 60000 ms and a position of 59500 ms, the task is posted 500 ms ahead.
        // Moving to READY before then drops it, so the end is reported only if playback stays in
        // this state.
        endHandler.removeCallbacksAndMessages(null)
        when (playbackState) {

            Player.STATE_BUFFERING -> {
                val playerCurrentTime = mediastreamPlayer.playerCurrentTime
                // With a duration of 60000, the threshold is 59000. A position of 59500 on a VOD
                // takes the end path, and a position of 58000 is treated as ordinary buffering. If
                // msPlayer were null the threshold would fall back to 0.
                if (playerCurrentTime >= (mediastreamPlayer.msPlayer?.duration?.minus(1000)
                        ?: 0L) && config.type == MediastreamPlayerConfig.VideoTypes.VOD) {
                    // Repeats the STATE_ENDED steps: onEnd, position set to the duration, an ENDED
                    // event, and playNext when auto-load is on and a next episode exists.
                    endHandler.postDelayed({
                        mediastreamPlayer.msCallbacks.forEach {
                            it?.onEnd()
                        }
                        mediastreamPlayer.playerCurrentTime = mediastreamPlayer.msPlayer?.duration ?: 0
                        mediastreamPlayer.isPlaying = false
                        mediastreamPlayer.collector?.stopCollector()
                        mediastreamPlayer.collector?.addPlayingEvent(
                            mediastreamPlayer.msPlayer?.duration ?: 0, MediastreamPlayerCollector.EventName.ENDED
                        )
                        if (mediastreamPlayer.msConfig?.loadNextAutomatically == true && mediastreamPlayer.nextEpisodeConfig != null) {
                            mediastreamPlayer.playNext()
                        }
                    }, (mediastreamPlayer.msPlayer?.duration ?: 0L) - playerCurrentTime)
                } else {
                    // Only this path sets isBuffering, so near-end buffering never produces a
                    // buffering event in READY.
                    mediastreamPlayer.bufferingInit = System.currentTimeMillis()
                    mediastreamPlayer.isBuffering = true
                    mediastreamPlayer.msCallbacks.forEach {
                        it?.onBuffering()
                    }
                }
                // Checked for both buffering paths. retryInit keeps a second retry loop from
                // starting while one is running.
                if (mediastreamPlayer.msContext != null && !mediastreamPlayer.msContext!!.isInternetAvailable()) {
                    if (mediastreamPlayer.msConfig?.automaticallyReconect == true && mediastreamPlayer.retryInit == false) {
                        mediastreamPlayer.startRetryConnection()
                    }
                }
            }

            Player.STATE_READY -> {

                mediastreamPlayer.msplayerView?.videoSurfaceView?.visibility = View.VISIBLE
                mediastreamPlayer.msplayerView?.useController = config.showControls
                if (config.showControls) {
                    // Auto-show is turned off and the timeout set to 0, then restored to 5000 ms
                    // after 2 s. A new Handler is posted on every READY, not only the first one.
                    if (config.initialHideController) {
                        mediastreamPlayer.msplayerView?.controllerAutoShow = false
                        mediastreamPlayer.msplayerView?.controllerShowTimeoutMs = 0
                        val handler = Handler(Looper.getMainLooper())
                        handler.postDelayed({
                            mediastreamPlayer.msplayerView?.controllerAutoShow = true
                            mediastreamPlayer.msplayerView?.controllerShowTimeoutMs = 5000
                        }, 2000)
                    } else {
                        mediastreamPlayer.msplayerView?.controllerAutoShow = true
                        mediastreamPlayer.msplayerView?.controllerShowTimeoutMs = 5000
                        // While an ad plays, the controller is hidden instead of shown.
                        if (mediastreamPlayer.msPlayer?.isPlayingAd == true) {
                            mediastreamPlayer.msplayerView?.hideController()
                        } else {
                            mediastreamPlayer.msplayerView?.showController()
                        }
                    }
                }

                // The analytics plugin is built once: it needs options, no existing plugin, and no
                // local playback. msContext must be an Activity or null and msPlayer an ExoPlayer,
                // because the casts sit outside the try.
                if (mediastreamPlayer.youboraOptions != null && mediastreamPlayer.youboraPlugin == null && !mediastreamPlayer.isPlayingLocal) {
                    mediastreamPlayer.youboraPlugin = Plugin(mediastreamPlayer.youboraOptions, mediastreamPlayer.msContext)
                    mediastreamPlayer.youboraPlugin?.setActivity(mediastreamPlayer.msContext as Activity?)
                    val adapter = Media3Adapter(mediastreamPlayer.msPlayer as ExoPlayer)
                    try {
                        adapter.setBandwidthMeter(mediastreamPlayer.msBandWidthMeter)
                        mediastreamPlayer.youboraPlugin?.setAdapter(adapter)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                // startAt is in seconds, so 30 seeks to 30000 ms. The seek is applied only on the
                // first READY and only without any DVR setting. It arrives in
                // onPositionDiscontinuity as a seek, which sets isFromSeek.
                val isDvrConfigured = config.dvr || config.windowDvr > 0 || config.dvrStart != null || config.dvrEnd != null
                if (!mediastreamPlayer.isFirstTimeSeekCompleted && !isDvrConfigured) {
                    mediastreamPlayer.isFirstTimeSeekCompleted = true
                    mediastreamPlayer.msPlayer?.seekTo(config.startAt * 1000L)
                }

                if (mediastreamPlayer.isBuffering) {
                    val currentTimeMillis = System.currentTimeMillis()
                    val bufferingTime = currentTimeMillis - mediastreamPlayer.bufferingInit!!
                    mediastreamPlayer.collector?.addBufferingEvent(
                        mediastreamPlayer.msPlayer?.currentPosition, bufferingTime
                    )
                    mediastreamPlayer.isBuffering = false
                }

                // The load time is measured from initPreparePlayerTimestamp to now. firstPlay is
                // cleared further down in both branches, so this runs only on the first READY
                // while firstPlay is true.
                if (mediastreamPlayer.firstPlay) {
                    if (mediastreamPlayer.collector != null) {
                        val endDate = Date()
                        mediastreamPlayer.collector?.addPlayerLoadEvent(endDate.time - mediastreamPlayer.initPreparePlayerTimestamp!!.time)
                    }
                    mediastreamPlayer.collector?.track()
                }

                // Each callback gets onReady, then its own mini-player config. The "https:" prefix
                // expects mediaPoster to start with "//".
                mediastreamPlayer.msCallbacks.forEach {
                    it?.onReady()
                    val miniPlayerConfig = MediastreamMiniPlayerConfig()
                    miniPlayerConfig.imageUrl = "https:${mediastreamPlayer.mediaPoster}"
                    miniPlayerConfig.songName = mediastreamPlayer.mediaTitle
                    miniPlayerConfig.setStateNext = mediastreamPlayer.nextEpisodeConfig != null
                    miniPlayerConfig.setStatePrev = mediastreamPlayer.prevEpisodeConfig != null
                    it?.onConfigChange(miniPlayerConfig)
                }

                // Playback is prepared but not set to play, so no play event or collector restart
                // happens here.
                if (mediastreamPlayer.msPlayer?.playWhenReady == false) {
                    if (mediastreamPlayer.firstPlay) {
                        mediastreamPlayer.firstPlay = false
                    }
                    // No first play was sent here, so the later one is sent when it starts.
                    mediastreamPlayer.dontSendPlayAtFirst = false
                } else {
                    // Reaching READY with play requested means the connection is back, so a
                    // running retry is stopped.
                    if (mediastreamPlayer.msConfig?.automaticallyReconect == true) {
                        mediastreamPlayer.stopRetryConnection()
                    }
                    if (mediastreamPlayer.firstPlay) {
                        mediastreamPlayer.firstPlay = false
                    }
                    // Only the first play is sent here; onIsPlayingChanged, which follows, skips it
                    // through dontSendPlayAtFirst and sends the later ones.
                    if (!mediastreamPlayer.isFromSeek && mediastreamPlayer.dontSendPlayAtFirst) {
                        mediastreamPlayer.collector?.addPlayEvent(mediastreamPlayer.getFixedCurrentTime())
                    }
                    // The seek flag is cleared and the collector restarted, as in
                    // onIsPlayingChanged.
                    mediastreamPlayer.isFromSeek = false
                    mediastreamPlayer.collector?.stopCollector()
                    mediastreamPlayer.collector?.startCollector()
                }
                mediastreamPlayer.removeBackgroundImageFromPlayerView()
            }

            // This is the natural end. The ENDED event uses contentDuration, while
            // playerCurrentTime takes duration.
            Player.STATE_ENDED -> {
                mediastreamPlayer.msCallbacks.forEach {
                    it?.onEnd()
                }
                mediastreamPlayer.playerCurrentTime = mediastreamPlayer.msPlayer?.duration ?: 0
                mediastreamPlayer.isPlaying = false
                mediastreamPlayer.collector?.stopCollector()
                mediastreamPlayer.collector?.addPlayingEvent(
                    mediastreamPlayer.msPlayer?.contentDuration ?: 0, MediastreamPlayerCollector.EventName.ENDED
                )
                if (mediastreamPlayer.msConfig?.loadNextAutomatically == true && mediastreamPlayer.nextEpisodeConfig != null ) {
                    mediastreamPlayer.playNext()
                }
            }

            else -> {}
        }
    }

    /**
     * Only a pause requested by the user sets wasUserPaused. An audio-focus pause leaves it
     * unchanged.
     */
    override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
        super.onPlayWhenReadyChanged(playWhenReady, reason)
        if (!playWhenReady && reason == Player.PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST) {
            wasUserPaused.element = true
        }

        if (playWhenReady) {
            Log.d(mediastreamPlayer.TAG, "onPlayWhenReadyChanged: Playback is ready to start or resume")
            if (mediastreamPlayer.msConfig?.automaticallyReconect == true) {
                mediastreamPlayer.stopRetryConnection()
            }
            // The play event is left to onIsPlayingChanged, which follows once playback starts. A
            // play asked for after a seek is a play of its own, so the seek's flag is cleared here.
            // The first play marked with dontSendPlayAtFirst skips track(), which the first READY
            // runs.
            if (!mediastreamPlayer.dontSendPlayAtFirst) mediastreamPlayer.collector?.track()
            mediastreamPlayer.isFromSeek = false
            mediastreamPlayer.collector?.stopCollector()
            mediastreamPlayer.collector?.startCollector()

            val isDvrConfigured = config.dvr || config.windowDvr > 0 || config.dvrStart != null || config.dvrEnd != null

            // A resume after a user pause, on a live stream with no DVR, jumps to the default
            // position. The flag is cleared, so this happens once per pause.
            if (wasUserPaused.element && config.type == MediastreamPlayerConfig.VideoTypes.LIVE && !isDvrConfigured) {
                wasUserPaused.element = false
                mediastreamPlayer.msPlayer?.seekToDefaultPosition()
            }

        } else {
            // When paused, the reason is only logged.
            when (reason) {
                Player.PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST -> {
                    Log.d(mediastreamPlayer.TAG, "onPlayWhenReadyChanged: Playback was paused due to a user request (e.g., user pressed pause).")
                }
                Player.PLAY_WHEN_READY_CHANGE_REASON_AUDIO_FOCUS_LOSS -> {
                    Log.d(mediastreamPlayer.TAG, "onPlayWhenReadyChanged: Playback was paused due to audio focus loss.")
                }
                else -> {}
            }
        }
    }

    override fun onPlayerError(error: PlaybackException) {
        // The error code name and message are sent to every callback before any recovery is
        // chosen, so callbacks see each error even when it is not shown.
        val dataError = JSONObject()
        try {
            Log.e(mediastreamPlayer.TAG, "onPlayerErrorCheck")
            dataError.put("ERROR_TYPE", error.errorCodeName)
            dataError.put("MESSAGE", error.message)

            val isInternetError = mediastreamPlayer.msContext != null && !mediastreamPlayer.msContext!!.isInternetAvailable()
            val hasNextEpisode = mediastreamPlayer.nextEpisodeConfig != null

            mediastreamPlayer.msCallbacks.forEach {
                it?.onPlaybackErrors(dataError)
            }

            if (isInternetError) {
                if (mediastreamPlayer.msConfig?.automaticallyReconect == true && !mediastreamPlayer.retryInit) {
                    mediastreamPlayer.startRetryConnection()
                    return
                }
            }

            // When the device is online and retry on error is configured, playback advances to the
            // next episode if auto-load allows. Otherwise the same item is prepared again. A
            // stream that fell behind the live window is first moved to its default position,
            // because its old position is no longer available.
            if (!isInternetError && config.tryToReconnectOnPlaybackError) {
                if (hasNextEpisode && config.loadNextAutomatically) {
                    mediastreamPlayer.releaseAdsLoader()
                    mediastreamPlayer.msPlayer?.seekToNextMediaItem()
                    mediastreamPlayer.playNext()
                } else {
                    if (error.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
                        mediastreamPlayer.msPlayer?.seekToDefaultPosition()
                    }
                    mediastreamPlayer.msPlayer?.prepare()
                    mediastreamPlayer.msPlayer?.playWhenReady = true
                }
                return // Intento de reconexión iniciado, no mostramos error.
            }

            // Reached only when no recovery was started.
            if (config.showPlaybackErrorsOnScreen) {
                mediastreamPlayer.setErrorMessageFromPlayer(error.errorCode)
            } else {
                Log.d(mediastreamPlayer.TAG, "onPlayerErrorCheck: Playback error occurred. Error suppressed from UI.")
            }

        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * Besides logging, only seeks and automatic transitions are handled here.
     */
    override fun onPositionDiscontinuity(
        oldPosition: Player.PositionInfo,
        newPosition: Player.PositionInfo,
        reason: Int
    ) {
        val playbackState = mediastreamPlayer.msPlayer?.playbackState
        Log.e(mediastreamPlayer.TAG, "onPositionDiscontinuity: $newPosition" +
                " reason: $reason, playbackState: $playbackState, isAdPlaying: ${mediastreamPlayer.isAdPlaying}")
        // A seek cancels the near-end task and sets isFromSeek, so the next start does not send a
        // play event. The SEEK event carries the stored playerCurrentTime.
        if (reason == Player.DISCONTINUITY_REASON_SEEK) {
            endHandler.removeCallbacksAndMessages(null)
            mediastreamPlayer.isFromSeek = true
            mediastreamPlayer.collector?.addPlayingEvent(
                mediastreamPlayer.playerCurrentTime, MediastreamPlayerCollector.EventName.SEEK
            )
            // previousCurrentTime is read from the player on the UI thread.
            mediastreamPlayer.runOnUiThread {
                mediastreamPlayer.previousCurrentTime = mediastreamPlayer.msPlayer?.currentPosition ?: 0
            }
        }

        // A move to the next playlist item outside an ad, while READY, counts as the end of the
        // current content. This applies only when auto-load is on and a next episode exists.
        // Otherwise the transition is ignored here.
        if (reason == Player.DISCONTINUITY_REASON_AUTO_TRANSITION && !mediastreamPlayer.isAdPlaying) {
            if (mediastreamPlayer.msPlayer?.playbackState == Player.STATE_READY) {
                if (mediastreamPlayer.msConfig?.loadNextAutomatically == true &&
                    mediastreamPlayer.nextEpisodeConfig != null) {
                    mediastreamPlayer.msCallbacks.forEach {
                        it?.onEnd()
                    }
                    mediastreamPlayer.playerCurrentTime = mediastreamPlayer.msPlayer?.duration ?: 0
                    mediastreamPlayer.isPlaying = false
                    mediastreamPlayer.collector?.stopCollector()
                    mediastreamPlayer.collector?.addPlayingEvent(
                        mediastreamPlayer.msPlayer?.contentDuration ?: 0, MediastreamPlayerCollector.EventName.ENDED
                    )
                    mediastreamPlayer.playNext()
                }
            }
        }
    }

    /**
     * The resolution is stored for every change. Logging happens only in debug.
     */
    override fun onVideoSizeChanged(videoSize: VideoSize) {
        if (config.isDebug) {
            Log.d(mediastreamPlayer.TAG, "onVideoSizeChanged: width: ${videoSize.width} height: ${videoSize.height}")
        }
        mediastreamPlayer.widthResolution = videoSize.width
        mediastreamPlayer.heigthResolution = videoSize.height
    }

    /**
     * Only title (TIT2) and artist (TPE1) text frames are collected. TXXX is only logged in debug
     * mode. Each entry has its own try, so a failing entry does not stop the loop. The outer catch
     * ends the loop early but keeps the frames already collected.
     */
    override fun onMetadata(metadata: Metadata) {
        val metadataArray = ArrayList<Metadata.Entry>()
        try {
            for (i in 0 until metadata.length()) {
                val entry = metadata[i]
                if (entry is TextInformationFrame) {
                    try {
                        when (entry.id) {
                            "TIT2", "TPE1" -> metadataArray.add(entry)
                            "TXXX" -> {
                                if (config.isDebug) {
                                    Log.e("onMetadata", "TXXX called")
                                }
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        Log.e("onMetadata", "Error processing a TextInformationFrame", e)
                    }
                } else if (entry is EventMessage) {
                    try {
                        // The message bytes are decoded as UTF-8 inside their own try.
                        val messageData = String(entry.messageData, Charsets.UTF_8)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        Log.e("onMetadata", "Error processing EventMessage", e)
                    }
                }
            }
        } catch (e: IndexOutOfBoundsException) {
            e.printStackTrace()
            Log.e("onMetadata", "Index out of bounds while iterating over metadata", e)
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e("onMetadata", "Unexpected error while processing metadata", e)
        }

        // processMetadataAudio is called for every metadata event, with an empty list when no
        // title or artist frame was found.
        try {
            // The list only ever holds TextInformationFrame entries, so this filter changes the
            // type without removing anything.
            mediastreamPlayer.processMetadataAudio(metadataArray.filterIsInstance<TextInformationFrame>())
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e("onMetadata", "Error processing audio metadata", e)
        }
    }
}
