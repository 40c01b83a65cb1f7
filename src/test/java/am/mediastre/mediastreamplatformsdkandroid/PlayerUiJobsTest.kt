/*
 * Exercises the player's on-screen behaviour: which controls each mode shows, volume, the logo,
 * pause on tap, and pinch and pan zoom. The pinch and drag helpers build MotionEvents and hand
 * them straight to the touch listener the player set on its PlayerView, read through Robolectric's
 * shadow, so no real touch dispatch is involved. eachModeSetsItsButtons skips the player's own
 * layout and calls MediastreamPlayerCustomizer on freshly inflated layouts.
 * logoPositionAndZoomBounds also checks how Logo maps position strings and the limits on zoom.
 */
package am.mediastre.mediastreamplatformsdkandroid

import am.mediastre.mediastreamplatformsdkandroid.model.config.ConfigMain
import am.mediastre.mediastreamplatformsdkandroid.model.config.Logo
import am.mediastre.mediastreamplatformsdkandroid.model.config.LogoPosition
import android.content.Intent
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.media3.ui.PlayerView
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.platform.Catalogue

@RunWith(RobolectricTestRunner::class)
class PlayerUiJobsTest {
    /**
     * Returns a child view's visibility, for comparison with the View constants.
     */
    private fun View.shown(id: Int) = findViewById<View>(id).visibility

    /** Two fingers moving apart (or together) from [from] to [to] pixels, given to the view's touch listener. */
    private fun pinch(view: View, from: Float, to: Float) {
        // The listener the player registered is read from the shadow and called directly for each
        // event.
        val touch = shadowOf(view).onTouchListener
        // All events share one downTime, as for a single gesture.
        val t = SystemClock.uptimeMillis()
        fun event(action: Int, span: Float, pointers: Int) = MotionEvent.obtain(t, SystemClock.uptimeMillis(), action, pointers,
            Array(pointers) { i -> MotionEvent.PointerProperties().apply { id = i; toolType = MotionEvent.TOOL_TYPE_FINGER } },
            Array(pointers) { i -> MotionEvent.PointerCoords().apply { x = 500f + (if (i == 0) -span else span) / 2; y = 500f } },
            0, 0, 1f, 1f, 0, 0, 0, 0)
        // Pointer index 1 is shifted into the action bits, marking the second finger for
        // POINTER_DOWN and POINTER_UP.
        val second = 1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT
        touch.onTouch(view, event(MotionEvent.ACTION_DOWN, from, 1))
        touch.onTouch(view, event(MotionEvent.ACTION_POINTER_DOWN or second, from, 2))
        // Ten moves spread the span change evenly: from 200 to 600 the step is 40, giving 240, 280
        // and so on up to 600.
        for (step in 1..10) touch.onTouch(view, event(MotionEvent.ACTION_MOVE, from + (to - from) * step / 10, 2))
        // The second finger lifts before the first, ending the gesture in the order real touches
        // use.
        touch.onTouch(view, event(MotionEvent.ACTION_POINTER_UP or second, to, 2))
        touch.onTouch(view, event(MotionEvent.ACTION_UP, to, 1))
    }

