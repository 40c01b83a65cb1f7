/*
 * Checks the rules the player applies to media info and to the source URL it builds, mostly
 * without any views. The info helper makes a fresh MediastreamPlayer on the application context
 * and runs the suspend getMediaInfo through runBlocking, so every call means a new player and a
 * new request. The tests cover source format choice, the start query string, the episode neighbour
 * configs, the unknown-id error path, the end-of-media buffering rule in both listener classes,
 * and the constructor's check for a player container.
 */
package am.mediastre.mediastreamplatformsdkandroid

import am.mediastre.mediastreamplatformsdkandroid.MediastreamPlayerConfig.AudioVideoFormat
import am.mediastre.mediastreamplatformsdkandroid.MediastreamPlayerConfig.VideoTypes
import android.view.View
import android.widget.TextView
import androidx.media3.common.Player
import kotlin.jvm.internal.Ref
import org.robolectric.RuntimeEnvironment
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.platform.Catalogue
import stubs.platform.PlatformServer

@RunWith(RobolectricTestRunner::class)
class PlaybackRulesTest {
    /** The media info as the player reads it for [config], with a player holding no views. */
    private fun info(config: MediastreamPlayerConfig): Pair<MediastreamPlayer, MediastreamPlayer.MediaInfoConfig> {
        // No Screen is built in this helper, so the server is started here before the request.
        PlatformServer.start()
        val player = MediastreamPlayer(RuntimeEnvironment.getApplication(), config)
        // runBlocking waits on the test thread for the suspend call and pairs the player with its
        // parsed media info.
        return player to runBlocking { player.getMediaInfo(config) }
    }

    /**
     * Keeps only the path: the query is cut at ? and everything up to .example is dropped, so a
     * URL ending in /media/mp3/<id>.wav?uid=... gives /media/mp3/<id>.wav.
     */
    private fun path(config: MediastreamPlayerConfig) = info(config).second.url!!.substringBefore("?").substringAfter(".example")

    @Test
    fun choosesTheSourceFormat() {
        // With no format set, the media path has no format segment.
        assertEquals("/media/${Catalogue.VOD}.wav", path(config(Catalogue.VOD)))
        assertEquals("/media/mp3/${Catalogue.VOD}.wav", path(config(Catalogue.VOD) { videoFormat = AudioVideoFormat.MP3 }))
        // A format the media does not offer falls back to hls; the playlist format wins over the video format.
        assertEquals("/media/${Catalogue.VOD}.wav", path(config(Catalogue.VOD) { videoFormat = AudioVideoFormat.DASH }))
        // MP3 is offered, but the playlist format MP4 is the one chosen, giving the mp4 segment.
        assertEquals("/media/mp4/${Catalogue.VOD}.wav",
            path(config(Catalogue.VOD) { videoFormat = AudioVideoFormat.MP3; playlistVideoFormat = AudioVideoFormat.MP4 }))
    }

    @Test
    fun buildsTheStartQueryString() {
        // Each field maps to one parameter: appName to an, appVersion to av, customerID to c,
        // accessToken to access_token, maxProfile to max_profile, distributorId to ds.
        val (player, vod) = info(config(Catalogue.VOD) {
            appName = "app"; appVersion = "1.0"; customerID = "cust"; accessToken = "tok"; maxProfile = "720p"; distributorId = "dist"
        })
        // The whole query is compared as one string, so parameter order matters; res is empty, and
        // sdk, at and dnt take these values for this config.
        assertEquals("?uid=${player.uId}&pid=${player.pBId}&sid=${player.sId}&an=app&av=1.0&c=cust&access_token=tok&max_profile=720p" +
            "&ds=dist&proto=https&res=&sdk=true&at=android-app&dnt=true", "?" + vod.url!!.substringAfter("?"))
        // DVR window, start and end go only with a live dvr stream; dvr=true goes with any dvr stream.
        val live = info(config(Catalogue.LIVE_DVR, VideoTypes.LIVE) { dvr = true; dvrEnd = "e" }).second.url!!
        // Without windowDvr or dvrStart, only end and dvr appear, so dvrOffset is absent.
        assertTrue(live.contains("&end=e&dvr=true&") && !live.contains("dvrOffset"))
        val vodDvr = info(config(Catalogue.VOD) { dvr = true; windowDvr = 60; dvrStart = "s" }).second.url!!
        // On a VOD, windowDvr 60 and dvrStart s are dropped and only dvr=true is kept.
        assertTrue(vodDvr.contains("&dvr=true&") && !vodDvr.contains("dvrOffset") && !vodDvr.contains("start="))
    }

