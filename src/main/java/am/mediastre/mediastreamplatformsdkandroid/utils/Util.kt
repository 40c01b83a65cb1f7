/*
 * Holds process-wide player helpers: the last source URL, the ad tag parameter names, and media3's
 * default buffer sizes per track type.
 */
package am.mediastre.mediastreamplatformsdkandroid.utils

import androidx.annotation.OptIn
import androidx.media3.common.C
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.DefaultLoadControl

object Util {

    /**
     * The URL of the source the player was last set to play; "" when none is set.
     */
    var finalPlayableVideoUrl: String = ""
        /**
         * Outside code reads the URL freely but can change it only through
         * setFinalPlayableVideoUrl, because the setter is private.
         */
        private set

    fun setFinalPlayableVideoUrl(url: String) {
        finalPlayableVideoUrl = url
    }

    /**
     * Ad tag parameters an app can override on a stream request; [key] is the parameter name sent.
     */
    enum class AdTagParameter(val key: String) {
        /**
         * Keys are the names the request carries. For example, an app map of NPA to "1" is sent as
         * npa=1.
         */
        IU("iu"),
        CUST_PARAMS("cust_params"),
        DESCRIPTION_URL("description_url"),
        PPID("ppid"),
        NPA("npa"),
        RDID("rdid"),
        IDTYPE("idtype"),
        IS_LAT("is_lat")
    }

    /**
     * Default buffer size in bytes for a track type, the sizes media3's default load control uses.
     * An unknown track type throws IllegalArgumentException.
     */
    @OptIn(UnstableApi::class)
    fun getDefaultBufferSize(trackType: Int): Int {
        // Maps each media3 track type constant to its default size. For example, TRACK_TYPE_NONE
        // gives 0, and an unlisted value such as 99 throws.
        return when (trackType) {
            C.TRACK_TYPE_DEFAULT -> DefaultLoadControl.DEFAULT_MUXED_BUFFER_SIZE
            C.TRACK_TYPE_AUDIO -> DefaultLoadControl.DEFAULT_AUDIO_BUFFER_SIZE
            C.TRACK_TYPE_VIDEO -> DefaultLoadControl.DEFAULT_VIDEO_BUFFER_SIZE
            C.TRACK_TYPE_TEXT -> DefaultLoadControl.DEFAULT_TEXT_BUFFER_SIZE
            C.TRACK_TYPE_METADATA -> DefaultLoadControl.DEFAULT_METADATA_BUFFER_SIZE
            C.TRACK_TYPE_CAMERA_MOTION -> DefaultLoadControl.DEFAULT_CAMERA_MOTION_BUFFER_SIZE
            C.TRACK_TYPE_IMAGE -> DefaultLoadControl.DEFAULT_IMAGE_BUFFER_SIZE
            // UNKNOWN falls back to the load control's minimum buffer size instead of throwing.
            C.TRACK_TYPE_UNKNOWN -> DefaultLoadControl.DEFAULT_MIN_BUFFER_SIZE
            C.TRACK_TYPE_NONE -> 0
            else -> throw IllegalArgumentException()
        }
    }
}
