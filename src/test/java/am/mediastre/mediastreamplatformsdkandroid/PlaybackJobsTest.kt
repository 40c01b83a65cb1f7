/*
 * Drives a MediastreamPlayer end to end under Robolectric against PlatformServer. The tests cover
 * VOD, live DVR, episode, direct-source playback, the control API, reload and release, fullscreen
 * and dismiss, the settings dialogs, and the cookie and referrer on media info requests. Each test
 * builds a Screen, attaches a Recorder as the player callback, then calls waitFor to pump the main
 * looper until recorded event names or player state reach the expected point, because loading is
 * asynchronous. Assertions then read PlatformServer.requests, recorded event arguments, the
 * player's getters and views inside msplayerView.
 */
package am.mediastre.mediastreamplatformsdkandroid

import am.mediastre.mediastreamplatformsdkandroid.MediastreamPlayerConfig.VideoTypes
import android.view.View
import androidx.fragment.app.DialogFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import stubs.platform.Catalogue
import stubs.platform.PlatformServer

@RunWith(RobolectricTestRunner::class)
class PlaybackJobsTest {
    /**
     * Counts repeats of one callback name, for events such as onPlay that fire again after a pause
     * or reload.
     */
    private fun Recorder.count(name: String) = names().count { it == name }
    /**
     * Looks a view up inside the player's own view; both !! make a missing player view or id fail
     * the test at that point instead of later with a null.
     */
    private fun MediastreamPlayer.view(id: Int): View = msplayerView!!.findViewById<View>(id)!!

    @Test
    fun playsAContentIdFromTheMediaInfo() {
        val screen = Screen()
        val recorder = Recorder()
        val player = screen.player(config(Catalogue.VOD), recorder)
        // Both events must arrive before title and poster are read, since these come from the
        // media info the player fetches first.
        waitFor("onPlay and playerViewReady") { recorder.names().containsAll(listOf("onPlay", "playerViewReady")) }
        assertTrue("onReady" in recorder.names())
        assertEquals("Tone Film", player.getMediaTitle())
        assertTrue(player.getMediaPoster().endsWith(".png"))
    }

    @Test
    fun playsLiveWithTheDvrWindowInTheSourceUrl() {
        val recorder = Recorder()
        // Each DVR field is set so it can be found, unchanged, as a query parameter of the media
        // request checked below.
        val player = Screen().player(config(Catalogue.LIVE_DVR, VideoTypes.LIVE) {
            dvr = true; windowDvr = 3600; dvrStart = "2026-01-01T00:00:00Z"; dvrEnd = "2026-01-01T01:00:00Z"
        }, recorder)
        waitFor("onPlay") { "onPlay" in recorder.names() }
        // The last matching request is taken, since the media URL may be requested more than once
        // during playback.
        val media = PlatformServer.requests.last { it.path == "/media/${Catalogue.LIVE_DVR}.wav" }
        // The pairs line up: windowDvr 3600 goes out as dvrOffset, dvrStart as start, dvrEnd as
        // end, and the dvr flag as the string true.
        assertEquals(listOf("3600", "2026-01-01T00:00:00Z", "2026-01-01T01:00:00Z", "true"),
            listOf("dvrOffset", "start", "end", "dvr").map { media.param(it) })
        assertEquals(View.VISIBLE, player.view(R.id.ic_live).visibility)
    }

    @Test
    fun playsTheNextAndPreviousEpisodes() {
        val recorder = Recorder()
        // With autoplay off the first wait is for onReady, not onPlay; loadNextAutomatically makes
        // the player build neighbouring episode configs from the media info.
        val player = Screen().player(config(Catalogue.EPISODE_1, VideoTypes.EPISODE) { loadNextAutomatically = true; autoplay = false }, recorder)
        waitFor("onReady") { "onReady" in recorder.names() }
        assertEquals(Catalogue.EPISODE_2, player.nextEpisodeConfig?.id)
        // Episode 1 has no predecessor, so only the next config exists and it points at episode 2.
        assertNull(player.prevEpisodeConfig)
        player.playNext()
        waitFor("episode 2 playing") { player.getMediaTitle() == "Tone Talks 2: E" && "onPlay" in recorder.names() }
        // The last onConfigChange carries the mini player config for the episode now playing;
        // Recorder keeps raw arguments, hence the cast.
        val change = recorder.events.last { it.name == "onConfigChange" }.args[0] as MediastreamMiniPlayerConfig
        // On episode 2 the previous button is enabled and the next is not: episode 2 has a
        // predecessor but no successor.
        assertEquals(listOf<Any?>("Tone Talks 2: E", true, false), listOf(change.songName, change.setStatePrev, change.setStateNext))
        player.playPrev()
        waitFor("episode 1 again") { player.getMediaTitle() == "Tone Talks 1: A" }
        assertEquals(listOf(Catalogue.EPISODE_2, Catalogue.EPISODE_1),
            recorder.events.filter { it.name == "onNewSourceAdded" }.map { (it.args[0] as MediastreamPlayerConfig).id })
        // next and previous are checked only for their callbacks, which arrive without any looper
        // wait.
        player.next(); player.previous()
        assertTrue(recorder.names().containsAll(listOf("onNext", "onPrevious")))
    }

