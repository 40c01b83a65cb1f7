/*
 * Shared helpers for the Robolectric player tests. Recorder captures every callback as a named
 * Event. Screen builds an activity holding a container and a player container and brings
 * PlatformServer up on a network with internet capability. config builds a
 * MediastreamPlayerConfig, while waitFor and runLooperFor drive the main looper in step with real
 * time. A typical test makes a Screen, creates a player with a Recorder, then waits on a condition
 * over the recorded names.
 */
package am.mediastre.mediastreamplatformsdkandroid

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.widget.FrameLayout
import androidx.fragment.app.FragmentActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import stubs.platform.PlatformServer

/** One callback event: the MediastreamPlayerCallback method's name and its arguments. */
data class Event(val name: String, val args: List<Any?>)

/** A MediastreamPlayerCallback that records every call, as an app's callback would see them. */
class Recorder {
    /**
     * Copy-on-write, so the test thread can read the list while callbacks from another thread may
     * be appending to it.
     */
    val events = CopyOnWriteArrayList<Event>()
    /**
     * A dynamic proxy implements every MediastreamPlayerCallback method at once, so a method added
     * to the interface needs no change here.
     */
    val callback: MediastreamPlayerCallback = Proxy.newProxyInstance(
        MediastreamPlayerCallback::class.java.classLoader, arrayOf(MediastreamPlayerCallback::class.java)
    ) { _, method, args ->
        if (method.declaringClass == Any::class.java) return@newProxyInstance method.name.hashCode()
        // A null args array means a method with no parameters; returning null suits the callback
        // methods that return Unit.
        events += Event(method.name, args?.toList() ?: emptyList()); null
    } as MediastreamPlayerCallback

    fun names() = events.map { it.name }
    fun first(name: String) = events.first { it.name == name }
}

/** Starts the platform stand-in and gives the Robolectric network the internet capability. */
fun platformUp(context: Context) {
    PlatformServer.start()
    val cm = context.getSystemService(ConnectivityManager::class.java)
    // The internet capability is added through the shadow of the active network's capabilities, so
    // code that checks for internet finds it.
    shadowOf(cm.getNetworkCapabilities(cm.activeNetwork)).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
}

/** An activity holding a container and a player container, as an app's layout does. */
class Screen {
    val activity: FragmentActivity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
    val container = FrameLayout(activity)
    val playerContainer = FrameLayout(activity)

    init {
        // playerContainer sits inside container, the pair that MediastreamPlayer's five-argument
        // constructor receives.
        container.addView(playerContainer)
        activity.setContentView(container)
        // The activity serves as the context from which platformUp gets the ConnectivityManager.
        platformUp(activity)
    }

    fun player(config: MediastreamPlayerConfig, recorder: Recorder? = null): MediastreamPlayer {
        val player = MediastreamPlayer(activity, activity, playerContainer, config, container)
        // The recorder is attached only after the constructor returns, so it hears early events
        // only if the player delivers them to callbacks added later.
        recorder?.let { player.addPlayerCallback(it.callback) }
        return player
    }
}

/**
 * id defaults to null and type to VOD; block runs last, so it can override either one.
 */
fun config(id: String? = null, type: MediastreamPlayerConfig.VideoTypes = MediastreamPlayerConfig.VideoTypes.VOD,
           block: MediastreamPlayerConfig.() -> Unit = {}) = MediastreamPlayerConfig().apply {
    this.id = id
    this.type = type
    block()
}

/** Runs the main looper, its clock moving with real time, until [done] holds, or fails after [seconds]. */
fun waitFor(what: String, seconds: Int = 20, done: () -> Boolean) {
    // The deadline uses the wall clock, not the looper clock, to bound the wait.
    val end = System.currentTimeMillis() + seconds * 1000L
    while (!done()) {
        if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
        // Each pass advances the main looper 10 ms and runs what is due, then sleeps 10 ms so
        // background threads such as network calls make progress.
        ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS)
        Thread.sleep(10)
    }
}

/** Runs the main looper, its clock moving with real time, for [millis], for what must not happen in that time. */
fun runLooperFor(millis: Long) {
    val end = System.currentTimeMillis() + millis
    // Reuses waitFor with a condition that turns true only after the time has passed, so the
    // looper keeps running; because waitFor's default limit is 20 s, millis over 20000 would time
    // out.
    waitFor("$millis ms") { System.currentTimeMillis() > end }
}
