/*
 * MediastreamCustomTimer.startTimer reads newTask once every time it creates a Timer.
 */
package am.mediastre.mediastreamplatformsdkandroid

import java.util.TimerTask

/**
 * Hands MediastreamCustomTimer the task to run. Each read of newTask must give a new TimerTask,
 * because a java.util.TimerTask can be scheduled only once.
 */
interface MediastreamICustomTaskFactory {
    val newTask: TimerTask
}
