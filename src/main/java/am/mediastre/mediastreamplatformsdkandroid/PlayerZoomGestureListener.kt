/*
 * Turns pinch and drag gestures into zoom and pan of a view by changing the view's scale and
 * translation. No ScaleGestureDetector is created here, so scale callbacks arrive only if a caller
 * registers this listener with one. Events passed to onTouchEvent go to an internal
 * GestureDetector, which calls back into onDown and onScroll for panning. Pinching and panning
 * share the scale factor, and after each change the translation is clamped so the zoomed content
 * still covers the view's bounds. An optional label shows the zoom level while pinching and fades
 * out afterwards.
 */
package am.mediastre.mediastreamplatformsdkandroid

import android.os.Handler
import android.os.Looper
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.widget.TextView
import kotlin.math.max
import kotlin.math.min

class PlayerZoomGestureListener(
    private val targetView: View,
    private val zoomTextView: TextView? = null
) : ScaleGestureDetector.SimpleOnScaleGestureListener(),
    GestureDetector.OnGestureListener {

    /**
     * Cumulative zoom, multiplied by each pinch step and kept between minScale and maxScale; at
     * 1.0 panning is disabled.
     */
    private var scaleFactor = 1.0f
    private val minScale = 1.0f
    private val maxScale = 8.0f

    /**
     * Passing this class as the listener routes scroll events from onTouchEvent back into
     * onScroll.
     */
    private val gestureDetector = GestureDetector(targetView.context, this)
    private val handler = Handler(Looper.getMainLooper())
    private var fadeRunnable: Runnable? = null

    private var lastTouchX = 0f
    private var lastTouchY = 0f
    /**
     * True only between onScaleBegin and onScaleEnd, so callers can tell that a pinch is in
     * progress.
     */
    private var isScaling = false

    fun isScaling(): Boolean {
        return isScaling
    }

    override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
        isScaling = true
        fadeRunnable?.let { handler.removeCallbacks(it) }
        zoomTextView?.visibility = View.VISIBLE
        return true
    }

    override fun onScale(detector: ScaleGestureDetector): Boolean {
        scaleFactor *= detector.scaleFactor
        // Example: at 7.0 with a step of 1.5, the product 10.5 is clamped to 8.0.
        scaleFactor = max(minScale, min(scaleFactor, maxScale))

        targetView.scaleX = scaleFactor
        targetView.scaleY = scaleFactor
        // Zooming out narrows the pan range, so the translation is clamped again.
        limitTranslation()

        zoomTextView?.let {
            // String.format uses the default locale, so the label may read 2,5x instead of 2.5x.
            it.text = String.format("%.1fx", scaleFactor)
            it.visibility = View.VISIBLE
            it.alpha = 1f
        }

        return true
    }

    override fun onScaleEnd(detector: ScaleGestureDetector) {
        isScaling = false
        // A pending fade is cancelled here and when a pinch begins, so each new pinch restarts the
        // timer and the label stays shown while pinching. The label
        // starts fading 800 ms after the last pinch and fades over 300 ms.
        fadeRunnable?.let { handler.removeCallbacks(it) }

        fadeRunnable = Runnable {
            zoomTextView?.animate()
                ?.alpha(0f)
                ?.setDuration(300)
                ?.withEndAction {
                    zoomTextView?.visibility = View.GONE
                    zoomTextView?.alpha = 1f
                }
        }

        // The runnable is posted on the main looper, so the fade runs on the UI thread.
        handler.postDelayed(fadeRunnable!!, 800)
    }

    override fun onDown(e: MotionEvent): Boolean {
        lastTouchX = e.x
        lastTouchY = e.y
        return true
    }

    override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
        if (scaleFactor > 1f) {
            // distanceX is the old position minus the new one, so subtracting it moves the view
            // with the finger.
            targetView.translationX -= distanceX
            targetView.translationY -= distanceY
            limitTranslation()
        }
        return true
    }

    override fun onShowPress(e: MotionEvent) {}
    override fun onSingleTapUp(e: MotionEvent): Boolean = false
    override fun onLongPress(e: MotionEvent) {}
    override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean = false

    private fun limitTranslation() {
        val viewWidth = targetView.width
        val viewHeight = targetView.height

        val scaledWidth = viewWidth * scaleFactor
        val scaledHeight = viewHeight * scaleFactor

        // With the default center pivot, a 1000 px wide view at 2x is 2000 px wide and may shift
        // at most 500 px either way.
        val maxTranslateX = (scaledWidth - viewWidth) / 2
        val maxTranslateY = (scaledHeight - viewHeight) / 2

        targetView.translationX = targetView.translationX.coerceIn(-maxTranslateX, maxTranslateX)
        targetView.translationY = targetView.translationY.coerceIn(-maxTranslateY, maxTranslateY)
    }

    // Public method to handle touch events
    public fun onTouchEvent(event: MotionEvent): Boolean {
        // Always reports the event as consumed, whatever the detector returns.
        gestureDetector.onTouchEvent(event)
        return true
    }
}
