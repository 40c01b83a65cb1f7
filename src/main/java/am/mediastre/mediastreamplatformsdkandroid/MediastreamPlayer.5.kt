package am.mediastre.mediastreamplatformsdkandroid

import am.mediastre.mediastreamplatformsdkandroid.model.config.ConfigMain
import am.mediastre.mediastreamplatformsdkandroid.model.config.LogoPosition
import android.content.Context
import android.net.Uri
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import androidx.annotation.OptIn
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.ima.ImaAdsLoader
import androidx.media3.exoplayer.ima.ImaServerSideAdInsertionUriBuilder
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.ads.AdsLoader
import androidx.media3.ui.PlayerView
import com.bumptech.glide.Glide
import com.google.ads.interactivemedia.v3.api.AdErrorEvent
import com.google.ads.interactivemedia.v3.api.AdEvent
import com.google.ads.interactivemedia.v3.api.AdEvent.AdEventType

class MediastreamPlayer {
    private var TAG = MediastreamPlayer::class.java.simpleName
    private var TAGDEBUG = debugTag(TAG)

    private var STATIC_URL: String? = null

     var msContext: Context? = null
    var msConfig: MediastreamPlayerConfig? = null
    var msplayerView: PlayerView? = null
    private var msPlayer: Player? = null

    //player for pre roll with ssai
    private var prerollPlayerForSsai: Player? = null

    private var autoplay: Boolean = false

    private var autoplaySSAIUsed: Boolean = false

    private var mediaInfo: ConfigMain? = null

    private var googleDaiAssetKey: String? = null

    private lateinit var mediaInfoConfig: MediaInfoConfig

    private fun initPrerollPlayer(adUrl: String) {
        msContext?.let {
            prerollPlayerForSsai = ExoPlayer.Builder(it)
            .setMediaSourceFactory(createMediaSourceFactoryForPreRollSSAI()).build()
            prerollPlayerForSsai?.addListener(PrerollPlayerListener(this))


        var tempUrl = if (msConfig?.src != null) msConfig?.src else mediaInfoConfig.url

        // The content URI is empty, so this item plays only the ad given by adUrl, which also
        // serves as its ads ID.
        val mediaItem: MediaItem =
            MediaItem.Builder().setUri("")
                .setAdsConfiguration(
                    MediaItem.AdsConfiguration.Builder(
                        Uri.parse(
                            adUrl
                        )
                    )
                        .setAdsId(adUrl)
                        .build()
                ).build()
        msplayerView?.player = prerollPlayerForSsai
        msplayerView?.setKeepContentOnPlayerReset(false)

        prerollPlayerForSsai?.setMediaItem(mediaItem)
        prerollPlayerForSsai?.playWhenReady = autoplay
        prerollPlayerForSsai?.prepare()

        }

    }

    val msCallbacks: ArrayList<MediastreamPlayerCallback> = ArrayList()


    private fun createMediaSourceFactoryForPreRollSSAI(): MediaSource.Factory {
        // Throws if msContext or msplayerView is null, so both must be set before the preroll
        // player is built.
        return DefaultMediaSourceFactory(msContext!!)
            .setDataSourceFactory(DefaultDataSource.Factory(msContext!!))
            .setLocalAdInsertionComponents(
                { getClientSideAdsLoaderForPreRollSSAI() },
                msplayerView!!
            )
    }

    // for pre roll with google dai

