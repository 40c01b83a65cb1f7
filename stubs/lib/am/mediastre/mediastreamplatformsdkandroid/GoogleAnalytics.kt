// Stand-in for the Google Analytics call the player makes but the first commit does not hold: no
// analytics service can be reached here, so the event is only logged.
package am.mediastre.mediastreamplatformsdkandroid

import android.util.Log

internal fun callGoogleAnalytics(event: String) {
    Log.d("GoogleAnalytics", "event: $event")
}
