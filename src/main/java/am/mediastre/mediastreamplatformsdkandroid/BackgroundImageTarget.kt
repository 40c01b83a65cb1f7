/*
 * Glide target that, once a drawable loads, sets it as the view's background and, inside a
 * FrameLayout, resizes the view to its parent's width with a height keeping the image's aspect
 * ratio, centered.
 */
package am.mediastre.mediastreamplatformsdkandroid

import android.graphics.drawable.Drawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition

internal class BackgroundImageTarget(
    private val exoShutter: View?
) : CustomTarget<Drawable?>() {
    override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable?>?) {
        if (exoShutter != null) {
            exoShutter.background = resource

            val lp = exoShutter.layoutParams as? FrameLayout.LayoutParams
            if (lp != null) {
                // Calculate aspect ratio and set height
                val width = exoShutter.width
                // Height scales the view's current width by the image's height-to-width ratio: a
                // 400×300 image on a 1080-pixel-wide view gives 300/400×1080 = 810.
                val height: Int = ((resource.intrinsicHeight.toFloat() / resource.intrinsicWidth) * width).toInt()
                lp.height = height
                lp.width = ViewGroup.LayoutParams.MATCH_PARENT
                lp.gravity = Gravity.CENTER
            }

            exoShutter.layoutParams = lp
            exoShutter.invalidate()
        }
    }

    override fun onLoadCleared(placeholder: Drawable?) {
    }
}
