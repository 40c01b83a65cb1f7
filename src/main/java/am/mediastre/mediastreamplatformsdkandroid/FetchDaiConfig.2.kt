package am.mediastre.mediastreamplatformsdkandroid

import am.mediastre.mediastreamplatformsdkandroid.api.ApiService
import am.mediastre.mediastreamplatformsdkandroid.model.config.DaiConfigModel

/**
 * Returns success, body and message. The body may be null even on success. An exception or an
 * empty error body yields the generic message.
 */
suspend fun MediastreamPlayer.fetchDaiConfig(
        url: String
    ): Triple<Boolean, DaiConfigModel?, String> {
        try {
            // The base URL comes from a default config, not from the player's own config.
            val apiService = ApiService(MediastreamPlayerConfig().environment.url)

            val response = apiService.getDaiConfig(url)

            if (response.isSuccessful) {
                return Triple(true, response.body(), "success")
            } else {
                response.errorBody()?.let {
                    val errorMessage = it.string()
                    if (errorMessage.isNotEmpty()) {
                        return Triple(false, null, errorMessage)
                    }
                }
                return Triple(false, null, "There was an error processing your request")
            }
        } catch (e: Exception) {
            return Triple(false, null, "There was an error processing your request")
        }
    }
