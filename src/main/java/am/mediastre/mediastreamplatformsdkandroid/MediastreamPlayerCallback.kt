package am.mediastre.mediastreamplatformsdkandroid

import androidx.media3.ui.PlayerView
import com.google.ads.interactivemedia.v3.api.AdError
import com.google.ads.interactivemedia.v3.api.AdEvent
import org.json.JSONObject

// Callback facade used to handle events from the Mediastream Player
interface MediastreamPlayerCallback {
    //callback to get the PlayerView object
    fun playerViewReady(msplayerView: PlayerView?)
    //when the video is playing
    fun onPlay()
    //when the video is paused
    fun onPause()
    //when the video is ready to play without waiting
    fun onReady()
    //when the video ends
    fun onEnd()
    //when the entire playerview is closed and no viewer should be visible
    fun onPlayerClosed()
    //when the video is buffering
    fun onBuffering()

    //when player stop without a known reason
    fun onError(error:String?)

    //when the next button is clicked
    fun onNext()
    //when the previous button is clicked
    fun onPrevious()
    //when the player enters fullscreen
    fun onFullscreen()
    //when the player leaves fullscreen
    fun offFullscreen()
    //if a media source change has been made
    fun onNewSourceAdded(config: MediastreamPlayerConfig)
    //if a local media source has been added
    fun onLocalSourceAdded()
    //other ad events
    fun onAdEvents(type: AdEvent.AdEventType)
    //On Ad Error
    fun onAdErrorEvent(error: AdError)

    //if a config change has been made
    fun onConfigChange(config: MediastreamMiniPlayerConfig?)

    //if casting is available
    fun onCastAvailable(state: Boolean?)
    //when a cast session is starting
    fun onCastSessionStarting()
    //when a cast session has started
    fun onCastSessionStarted()
    //when failed to start a cast session
    fun onCastSessionStartFailed()
    //when a cast session is ending
    fun onCastSessionEnding()
    //when a cast session has ended
    fun onCastSessionEnded()
    //when a cast session is resuming
    fun onCastSessionResuming()
    //when a cast session has resumed
    fun onCastSessionResumed()
//when failed to resume a cast session
    fun onCastSessionResumeFailed()
//when a cast session has been suspended
    fun onCastSessionSuspended()

    //player error
    fun onPlaybackErrors(error: JSONObject?)

    /**
     * Embed-level errors arrive as JSON. The object may be null, so implementations must check it
     * before reading fields.
     */
    fun onEmbedErrors(error: JSONObject?)

    /**
     * The song data may be null, so implementations must handle a null object rather than assume
     * fields are present.
     */
    fun onLiveAudioCurrentSongChanged(data: JSONObject?)

    //when the live audio metadata reports a new song code
    fun onMetadataUpdate(songCode: String) {}

    fun onDismissButton()
}
