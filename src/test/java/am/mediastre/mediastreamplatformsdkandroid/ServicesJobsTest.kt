/*
 * Tests the background playback services and the media button receiver under Robolectric.
 * MediastreamPlayerService and MediastreamPlayerServiceWithSync both need initializeService first,
 * which hands over the activity, config, views, mini player config, account and callback that
 * their onCreate uses to build the player. The player is then read back through getMsPlayer. The
 * first test follows the foreground notification through its title, actions and speed to stop and
 * destroy. The second browses the media library tree through a MediaBrowser, hands a
 * MediaController to the player over EventBus, and checks that stopping releases the player only
 * once.
 */
package am.mediastre.mediastreamplatformsdkandroid

import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.view.KeyEvent
import androidx.core.app.NotificationCompat
import androidx.car.app.connection.CarConnection
import androidx.fragment.app.FragmentActivity
import androidx.media3.common.MediaItem
import androidx.media3.session.LibraryResult
import androidx.media3.session.MediaBrowser
import androidx.media3.session.MediaController
import androidx.media3.session.MediaSessionService
import androidx.media3.session.SessionError
import androidx.media3.session.SessionToken
import androidx.media3.ui.PlayerView
import com.google.common.collect.ImmutableList
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.json.JSONObject
import stubs.platform.Catalogue
import stubs.platform.PlatformServer

@RunWith(RobolectricTestRunner::class)
class ServicesJobsTest {
    private val app = RuntimeEnvironment.getApplication()

    /** The app's launcher activity, which the services' notifications open. */
    private fun launcher() {
        // FragmentActivity is registered in the package manager, so a launch intent for the app
        // can be resolved.
        val component = ComponentName(app, FragmentActivity::class.java)
        shadowOf(app.packageManager).addActivityIfNotPresent(component)
        // The MAIN action with LAUNCHER category is the filter a query for the app's launch
        // activity matches.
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
        // initializeService must run before the service is created, since onCreate builds the
        // player from what is stored here; the end of the test shows the failure without it.
        MediastreamPlayerService.initializeService(screen.activity, screen.activity, cfg, screen.container,
            screen.playerContainer, mini, false, "toneaccount", recorder.callback)
        // The action is the package name plus .action.startforeground, which starts the service in
        // the foreground.
        val controller = Robolectric.buildService(MediastreamPlayerService::class.java,
            Intent().setAction(app.packageName + ".action.startforeground"))
        val service = controller.create().startCommand(0, 1).get()
        // 123 is the id of the service's foreground notification; note() below looks the
        // notification up by it.
        assertEquals(123, shadowOf(service).lastForegroundNotificationId)
        val player = MediastreamPlayerService.getMsPlayer()!!
        // initializeService writes the account id into the config it is given.
        assertEquals("toneaccount", cfg.accountID)

        val nm = app.getSystemService(NotificationManager::class.java)!!
        fun note() = nm.activeNotifications.firstOrNull { it.id == 123 }?.notification
        fun text(key: String) = note()?.extras?.getCharSequence(key)?.toString()
        // The notification is updated asynchronously, so the title, large icon and Previous action
        // are all waited for together.
        waitFor("the player notification") { text(NotificationCompat.EXTRA_TITLE) == "Tone Talks 2: E" && note()?.getLargeIcon() != null &&
            note()!!.actions.any { it.title == "Previous" } }
        // Overriding the mini player config changes the notification's title and text.
        service.overrideCurrentMiniPlayerConfig(MediastreamMiniPlayerConfig().apply {
            songName = "Other"; description = "Artist"; imageUrl = "https://streamhost.example/img/other.png" })
        waitFor("the new title") { text(NotificationCompat.EXTRA_TITLE) == "Other" && text(NotificationCompat.EXTRA_TEXT) == "Artist" }
        // The config's own notification texts win over the mini player's.
        cfg.notificationSongName = "Station"; cfg.notificationDescription = "Custom"
        // The config's texts are set first; this update and the override that follows make the
        // service rebuild the notification with them.
        service.updatePlayerData(null, MediastreamMiniPlayerConfig())
        service.overrideCurrentMiniPlayerConfig(MediastreamMiniPlayerConfig().apply { setStatePrev = true })
        waitFor("the config's texts") { text(NotificationCompat.EXTRA_TITLE) == "Station" && text(NotificationCompat.EXTRA_TEXT) == "Custom" }

        // These broadcasts carry the media3 notification actions, so the service handles them as
        // if its buttons had been pressed.
        app.sendBroadcast(Intent("androidx.media3.ui.notification.next"))
        waitFor("onNext") { "onNext" in recorder.names() }
        app.sendBroadcast(Intent("androidx.media3.ui.notification.prev"))
        // Previous from episode 2 loads episode 1, which shows as an onNewSourceAdded with its id.
        waitFor("onPrevious and the previous episode") { "onPrevious" in recorder.names() &&
            recorder.events.any { it.name == "onNewSourceAdded" && (it.args[0] as MediastreamPlayerConfig).id == Catalogue.EPISODE_1 } }

        service.changeSpeed(1.5f)
        assertEquals(1.5f, player.msPlayer!!.playbackParameters.speed)

        // The stop action makes the service stop itself; destroy then runs onDestroy, after which
        // the player's msPlayer is null.
        controller.withIntent(Intent().setAction(app.packageName + ".action.stopforeground")).startCommand(0, 2)
        assertTrue(shadowOf(service).isStoppedBySelf)
        controller.destroy()
        assertNull(MediastreamPlayerService.getMsPlayer()?.msPlayer)

        // Without initializeService (onDestroy cleared it), onCreate only logs.
        Robolectric.buildService(MediastreamPlayerService::class.java).create()
        assertTrue(ShadowLog.getLogsForTag("MSPlayerService").any { it.msg.startsWith("Init Player error") })
        // When onCreate fails this way, no player is created.
        assertNull(MediastreamPlayerService.getMsPlayer())
    }

