/*
 * Turns a now-playing metadata response into a song-change event for the player's callbacks. The
 * JSON body is parsed and its song_code compared with lastFetchedSongCode on the player. Only a
 * new code builds an object with artist, poster and song fields and sends it to each non-null
 * entry in msCallbacks. The poster is the environment's crop URL plus image_src, or msConfig's
 * notification image when image_src is missing or empty.
 */
package am.mediastre.mediastreamplatformsdkandroid

import java.net.MalformedURLException
import java.net.URL

import okhttp3.ResponseBody

import org.json.JSONObject

suspend fun MediastreamPlayer.handleMetadataUpdate(result: Triple<Boolean, ResponseBody?, String>) {
    // A false flag or a null body leaves state untouched and fires nothing; the String in the
    // triple is not read.
    if (result.first) {
        result.second?.let { currentSongResponse ->
            val currentSongJSON = JSONObject(currentSongResponse.string())
            val newSongCode = currentSongJSON.optString("song_code", "")
            val dataToSend = JSONObject()
            // song_code doubles as the title: a missing key yields mediaTitle here, and an empty
            // value is swapped for mediaTitle further down.
            var updatedMediaTitle: String? = currentSongJSON.optString("song_code", mediaTitle)
            var updatedMediaPoster: String? = currentSongJSON.optString("image_src", "")
            dataToSend.put("artist", currentSongJSON.optString("artist_code", ""))
            // lastFetchedSongCode is stored before any callback, so repeated polls of the same
            // song, including empty after empty, send nothing.
            if (newSongCode != lastFetchedSongCode) {
                lastFetchedSongCode = newSongCode
                if (currentSongJSON.has("image_src")) {
                    val baseUrl =
                        if (msConfig?.environment == MediastreamPlayerConfig.Environment.DEV) {
                            MediastreamPlayer.NowPlayingCropUrl.DEV.toString()
                        } else {
                            MediastreamPlayer.NowPlayingCropUrl.PRODUCTION.toString()
                        }
                    try {
                        val url = URL("${baseUrl}/${currentSongJSON.getString("image_src")}")
                        dataToSend.put("poster", url)
                    } catch (e: MalformedURLException) {
                        e.printStackTrace()
                    }
                } else {
                    dataToSend.put("poster", msConfig?.notificationImageUrl)
                }
                if (updatedMediaTitle.isNullOrEmpty()) {
                    updatedMediaTitle = mediaTitle
                }
                // An image_src that is present but empty also lands here, overwriting the crop URL
                // built above with the notification image or "".
                if (updatedMediaPoster.isNullOrEmpty()) {
                    updatedMediaPoster =
                        msConfig?.notificationImageUrl ?: ""
                    dataToSend.put("poster", updatedMediaPoster)
                }
                dataToSend.put("song", updatedMediaTitle)
                msCallbacks.forEach {
                    it?.onLiveAudioCurrentSongChanged(
                        dataToSend
                    )
                }
            }
        }
    }
}
