// Stand-in for ImaServerSideAdInsertionUriBuilder of androidx.media3:media3-exoplayer-ima, which
// no registry serves. Written from this library's callers: only the members they use. build()
// gives an "ssai://dai.google.com" URI that carries what was set as query parameters. The
// ad tag parameters go in one parameter as an encoded query. DefaultMediaSourceFactory sends
// URIs with the ssai scheme to ImaServerSideAdInsertionMediaSource.Factory, which reads them.
package androidx.media3.exoplayer.ima

import android.net.Uri
import androidx.media3.common.C

class ImaServerSideAdInsertionUriBuilder {

    private var contentSourceId: String? = null
    private var videoId: String? = null
    private var assetKey: String? = null
    private var adTagParameters: Map<String, String> = emptyMap()
    private var format: Int = C.CONTENT_TYPE_HLS

    fun setContentSourceId(contentSourceId: String?) = apply { this.contentSourceId = contentSourceId }

    fun setVideoId(videoId: String?) = apply { this.videoId = videoId }

    fun setAssetKey(assetKey: String?) = apply { this.assetKey = assetKey }

    fun setAdTagParameters(adTagParameters: Map<String, String>) = apply {
        this.adTagParameters = adTagParameters
    }

    fun setFormat(format: Int) = apply { this.format = format }

    /**
     * Builds a URI even when an asset key is set together with a content source id or video id, or
     * when none of them is set, unlike the library's build(), which throws IllegalStateException.
     */
    fun build(): Uri {
        val builder = Uri.Builder().scheme(C.SSAI_SCHEME).authority(HOST)
        assetKey?.let { builder.appendQueryParameter(ASSET_KEY, it) }
        contentSourceId?.let { builder.appendQueryParameter(CONTENT_SOURCE_ID, it) }
        videoId?.let { builder.appendQueryParameter(VIDEO_ID, it) }
        builder.appendQueryParameter(FORMAT, format.toString())
        if (adTagParameters.isNotEmpty()) {
            val query = Uri.Builder().apply {
                adTagParameters.forEach { (key, value) -> appendQueryParameter(key, value) }
            }.build().encodedQuery
            builder.appendQueryParameter(AD_TAG_PARAMETERS, query)
        }
        return builder.build()
    }

    internal companion object {
        const val HOST = "dai.google.com"
        const val ASSET_KEY = "assetKey"
        const val CONTENT_SOURCE_ID = "contentSourceId"
        const val VIDEO_ID = "videoId"
        const val FORMAT = "format"
        const val AD_TAG_PARAMETERS = "adTagParameters"
    }
}