    @Test
    fun makesTheEpisodeConfigsOnlyWhenLoadingNextAutomatically() {
        // The VOD's media info names its neighbours; the prev config gets type EPISODE, keeps
        // loadNextAutomatically and takes the playlist format MP3.
        val prev = info(config(Catalogue.VOD) { loadNextAutomatically = true; playlistVideoFormat = AudioVideoFormat.MP3 }).first.prevEpisodeConfig!!
        assertEquals(listOf<Any?>(Catalogue.EPISODE_1, VideoTypes.EPISODE, true, AudioVideoFormat.MP3),
            listOf(prev.id, prev.type, prev.loadNextAutomatically, prev.videoFormat))
        // Without a playlist format the neighbours take the video format.
        val next = info(config(Catalogue.VOD) { loadNextAutomatically = true; videoFormat = AudioVideoFormat.MP4 }).first.nextEpisodeConfig!!
        assertEquals(listOf<Any?>(Catalogue.EPISODE_2, AudioVideoFormat.MP4), listOf(next.id, next.videoFormat))
        val (plain, _) = info(config(Catalogue.VOD))
        // This is null only if both configs are null: without loadNextAutomatically, neither is
        // made.
        assertNull(plain.prevEpisodeConfig ?: plain.nextEpisodeConfig)
    }

    @Test
    fun reportsAnIdThePlatformDoesNotKnow() {
        // The platform has no content for this id; getMediaInfo returns the error in the result
        // instead of throwing.
        val (_, unknown) = info(config("nosuchid0000000000000001"))
        assertEquals("Content not found: video nosuchid0000000000000001", unknown.errorMessage)
        // embedErrors holds the platform's error JSON, whose status is ERROR.
        assertEquals("ERROR", unknown.embedErrors!!.getString("status"))
        // Through the player: the message shows in the player view, and a callback added later hears it once.
        val player = Screen().player(config("nosuchid0000000000000001"))
        waitFor("error message") { player.msplayerView?.findViewById<View>(R.id.message_layout)?.visibility == View.VISIBLE }
        assertEquals(unknown.errorMessage, player.msplayerView!!.findViewById<TextView>(R.id.message_text_view).text.toString())
        val recorder = Recorder()
        // The error happened before this callback was added, yet the recorder still receives it.
        player.addPlayerCallback(recorder.callback)
        // Adding a second callback must not replay the error to the first recorder, so its list
        // stays at exactly two events.
        player.addPlayerCallback(Recorder().callback)
        assertEquals(listOf("onError", "onEmbedErrors"), recorder.names())
        assertEquals(unknown.errorMessage, recorder.first("onError").args[0])
    }

    @Test
    fun bufferingInTheLastSecondEndsOnceAndASeekBackCancelsIt() {
        val recorder = Recorder()
        val cfg = config(Catalogue.VOD)
        val player = Screen().player(cfg, recorder)
        waitFor("onPlay") { "onPlay" in recorder.names() }
        player.pause()
        // A position with zero or unset fields; only the seek reason passed with it is meant to
        // matter to the listeners.
        val at = Player.PositionInfo(null, 0, null, null, 0, 0, 0, -1, -1)
        // Both listener classes get the same sequence, so one uncancelled end from each makes the
        // expected total of 2.
        for (listener in listOf(PlayerListener(player, cfg, Ref.BooleanRef()), MediastreamPlayerListener(player, cfg))) {
            // Buffering 500 ms before the end, then the player ends by itself: one end.
            player.playerCurrentTime = player.getDuration() - 500
            listener.onPlaybackStateChanged(Player.STATE_BUFFERING)
            listener.onPlaybackStateChanged(Player.STATE_ENDED)
            // Buffering 500 ms before the end, then the user seeks back: no end.
            player.playerCurrentTime = player.getDuration() - 500
            listener.onPlaybackStateChanged(Player.STATE_BUFFERING)
            // The seek discontinuity cancels the end scheduled by this buffering, so this round
            // adds no onEnd.
            listener.onPositionDiscontinuity(at, at, Player.DISCONTINUITY_REASON_SEEK)
        }
        // The end is sent on a delay, so the looper runs 1500 ms of real time to let the due tasks
        // fire.
        runLooperFor(1500) // the delayed end tasks
        assertEquals(2, recorder.names().count { it == "onEnd" })
    }

    @Test
    fun refusesAPlayerWithoutAPlayerContainer() {
        val screen = Screen()
        assertThrows(IllegalArgumentException::class.java) {
            // The player container argument is null, which this constructor rejects with
            // IllegalArgumentException.
            MediastreamPlayer(screen.activity, screen.activity, null, config(Catalogue.VOD), screen.container)
        }
    }
}
