/*
 * Turns Media3 player events into state on the owning MediastreamPlayer, notifications to its
 * registered callbacks, and analytics events for its collector. Playback state changes handle end,
 * buffering and ready; play-when-ready changes handle play and pause; position discontinuities
 * handle seeks and automatic item transitions. The handlers coordinate through flags on the owner:
 * a seek sets isFromSeek so the next ready or play skips its play event, and firstPlay and
 * dontSendPlayAtFirst make the load event and the first tracking call fire once. Buffering near
 * the end of a VOD schedules a delayed end task on endHandler, which the next state change or seek
 * cancels. ID3 title and artist frames are collected and handed to the owner.
 */
package am.mediastre.mediastreamplatformsdkandroid

import am.mediastre.mediastreamplatformsdkandroid.utils.isInternetAvailable

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.ImageButton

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

import kotlin.text.Charsets

import org.json.JSONException
import org.json.JSONObject

/**
 * Reads playback options such as type, showControls, startAt and isDebug from the constructor
 * config, but reads reconnection and auto-next flags from owner.msConfig.
 */
class MediastreamPlayerListener(private val owner: MediastreamPlayer, private val config: MediastreamPlayerConfig) : Player.Listener {
    // Runs the delayed near-end task; any later state change or seek cancels it.
    private val endHandler = Handler(Looper.getMainLooper())

    /**
     * Only logs the event set; all real handling happens in the specific callbacks below.
     */
    override fun onEvents(player: Player, events: Player.Events) {
        Log.d(owner.TAG, "onEvents: $events")
    }


    // Media metadata changed event
    override fun onMediaMetadataChanged(mediaMetadata: MediaMetadata) {
        super.onMediaMetadataChanged(mediaMetadata)
        // Kept on the owner so it can read the latest title and artwork later.
        owner.mediaMetadata = mediaMetadata
    }

