/*
 * Fetches the current song for the configured id, unless an ad is playing, and hands the result to
 * handleMetadataUpdate. The ad check runs on the main thread, and any exception is caught and
 * printed rather than thrown.
 */
package am.mediastre.mediastreamplatformsdkandroid

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MediastreamPlayer.updateMetadataRun() {
    try {
        val isAdPlaying = withContext(Dispatchers.Main) {
            msPlayer?.isPlayingAd() // Accessing on the main thread
        }

        Log.e(TAG, "TimerCall: updateMetadataFromAPI() called: isAdPlaying: $isAdPlaying")
        // If msPlayer is null, isAdPlaying is null rather than false, so no request is made.
        if (isAdPlaying == false) {

            val jsonURL = if (msConfig?.environment == MediastreamPlayerConfig.Environment.DEV) {
                MediastreamPlayer.StaticUrl.DEV.toString()
            } else {
                MediastreamPlayer.StaticUrl.PRODUCTION.toString()
            }
            val retrieveSongAPI = "$jsonURL/events/currentSong/${msConfig?.id}.json"
            Log.e(TAG,"TimerCall: retrieveSongAPI: $retrieveSongAPI")

            handleMetadataUpdate(retrieveCurrentSongAPI(retrieveSongAPI))
        }

    } catch (e: Exception) {
        e.printStackTrace()
    }
}
