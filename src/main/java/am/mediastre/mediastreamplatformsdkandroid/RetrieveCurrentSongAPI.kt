package am.mediastre.mediastreamplatformsdkandroid

import am.mediastre.mediastreamplatformsdkandroid.api.ApiService
import android.util.Log

/**
 * Never throws. Every outcome is a Triple of (succeeded, body text or null, "success" or an error
 * message).
 */
suspend fun MediastreamPlayer.retrieveCurrentSongAPI(url: String): Triple<Boolean, String?, String> {
    try {
        // The base URL comes from a new default config, not from this player's msConfig.
        val apiService = ApiService(MediastreamPlayerConfig().environment.url)

        val response = apiService.retrieveCurrentSong(url)

        if (response.isSuccessful && response.body() != null) {
            // string() consumes the body, so it is read only once here.
            val responseString = response.body()?.string()
            return Triple(true, responseString, "success")
        } else {
            // The error body can only be read once, so keep it for both the log and the result
            val errorBody = response.errorBody()?.string()
            Log.e(TAG, "TimerCall: retrieveCurrentSongAPI: Error response: $errorBody")
            return if (!errorBody.isNullOrEmpty()) {
                Triple(false, null, errorBody)
            } else {
                Triple(false, null, "There was an error processing your request")
            }
        }

    } catch (e: Exception) {
        Log.e(TAG, "TimerCall: retrieveCurrentSongAPI error: ${e.message}")
        return Triple(false, null, "There was an error processing your request")
    }
}