    // exo player state
    override fun onPlaybackStateChanged(state: Int) {
        // The ad flag is refreshed first so `handleAdVolume` and the discontinuity handler see the
        // current value.
        owner.isAdPlaying = owner.msPlayer?.isPlayingAd ?: false
        Log.d(
            owner.TAG,
            "onPlaybackStateChanged: $state, playwhenready: ${owner.msPlayer?.playWhenReady}, isAdPlaying: ${owner.msPlayer?.isPlayingAd}"
        )
        // Nothing runs without a player. Clearing endHandler first cancels any pending near-end
        // task, so a task scheduled while buffering never fires after playback has moved on.
        if(owner.msPlayer != null) {
            endHandler.removeCallbacksAndMessages(null)
            // Uses the ad flag refreshed above to adjust volume for ads versus content.
            owner.handleAdVolume(owner.isAdPlaying)
            when (state) {
                Player.STATE_ENDED -> {
                    for (callback in owner.msCallbacks) {
                        if (callback != null) callback.onEnd()
                    }
                    // Marks the position as the full duration, or 0 if the player is gone by then.
                    owner.playerCurrentTime = owner.msPlayer?.duration ?: 0
                    owner.isPlaying = false
                    if (owner.collector != null) owner.collector!!.stopCollector()
                    // The ENDED event carries the content duration, which excludes ad time.
                    if (owner.collector != null) owner.collector!!.addPlayingEvent(
                        owner.msPlayer?.contentDuration ?: 0L,
                        MediastreamPlayerCollector.EventName.ENDED
                    )
                    // Auto-advance needs both the config flag and a known next episode; if either
                    // is missing, playback simply stays ended.
                    if (owner.msConfig?.loadNextAutomatically == true && owner.nextEpisodeConfig != null) {
                        owner.playNext()
                    }
                }

                Player.STATE_BUFFERING -> {
                    // Buffering within the last second of a VOD counts as an imminent end.
                    // Example: duration 60000 ms and playerCurrentTime 59500 passes 59500 >=
                    // 59000, so the end task is scheduled 500 ms later. At 58000 the check fails
                    // and it counts as ordinary buffering.
                    if (owner.playerCurrentTime >= (owner.msPlayer?.let { it.duration - 1000 } ?: 0L) && config.type == MediastreamPlayerConfig.VideoTypes.VOD) {
                        // Repeats the STATE_ENDED handling after the remaining time, because the
                        // player may stall here instead of reaching ENDED. Any later state change
                        // or seek removes this task.
                        endHandler.postDelayed({
                            for (callback in owner.msCallbacks) {
                                if (callback != null) callback.onEnd() // end of player
                            }
                            owner.playerCurrentTime = owner.msPlayer?.duration ?: 0L
                            owner.isPlaying = false
                            if (owner.collector != null) owner.collector!!.stopCollector()
                            if (owner.collector != null) owner.collector!!.addPlayingEvent(
                                owner.msPlayer?.duration ?: 0L,
                                MediastreamPlayerCollector.EventName.ENDED
                            )
                            if (owner.msConfig?.loadNextAutomatically == true && owner.nextEpisodeConfig != null) {
                                owner.playNext()
                            }
                        }, (owner.msPlayer?.duration ?: 0L) - owner.playerCurrentTime)
                    } else {
                        // Buffering start time and flag are read by STATE_READY to compute how
                        // long buffering lasted.
                        owner.bufferingInit = System.currentTimeMillis()
                        owner.isBuffering = true
                        for (callback in owner.msCallbacks) {
                            if (callback != null) callback.onBuffering()
                        }
                    }
                    // When the device is offline, a reconnection loop starts if the config allows
                    // it; retryInit stops a second loop from starting while one is running.
                    if (owner.msContext != null && !isInternetAvailable(owner.msContext!!)) {
                        if (owner.msConfig?.automaticallyReconect == true && !owner.retryInit) {
                            owner.startRetryConnection()
                        }
                    }
                }

                Player.STATE_READY -> {

                    // Shows the video surface once frames are available.
                    if (owner.msplayerView?.videoSurfaceView != null) {
                        owner.msplayerView?.videoSurfaceView!!.visibility = View.VISIBLE
                    }
                    owner.msplayerView?.useController = config.showControls
                    if (config.showControls) owner.msplayerView?.showController()
                    // The Youbora plugin is created only once: options must exist, no plugin may
                    // exist yet, and the media must not be playing locally. Failures while
                    // attaching the adapter are caught, so the rest of the ready handling still
                    // runs.
                    if (owner.youboraOptions != null && owner.youboraPlugin == null && !owner.isPlayingLocal) {
                        owner.youboraPlugin = Plugin(owner.youboraOptions, owner.msContext)
                        // Assumes the stored context is an Activity; the nullable cast only
                        // tolerates a null context.
                        owner.youboraPlugin?.activity = owner.msContext as Activity?
                        val adapter = Media3Adapter(owner.msPlayer as ExoPlayer)
                        try {
                            adapter.setBandwidthMeter(owner.msBandWidthMeter)
                            owner.youboraPlugin?.adapter = adapter
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }

                    // logic for seek to X seconds on player init
                    if (!owner.isFirstTimeSeekCompleted) {
                        owner.isFirstTimeSeekCompleted = true // player is loaded for the first time
                        // startAt is in seconds and seekTo expects milliseconds, so startAt 30
                        // becomes 30000. The flag set just above makes this happen only on the
                        // first ready.
                        owner.msPlayer?.seekTo(config.startAt * 1000L)
                    }
                    // Elapsed buffering comes from the start time stored in STATE_BUFFERING. For
                    // example, starting at 1000 and reaching ready at 1750 reports 750 ms.
                    if (owner.isBuffering) {
                        val bufferingTime = System.currentTimeMillis() - owner.bufferingInit!!
                        if (owner.collector != null) owner.collector!!.addBufferingEvent(
                            owner.msPlayer?.currentPosition,
                            bufferingTime
                        )
                        owner.isBuffering = false
                    }
                    // firstPlay is cleared only further down, so the load-time event and the track
                    // call below both fire only on the first ready after preparation.
                    if (owner.firstPlay) {
                        if (owner.collector != null) owner.collector!!.addPlayerLoadEvent(
                            Date().time - owner.initPreparePlayerTimestamp!!.time
                        )
                    }
                    if (owner.firstPlay) if (owner.collector != null) owner.collector!!.track()
                    // A fresh mini-player config is built for each callback. This local config
                    // shadows the constructor config inside the loop.
                    for (callback in owner.msCallbacks) {
                        if (callback != null) callback.onReady()
                        val config = MediastreamMiniPlayerConfig()
                        // Prepends a scheme to the stored poster path.
                        config.imageUrl = "https:" + owner.mediaPoster
                        config.songName = owner.mediaTitle
                        // The next and previous controls are enabled only when the owner holds the
                        // matching episode config.
                        config.setStateNext = owner.nextEpisodeConfig != null
                        config.setStatePrev = owner.prevEpisodeConfig != null
                        if (callback != null) callback.onConfigChange(config)
                    }

                    // Ready without playWhenReady means loaded but paused, so pause callbacks fire
                    // and both the position timer and the collector stop.
                    if (owner.msPlayer != null && !owner.msPlayer!!.playWhenReady) {
                        if (owner.firstPlay) owner.firstPlay = false
                        for (callback in owner.msCallbacks) {
                            if (callback != null) callback.onPause()
                        }
                        owner.stopStreamCurrentTime()
                        owner.isPlaying = false
                        if (owner.collector != null) owner.collector!!.stopCollector()
                    } else {
                        //playing
                        if (owner.msConfig?.automaticallyReconect == true) owner.stopRetryConnection()
                        if (owner.firstPlay) owner.firstPlay = false
                        for (callback in owner.msCallbacks) {
                            if (callback != null) callback.onPlay()
                        }
                        // Stopping before starting keeps only one position timer running.
                        owner.stopStreamCurrentTime()
                        owner.startStreamCurrentTime()
                        owner.isPlaying = true

                        // A ready that follows a seek sends no play event; the flag is reset right
                        // after, so only the first ready after a seek is affected.
                        if (!owner.isFromSeek) {
                            if (owner.collector != null) {
                                owner.collector!!.addPlayEvent(owner.getFixedCurrentTime())
                            }
                        }
                        owner.isFromSeek = false
                        // Stop then start restarts the collector's periodic reporting instead of
                        // running a second instance.
                        if (owner.collector != null) owner.collector!!.stopCollector()
                        if (owner.collector != null) owner.collector!!.startCollector()
                    }

                    // Removes the background image once playback is ready.
                    owner.removeBackgroundImageFromPlayerView()
                }
            }
        }
    }

    // on play or pause changed
    override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
        super.onPlayWhenReadyChanged(playWhenReady, reason)
        // Play handling here mirrors the playing branch of STATE_READY, so both can run for one
        // resume.
        if (playWhenReady) {
            Log.d(
                owner.TAG,
                "onPlayWhenReadyChanged: Playback is ready to start or resume"
            )
            if (owner.msConfig?.automaticallyReconect == true) owner.stopRetryConnection()
            for (callback in owner.msCallbacks) {
                if (callback != null) callback.onPlay()
            }
            owner.stopStreamCurrentTime()
            owner.startStreamCurrentTime()
            owner.isPlaying = true
            // first time play event after stop
            if (!owner.isFromSeek && !owner.dontSendPlayAtFirst) {
                if (owner.collector != null) {
                    owner.collector!!.addPlayEvent(owner.getFixedCurrentTime())
                }
            }
            if (!owner.dontSendPlayAtFirst) {
                if (owner.collector != null) {
                    // play event to api
                    owner.collector!!.track()
                }
            }
            owner.dontSendPlayAtFirst = false
            owner.isFromSeek = false
            if (owner.collector != null) owner.collector!!.stopCollector()
            if (owner.collector != null) owner.collector!!.startCollector()
        } else {
            // The reason only picks a log message; pause handling below runs for every reason,
            // including ones not listed here.
            when (reason) {
                Player.PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST -> {
                    // Playback was paused due to a user request (e.g., user pressed pause)
                    Log.d(
                        owner.TAG,
                        "onPlayWhenReadyChanged: Playback was paused due to a user request (e.g., user pressed pause)."
                    )
                }

                Player.PLAY_WHEN_READY_CHANGE_REASON_AUDIO_FOCUS_LOSS -> {
                    Log.d(
                        owner.TAG,
                        "onPlayWhenReadyChanged: Playback was paused due to audio focus loss."
                    )
                }
            }
            // The PAUSE event uses playerCurrentTime, the last position the owner stored.
            for (callback in owner.msCallbacks) {
                if (callback != null) callback.onPause()
            }
            owner.stopStreamCurrentTime()
            if (owner.collector != null) owner.collector!!.stopCollector()
            owner.isPlaying = false
            if (owner.collector != null) owner.collector!!.addPlayingEvent(
                owner.playerCurrentTime,
                MediastreamPlayerCollector.EventName.PAUSE
            )
        }
    }

