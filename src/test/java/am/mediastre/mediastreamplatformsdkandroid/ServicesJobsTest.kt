package am.mediastre.mediastreamplatformsdkandroid

import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import androidx.core.app.NotificationCompat
import androidx.fragment.app.FragmentActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import stubs.platform.Catalogue

@RunWith(RobolectricTestRunner::class)
class ServicesJobsTest {
    private val app = RuntimeEnvironment.getApplication()

    /** The app's launcher activity, which the services' notifications open. */
    private fun launcher() {
        val component = ComponentName(app, FragmentActivity::class.java)
        shadowOf(app.packageManager).addActivityIfNotPresent(component)
        shadowOf(app.packageManager).addIntentFilterForActivity(component,
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }

    @Test
    fun playerServicePlaysWithItsNotification() {
        launcher()
        val screen = Screen()
        val recorder = Recorder()
        // With loadNextAutomatically the media info's next/prev enable the buttons and the mini player follows the media.
        val cfg = config(Catalogue.EPISODE_2, MediastreamPlayerConfig.VideoTypes.EPISODE) { loadNextAutomatically = true; notificationColor = -1 }
        val mini = MediastreamMiniPlayerConfig().apply { songName = "Mini"; description = "Mini text" }
        MediastreamPlayerService.initializeService(screen.activity, screen.activity, cfg, screen.container,
            screen.playerContainer, mini, false, "toneaccount", recorder.callback)
        val controller = Robolectric.buildService(MediastreamPlayerService::class.java,
            Intent().setAction(app.packageName + ".action.startforeground"))
        val service = controller.create().startCommand(0, 1).get()
        assertEquals(123, shadowOf(service).lastForegroundNotificationId)
        val player = MediastreamPlayerService.getMsPlayer()!!
        assertEquals("toneaccount", cfg.accountID)

        val nm = app.getSystemService(NotificationManager::class.java)!!
        fun note() = nm.activeNotifications.firstOrNull { it.id == 123 }?.notification
        fun text(key: String) = note()?.extras?.getCharSequence(key)?.toString()
        waitFor("the player notification") { text(NotificationCompat.EXTRA_TITLE) == "Tone Talks 2: E" && note()?.getLargeIcon() != null &&
            note()!!.actions.any { it.title == "Previous" } }
        service.overrideCurrentMiniPlayerConfig(MediastreamMiniPlayerConfig().apply { songName = "Other"; description = "Artist" })
        waitFor("the new title") { text(NotificationCompat.EXTRA_TITLE) == "Other" && text(NotificationCompat.EXTRA_TEXT) == "Artist" }
        // The config's own notification texts win over the mini player's.
        cfg.notificationSongName = "Station"; cfg.notificationDescription = "Custom"
        service.updatePlayerData(null, MediastreamMiniPlayerConfig())
        service.overrideCurrentMiniPlayerConfig(MediastreamMiniPlayerConfig().apply { setStatePrev = true })
        waitFor("the config's texts") { text(NotificationCompat.EXTRA_TITLE) == "Station" && text(NotificationCompat.EXTRA_TEXT) == "Custom" }

        app.sendBroadcast(Intent("androidx.media3.ui.notification.next"))
        waitFor("onNext") { "onNext" in recorder.names() }
        app.sendBroadcast(Intent("androidx.media3.ui.notification.prev"))
        waitFor("onPrevious and the previous episode") { "onPrevious" in recorder.names() &&
            recorder.events.any { it.name == "onNewSourceAdded" && (it.args[0] as MediastreamPlayerConfig).id == Catalogue.EPISODE_1 } }

        service.changeSpeed(1.5f)
        assertEquals(1.5f, player.msPlayer!!.playbackParameters.speed)

        controller.withIntent(Intent().setAction(app.packageName + ".action.stopforeground")).startCommand(0, 2)
        assertTrue(shadowOf(service).isStoppedBySelf)
        controller.destroy()
        assertNull(MediastreamPlayerService.getMsPlayer()?.msPlayer)

        // Without initializeService (onDestroy cleared it), onCreate only logs.
        Robolectric.buildService(MediastreamPlayerService::class.java).create()
        assertTrue(ShadowLog.getLogsForTag("MSPlayerService").any { it.msg.startsWith("Init Player error") })
        assertNull(MediastreamPlayerService.getMsPlayer())
    }
}
