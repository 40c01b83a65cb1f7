/*
 * Requests a DaiConfigModel from the API and reduces the outcome to a Triple of success flag, body
 * and message. The top-level function and the MediastreamPlayer extension follow the same path:
 * "success" with the body on a successful response, the error body's text when it is non-empty,
 * and otherwise, or on any exception, a fixed generic message.
 */
package am.mediastre.mediastreamplatformsdkandroid

import am.mediastre.mediastreamplatformsdkandroid.api.ApiService
import am.mediastre.mediastreamplatformsdkandroid.model.config.DaiConfigModel

suspend fun fetchDaiConfig(url: String) : Triple<Boolean,DaiConfigModel?,String>{
    try {
        // The base URL comes from a newly constructed MediastreamPlayerConfig, not from any config
        // the caller holds.
        val apiService = ApiService.invoke(MediastreamPlayerConfig().environment.url)
        val res =apiService.getDaiConfig(url= url)
        if(res.isSuccessful){
            // A successful response can still carry a null body, so true does not guarantee a
            // model.
            return Triple(true,res.body(),"success")
        }else{
            return if (res.errorBody() != null) {
                val errorMessage = res.errorBody()?.string()
                if (!errorMessage.isNullOrEmpty()) {
                    return Triple(false,null, errorMessage)
                } else {
                    return Triple(false,null, "There was an error processing your request")
                }
            } else {
                Triple(false,null, "There was an error processing your request")
            }
        }
    }catch (_:Exception){
        return Triple(false,null,"There was an error processing your request")
    }
}

suspend fun MediastreamPlayer.fetchDaiConfig(
        url: String
    ): Triple<Boolean, DaiConfigModel?, String> {
        try {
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
