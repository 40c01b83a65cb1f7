package am.mediastre.mediastreamplatformsdkandroid

import android.util.Log
import androidx.annotation.OptIn
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import java.util.TimerTask
import org.json.JSONObject

class MediastreamPlayer {
	private var EMBED_HOST: String

	var msPlayer: Player? = null

	class MediaInfoConfig(
		id: String,
		type: MediastreamPlayerConfig.VideoTypes,
		format: MediastreamPlayerConfig.AudioVideoFormat
	) {
		var url: String? = null
		var hostname: String? = null
		var errorMessage:String? = null
		var embedErrors: JSONObject? = null
		var adUrl: String? = null
		var showTitle = false
		var title: String? = null
		var subtitlesTracks: Map<String, String>

		var error: Exception? = null

		var google_dai_assetKey:String? = null
		var video_id:String? = null
		var source_id:String? = null

		init {
			subtitlesTracks = HashMap()
			// Builds the embed URL from a fresh player's host, the content type, id and format
			this.url = MediastreamPlayer().EMBED_HOST + '/' + type + '/' + id + '.' + format
		}
	}

	private enum class NowPlayingCropUrl(val url: String) {
		DEV("https://dev-images.cdn.example"),
		PRODUCTION("https://images.cdn.example")
		;

		/**
		 * Returning the URL lets the constant be concatenated straight into a string.
		 */
		override fun toString(): String {
			return url
		}
	}

	@OptIn(markerClass = [UnstableApi::class])
	inner class RetryTask : TimerTask() {
		override fun run() {
			try {
				// TimerTask.run executes on the Timer's background thread, so prepare is posted to
				// the UI thread, where the Media3 player is accessed.
				runOnUiThread {
					// msPlayer is read when the posted block runs, so a player cleared after
					// posting is skipped.
					if (msPlayer != null) {
						msPlayer?.prepare()
					}
				}
			} catch (ex: Exception) {
				Log.e(TAG, ex.toString())
			}
		}
	}

	private enum class StaticUrl(val url: String)  {
		DEV("https://static-dev.example"),
		PRODUCTION("https://static.cdn.example")
		;

		override fun toString(): String {
			return url
		}
	}

}
