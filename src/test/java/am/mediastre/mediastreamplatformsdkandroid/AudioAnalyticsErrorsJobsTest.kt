/*
 * Robolectric tests of live audio metadata, analytics reports and error handling. Each test builds
 * a player with the shared Screen, Recorder and config helpers against PlatformServer and
 * Catalogue, then waits on recorded callbacks, server requests or views. Connectivity is switched
 * by editing the shadow network capabilities that isInternetAvailable reads.
 */
package am.mediastre.mediastreamplatformsdkandroid

import android.app.AlertDialog
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.TextView
import androidx.media3.common.Player
import androidx.media3.extractor.metadata.id3.TextInformationFrame
import com.google.common.collect.ImmutableList
import kotlinx.coroutines.runBlocking
import okhttp3.ResponseBody.Companion.toResponseBody
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import stubs.platform.Catalogue
import stubs.platform.PlatformServer

@RunWith(RobolectricTestRunner::class)
class AudioAnalyticsErrorsJobsTest {
    private val crop = MediastreamPlayer.NowPlayingCropUrl.PRODUCTION.url
    /**
     * JUnit makes a new instance for each test, so a test that changes liveAudio alters only its
     * own copy.
     */
    private val liveAudio = config(Catalogue.LIVE_AUDIO, MediastreamPlayerConfig.VideoTypes.LIVE) {
        playerType = MediastreamPlayerConfig.PlayerType.AUDIO
    }

