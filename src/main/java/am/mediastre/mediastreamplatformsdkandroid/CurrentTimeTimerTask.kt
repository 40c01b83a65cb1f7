/*
 * Timer task that, each time it runs, hands work to the player's UI thread to copy the playback
 * position into playerCurrentTime. For live content with a non-empty timeline the current period's
 * positionInWindowMs is subtracted first; an empty live timeline leaves the stored time unchanged,
 * and an exception here is logged and resets it to 0.
 */
package am.mediastre.mediastreamplatformsdkandroid

import android.util.Log
import java.util.TimerTask

internal class CurrentTimeTimerTask(
    private val player: MediastreamPlayer
) : TimerTask() {
    override fun run() {
        try {
            player.runOnUiThread {
                if (player.currentMediaConfig?.type == MediastreamPlayerConfig.VideoTypes.LIVE) {
                    var position = player.getCurrentPosition()
                    val currentTimeline = player.msPlayer?.currentTimeline
                    if (currentTimeline != null && !currentTimeline.isEmpty) {
                        // A position of 65000 with a positionInWindowMs of 5000 stores 60000.
                        if (player.msPlayer?.currentPeriodIndex != null) {
                            // Live position is relative to the start of the current window
                            position -= currentTimeline.getPeriod(
                                player.msPlayer?.currentPeriodIndex!!,
                                player.period
                            ).positionInWindowMs
                        }
                        player.playerCurrentTime = position
                    }
                } else {
                    player.playerCurrentTime = player.getCurrentPosition()
                }
            }
        } catch (e: Exception) {
            Log.e(player.TAG, e.toString())
            player.playerCurrentTime = 0
        }
    }
}