    @Test
    fun playsADirectSourceWithoutAskingThePlatform() {
        val recorder = Recorder()
        val player = Screen().player(config(Catalogue.VOD), recorder)
        waitFor("onPlay") { "onPlay" in recorder.names() }
        val before = PlatformServer.requests.size
        // Setting src makes the player play that URL directly; the id stays the VOD one, yet the
        // asserts below show no media info JSON is requested.
        player.reloadPlayer(config(Catalogue.VOD) { src = "https://streamhost.example/media/${Catalogue.LIVE_AUDIO}.wav" })
        // The condition needs an onPlay later than the first onLocalSourceAdded, so the onPlay
        // left from the first load cannot satisfy it.
        waitFor("onPlay after onLocalSourceAdded") { recorder.names().let { it.lastIndexOf("onPlay") > it.indexOf("onLocalSourceAdded") && "onLocalSourceAdded" in it } }
        // Only requests made after the reload count; before was measured once the first load had
        // settled.
        val requests = PlatformServer.requests.drop(before)
        // A null query shows the URL went out exactly as given, without the query string the
        // player adds to platform media URLs.
        assertTrue(requests.any { it.path == "/media/${Catalogue.LIVE_AUDIO}.wav" && it.query == null })
        assertFalse(requests.any { it.path.endsWith(".json") })
        assertEquals(true, player.isPlayingLocalSource())
    }

    @Test
    fun controlsPlaybackThroughTheApi() {
        val recorder = Recorder()
        // startAt is in seconds: 2 means a position of at least 2000 ms once playing.
        val player = Screen().player(config(Catalogue.VOD) { startAt = 2 }, recorder)
        waitFor("onPlay") { "onPlay" in recorder.names() }
        assertTrue(player.getCurrentPosition() >= 2000)
        player.pause()
        waitFor("onPause") { "onPause" in recorder.names() && !player.isPlaying() }
        // While paused, the position moves only through these calls: seekTo 1000 plus forward 500
        // gives 1500.
        player.seekTo(1000); player.forward(500)
        assertEquals(1500, player.getCurrentPosition())
        // Backing 5000 from 1500 would reach -3500; the player clamps it to 0.
        player.backward(5000)
        assertEquals(0, player.getCurrentPosition())
        player.changeSpeed(1.5f)
        assertEquals(1.5f, player.msPlayer!!.playbackParameters.speed)
        // The tone is audio only: no video bitrate, height or resolution.
        assertEquals(listOf<Any>(6000L, 0, 0, ""), listOf(player.getDuration(), player.getBitrate(), player.getHeight(), player.resolution))
        // Only the sign of the bandwidth is checked, not a value.
        assertTrue(player.getBandwidth() > 0)
        player.play()
        // A second onPlay shows playback resumed; count is needed because the first onPlay is
        // still in the list.
        waitFor("onPlay again") { recorder.count("onPlay") >= 2 }
    }

    @Test
    fun reloadsAnotherIdAndReleases() {
        val screen = Screen()
        val recorder = Recorder()
        val player = screen.player(config(Catalogue.VOD), recorder)
        waitFor("onPlay") { "onPlay" in recorder.names() }
        // Reloading with another id and type makes the player fetch episode 2's media info from
        // the platform.
        player.reloadPlayer(config(Catalogue.EPISODE_2, VideoTypes.EPISODE))
        waitFor("episode 2 playing") { player.getMediaTitle() == "Tone Talks 2: E" && recorder.count("onPlay") >= 2 }
        // first finds episode 2, so the initial VOD load reported no onNewSourceAdded of its own.
        assertEquals(Catalogue.EPISODE_2, (recorder.first("onNewSourceAdded").args[0] as MediastreamPlayerConfig).id)
        // Release clears msPlayer and removes the player's view from playerContainer, checked by
        // the two asserts.
        player.releasePlayer()
        assertNull(player.msPlayer)
        assertEquals(0, screen.playerContainer.childCount)
    }

