/*
 * Fetches a ConfigMain for a media URL, sending the cookie store's cookies and any configured
 * referer as request headers, and returns a Triple of success flag, body and message.
 * getMediaInfoFromAPI and the internal fetchMediaInfo build identical headers and return
 * identically; they differ only in reading getCookies() versus cookies from cookieStore. A failed
 * response yields the error body's text when non-empty, otherwise a generic message, and
 * exceptions are logged under TAG before the generic message is returned.
 */
package am.mediastre.mediastreamplatformsdkandroid

import am.mediastre.mediastreamplatformsdkandroid.api.ApiService
import am.mediastre.mediastreamplatformsdkandroid.model.config.ConfigMain
import android.util.Log

suspend fun MediastreamPlayer.getMediaInfoFromAPI(config: MediastreamPlayerConfig, url: String): Triple<Boolean,ConfigMain?,String>{
    try{
        // Cookies are joined with ";" into one header value; with no store the token is empty and
        // no Cookie header is sent.
        val cookie = cookieStore?.getCookies()?.joinToString(";")
        val token = cookie ?: ""
        val headers = HashMap<String,String>()
        // A joined value equal to the text "null" is also skipped.
        if(token.isNotEmpty() && token != "null"){
            headers["Cookie"] = token
        }
        // A referer goes out under the header "referrer" plus a "referrer-from-sdk" flag of
        // "true", logged first when isDebug is on.
        config.referer?.let {
            if (config.isDebug) {
                Log.d(TAGDEBUG, "Setting referer to request headers: ${config.referer}")
            }
            headers["referrer"] = it
            headers["referrer-from-sdk"] = "true"
        }
        // The base URL comes from a new MediastreamPlayerConfig, not from the config passed in.
        val apiService = ApiService.invoke(MediastreamPlayerConfig().environment.url)
        val res =apiService.getMediaInfo(url= url, headers=headers)
        if(res.isSuccessful){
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
    }catch (e:Exception){
        Log.e(TAG, "getMediaInfoFromAPI error: ${e.message}")
        return Triple(false,null,"There was an error processing your request")
    }
}

internal suspend fun MediastreamPlayer.fetchMediaInfo(
        config: MediastreamPlayerConfig,
        url: String
    ): Triple<Boolean, ConfigMain?, String> {
        try {
            var cookieString = ""
            if (cookieStore != null) {
                val cookies = cookieStore?.cookies
                cookieString = cookies?.joinToString(";") ?: ""
            }

            val requestHeaders = HashMap<String, String>()
            if (cookieString.isNotEmpty() && cookieString != "null") {
                requestHeaders["Cookie"] = cookieString
            }

            if (config.referer != null) {
                if (config.isDebug) {
                    Log.d(TAGDEBUG, "Setting referer to request headers: ${config.referer}")
                }
                requestHeaders["referrer"] = config.referer!!
                requestHeaders["referrer-from-sdk"] = "true"
            }

            val apiService = ApiService(MediastreamPlayerConfig().environment.url)

            val response = apiService.getMediaInfo(url, requestHeaders)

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
            // After logging, control falls through to the generic failure return below.
            Log.e(TAG, "getMediaInfoFromAPI error: ${e.message}")
        }
        return Triple(false, null, "There was an error processing your request")
    }