    private var preRollForSSAIImaAdsLoader: ImaAdsLoader? = null
    @OptIn(UnstableApi::class)
private fun getClientSideAdsLoaderForPreRollSSAI(): AdsLoader? {
    // A preroll ad error never blocks content: volume handling is restored, callbacks are told,
    // the preroll player is released and playback switches to the SSAI stream.
    val adEventErrorListener = AdErrorEvent.AdErrorListener { it ->
            handleAdVolume(false)
            //on pre roll ssai error resume content
            msCallbacks.forEach({c -> c?.onAdErrorEvent(it.error)})
            releasePrerollPlayerForSsai()
            playSsaiStream()

    }

    val adEventListener = AdEvent.AdEventListener { it ->
            if (it.type != AdEventType.PAUSED && it.type != AdEventType.RESUMED) {
                msCallbacks.forEach { m -> m?.onAdEvents(it.type) }
            }
            when (it.type) {
                AdEventType.PAUSED -> {
                    handleAdEvent(AdEventType.PAUSED)
                }
                AdEventType.RESUMED -> {
                    handleAdEvent(AdEventType.RESUMED)
                }
                AdEventType.STARTED -> {
                    // Once an ad has started, the SSAI stream later plays without waiting for
                    // autoplay (see playSsaiStream).
                    this.autoplaySSAIUsed = true
                }
                AdEventType.CONTENT_PAUSE_REQUESTED -> {
                    handleAdVolume(true)
                }
                AdEventType.CONTENT_RESUME_REQUESTED -> {
                    handleAdVolume(false)
                }
                AdEventType.ICON_TAPPED -> {
                    // The icon overlay takes over, so the controller is hidden and the main player
                    // is paused while the ad plays. ICON_FALLBACK_IMAGE_CLOSED undoes this.
                    if (msPlayer != null && msPlayer!!.isPlayingAd) {
                        msplayerView?.useController = false
                        msPlayer?.pause()
                    }
                }
                AdEventType.ICON_FALLBACK_IMAGE_CLOSED -> {
                    if (msPlayer?.isPlayingAd == true) {
                        msplayerView?.useController = true
                        msPlayer?.play()
                    }
                }
                AdEventType.TAPPED -> {
                    if (shouldPauseOnClick) {
                        // With shouldPauseOnClick, a tap toggles the preroll player: it pauses
                        // only while it is playing an ad and plays otherwise.
                        if (prerollPlayerForSsai?.isPlaying == true && prerollPlayerForSsai?.isPlayingAd == true) {
                            prerollPlayerForSsai?.pause()
                        } else {
                            prerollPlayerForSsai?.play()
                        }
                    }
                }
                else -> {
                }
            }
            if (it.type == AdEventType.PAUSED) {
                Log.d(TAG, "AdEventListener: SSAI: ad paused")
            }
    }
    // The loader is built once and reused, but it is bound on every call to whatever preroll
    // player is current.
    if (preRollForSSAIImaAdsLoader == null) {
        val builder = ImaAdsLoader.Builder(msContext!!)
            .setAdEventListener(adEventListener)
            .setAdErrorListener(adEventErrorListener)
        // Only a positive timeout is applied; zero, a negative value or null keeps the IMA
        // default.
        msConfig?.adPreloadTimeoutMs?.takeIf { it > 0 }?.let {
            builder.setAdPreloadTimeoutMs(
                it
            )
        }
        preRollForSSAIImaAdsLoader = builder.build()

    }
    preRollForSSAIImaAdsLoader?.setPlayer(prerollPlayerForSsai)
    return preRollForSSAIImaAdsLoader
}

    fun releasePrerollPlayerForSsai(){
        prerollPlayerForSsai?.release()
        preRollForSSAIImaAdsLoader?.release()
        prerollPlayerForSsai = null
    }

    fun playSsaiStream(){
        Log.d(TAGDEBUG, "EventAD: switching to SSAI stream")
        // The view is detached before the SSAI item is set and reattached to msPlayer below.
        msplayerView?.player = null
        msplayerView?.videoSurfaceView?.visibility = View.GONE
        var adTagParameters: MutableMap<String, String>? = null
        if(msConfig?.adTagParameters?.isNotEmpty() == true) {
            adTagParameters = mutableMapOf<String, String>()
            msConfig?.adTagParameters?.forEach {
                // Keys are mapped through it.key.key, so the request carries that string, not the
                // map key object.
                adTagParameters.put(it.key.key, it.value)
            }
        }
        val ssaiImaStreamRequest =
            ImaServerSideAdInsertionUriBuilder().setAssetKey(this.googleDaiAssetKey)

        // Ad tag parameters are sent only when at least one is configured.
        if(!adTagParameters.isNullOrEmpty())
        ssaiImaStreamRequest.setAdTagParameters(adTagParameters)
        val ssaiUri = ssaiImaStreamRequest.setFormat(
            C.CONTENT_TYPE_HLS
        ).build()

        val ssaiLiveUri: Uri = ssaiUri
        val ssaiMediaItem = MediaItem.fromUri(ssaiLiveUri)
        msplayerView?.player = msPlayer
        // autoplaySSAIUsed set means a preroll ad already started, so playback continues
        // regardless of autoplay.
        if(autoplaySSAIUsed)   msPlayer?.playWhenReady = true
        else          msPlayer?.playWhenReady = autoplay
        msPlayer?.setMediaItem(ssaiMediaItem)

    }

