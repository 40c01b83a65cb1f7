package am.mediastre.mediastreamplatformsdkandroid

import am.mediastre.mediastreamplatformsdkandroid.api.ApiService
import android.util.Log
import okhttp3.ResponseBody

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

/**
 * Retrieves the current song metadata from the specified URL.
 *
 * @param url The endpoint for retrieving the current song.
 * @return Triple<Boolean, ResponseBody?, String> - the boolean indicates success, ResponseBody? is the response body if successful, and String is the error message or success message.
 */
suspend fun retrieveCurrentSongAPI(url: String): Triple<Boolean, ResponseBody?, String> {
    // Success needs a successful status and a non-null body. A successful response with no body
    // falls through to the error branches and returns the generic message.
    return try {
        val service = ApiService(MediastreamPlayerConfig().environment.url)
        val response = service.retrieveCurrentSong(url)
        if (response.isSuccessful && response.body() != null) {
            Triple(true, response.body(), "success")
        } else if (response.errorBody() != null) {
            // A blank or empty error body is not passed on; the generic message is used instead.
            val errorBody = response.errorBody()?.string()
            if (!errorBody.isNullOrEmpty()) {
                Triple(false, null, errorBody ?: "There was an error processing your request")
            } else {
                Triple(false, null, "There was an error processing your request")
            }
        } else {
            Triple(false, null, "There was an error processing your request")
        }
    } catch (error: Exception) {
        // Any Exception, including a network failure, becomes the generic failure triple instead
        // of propagating.
        Triple(false, null, "There was an error processing your request")
    }
}
