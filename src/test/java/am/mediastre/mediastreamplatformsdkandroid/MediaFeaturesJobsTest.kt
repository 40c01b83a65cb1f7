/*
 * Robolectric tests of media features that need a started player: subtitle configurations,
 * client-side and SSAI ads, Widevine DRM, the cast button, picture-in-picture, and the ad query
 * string and ad volume rules. Most tests start a player through started, then read its media item,
 * the player's tracks, server requests or views.
 */
package am.mediastre.mediastreamplatformsdkandroid

import am.mediastre.mediastreamplatformsdkandroid.utils.Util.AdTagParameter
import android.net.Uri
import android.view.View
import androidx.media3.common.C
import androidx.media3.common.MimeTypes
import com.google.ads.interactivemedia.v3.api.AdError
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.platform.Catalogue
import stubs.platform.PlatformServer

@RunWith(RobolectricTestRunner::class)
class MediaFeaturesJobsTest {
    private val base = "https://streamhost.example"

    /**
     * Builds a player and waits for its first onPlay. Pass a Screen when the test needs the
     * activity or the container's views.
     */
    private fun started(config: MediastreamPlayerConfig, recorder: Recorder = Recorder(), screen: Screen = Screen()) =
        screen.player(config, recorder).also { waitFor("onPlay") { "onPlay" in recorder.names() } }

    @Test
    fun subtitlesFromTheMediaInfoBecomeSubtitleConfigurations() {
        val player = started(config(Catalogue.VOD_SUBS))
        // associateBy keeps the last entry for a repeated language.
        val subs = player.mediaItem!!.localConfiguration!!.subtitleConfigurations.associateBy { it.language }
        assertEquals(MimeTypes.TEXT_VTT, subs["en"]!!.mimeType)
        assertEquals(MimeTypes.APPLICATION_SUBRIP, subs["es"]!!.mimeType)
        assertEquals(MimeTypes.TEXT_SSA, subs["pt"]!!.mimeType)
        // The stored uri is a full https URL, scheme included.
        assertEquals("https://streamhost.example/subtitles/${Catalogue.VOD_SUBS}.pt.ssa", subs["pt"]!!.uri.toString())
        assertEquals(MimeTypes.APPLICATION_TTML, subs["fr"]!!.mimeType)
        // The label comes from the subtitle's language_name.
        assertEquals("Français", subs["fr"]!!.label)
        // A file that is no subtitle passes none of the checks.
        assertEquals(MimeTypes.TEXT_UNKNOWN, subs["de"]!!.mimeType)
        // and the player drops it: only the four subtitle files give tracks it can show.
        val supported = player.msPlayer!!.currentTracks.groups.filter { it.type == C.TRACK_TYPE_TEXT && it.isSupported }
        assertEquals(setOf("en", "es", "pt", "fr"), supported.map { it.getTrackFormat(0).language }.toSet())
    }

    @Test
    fun clientSideAdsGoToTheImaAdsLoaderWithTheCustomAttributes() {
        val recorder = Recorder()
        val player = started(config(Catalogue.VOD_ADS) { addAdCustomAttribute("section", "tones") }, recorder)
        // The tag is the media info's ad URL plus getAdQueryString, so section=tones becomes
        // custom.section=tones after mobile=true.
        assertEquals("$base/ads/${Catalogue.VOD_ADS}.xml?mobile=true&custom.section=tones",
            player.mediaItem!!.localConfiguration!!.adsConfiguration!!.adTagUri.toString())
        val error = recorder.first("onAdErrorEvent").args[0] as AdError
        // No ad can be fetched here, so IMA reports a failed ad request.
        assertEquals(AdError.AdErrorCode.FAILED_TO_REQUEST_ADS, error.errorCode)
    }

    /**
     * Live DAI: a pre-roll from adURL, then the SSAI stream for the asset key with the app's ad
     * tag parameters; then the VOD form, which uses source and video ids.
     */
    @Test
    fun serverSideAdsPlayThePrerollThenTheSsaiStreamOfTheAssetKey() {
        val recorder = Recorder()
        val screen = Screen()
        val player = screen.player(config(Catalogue.LIVE_DAI, MediastreamPlayerConfig.VideoTypes.LIVE) {
            adURL = "$base/ads/${Catalogue.VOD_ADS}.xml"
            // Each entry is sent under its AdTagParameter key, so IU becomes iu and NPA becomes
            // npa.
            adTagParameters = linkedMapOf(AdTagParameter.IU to "/tone", AdTagParameter.NPA to "1")
        }, recorder)
        val stream = "/linear/hls/event/tone-dai-asset-key/master.m3u8"
        waitFor("the SSAI stream request") { PlatformServer.requests.any { it.path == stream } }
        // The pre-roll ad could not be had, so the player went on to the SSAI stream.
        assertTrue("onAdErrorEvent" in recorder.names())
        val request = PlatformServer.requests.last { it.path == stream }
        assertEquals("/tone", request.param("iu"))
        assertEquals("1", request.param("npa"))

        // The clicker lives in the player container, which is why the screen is kept.
        val clicker = screen.playerContainer.findViewById<View>(R.id.dai_clicker_layout)
        player.showDaiClickerView(true)
        waitFor("clicker shown") { clicker.visibility == View.VISIBLE }
        player.showDaiClickerView(false)
        waitFor("clicker hidden") { clicker.visibility == View.GONE }

        // With a content source id and video id instead of an asset key.
        Screen().player(config(Catalogue.VOD_DAI))
        waitFor("the SSAI VOD stream request") { PlatformServer.requests.any { it.path == "/ondemand/hls/content/tone-source/vid/tone-video/master.m3u8" } }
    }

