/*
 * Queueing and sending are split. The add methods only append a JSON event, stamped with its date,
 * to a locked list, and track() drains that list into one report posted on the IO dispatcher.
 * startCollector runs track every 10 s until stopCollector is called. setNewConfig flushes the
 * queue under the old content before switching.
 */
package am.mediastre.mediastreamplatformsdkandroid

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * The player's own analytics. Player events are queued here, and track() posts them as one JSON
 * report to the platform's track endpoint of the config's environment, together with the content
 * and the current position. While started, the collector reports every TRACK_PERIOD_MS. Nothing is
 * sent when the config has trackEnable off.
 */
class MediastreamPlayerCollector(
    private val player: MediastreamPlayer,
    private var config: MediastreamPlayerConfig,
    private var contentId: String?
) {
    enum class EventName(val value: String) {
        ENDED("ended"),
        PAUSE("pause"),
        SEEK("seek")
    }

    /**
     * Guarded by synchronized(events) in both addEvent and track, since events may be added while
     * a drain runs on an IO thread.
     */
    private val events = ArrayList<JSONObject>()
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private var periodicJob: Job? = null

    /**
     * Events still queued belong to the previous content, so they are sent before the switch.
     */
    fun setNewConfig(config: MediastreamPlayerConfig, contentId: String?) {
        // Runs before the fields change, so the report carries the old id. If the old config has
        // trackEnable off, the events stay queued and go out under the new one.
        track()
        this.config = config
        this.contentId = contentId
    }

    fun startCollector() {
        // A second call while the loop runs starts nothing.
        if (periodicJob?.isActive == true) return
        periodicJob = scope.launch {
            while (isActive) {
                // The delay comes first, so the first periodic report goes out 10 s after the
                // start.
                delay(TRACK_PERIOD_MS)
                track()
            }
        }
    }

    fun stopCollector() {
        // Queued events stay until the next track call.
        periodicJob?.cancel()
        periodicJob = null
    }

    fun addPlayEvent(time: Long) {
        addEvent(JSONObject().put("event", "play").put("time", time))
    }

    fun addPlayingEvent(time: Long, name: EventName) {
        addEvent(JSONObject().put("event", name.value).put("time", time))
    }

    fun addBufferingEvent(time: Long?, duration: Long) {
        // A null time is sent as 0.
        addEvent(JSONObject().put("event", "buffering").put("time", time ?: 0L).put("duration", duration))
    }

    fun addPlayerLoadEvent(duration: Long) {
        addEvent(JSONObject().put("event", "load").put("duration", duration))
    }

    private fun addEvent(event: JSONObject) {
        event.put("date", System.currentTimeMillis())
        synchronized(events) { events.add(event) }
    }

    /**
     * Takes the queued events and posts them on the IO dispatcher. Events of a failed post are
     * not sent again.
     */
    fun track() {
        // Returns before draining, so with tracking off, events keep collecting in the list.
        if (!config.trackEnable) return
        val pending = synchronized(events) {
            // Copied and cleared under the lock, so an event added during the post lands in the
            // next report.
            ArrayList(events).also { events.clear() }
        }
        val report = JSONObject().apply {
            // The id is contentId, else config.id, else an empty string.
            put("id", contentId ?: config.id ?: "")
            put("type", config.type.typeName)
            put("account", config.accountID ?: "")
            put("customer", config.customerID ?: "")
            put("custom", config.analyticsCustom ?: "")
            put("uid", player.MDSTRMUID ?: "")
            put("sid", player.MDSTRMSID ?: "")
            put("pid", player.MDSTRMPID ?: "")
            put("position", player.playerCurrentTime)
            put("events", JSONArray(pending))
        }
        val url = config.environment.url + TRACK_PATH
        scope.launch {
            try {
                val request = Request.Builder()
                    .url(url)
                    .post(report.toString().toRequestBody(JSON_MEDIA_TYPE))
                    .build()
                // use closes the response; a non-2xx code is only logged.
                client.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) {
                        Log.e(player.TAG, "Collector track failed: ${response.code}")
                    }
                }
            } catch (e: Exception) {
                Log.e(player.TAG, "Collector track error: ${e.message}")
            }
        }
    }

    companion object {
        private const val TRACK_PATH = "/api/track"
        private const val TRACK_PERIOD_MS = 10_000L
        private val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()
        /**
         * One client is shared by every collector.
         */
        private val client = OkHttpClient()
    }
}
