package am.mediastre.mediastreamplatformsdkandroid

import android.util.Log
import java.util.TimerTask

internal class CurrentTimeTimerTask(private val player: MediastreamPlayer_OLD): TimerTask() {
    override fun run() {
        try {
            // The timer fires on its own thread, so player state is read inside a block posted to
            // the UI thread.
            player.runOnUiThread {
                if (player.currentMediaConfig?.type == MediastreamPlayerConfig.VideoTypes.LIVE) {
                    var trueCurrentTime = player.currentPosition
                    val timeline = player.msPlayer?.currentTimeline
                    // For live streams the position is shifted by the period's offset within the
                    // window. With an empty timeline the previous time is kept.
                    if (timeline != null && !timeline.isEmpty) {
                        val periodIndex = player.msPlayer?.currentPeriodIndex
                        if (periodIndex != null) {
                            val period = player.period
                            timeline.getPeriod(periodIndex, period)
                            val windowStartMs = period.positionInWindowMs
                            trueCurrentTime -= windowStartMs
                        }
                        player.playerCurrentTime = trueCurrentTime
                    }
                } else {
                    player.playerCurrentTime = player.currentPosition
                }
            }
        } catch (e: Exception) {
            Log.e(player.TAG, e.toString())
            player.playerCurrentTime = 0
        }
    }
}