    /** One finger dragged [dx] pixels to the right, given to the view's touch listener. */
    private fun drag(view: View, dx: Float) {
        val touch = shadowOf(view).onTouchListener
        val t = SystemClock.uptimeMillis()
        for ((i, action) in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP).withIndex())
            // The x positions come out 400, 400+dx/2, 400+dx, 400+dx, with events 20 ms apart, so
            // the last move and the up happen at the same spot.
            touch.onTouch(view, MotionEvent.obtain(t, t + i * 20L, action, 400f + dx * minOf(i, 2) / 2, 400f, 0))
    }

    @Test
    fun vodControlsLogoPauseOnClickAndZoom() {
        val screen = Screen()
        val recorder = Recorder()
        val player = screen.player(config(Catalogue.VOD) {
            // playerId selects a platform player config, MEDIA_INFO lets the media info decide
            // about pause on tap, and enablePlayerZoom turns on pinch zoom and its level overlay.
            playerId = Catalogue.PLAYER; pauseOnScreenClick = MediastreamPlayerConfig.FlagStatus.MEDIA_INFO; enablePlayerZoom = true
        }, recorder)
        waitFor("onPlay") { "onPlay" in recorder.names() }
        val view = player.playerView!!
        // The controller is expected to be hidden once playback has started.
        assertFalse(view.isControllerFullyVisible)
        for (id in listOf(R.id.btn_back_ten, R.id.btn_fwd_ten, R.id.btn_volume_on, R.id.btn_fullscreen_on, R.id.txt_title, R.id.seek_bar_layout))
            assertEquals(View.VISIBLE, view.shown(id))
        // Live and dismiss icons are off for a plain VOD, and volume_off appears only once muted.
        for (id in listOf(R.id.ic_live, R.id.ic_dismiss, R.id.btn_volume_off)) assertEquals(View.GONE, view.shown(id))
        assertEquals("Tone Film", view.findViewById<TextView>(R.id.txt_title).text.toString())
        // Mute and restore the media info's volume (80).
        view.findViewById<View>(R.id.btn_volume_on).performClick()
        // Muting sets the ExoPlayer volume to 0.
        assertEquals(0f, player.msPlayer!!.volume)
        view.findViewById<View>(R.id.btn_volume_off).performClick()
        // Unmuting restores the media info's volume of 80 as 0.8, compared with a 0.001 tolerance
        // for float rounding.
        assertEquals(0.8f, player.msPlayer!!.volume, 0.001f)
        // The logo at the media info's corner (top-right), whose click opens its url.
        assertEquals(View.VISIBLE, view.shown(R.id.logo_top_right))
        assertEquals(View.GONE, view.shown(R.id.logo_top_left))
        view.findViewById<View>(R.id.logo_top_right).performClick()
        // Robolectric records the intent the logo click started instead of opening anything.
        val opened = shadowOf(screen.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertTrue(opened.dataString!!.startsWith("https://"))
        // The controller auto-hide comes back after the initial hide.
        waitFor("controller auto-show") { view.controllerAutoShow && view.controllerShowTimeoutMs == 5000 }
        // A tap on the video pauses (pause_on_screen_click from the media info).
        view.performClick()
        waitFor("onPause") { "onPause" in recorder.names() }
        // Pinch zoom scales the video and shows the level.
        val video = view.findViewById<View>(androidx.media3.ui.R.id.exo_content_frame)
        // The fingers move from 200 to 600 pixels apart, three times the span, which must scale
        // the video past 2x.
        pinch(view, 200f, 600f)
        assertTrue(video.scaleX > 2f)
        // The zoom level text is found in screen.container, not inside the player view.
        val level = screen.container.findViewById<TextView>(R.id.zoomLevelTextView)
        assertEquals(View.VISIBLE, level.visibility)
        assertTrue(level.text.endsWith("x"))
    }

    @Test
    fun eachModeSetsItsButtons() {
        val screen = Screen()
        // Each call inflates a fresh layout, so one mode's changes cannot leak into the next.
        fun layout() = LayoutInflater.from(screen.activity).inflate(R.layout.player_view_layout, null)
            .findViewById<PlayerView>(R.id.playerView)
        val recorder = Recorder()
        val cfg = config(Catalogue.LIVE_DVR, MediastreamPlayerConfig.VideoTypes.LIVE) {
            showDismissButton = true; showTitle = MediastreamPlayerConfig.FlagStatus.DISABLE; showFullScreenButton = false
            loadNextAutomatically = true
        }
        // A player without views is enough here, since each layout is handed to the customizer
        // directly and the player only receives its callbacks.
        val player = MediastreamPlayer(screen.activity, cfg).apply { addPlayerCallback(recorder.callback) }

        val live = layout()
        MediastreamPlayerCustomizer.customizeForLive(cfg, live, player, null, true, true)
        assertEquals(View.GONE, live.shown(R.id.btn_back_ten))
        assertEquals(View.GONE, live.shown(R.id.btn_fwd_ten))
        // INVISIBLE rather than GONE, so the seek bar keeps its space in the layout while hidden.
        assertEquals(View.INVISIBLE, live.shown(R.id.seek_bar_layout))
        // For plain live the live icon stays GONE; the DVR layout below shows it.
        assertEquals(View.GONE, live.shown(R.id.ic_live))
        assertEquals(View.GONE, live.shown(R.id.txt_title))
        assertEquals(View.GONE, live.shown(R.id.btn_fullscreen_on))
        assertEquals(View.VISIBLE, live.shown(R.id.ic_dismiss))
        live.findViewById<View>(R.id.ic_dismiss).performClick()
        assertTrue("onDismissButton" in recorder.names())

        val dvr = layout()
        // The same config passed to customizeForDvr brings seeking back and shows the live icon.
        MediastreamPlayerCustomizer.customizeForDvr(cfg, dvr, player, null, true, true)
        assertEquals(View.VISIBLE, dvr.shown(R.id.ic_live))
        assertEquals(View.VISIBLE, dvr.shown(R.id.btn_back_ten))
        assertEquals(View.VISIBLE, dvr.shown(R.id.seek_bar_layout))

        // VOD with loadNextAutomatically: both skip buttons shown, only the one with an episode enabled.
        val vod = layout()
        // A base colour from the media info that is not a colour leaves the time bar as it is and the rest set up.
        val badColour = Gson().fromJson("""{"player":{"base_color":"tone"}}""", ConfigMain::class.java)
        MediastreamPlayerCustomizer.customizeForVodAod(cfg, vod, player, badColour, false, true)
        assertEquals(View.VISIBLE, vod.shown(R.id.prev_btn))
        assertEquals(View.VISIBLE, vod.shown(R.id.next_btn))
        assertTrue(vod.findViewById<View>(R.id.next_btn).hasOnClickListeners())
        assertFalse(vod.findViewById<View>(R.id.prev_btn).hasOnClickListeners())
    }

    @Test
    fun logoPositionAndZoomBounds() {
        // A null position maps to CONTROL_BAR too, so a logo without a position goes in the
        // control bar.
        val corners = mapOf("top-left" to LogoPosition.TOP_LEFT, "top-right" to LogoPosition.TOP_RIGHT,
            "bottom-left" to LogoPosition.BOTTOM_LEFT, "bottom-right" to LogoPosition.BOTTOM_RIGHT,
            "control-bar" to LogoPosition.CONTROL_BAR, null to LogoPosition.CONTROL_BAR)
        // Only the position argument varies; the other Logo fields stay fixed.
        for ((position, expected) in corners) assertEquals(expected, Logo(true, false, null, position).getPositionEnum())

        val screen = Screen()
        val player = screen.player(config(Catalogue.VOD) { enablePlayerZoom = true; autoplay = false })
        val view = player.playerView!!
        val video = view.findViewById<View>(androidx.media3.ui.R.id.exo_content_frame)
        // Two pinches, each widening the span fivefold, would give 25x; the scale stops at the 8x
        // limit.
        repeat(2) { pinch(view, 200f, 1000f) }
        assertEquals(8f, video.scaleX, 0.001f)
        // A pan while zoomed in moves the video; zooming back out to 1x centres it again.
        waitFor("the layout") { video.width > 0 }
        drag(view, 200f)
        assertTrue(video.translationX > 0f)
        // Three pinches, each narrowing the span fivefold, would take 8x to about 0.064; the scale
        // stops at 1x and the translation is reset.
        repeat(3) { pinch(view, 1000f, 200f) }
        assertEquals(1f, video.scaleX, 0.001f)
        assertEquals(0f, video.translationX, 0.001f)
        // Without enablePlayerZoom there is no overlay and no pinch.
        val plain = Screen()
        plain.player(config(Catalogue.VOD) { autoplay = false })
        assertEquals(null, plain.container.findViewById<View>(R.id.zoomLevelTextView))
    }
}