    private fun children(browser: MediaBrowser, parentId: String): LibraryResult<ImmutableList<MediaItem>> {
        // Page 0 with a page size of 50, which covers every list browsed here.
        val future = browser.getChildren(parentId, 0, 50, null)
        // The result arrives through the main looper, so waitFor pumps it before get is called.
        waitFor("children of $parentId") { future.isDone }
        return future.get()
    }

    @Test
    fun syncServiceBrowsesThePlatformAndTakesAController() {
        val screen = Screen()
        val recorder = Recorder()
        val cfg = config(Catalogue.EPISODE_1, MediastreamPlayerConfig.VideoTypes.EPISODE) { loadNextAutomatically = true }
        MediastreamPlayerServiceWithSync.initializeService(screen.activity, screen.activity, cfg, screen.container,
            PlayerView(screen.activity), MediastreamMiniPlayerConfig(), false, "toneaccount", recorder.callback)
        val sc = Robolectric.buildService(MediastreamPlayerServiceWithSync::class.java).create()
        val service = sc.get()
        val session = service.mediaLibrarySession!!
        // The library session wraps the same ExoPlayer the MediastreamPlayer owns.
        assertSame(MediastreamPlayerServiceWithSync.getMsPlayer()!!.msPlayer, session.player)
        val component = ComponentName(app, MediastreamPlayerServiceWithSync::class.java)
        // Robolectric does not bind services on its own, so the service's binder is registered for
        // its component, letting the browser and controller connect.
        shadowOf(app).setComponentNameAndServiceForBindService(component,
            service.onBind(Intent(MediaSessionService.SERVICE_INTERFACE).setComponent(component)))
        val token = SessionToken(app, component)
        val browserFuture = MediaBrowser.Builder(app, token).buildAsync()
        waitFor("the browser") { browserFuture.isDone }
        val browser = browserFuture.get()

        // Every browse node id ends with this suffix.
        val graph = "_iconApi_https://next.ottplatform.example/graphql"
        val tabs = children(browser, "root").value!!
        // Tab ids are a kind and an index followed by the suffix, in the order the platform lists
        // them.
        assertEquals(listOf("tab_live0$graph", "tab_podcast1$graph"), tabs.map { it.mediaId })
        assertEquals(listOf("Live", "Podcasts"), tabs.map { it.mediaMetadata.title.toString() })
        assertEquals(listOf("Tone Radio", "Tone TV", "Tone TV With DAI"),
            children(browser, tabs[0].mediaId).value!!.map { it.mediaMetadata.title.toString() })
        val shows = children(browser, tabs[1].mediaId).value!!
        assertEquals(listOf("showtone_season_select$graph"), shows.map { it.mediaId })
        assertEquals("Tone Talks", shows[0].mediaMetadata.title.toString())
        val seasons = children(browser, shows[0].mediaId).value!!
        assertEquals(listOf("Season 1", "Season 2"), seasons.map { it.mediaMetadata.title.toString() })
        assertEquals("seasontone1_episode_select$graph", seasons[0].mediaId)
        val episodes = children(browser, seasons[0].mediaId).value!!
        assertEquals(listOf(Catalogue.EPISODE_1, Catalogue.EPISODE_2), episodes.map { it.mediaId })
        // Four-second episodes show as 00:04, with no hours part, the same formatDuration rule
        // checked in the last test.
        assertEquals(listOf("00:04", "00:04"), episodes.map { it.mediaMetadata.subtitle.toString() })
        // An unknown parent id gives ERROR_BAD_VALUE rather than an empty list.
        assertEquals(SessionError.ERROR_BAD_VALUE, children(browser, "unknown").resultCode)

        // The app hands a controller of the session to the player, which then plays through it.
        val controllerFuture = MediaController.Builder(app, token).buildAsync()
        waitFor("the controller") { controllerFuture.isDone }
        // The MessageEvent over EventBus hands the controller and config to the player, which then
        // holds the controller as its msPlayer.
        EventBus.getDefault().post(MessageEvent(controllerFuture.get(), cfg))
        assertSame(controllerFuture.get(), MediastreamPlayerServiceWithSync.getMsPlayer()!!.msPlayer)
        // The session's current item URI names EPISODE_1, showing the player loaded it through the
        // controller.
        waitFor("the episode in the session") { session.player.currentMediaItem?.localConfiguration?.uri.toString().contains(Catalogue.EPISODE_1) }
        // Ready, the player's onConfigChange rebuilds the layout: no previous episode (a blank placeholder), a next one.
        waitFor("the next/prev layout") { session.customLayout.map { it.sessionCommand?.customAction } ==
            listOf(MediastreamPlayerServiceWithSync.INVISIBLE_BUTTON, MediastreamPlayerServiceWithSync.NEXT_BUTTON) }
        // An UpdateNotificationEvent changes the session item's title; the next post shows that an
        // update without an image changes it too.
        EventBus.getDefault().post(UpdateNotificationEvent(MediastreamMiniPlayerConfig().apply {
            songName = "Event song"; imageUrl = "https://streamhost.example/img/event.png" }))
        waitFor("the new title") { session.player.currentMediaItem?.mediaMetadata?.title == "Event song" }
        EventBus.getDefault().post(UpdateNotificationEvent(MediastreamMiniPlayerConfig().apply { songName = "No image" }))
        waitFor("the title of an update without an image") { session.player.currentMediaItem?.mediaMetadata?.title == "No image" }

        // A projection connection counts as a car connection and is logged as such.
        service.onConnectionStateUpdated(CarConnection.CONNECTION_TYPE_PROJECTION)
        assertTrue(ShadowLog.getLogsForTag(service.TAG).any { it.msg == "onConnectionStateUpdated isCarConnected: true" })

        val player = MediastreamPlayerServiceWithSync.getMsPlayer()!!
        // Counts the tracked events whose JSON body carries this player's uid; these serve as the
        // release reports compared below.
        fun releaseReports() = PlatformServer.trackedEvents.count { JSONObject(it.body).getString("uid") == player.MDSTRMUID }
        // STOP_SERVICE makes the service stop itself, clear its session and release the player.
        sc.withIntent(Intent("STOP_SERVICE")).startCommand(0, 2)
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertNull(service.mediaLibrarySession)
        assertNull(MediastreamPlayerServiceWithSync.getMsPlayer()?.msPlayer)
        // The system's own onDestroy that follows does not release the player a second time.
        runLooperFor(1500) // the release report
        // The count is taken after the first release's report has had time to arrive.
        val reports = releaseReports()
        sc.destroy()
        runLooperFor(1500) // a report from a second release
        // An unchanged count shows destroy sent no second report.
        assertEquals(reports, releaseReports())

        // Removing the task releases a new instance's player and session too.
        MediastreamPlayerServiceWithSync.initializeService(screen.activity, screen.activity, cfg, screen.container,
            PlayerView(screen.activity), MediastreamMiniPlayerConfig(), false, "toneaccount", recorder.callback)
        val second = Robolectric.buildService(MediastreamPlayerServiceWithSync::class.java).create().get()
        val secondPlayer = MediastreamPlayerServiceWithSync.getMsPlayer()!!
        // onTaskRemoved with a null intent triggers the same teardown as STOP_SERVICE.
        second.onTaskRemoved(null)
        assertTrue(shadowOf(second).isStoppedBySelf)
        assertNull(second.mediaLibrarySession)
        assertNull(secondPlayer.msPlayer)
    }