    @Test
    fun entersAndLeavesFullscreenAndDismisses() {
        val screen = Screen()
        val recorder = Recorder()
        val player = screen.player(config(Catalogue.VOD) { showDismissButton = true }, recorder)
        waitFor("playerViewReady") { "playerViewReady" in recorder.names() }
        // The view is kept from before fullscreen so its parent can be checked once fullscreen
        // ends.
        val playerView = player.msplayerView!!
        player.view(R.id.btn_fullscreen_on).performClick()
        // Fullscreen shows the player in a dialog; the flag and the showing dialog are checked
        // together.
        assertTrue(player.isOnFullscreen && ShadowDialog.getLatestDialog().isShowing)
        player.view(R.id.btn_fullscreen_off).performClick()
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        // Leaving fullscreen puts the same view back under screen.container.
        assertEquals(screen.container, playerView.parent)
        // The shared suffix keeps only the two fullscreen callbacks, which must come in the order
        // on then off.
        assertEquals(listOf("onFullscreen", "offFullscreen"), recorder.names().filter { it.endsWith("ullscreen") })
        player.view(R.id.ic_dismiss).performClick()
        // The dismiss button both reports onDismissButton and finishes the activity.
        assertTrue("onDismissButton" in recorder.names() && screen.activity.isFinishing)
    }

    @Test
    fun showsTheSettingsAndTrackSelectionDialogs() {
        val screen = Screen()
        val recorder = Recorder()
        val fragments = screen.activity.supportFragmentManager
        // The FragmentManager passed to this constructor is the one in which the
        // TrackSelectionDialog fragment is found below.
        val player = MediastreamPlayer(screen.activity, config(Catalogue.VOD) {
            // speedInControlBar set to MEDIA_INFO leaves the choice to the media info, which the
            // next assert shows turns exo_settings on.
            playerId = Catalogue.PLAYER; speedInControlBar = MediastreamPlayerConfig.FlagStatus.MEDIA_INFO
        }, screen.container, screen.playerContainer, fragments)
        player.addPlayerCallback(recorder.callback)
        waitFor("onReady") { "onReady" in recorder.names() }
        assertEquals(View.VISIBLE, player.view(androidx.media3.ui.R.id.exo_settings).visibility)
        player.view(R.id.btn_settings).performClick()
        // Fragment transactions are committed asynchronously, so they are run here before the
        // dialog fragment is looked up.
        fragments.executePendingTransactions()
        assertTrue((fragments.findFragmentByTag("TrackSelectionDialog") as DialogFragment).dialog!!.isShowing)
        // Besides the fragment's dialog there is an AlertDialog list; clicking its first item must
        // open yet another dialog.
        val settings = ShadowAlertDialog.getLatestAlertDialog()
        shadowOf(settings).clickOnItem(0)
        val tracks = ShadowDialog.getLatestDialog()
        // The identity check proves a new dialog opened rather than the settings list still being
        // the latest one.
        assertTrue(tracks !== settings && tracks.isShowing)
    }

    @Test
    fun sendsTheStoredCookieAndReferrerWithTheNextMediaInfoRequest() {
        val screen = Screen()
        val recorder = Recorder()
        val referer = "https://app.example/page"
        val player = screen.player(config(Catalogue.VOD) { this.referer = referer }, recorder)
        waitFor("onPlay") { "onPlay" in recorder.names() }
        // By onPlay the player has stored uId in the persistent cookie store under MDSTRMUID.
        val uid = player.uId
        assertTrue(MediastreamPersistentCookieStore(screen.activity).cookies.any { it.name == "MDSTRMUID" && it.value == uid })
        player.reloadPlayer(config(Catalogue.EPISODE_2, VideoTypes.EPISODE) { this.referer = referer })
        // The next media info request must send that stored cookie, so the uid carries over
        // between loads.
        waitFor("media info request") { PlatformServer.requests.any { it.path == "/episode/${Catalogue.EPISODE_2}.json" && it.cookie == "MDSTRMUID=$uid" } }
        // The referer set on the config goes out as the request's referrer header.
        assertEquals(referer, PlatformServer.requests.last { it.path == "/episode/${Catalogue.EPISODE_2}.json" }.referrer)
    }
}
