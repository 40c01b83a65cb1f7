/*
 * Implements the player callback for the sync service. Most events only log or do nothing. Two
 * events change the shared companion state msMiniPlayerConfig, using msConfig, and then ask the
 * service to refresh. onConfigChange stores the new mini-player config only when
 * loadNextAutomatically is true, but passes it to updateNotificationActions in every case.
 * onLiveAudioCurrentSongChanged reads song, artist and poster from the JSON payload only for a
 * live audio stream with automatic filling turned on; in every other case it takes the configured
 * notification values.
 */
package am.mediastre.mediastreamplatformsdkandroid

import am.mediastre.mediastreamplatformsdkandroid.MediastreamPlayerConfig.PlayerType
import am.mediastre.mediastreamplatformsdkandroid.MediastreamPlayerConfig.VideoTypes
import am.mediastre.mediastreamplatformsdkandroid.MediastreamPlayerServiceWithSync.Companion.msConfig
import am.mediastre.mediastreamplatformsdkandroid.MediastreamPlayerServiceWithSync.Companion.msMiniPlayerConfig
import android.util.Log
import androidx.media3.ui.PlayerView
import com.google.ads.interactivemedia.v3.api.AdError
import com.google.ads.interactivemedia.v3.api.AdEvent
import org.json.JSONObject

/**
 * Uses the service only to read its TAG and to call its update methods.
 */
class SyncPlayerCallback(private val service: MediastreamPlayerServiceWithSync) :
    MediastreamPlayerCallback {
    /**
     * This override and the empty ones for play, pause, close, cast and dismiss events take no
     * action.
     */
    override fun playerViewReady(msplayerView: PlayerView?) {

    }

    override fun onReady() {
        Log.d(service.TAG, "READY_EVENT")
    }

    override fun onPlay() {

    }

    override fun onPause() {

    }

    override fun onEnd() {
        Log.d(service.TAG, "END_EVENT")
    }

    override fun onPlayerClosed() {

    }

    override fun onBuffering() {
        Log.d(service.TAG, "BUFFERING_EVENT")
    }

    override fun onError(error: String?) {
        Log.d(service.TAG, "ERROR_EVENT: $error")

    }

    override fun onNext() {
        Log.d(service.TAG, "NEXT_EVENT")
    }

    override fun onPrevious() {
        Log.d(service.TAG, "PREVIOUS_EVENT")
    }


    override fun onFullscreen() {
        Log.d(service.TAG, "FULLSCREEN_ON_EVENT")
    }

    override fun offFullscreen() {
        Log.d(service.TAG, "FULLSCREEN_OFF_EVENT")
    }

    override fun onNewSourceAdded(config: MediastreamPlayerConfig) {
        Log.d(service.TAG, "NEW_SOURCE_EVENT")
    }

    override fun onLocalSourceAdded() {
        Log.d(service.TAG, "LOCAL_SOURCE_EVENT")
    }

    override fun onAdEvents(type: AdEvent.AdEventType) {
        Log.d(service.TAG, "AD_EVENTS: $type")
    }

    override fun onAdErrorEvent(error: AdError) {
        Log.d(service.TAG, "AD_ERROR_EVENT: $error")
    }

    override fun onConfigChange(config: MediastreamMiniPlayerConfig?) {
        // When loadNextAutomatically is false or msConfig is null, the shared mini-player config
        // keeps its earlier value, yet the received config is still used for the notification
        // actions.
        if (msConfig?.loadNextAutomatically == true){
            msMiniPlayerConfig = config
        }
        service.updateNotificationActions(msConfig, config)
    }

    override fun onCastAvailable(state: Boolean?) {

    }

    override fun onCastSessionStarting() {

    }

    override fun onCastSessionStarted() {

    }

    override fun onCastSessionStartFailed() {

    }

    override fun onCastSessionEnding() {

    }

    override fun onCastSessionEnded() {

    }

    override fun onCastSessionResuming() {

    }

    override fun onCastSessionResumed() {

    }

    override fun onCastSessionResumeFailed() {

    }

    override fun onCastSessionSuspended() {

    }

    override fun onDismissButton() {

    }

    override fun onPlaybackErrors(error: JSONObject?) {
        Log.d(service.TAG, "PLAYBACK_ERRORS_EVENT$error")
    }

    override fun onEmbedErrors(error: JSONObject?) {
        Log.d(service.TAG, "EMBED_ERRORS_EVENT$error")
    }

    override fun onLiveAudioCurrentSongChanged(data: JSONObject?) {
        println("currentSong: $data")
        // All three nested conditions must hold before the payload is read. Each condition that
        // fails falls back to the same three configured notification values, with an empty string
        // when msConfig or the value is null.
        if (msConfig?.fillAutomaticallyAudioNotification == true) {
            if (msConfig?.type == VideoTypes.LIVE) {
                if (msConfig?.playerType == PlayerType.AUDIO) {
                    // A JSON object with no keys counts as no data. Example:
                    // {"song":"A","artist":""} sets songName to A and description to the
                    // configured notificationDescription.
                    if (data != null && data.length() > 0) {
                        // A key missing from data, or empty, gives the configured notification
                        // value.
                        msMiniPlayerConfig?.songName =
                            data.optString("song").ifEmpty { null } ?: msConfig?.notificationSongName ?: ""
                        msMiniPlayerConfig?.description = data.optString(
                            "artist",
                            ""
                        ).ifEmpty { null } ?: msConfig?.notificationDescription ?: ""
                        msMiniPlayerConfig?.imageUrl = data.optString(
                            "poster",
                            ""
                        ).ifEmpty { null } ?: msConfig?.notificationImageUrl ?: ""
                    } else {
                        msMiniPlayerConfig?.songName = msConfig?.notificationSongName ?: ""
                        msMiniPlayerConfig?.description = msConfig?.notificationDescription ?: ""
                        msMiniPlayerConfig?.imageUrl = msConfig?.notificationImageUrl ?: ""
                    }

                } else {
                    msMiniPlayerConfig?.songName = msConfig?.notificationSongName ?: ""
                    msMiniPlayerConfig?.description = msConfig?.notificationDescription ?: ""
                    msMiniPlayerConfig?.imageUrl = msConfig?.notificationImageUrl ?: ""
                }
            } else {
                msMiniPlayerConfig?.songName = msConfig?.notificationSongName ?: ""
                msMiniPlayerConfig?.description = msConfig?.notificationDescription ?: ""
                msMiniPlayerConfig?.imageUrl = msConfig?.notificationImageUrl ?: ""
            }
        } else {
            msMiniPlayerConfig?.songName = msConfig?.notificationSongName ?: ""
            msMiniPlayerConfig?.description = msConfig?.notificationDescription ?: ""
            msMiniPlayerConfig?.imageUrl = msConfig?.notificationImageUrl ?: ""
        }

        // These two fields are copied whichever branch ran. msConfig!! throws NullPointerException
        // when msConfig is null, while the assignments above accept a null msConfig.
        msMiniPlayerConfig?.color = msConfig!!.notificationColor
        msMiniPlayerConfig?.imageIconUrl = msConfig!!.notificationIconUrl
        // Runs after every assignment above, and also when msMiniPlayerConfig is null and nothing
        // was assigned.
        service.updateContentNew()
    }

}
