/*
 * startTimer builds a new Timer around a fresh task from the factory. endTimer cancels that Timer
 * and drops it, so a later startTimer starts over.
 */
package am.mediastre.mediastreamplatformsdkandroid

import java.util.Timer

/**
 * Runs a task from the factory every PERIOD_MS on its own java.util.Timer thread, the first run
 * at once. isDaemon is passed to the Timer, so a daemon timer does not keep the process alive.
 */
class MediastreamCustomTimer(
    private val taskFactory: MediastreamICustomTaskFactory,
    private val isDaemon: Boolean
) {
    private var timer: Timer? = null

    fun startTimer() {
        timer = Timer(isDaemon).apply {
            schedule(taskFactory.newTask, 0, PERIOD_MS)
        }
    }

    /**
     * Does nothing when no timer is running.
     */
    fun endTimer() {
        timer?.cancel()
        timer = null
    }

    companion object {
        private const val PERIOD_MS = 500L
    }
}