    @Test
    fun mediaButtonReceiverStartsTheSessionServiceAndSwallowsItsIllegalState() {
        val key = Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE))
        // A pause key event reaches the receiver, which starts MediastreamPlayerService.
        MyMediaButtonReceiver().onReceive(app, key)
        assertEquals(ComponentName(app, MediastreamPlayerService::class.java), shadowOf(app).nextStartedService.component)
        // A second media button service makes the base receiver throw IllegalStateException: only logged.
        val other = ComponentName(app, "am.other.MediaService")
        shadowOf(app.packageManager).addServiceIfNotPresent(other)
        shadowOf(app.packageManager).addIntentFilterForService(other, IntentFilter(Intent.ACTION_MEDIA_BUTTON))
        // With two services matching ACTION_MEDIA_BUTTON, the base receiver's check fails; the
        // call returns normally and only a log line shows the failure.
        MyMediaButtonReceiver().onReceive(app, key)
        assertTrue(ShadowLog.getLogsForTag(MyMediaButtonReceiver::class.java.name).any { it.msg.startsWith("Expected 1 service") })
    }

    @Test
    fun episodeDurationsShowHoursOnlyWhenThereAreAny() {
        val service = MediastreamPlayerServiceWithSync()
        // 3725 s is 1 h 2 min 5 s, giving 01:02:05; 65 s has no hours, so it gives 01:05; 0 gives
        // 00:00.
        assertEquals(listOf("01:02:05", "01:05", "00:00"), listOf(3725, 65, 0).map { service.formatDuration(it) })
    }
}
