// Stand-in for ImaServerSideAdInsertionMediaSource (AdsLoader, Factory) of
// androidx.media3:media3-exoplayer-ima, which no registry serves. Written from this library's
// callers: only the members they use. Here it only groups the two classes. No ad SDK runs and no DAI
// service can be reached, so for an ssai:// URI made by ImaServerSideAdInsertionUriBuilder the
// factory builds the stream address on this machine (localhost, where the platform stand-in
// answers) and hands it to the content factory:
//   asset key:                  https://localhost/linear/<hls|dash>/event/<assetKey>/<manifest>
//   content source id + video id: https://localhost/ondemand/<hls|dash>/content/<id>/vid/<videoId>/<manifest>
// <manifest> is master.m3u8 for HLS and manifest.mpd for DASH. The ad tag parameters are added as
// query parameters. Any other media item goes to the content factory unchanged. No ad events are
// reported, because no ad is inserted.
package androidx.media3.exoplayer.ima

import android.content.Context
import android.net.Uri
import androidx.media3.common.AdViewProvider
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.Player
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider
import androidx.media3.exoplayer.ima.ImaServerSideAdInsertionUriBuilder.Companion.AD_TAG_PARAMETERS
import androidx.media3.exoplayer.ima.ImaServerSideAdInsertionUriBuilder.Companion.ASSET_KEY
import androidx.media3.exoplayer.ima.ImaServerSideAdInsertionUriBuilder.Companion.CONTENT_SOURCE_ID
import androidx.media3.exoplayer.ima.ImaServerSideAdInsertionUriBuilder.Companion.FORMAT
import androidx.media3.exoplayer.ima.ImaServerSideAdInsertionUriBuilder.Companion.VIDEO_ID
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy
import com.google.ads.interactivemedia.v3.api.AdErrorEvent
import com.google.ads.interactivemedia.v3.api.AdEvent
import com.google.ads.interactivemedia.v3.api.ImaSdkSettings

object ImaServerSideAdInsertionMediaSource {

    class AdsLoader private constructor(
        // Ad tag parameters that replace those in the URI; null keeps the URI's.
        private var adTagParameters: Map<String, String>?
    ) {

        // What a later loader takes over: the replaced ad tag parameters.
        class State internal constructor(internal val adTagParameters: Map<String, String>?)

        /**
         * The context and ad view provider are not kept, while the library's loader shows ads in
         * the provider's ad view group.
         */
        class Builder(context: Context, adViewProvider: AdViewProvider) {
            private var state: State? = null

            // Settings an ad SDK would use; no ad is inserted here, so they are not kept.
            fun setAdEventListener(adEventListener: AdEvent.AdEventListener) = this

            fun setAdErrorListener(adErrorListener: AdErrorEvent.AdErrorListener) = this

            fun setImaSdkSettings(imaSdkSettings: ImaSdkSettings) = this

            fun setAdsLoaderState(state: State) = apply { this.state = state }

            fun build(): AdsLoader = AdsLoader(state?.adTagParameters)
        }

        fun setPlayer(player: Player) {
        }

        /**
         * The library's State holds the ad playback state of each stream by ads id; this one holds
         * only the replaced ad tag parameters, so a later loader gets no ad state.
         */
        fun release(): State {
            return State(adTagParameters)
        }

        fun replaceAdTagParameters(adTagParameters: Map<String, String>) {
            this.adTagParameters = adTagParameters
        }

        internal fun streamUri(ssaiUri: Uri): Uri {
            val type = if (isDash(ssaiUri)) "dash" else "hls"
            val builder = Uri.Builder().scheme("https").authority("localhost")
            val assetKey = ssaiUri.getQueryParameter(ASSET_KEY)
            if (assetKey != null) {
                builder.appendPath("linear").appendPath(type).appendPath("event").appendPath(assetKey)
            } else {
                builder.appendPath("ondemand").appendPath(type)
                    .appendPath("content").appendPath(ssaiUri.getQueryParameter(CONTENT_SOURCE_ID))
                    .appendPath("vid").appendPath(ssaiUri.getQueryParameter(VIDEO_ID))
            }
            builder.appendPath(if (type == "dash") "manifest.mpd" else "master.m3u8")
            val parameters = adTagParameters ?: ssaiUri.getQueryParameter(AD_TAG_PARAMETERS)?.let {
                val query = Uri.Builder().encodedQuery(it).build()
                query.queryParameterNames.associateWith { name -> query.getQueryParameter(name)!! }
            }
            parameters?.forEach { (key, value) -> builder.appendQueryParameter(key, value) }
            return builder.build()
        }
    }

    class Factory(
        private val adsLoader: AdsLoader,
        private val contentMediaSourceFactory: MediaSource.Factory
    ) : MediaSource.Factory {

        override fun setDrmSessionManagerProvider(
            drmSessionManagerProvider: DrmSessionManagerProvider
        ) = apply { contentMediaSourceFactory.setDrmSessionManagerProvider(drmSessionManagerProvider) }

        override fun setLoadErrorHandlingPolicy(
            loadErrorHandlingPolicy: LoadErrorHandlingPolicy
        ) = apply { contentMediaSourceFactory.setLoadErrorHandlingPolicy(loadErrorHandlingPolicy) }

        override fun getSupportedTypes(): IntArray = contentMediaSourceFactory.supportedTypes

        override fun createMediaSource(mediaItem: MediaItem): MediaSource {
            val uri = mediaItem.localConfiguration?.uri
            if (uri == null || uri.scheme != C.SSAI_SCHEME) {
                return contentMediaSourceFactory.createMediaSource(mediaItem)
            }
            val streamItem = mediaItem.buildUpon()
                .setUri(adsLoader.streamUri(uri))
                .setMimeType(if (isDash(uri)) MimeTypes.APPLICATION_MPD else MimeTypes.APPLICATION_M3U8)
                .build()
            return contentMediaSourceFactory.createMediaSource(streamItem)
        }
    }

    private fun isDash(ssaiUri: Uri) =
        ssaiUri.getQueryParameter(FORMAT)?.toInt() == C.CONTENT_TYPE_DASH
}