    // player error
    override fun onPlayerError(error: PlaybackException) {
        // Error details go into JSON under ERROR_TYPE and MESSAGE for the error callbacks.
        var dataError = JSONObject()
        try {
            Log.e(owner.TAG, "onPlayerError: " + error.message)

            dataError.put("ERROR_TYPE", error.errorCodeName)
            dataError.put("MESSAGE", error.message)
            // If the playlist has another item, the failed item is skipped: the ads loader is
            // released, playback moves to the next item, and clicking the play/pause button
            // resumes it. In this case callbacks get no error.
            if (owner.msPlayer != null && owner.msPlayer!!.hasNextMediaItem()) {
                owner.releaseAdsLoader()
                if (owner.msPlayer != null) owner.msPlayer!!.seekToNextMediaItem()
                val button = owner.msplayerView?.findViewById<ImageButton>(androidx.media3.ui.R.id.exo_play_pause)
                if (button != null) {
                    button.performClick()
                }
            } else {
                // With no next item, every callback gets the error and the owner shows a message
                // based on the error code.
                for (callback in owner.msCallbacks) {
                    if (callback != null) callback.onPlaybackErrors(dataError)
                }
                owner.setErrorMessageFromPlayer(error.errorCode)
            }
            // if no internet is available - start autoretry to connect
            if (owner.msContext != null && !isInternetAvailable(owner.msContext!!)) {
                if (owner.msConfig?.automaticallyReconect == true && !owner.retryInit) {
                    owner.startRetryConnection()
                }
            }
        } catch (e: JSONException) {
        }
    }

