package am.mediastre.mediastreamplatformsdkandroid

import android.graphics.drawable.Drawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition

class BackgroundImageTarget(private val exoShutter: View?) : CustomTarget<Drawable>() {
    override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
        exoShutter?.let { view ->
            view.background = resource // Set the drawable as the background

            // Adjust ExoShutter height based on the width of the view
            val layoutParams = view.layoutParams as? FrameLayout.LayoutParams
            layoutParams?.let { params ->
                val newHeight = (view.width.toFloat() * (resource.intrinsicHeight.toFloat() / resource.intrinsicWidth.toFloat())).toInt()
                params.apply {
                    height = newHeight
                    width = ViewGroup.LayoutParams.MATCH_PARENT
                    gravity = Gravity.CENTER
                }
            }
            // Reassigning the params is what makes the new size take effect.
            view.layoutParams = layoutParams

            view.invalidate() // Ensure the view is redrawn
        }
    }

    /**
     * The background set earlier is left in place when the load is cleared.
     */
    override fun onLoadCleared(placeholder: Drawable?) {
    }
}
