package am.mediastre.mediastreamplatformsdkandroid.utils

import androidx.media3.common.C

object Util {

    /**
     * The URL of the source the player was last set to play; "" when none is set.
     */
    var finalPlayableVideoUrl: String = ""
        private set

    fun setFinalPlayableVideoUrl(url: String) {
        finalPlayableVideoUrl = url
    }

    /**
     * Ad tag parameters an app can override on a stream request; [key] is the parameter name sent.
     */
    enum class AdTagParameter(val key: String) {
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
    fun getDefaultBufferSize(trackType: Int): Int {
        val videoBufferSize = 2000 * C.DEFAULT_BUFFER_SEGMENT_SIZE
        val audioBufferSize = 200 * C.DEFAULT_BUFFER_SEGMENT_SIZE
        val textBufferSize = 2 * C.DEFAULT_BUFFER_SEGMENT_SIZE
        return when (trackType) {
            C.TRACK_TYPE_DEFAULT -> videoBufferSize + audioBufferSize + textBufferSize
            C.TRACK_TYPE_AUDIO -> audioBufferSize
            C.TRACK_TYPE_VIDEO -> videoBufferSize
            C.TRACK_TYPE_TEXT -> textBufferSize
            C.TRACK_TYPE_METADATA -> 2 * C.DEFAULT_BUFFER_SEGMENT_SIZE
            C.TRACK_TYPE_CAMERA_MOTION -> 2 * C.DEFAULT_BUFFER_SEGMENT_SIZE
            C.TRACK_TYPE_IMAGE -> 400 * C.DEFAULT_BUFFER_SEGMENT_SIZE
            C.TRACK_TYPE_UNKNOWN -> 200 * C.DEFAULT_BUFFER_SEGMENT_SIZE
            C.TRACK_TYPE_NONE -> 0
            else -> throw IllegalArgumentException()
        }
    }
}