    // on position discontinuity
    override fun onPositionDiscontinuity(
        oldPosition: Player.PositionInfo,
        newPosition: Player.PositionInfo,
        reason: Int
    ) {
        // Read only for the log line.
        val state = owner.msPlayer?.playbackState

        Log.e(
            owner.TAG,
            "onPositionDiscontinuity: $newPosition" + " reason: $reason, playbackState: $state, isAdPlaying: ${owner.isAdPlaying}"
        )
        // on seek: mark it and send the collector seek event
        if (reason == Player.DISCONTINUITY_REASON_SEEK) {
            // A seek cancels any pending near-end task, since the position it was based on no
            // longer holds.
            endHandler.removeCallbacksAndMessages(null)
            owner.isFromSeek = true
            // The SEEK event carries playerCurrentTime, the position the owner stored before the
            // jump.
            if (owner.collector != null) owner.collector!!.addPlayingEvent(
                owner.playerCurrentTime,
                MediastreamPlayerCollector.EventName.SEEK
            )
            // The new position is read on the UI thread and stored as previousCurrentTime.
            owner.runOnUiThread(Runnable {
                owner.previousCurrentTime = owner.msPlayer?.currentPosition ?: 0
            })
        }
        // auto transition to the next item while playing content: treat as end of video
        if (reason == Player.DISCONTINUITY_REASON_AUTO_TRANSITION && !owner.isAdPlaying && owner.msPlayer?.playbackState == Player.STATE_READY) {
            // An automatic transition during content, not ads, in the ready state counts as the
            // end of the item, but only when auto-next is enabled and a next episode exists. It
            // then runs the same end sequence as STATE_ENDED before playNext.
            if (owner.msConfig?.loadNextAutomatically == true && owner.nextEpisodeConfig != null) {
                for (callback in owner.msCallbacks) {
                    if (callback != null) callback.onEnd()
                }
                owner.playerCurrentTime = owner.msPlayer?.duration ?: 0L
                owner.isPlaying = false
                if (owner.collector != null) owner.collector!!.stopCollector()
                if (owner.collector != null) owner.collector!!.addPlayingEvent(owner.msPlayer?.contentDuration?: 0L, MediastreamPlayerCollector.EventName.ENDED)
                owner.playNext()
            }

        }
    }