    @Test
    fun drmDataPutsTheWidevineLicenseOnTheMediaItem() {
        val player = started(config(Catalogue.VOD) {
            // DrmData takes the license URL, then the headers sent with each license request.
            drmData = MediastreamPlayerConfig.DrmData("$base/drm/widevine", mapOf("X-Tone-Token" to "t0ne"))
        })
        val drm = player.mediaItem!!.localConfiguration!!.drmConfiguration!!
        assertEquals(C.WIDEVINE_UUID, drm.scheme)
        assertEquals("$base/drm/widevine", drm.licenseUri.toString())
        assertEquals(mapOf("X-Tone-Token" to "t0ne"), drm.licenseRequestHeaders)
    }

    @Test
    fun castAvailableAddsTheRouteButton() {
        val screen = Screen()
        val player = started(config(Catalogue.VOD), screen = screen)
        // reloadPlayer swaps the config on the same player, here turning castAvailable on.
        player.reloadPlayer(config(Catalogue.VOD) { castAvailable = true })
        // The route button is added; CastContext then needs Google Play services, which the host lacks.
        waitFor("route button") { screen.playerContainer.findViewById<View>(R.id.media_route_button) != null }
    }

    /**
     * Truth table: TRUE enters PiP and FALSE does not. AUTO follows the media info, so it enters
     * with Catalogue.PLAYER and does not without a player id.
     */
    @Test
    fun startPipFollowsThePipFlagAndTheMediaInfo() {
        // Each call uses a fresh screen, so one activity's PiP state can't carry over.
        fun enters(pip: MediastreamPlayerConfig.FlagStatus, playerId: String? = null): Boolean {
            val screen = Screen()
            val player = started(config(Catalogue.VOD) { this.pip = pip; this.playerId = playerId }, screen = screen)
            player.startPiP()
            return screen.activity.isInPictureInPictureMode
        }
        assertTrue(enters(MediastreamPlayerConfig.FlagStatus.TRUE))
        assertFalse(enters(MediastreamPlayerConfig.FlagStatus.FALSE))
        assertTrue(enters(MediastreamPlayerConfig.FlagStatus.AUTO, Catalogue.PLAYER))
        assertFalse(enters(MediastreamPlayerConfig.FlagStatus.AUTO))
    }

    @Test
    fun adQueryStringAndAdVolumeRules() {
        val config = MediastreamPlayerConfig()
        assertEquals("?mobile=true", config.getAdQueryString())
        config.addAdCustomAttribute("a", "1")
        config.addAdCustomAttribute("b", "2")
        config.addAdCustomAttribute("a", "3")
        // A repeated key replaces its value in place: a=1 becomes a=3 and stays before b.
        assertEquals("?mobile=true&custom.a=3&custom.b=2", config.getAdQueryString())
        config.adCustomAtributtes = null
        // With no attribute map the query string is null, not the bare mobile=true.
        assertNull(config.getAdQueryString())

        // The platform player sets volume 80 and mute_ads false.
        val player = started(config(Catalogue.VOD) { playerId = Catalogue.PLAYER })
        val msConfig = player.msConfig!!
        msConfig.muteAds = MediastreamPlayerConfig.FlagStatus.YES
        player.handleAdVolume(true)
        assertEquals(0f, player.msPlayer!!.volume)
        player.handleAdVolume(false)
        // Volume 80 of 100 becomes 0.8. With muteAds YES, handleAdVolume(true) sets 0 and
        // handleAdVolume(false) restores 0.8.
        assertEquals(0.8f, player.msPlayer!!.volume)
        msConfig.muteAds = MediastreamPlayerConfig.FlagStatus.DEFAULT
        player.handleAdVolume(true)
        // With DEFAULT, the platform's mute_ads false applies, so the volume stays 0.8 during the
        // ad.
        assertEquals(0.8f, player.msPlayer!!.volume)

        // A subtitle file that cannot be had is no WebVTT or SSA.
        runBlocking {
            assertFalse(isValidWebVTT(Uri.parse("$base/subtitles/${Catalogue.VOD}.fr.vtt")))
            // Both checks return false rather than throw when the file can't be fetched.
            assertFalse(isValidSSA(Uri.parse("$base/subtitles/${Catalogue.VOD}.en.vtt")))
        }
    }
}
