package am.mediastre.mediastreamplatformsdkandroid

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.platform.Catalogue

@RunWith(RobolectricTestRunner::class)
class PlaybackJobsTest {
    @Test
    fun playsAContentIdFromTheMediaInfo() {
        val screen = Screen()
        val recorder = Recorder()
        val player = screen.player(config(Catalogue.VOD), recorder)
        waitFor("onPlay and playerViewReady") { recorder.names().containsAll(listOf("onPlay", "playerViewReady")) }
        assertTrue("onReady" in recorder.names())
        assertEquals("Tone Film", player.getMediaTitle())
        assertTrue(player.getMediaPoster().endsWith(".png"))
    }
}