    // video size changed
    override fun onVideoSizeChanged(videoSize: VideoSize) {
        // Dimensions are logged only in debug mode but are always stored.
        if (config.isDebug) {
            Log.d(
                owner.TAG,
                "onVideoSizeChanged: width: " + videoSize.width + " height: " + videoSize.height
            )
        }
        // Stores the current resolution on the owner; both width and height update on every size
        // change.
        owner.widthResolution = videoSize.width
        owner.heigthResolution = videoSize.height
    }

    // extract metadata
    override fun onMetadata(metadata: Metadata) {

        // Holds only the frames kept below, for the owner's audio metadata handling.
        val metadataArray = ArrayList<Metadata.Entry>()

        try {

            val length = metadata.length()
            for (i in 0 until length) {
                val entry = metadata.get(i)

                // Of the text frames, only TIT2 and TPE1 are kept; TXXX is only logged in debug
                // mode and other IDs are ignored. A failure on one frame is logged and the loop
                // continues.
                if (entry is TextInformationFrame) {
                    try {
                        // Process the TextInformationFrame
                        when (entry.id) {
                            "TIT2" -> { // song name
                                metadataArray.add(entry)
                            }

                            "TPE1" -> { // artist name
                                metadataArray.add(entry)
                            }

                            "TXXX" -> {
                                if (config.isDebug) Log.e("onMetadata", "TXXX called")
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        Log.e("onMetadata", "Error processing a TextInformationFrame", e)
                    }
                } else if (entry is EventMessage) {
                    // EventMessage payloads are decoded as UTF-8 text, and a decoding failure is
                    // caught per entry.
                    try {
                        val rawMetadata = entry.messageData
                        val stringMetadata = String(rawMetadata, Charsets.UTF_8)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        Log.e("onMetadata", "Error processing EventMessage", e)
                    }
                }
            }
        } catch (e: IndexOutOfBoundsException) {
            // A failure outside the per-entry handlers ends the loop early; frames collected so
            // far are still passed on below.
            e.printStackTrace()
            Log.e("onMetadata", "Index out of bounds while iterating over metadata", e)
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e("onMetadata", "Unexpected error while processing metadata", e)
        }
        try {
            // Runs even when no frames were kept, so the owner may get an empty list;
            // filterIsInstance only narrows the element type.
            owner.processMetadataAudio(metadataArray.filterIsInstance<TextInformationFrame>())
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e("onMetadata", "Error processing audio metadata", e)
        }
    }
}
