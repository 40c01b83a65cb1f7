/*
 * Drives the example in one test. After starting the platform server, giving the shadow network
 * internet and registering the activity as launcher, it runs four scenarios in order. Each one
 * gets some real seconds of main looper time before its results are printed, and it releases its
 * player or destroys its service before the next starts. The radio activity, its player already
 * released, is the one that starts both services.
 */
package am.mediastre.example

import am.mediastre.mediastreamplatformsdkandroid.MediastreamPlayerService
import am.mediastre.mediastreamplatformsdkandroid.MediastreamPlayerServiceWithSync
import android.app.NotificationManager
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.core.app.NotificationCompat
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit
import stubs.platform.Catalogue
import stubs.platform.PlatformServer

/**
 * Runs the example under Robolectric against the platform stand-in (the README's example command):
 * the Activity and the services it starts are run the way Android runs them, and what comes back is
 * printed.
 */
@RunWith(RobolectricTestRunner::class)
class RunExample {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun run() {
        PlatformServer.start()
        val cm = app.getSystemService(ConnectivityManager::class.java)
        // Marks the active network's capabilities as having internet access.
        shadowOf(cm.getNetworkCapabilities(cm.activeNetwork)).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        // The app's manifest would declare the activity as its launcher; the notifications open it.
        val launcher = ComponentName(app, ExampleActivity::class.java)
        shadowOf(app.packageManager).addActivityIfNotPresent(launcher)
        // The MAIN action with the LAUNCHER category is what resolving the package's launch intent
        // looks for.
        shadowOf(app.packageManager).addIntentFilterForActivity(launcher,
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })

        println("[example] --- a video on demand")
        // setup() takes the activity through create, start and resume, so onCreate has built the
        // player when this returns.
        val vod = start(Intent(app, ExampleActivity::class.java).putExtra(ExampleActivity.EXTRA_ID, Catalogue.VOD))
        runFor(seconds = 8)
        println("[example] title: ${vod.player.getMediaTitle()}, poster: ${vod.player.getMediaPoster()}")
        vod.player.releasePlayer()

        println("[example] --- a live radio: the current song changes")
        val radio = start(Intent(app, ExampleActivity::class.java)
            .putExtra(ExampleActivity.EXTRA_ID, Catalogue.LIVE_AUDIO).putExtra(ExampleActivity.EXTRA_LIVE_AUDIO, true))
        runFor(seconds = 8)
        radio.player.releasePlayer()

        println("[example] --- MediastreamPlayerService")
        radio.startPlayerService(Catalogue.EPISODE_1)
        val playerService = startedService(MediastreamPlayerService::class.java)
        runFor(seconds = 6)
        val note = app.getSystemService(NotificationManager::class.java).activeNotifications.firstOrNull()?.notification
        println("[example] notification: ${note?.extras?.getCharSequence(NotificationCompat.EXTRA_TITLE)}, " +
            "actions: ${note?.actions?.map { it.title }}")
        // onDestroy is called on the service instance itself, not through a service controller.
        playerService.onDestroy()

        println("[example] --- MediastreamPlayerServiceWithSync")
        radio.startLibraryService(Catalogue.LIVE_AUDIO)
        val libraryService = startedService(MediastreamPlayerServiceWithSync::class.java)
        runFor(seconds = 3)
        println("[example] library session on the player: ${libraryService.mediaLibrarySession?.player}")
        libraryService.onDestroy()
        runFor(seconds = 1)
    }

    private fun start(intent: Intent) = Robolectric.buildActivity(ExampleActivity::class.java, intent).setup().get()

    /** Creates and starts the service that the activity asked for, as Android does. */
    private fun <T : Service> startedService(type: Class<T>): T {
        // nextStartedService takes and removes the oldest intent recorded by startService, so
        // calls must come in the order the services were started. It is null when none is left.
        val intent = shadowOf(app).nextStartedService
        // Runs create() and then startCommand with flags 0 and start id 1, the order Android uses.
        return Robolectric.buildService(type, intent).create().startCommand(0, 1).get()
    }

    /** Runs the main looper with its clock following real time. */
    private fun runFor(seconds: Int) {
        // Each pass moves the looper clock 10 ms, runs what is due, then sleeps 10 ms. For 8
        // seconds that is at most 800 passes, so the looper clock falls behind real time by
        // whatever time the tasks themselves take.
        val end = System.currentTimeMillis() + seconds * 1000L
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS)
            Thread.sleep(10)
        }
    }
}
