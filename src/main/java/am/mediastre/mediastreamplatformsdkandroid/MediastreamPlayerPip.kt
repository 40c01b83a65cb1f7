/*
 * Builds picture-in-picture parameters with a fixed 16:9 aspect ratio for the wrapped activity,
 * enters that mode on API 26 and later, and logs mode changes.
 */
package am.mediastre.mediastreamplatformsdkandroid

import android.app.Activity
import android.app.PictureInPictureParams
import android.os.Build
import android.util.Log
import android.util.Rational
import androidx.annotation.RequiresApi

class MediastreamPlayerPip(private val activity: Activity) {

	var TAGDEBUG: String = "MP-Debug"

	//region PIP
	@RequiresApi(Build.VERSION_CODES.O)
	fun enterPictureInPictureMode() {
		// The ratio stays 16:9 whatever the content being shown.
		val pipParams = PictureInPictureParams
			.Builder()
			.setAspectRatio(Rational(16, 9))
			.build()
		activity.enterPictureInPictureMode(pipParams)
	}

	@RequiresApi(Build.VERSION_CODES.O)
	fun updatePipParams(): PictureInPictureParams {
		val aspectRadio = Rational(16, 9)

		// calculate the params for enter PiP mode.
		val params = PictureInPictureParams
			.Builder()
			.setAspectRatio(aspectRadio)
			.build()

		return params
	}

	/**
	 * Only logs; both branches write the new state into the message.
	 */
	fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean) {
		if (isInPictureInPictureMode) {
			Log.d(
				TAGDEBUG,
				"onPictureInPictureModeChanged isInPictureInPictureMode: $isInPictureInPictureMode"
			)
		} else {
			Log.d(
				TAGDEBUG,
				"onPictureInPictureModeChanged isInPictureInPictureMode: $isInPictureInPictureMode"
			)
		}
	}
	//endregion
}