    private fun Recorder.songs() = events.filter { it.name == "onLiveAudioCurrentSongChanged" }.map { it.args[0] as JSONObject }
    /**
     * Adds or removes the internet capability of the active network. Call it before building the
     * player so that the player's first check sees the change.
     */
    private fun setInternet(screen: Screen, on: Boolean) {
        val cm = screen.activity.getSystemService(ConnectivityManager::class.java)
        val caps = shadowOf(cm.getNetworkCapabilities(cm.activeNetwork))
        if (on) caps.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) else caps.removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }
    /**
     * Null until the message view is in the layout, which is what the waits poll for.
     */
    private fun MediastreamPlayer.message() = playerView?.findViewById<TextView>(R.id.message_text_view)?.text?.toString()

    /**
     * Live audio with a platform player: the shutter has a bitmap background while starting, and
     * the polled current song changes.
     */
    @Test
    fun liveAudioPollsTheCurrentSong() {
        val screen = Screen()
        val recorder = Recorder()
        val player = screen.player(liveAudio.apply { playerId = Catalogue.PLAYER }, recorder)
        val shutter = player.playerView!!.findViewById<View>(androidx.media3.ui.R.id.exo_shutter)
        var shown = false
        // shown latches true because the background may come and go between polls; the wait ends
        // at two song events.
        waitFor("two songs") { shown = shown || shutter.background is BitmapDrawable; recorder.songs().size >= 2 }
        // The audio background image shows while the stream starts and goes when the player is ready.
        assertTrue(shown)
        assertNull(shutter.background)
        val (a, b) = recorder.songs()
        assertTrue(a.getString("song") != b.getString("song"))
        for (s in listOf(a, b)) {
            // getValue and first throw when the media or the song code is not in the Catalogue.
            val song = Catalogue.media.getValue(Catalogue.LIVE_AUDIO).songs.first { it.code == s.getString("song") }
            assertEquals(song.artist, s.getString("artist"))
            // The poster path is the code lowercased with spaces turned into dashes; for example,
            // "Deep Hum" gives $crop/img/song/deep-hum.png.
            assertEquals("$crop/img/song/${song.code.lowercase().replace(" ", "-")}.png", s.get("poster").toString())
        }
        player.releasePlayer()
    }

    /**
     * Metadata rules without a view: a repeated song is ignored, a JSON update without artwork
     * uses the configured notification image, and ID3 frames fetch the current song.
     */
    @Test
    fun songRulesAndId3Frames() {
        val screen = Screen()
        val recorder = Recorder()
        // Built directly with the activity, so the recorder is attached by hand.
        val player = MediastreamPlayer(screen.activity, liveAudio).apply { addPlayerCallback(recorder.callback) }
        fun body(json: String) = Triple(true, json.toResponseBody(), "success")
        runBlocking {
            player.handleMetadataUpdate(body("""{"song_code":"Hum","artist_code":"Osc"}"""))
            player.handleMetadataUpdate(body("""{"song_code":"Hum","artist_code":"Osc"}""")) // same song: nothing
        }
        // Two identical updates give one event, because the second matches the current song.
        assertEquals(1, recorder.songs().size)
        assertEquals("Hum", recorder.songs()[0].getString("song"))
        assertEquals(liveAudio.notificationImageUrl, recorder.songs()[0].getString("poster"))
        // ID3 artist and title: the platform's current song is fetched and sent.
        player.processMetadataAudio(listOf(TextInformationFrame("TPE1", null, ImmutableList.of("Osc")),
            TextInformationFrame("TIT2", null, ImmutableList.of("Hum"))))
        // Index 1 is the event the ID3 frames caused; TPE1 and TIT2 are the ID3 artist and title
        // frames.
        val fetched = recorder.songs()[1]
        assertTrue(Catalogue.media.getValue(Catalogue.LIVE_AUDIO).songs.any { it.code == fetched.getString("song") })
        assertTrue(fetched.get("poster").toString().startsWith("$crop/img/song/"))
        // A title alone gives the configured notification data.
        player.processMetadataAudio(listOf(TextInformationFrame("TIT2", null, ImmutableList.of("Hum"))))
        assertEquals(liveAudio.notificationImageUrl, recorder.songs()[2].getString("poster"))
    }

    /**
     * VOD with a platform player: load and play reports reach the platform server, and the Youbora
     * options come from the player's tracking, customerID, the media info and the extra params.
     */
    @Test
    fun collectorReportsToThePlatformAndYouboraGetsTheOptions() {
        PlatformServer.trackedEvents.clear()
        val recorder = Recorder()
        val player = Screen().player(config(Catalogue.VOD) {
            playerId = Catalogue.PLAYER; customerID = "tonecustomer"; autoplay = false
            // youboraExtraParams indexes 0 and 2 become custom dimensions 1 and 3.
            youboraExtraParams[0] = "dim-one"; youboraExtraParams[2] = "dim-three"
        }, recorder)
        // Players of earlier tests may still report, so only this player's reports count.
        fun reports(event: String) = PlatformServer.trackedEvents.any {
            // Matching on id and uid keeps only this player's reports, and the quotes make "load"
            // match a whole JSON string.
            JSONObject(it.body).run { getString("id") == Catalogue.VOD && getString("uid") == player.MDSTRMUID } &&
                "\"$event\"" in it.body
        }
        waitFor("the load report") { reports("load") }
        val options = player.youboraOptions!!
        // The account code comes from the platform player's tracking settings, the username from
        // customerID and the title from the media info.
        assertEquals("tonestandin", options.accountCode)
        assertEquals("tonecustomer", options.username)
        assertEquals("Tone Film", options.contentTitle)
        assertEquals("dim-one", options.contentCustomDimension1)
        assertEquals("dim-three", options.contentCustomDimension3)
        waitFor("the Youbora plugin") { player.youboraPlugin != null }
        assertTrue(player.youboraPlugin!!.options === options)
        assertNotNull(player.youboraPlugin!!.adapter)
        // Start, pause and resume once the film is ready (the film plays out within a moment here).
        waitFor("the film ready") { player.msPlayer?.playbackState == Player.STATE_READY }
        player.play(); player.pause(); player.play()
        assertEquals(listOf("onPlay", "onPause", "onPlay"), recorder.names().filter { it == "onPlay" || it == "onPause" })
        player.releasePlayer()
        // Counts every "event":"play" in each of this player's bodies, so a body that holds two
        // events counts twice.
        fun plays() = PlatformServer.trackedEvents.filter { JSONObject(it.body).getString("uid") == player.MDSTRMUID }
            .sumOf { Regex("\"event\":\"play\"").findAll(it.body).count() }
        waitFor("the play reports, the last sent on release") { plays() >= 2 }
        // Runs the looper one more second so that any extra report arrives before the exact count.
        runLooperFor(1000)
        // One play event for the start and one for the resume.
        assertEquals(2, plays())
    }

    /**
     * A media id the platform rejects shows a message and raises embed errors.
     */
    @Test
    fun rejectedIdGivesEmbedErrorsAndTheMessage() {
        val player = Screen().player(config("nosuchmedia0000000000001"), Recorder())
        waitFor("the message layout") { player.message() != null }
        assertTrue(player.message()!!.startsWith("Content not found"))
        // The error waits for a callback and is given once.
        val late = Recorder()
        player.addPlayerCallback(late.callback)
        assertEquals("ERROR", (late.first("onEmbedErrors").args[0] as JSONObject).getString("status"))
        assertTrue("onError" in late.names())
    }

    /**
     * Playback of a missing file in three setups: the error is shown, the source is retried
     * online, or the offline retry task retries it.
     */
    @Test
    fun playbackErrorsShowRetryOrReconnect() {
        val missing = "https://streamhost.example/media/missing.wav"
        // Counting requests for the missing path shows when the player asks for the source again.
        fun requests() = PlatformServer.requests.count { it.path == "/media/missing.wav" }
        val recorder = Recorder()
        val shown = Screen().player(config(Catalogue.VOD) {
            // Reconnect is off, so the error surfaces as a callback and an on-screen message.
            src = missing; showPlaybackErrorsOnScreen = true; tryToReconnectOnPlaybackError = false
        }, recorder)
        waitFor("the error message") { shown.message() != null }
        assertEquals("ERROR_CODE_IO_BAD_HTTP_STATUS", (recorder.first("onPlaybackErrors").args[0] as JSONObject).getString("ERROR_TYPE"))
        assertEquals("The server response was invalid. Please try again later.", shown.message())
        shown.releasePlayer()
        // tryToReconnectOnPlaybackError: the source is asked for again, with no message.
        val before = requests()
        // tryToReconnectOnPlaybackError is left at its default here, which gives a retry, as the
        // two requests below show.
        val retried = Screen().player(config(Catalogue.VOD) { src = missing; showPlaybackErrorsOnScreen = true })
        waitFor("a second request") { requests() >= before + 2 }
        assertNull(retried.message())
        retried.releasePlayer()
        // Offline with automaticallyReconect: the retry task starts and prepares again.
        val screen = Screen()
        // Offline before the player exists, so the load runs with no network.
        setInternet(screen, false)
        val offline = screen.player(config(Catalogue.VOD) { src = missing; showPlaybackErrorsOnScreen = true })
        waitFor("the retry task") { offline.retryInit }
        val atRetry = requests()
        waitFor("a retried request") { requests() > atRetry }
        assertNull(offline.message())
        offline.releasePlayer()
    }

    /**
     * An offline start shows the network dialog; its neutral button retries, and with internet
     * back, playback begins.
     */
    @Test
    fun offlineDialogThenRetryPlays() {
        val screen = Screen()
        setInternet(screen, false)
        val recorder = Recorder()
        screen.player(config(Catalogue.VOD), recorder)
        waitFor("the offline dialog") { ShadowAlertDialog.getLatestAlertDialog() != null }
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Unable to access the network", shadowOf(dialog).message.toString())
        // Internet returns before the click, so the retry finds a network.
        setInternet(screen, true)
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        waitFor("onPlay after retry") { "onPlay" in recorder.names() }
    }

    /**
     * With the ad-block player the check fails: a dialog naming an ad blocker shows, playback
     * never starts, and the dialog's negative button closes the player.
     */
    @Test
    fun adBlockCheckStopsPlaybackWhenTheAdHostIsUnreachable() {
        val recorder = Recorder()
        Screen().player(config(Catalogue.VOD) { playerId = Catalogue.ADBLOCK_PLAYER }, recorder)
        waitFor("the ad-block dialog") { ShadowAlertDialog.getLatestAlertDialog() != null }
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(shadowOf(dialog).message.toString().contains("ad blocker"))
        assertTrue("onPlay" !in recorder.names())
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        waitFor("onPlayerClosed") { "onPlayerClosed" in recorder.names() }
    }
}
