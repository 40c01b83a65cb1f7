package am.mediastre.example

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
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
 * the Activity is started the way Android starts it and what comes back is printed.
 */
@RunWith(RobolectricTestRunner::class)
class RunExample {
    @Test
    fun run() {
        PlatformServer.start()
        val app = RuntimeEnvironment.getApplication()
        val cm = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(cm.getNetworkCapabilities(cm.activeNetwork)).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)

        val intent = Intent(app, ExampleActivity::class.java).putExtra(ExampleActivity.EXTRA_ID, Catalogue.VOD)
        val activity = Robolectric.buildActivity(ExampleActivity::class.java, intent).setup().get()
        runFor(seconds = 8)
        println("[example] title: ${activity.player.getMediaTitle()}, poster: ${activity.player.getMediaPoster()}")
        activity.player.releasePlayer()
        runFor(seconds = 1)
    }

    /** Runs the main looper with its clock following real time. */
    private fun runFor(seconds: Int) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS)
            Thread.sleep(10)
        }
    }
}