    private var shouldPauseOnClick: Boolean = false


    private fun setPlatformPlayerLogo() {
        try {
            val platformPlayer = mediaInfo?.player
            val platformPlayerLogo = platformPlayer?.logo

            // A CONTROL_BAR logo is not handled here; only the four corner positions get an
            // overlay.
            if (msplayerView != null && platformPlayerLogo != null && platformPlayerLogo.enabled == true && platformPlayerLogo.getPositionEnum() != LogoPosition.CONTROL_BAR) {
                val logoView: View
                val logoTopLeft: ImageView
                val logoTopRight: ImageView
                val logoBottomLeft: ImageView
                val logoBottomRight: ImageView

                val context: Context? = playerContext

                // A null context makes this cast throw; the catch below absorbs it and no logo is
                // added.
                val layoutInflater = context?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

                logoView = layoutInflater.inflate(R.layout.logo_layout, null)

                logoTopLeft = logoView.findViewById(R.id.logo_top_left)
                logoTopRight = logoView.findViewById(R.id.logo_top_right)
                logoBottomRight = logoView.findViewById(R.id.logo_bottom_right)
                logoBottomLeft = logoView.findViewById(R.id.logo_bottom_left)


                var logo: ImageView? = null

                // declaring a string variable for url
                var url = ""
                // For a player ID of 42 this gives "$STATIC_URL/player/logo/42.png", or "42.svg"
                // when the logo is SVG.
                url = "$STATIC_URL/player/logo/" + msConfig?.getPlayerId() + ".png"

                if (platformPlayerLogo.isSVG) {
                    url = "$STATIC_URL/player/logo/" + msConfig?.getPlayerId() + ".svg"
                }

                Log.d(TAG, "setPlatformPlayerLogo: $url")

                // All corners start hidden so that exactly one is shown. A position outside the
                // four corners leaves logo null, yet the empty layout is still added.
                logoTopLeft.visibility = View.GONE
                logoTopRight.visibility = View.GONE
                logoBottomRight.visibility = View.GONE
                logoBottomLeft.visibility = View.GONE


                if (platformPlayerLogo.getPositionEnum() == LogoPosition.TOP_LEFT) {
                    logoTopLeft.visibility = View.VISIBLE
                    logo = logoTopLeft
                } else if (platformPlayerLogo.getPositionEnum() == LogoPosition.TOP_RIGHT) {
                    logoTopRight.visibility = View.VISIBLE
                    logo = logoTopRight
                } else if (platformPlayerLogo.getPositionEnum() == LogoPosition.BOTTOM_RIGHT) {
                    logoBottomRight.visibility = View.VISIBLE
                    logo = logoBottomRight
                } else if (platformPlayerLogo.getPositionEnum() == LogoPosition.BOTTOM_LEFT) {
                    logoBottomLeft.visibility = View.VISIBLE
                    logo = logoBottomLeft
                }

                logo?.let {
                    Glide.with(msContext!!).load(url).into(
                        it
                    )


                }


                // The logo is clickable only when it has a non-empty url.
                if (platformPlayerLogo.url != null && !platformPlayerLogo.url!!.isEmpty()) {
                    logo?.setOnClickListener { vl ->
                     setPlatformPlayerLogoLambda(platformPlayerLogo,this,vl)
                    }
                }
                msplayerView?.addView(logoView)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
