// Stand-in for ImaAdsLoader of androidx.media3:media3-exoplayer-ima, which no registry serves.
// Written from this library's callers: only the members they use. No ad service can be reached
// here, so no ad is requested or rendered. start() gives the ads media source an AdPlaybackState
// without ad groups, so the content plays. It then reports an AdErrorEvent (LOAD,
// FAILED_TO_REQUEST_ADS) to the error listener the builder was given. The IMA SDK types are the
// real ones.
package androidx.media3.exoplayer.ima

import android.content.Context
import androidx.media3.common.AdPlaybackState
import androidx.media3.common.AdViewProvider
import androidx.media3.common.Player
import androidx.media3.datasource.DataSpec
import androidx.media3.exoplayer.source.ads.AdsLoader
import androidx.media3.exoplayer.source.ads.AdsMediaSource
import com.google.ads.interactivemedia.v3.api.AdDisplayContainer
import com.google.ads.interactivemedia.v3.api.AdError
import com.google.ads.interactivemedia.v3.api.AdErrorEvent
import com.google.ads.interactivemedia.v3.api.AdEvent
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory
import com.google.ads.interactivemedia.v3.api.ImaSdkSettings
import java.io.IOException

class ImaAdsLoader private constructor(
    private val adErrorListener: AdErrorEvent.AdErrorListener?
) : AdsLoader {

    class Builder(context: Context) {
        private var adErrorListener: AdErrorEvent.AdErrorListener? = null

        fun setAdErrorListener(adErrorListener: AdErrorEvent.AdErrorListener) = apply {
            this.adErrorListener = adErrorListener
        }

        // Settings an ad service would use; no ad is requested here, so they are not kept.
        fun setAdEventListener(adEventListener: AdEvent.AdEventListener) = this

        fun setImaSdkSettings(imaSdkSettings: ImaSdkSettings) = this

        fun setAdPreloadTimeoutMs(adPreloadTimeoutMs: Long) = this

        fun build(): ImaAdsLoader = ImaAdsLoader(adErrorListener)
    }

    // Made when start() is given the view for ads. It stays after release().
    var adDisplayContainer: AdDisplayContainer? = null
        private set

    /**
     * Keeps no player and checks nothing, unlike ImaAdsLoader, which throws unless it is called on
     * the main thread with a player whose application looper is the main looper.
     */
    override fun setPlayer(player: Player?) {
    }

    override fun release() {
    }

    /**
     * The content types are dropped here, while ImaAdsLoader turns them into the MIME types that
     * ad media may use.
     */
    override fun setSupportedContentTypes(vararg contentTypes: Int) {
    }

    /**
     * Runs even when setPlayer() was never called, unlike ImaAdsLoader, whose start() throws
     * IllegalStateException asking for the player to be set before it is prepared.
     */
    override fun start(
        adsMediaSource: AdsMediaSource,
        adTagDataSpec: DataSpec,
        adsId: Any,
        adViewProvider: AdViewProvider,
        eventListener: AdsLoader.EventListener
    ) {
        adDisplayContainer = ImaSdkFactory.getInstance().createAdDisplayContainer().apply {
            adContainer = adViewProvider.adViewGroup
        }
        // No ad groups: the content plays as it is.
        eventListener.onAdPlaybackState(AdPlaybackState(adsId))
        val error = AdError(
            AdError.AdErrorType.LOAD,
            AdError.AdErrorCode.FAILED_TO_REQUEST_ADS,
            "No ad service: ads for ${adTagDataSpec.uri} were not requested"
        )
        adErrorListener?.onAdError(object : AdErrorEvent {
            override fun getError(): AdError = error
            override fun getUserRequestContext(): Any = adsId
        })
    }

    override fun stop(adsMediaSource: AdsMediaSource, eventListener: AdsLoader.EventListener) {
    }

    // Only called for ad media, and there is none.
    override fun handlePrepareComplete(
        adsMediaSource: AdsMediaSource,
        adGroupIndex: Int,
        adIndexInAdGroup: Int
    ) {
    }

    override fun handlePrepareError(
        adsMediaSource: AdsMediaSource,
        adGroupIndex: Int,
        adIndexInAdGroup: Int,
        exception: IOException
    ) {
    }
}
