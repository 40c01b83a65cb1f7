package am.mediastre.mediastreamplatformsdkandroid

import am.mediastre.mediastreamplatformsdkandroid.model.config.ConfigMain
import am.mediastre.mediastreamplatformsdkandroid.utils.Util
import am.mediastre.mediastreamplatformsdkandroid.utils.isDeviceTV
import android.content.Context
import android.util.Log
import androidx.annotation.OptIn
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ima.ImaAdsLoader
import androidx.media3.exoplayer.ima.ImaServerSideAdInsertionMediaSource
import androidx.media3.exoplayer.source.ads.AdsLoader
import androidx.media3.extractor.metadata.id3.TextInformationFrame
import androidx.media3.ui.PlayerView
import com.google.ads.interactivemedia.v3.api.AdErrorEvent
import com.google.ads.interactivemedia.v3.api.AdEvent
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory
import java.net.MalformedURLException
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.json.JSONObject

class MediastreamPlayer {

  //#region Variables

  private lateinit var TAG: String
  internal var msContext: Context? = null
  // MARK: Configuration
  internal var msConfig: MediastreamPlayerConfig? = null
  // MARK: loaders
  private var msImaAdsLoader: ImaAdsLoader? = null

  // MARK: Callbacks
  internal val msCallbacks = ArrayList<MediastreamPlayerCallback>()

  internal var msplayerView: PlayerView? = null

  // MARK: Player
  private var msPlayer: Player? = null


  // MARK: Media Info
  private var mediaInfo: ConfigMain? = null

  //Audio metadata
  internal lateinit var mediaTitle: String
  private var currentSongData: JSONObject? = null
  private var currentSongGetDataRetry = 0


  // MARK: Ads Loaders
  //For server side
  private var serverSideAdsLoader: ImaServerSideAdInsertionMediaSource.AdsLoader? = null
  private var shouldPauseOnClick = false

  private enum class NowPlayingCropUrl(val url: String) {
    DEV("https://devimages-meta-platform.cdn.mdstrm.com"),
    PRODUCTION("https://images-meta-platform.cdn.mdstrm.com");
    /**
     * toString returns the base URL so string templates insert it directly.
     */
    override fun toString() = url
  }

  private enum class StaticUrl(val url: String) {
    DEV("https://platform-devel.s-mdstrm.com"),
    PRODUCTION("https://platform-static.cdn.mdstrm.com");
    override fun toString() = url
  }

  /**
   * Replace the ad tag parameters
   *
   * @param serverSideAdsLoader The server-side ads loader.
   * @param adTagParams The ad tag parameters to replace.
   */
  private fun replaceAdTagParameters(
    serverSideAdsLoader: ImaServerSideAdInsertionMediaSource.AdsLoader,
    adTagParams: Map<Util.AdTagParameter, String>
  ) {
    val adTagMap = mutableMapOf<String, String>()
    // Keys become their string form; two parameters sharing a key keep the later value.
    adTagParams.forEach { (param, value) ->
      adTagMap[param.key] = value
    }

    Log.d(TAG, "Replacing Ad Tag Parameters: $adTagMap")
    serverSideAdsLoader.replaceAdTagParameters(adTagMap)

  }

  @OptIn(UnstableApi::class)
  private fun getClientSideAdsLoader(): AdsLoader? {
    val adEventErrorListener =
      AdErrorEvent.AdErrorListener { adErrorEvent ->
        handleAdVolume(false)
        msCallbacks.forEach { callback ->
          callback?.onAdErrorEvent(adErrorEvent.error)
        }
      }

    val adEventListener = AdEvent.AdEventListener { adEvent ->
      Log.d(TAG, "AdEvent.AdEventListener from clientsideadloader: " + adEvent.type)
      when (adEvent.type) {
        // PAUSED and RESUMED are not broadcast to onAdEvents; they go through handleAdEvent below.
        AdEvent.AdEventType.PAUSED,AdEvent.AdEventType.RESUMED  -> {

        }
        else -> {
          for (callbackList in msCallbacks) {
            callbackList?.onAdEvents(adEvent.type)
          }
        }
      }

      when (adEvent.type) {
        AdEvent.AdEventType.CLICKED -> {
          // On TV, a click toggles play and pause only when shouldPauseOnClick is set; elsewhere
          // the click is left to IMA.
          if (msContext?.let { isDeviceTV(it) } == true && shouldPauseOnClick) {
            msPlayer?.let { player ->
              if (player.isPlaying && player.isPlayingAd) {
                player.pause()
              } else {
                player.play()
              }
            }
          }
          // On mobile, let the ad click handler work normally
        }
        AdEvent.AdEventType.TAPPED -> {
          if (shouldPauseOnClick) {
            msPlayer?.let { player ->
            if (player.isPlaying && player.isPlayingAd) {
              player.pause()
            } else {
              player.play()
            }
          }
          }
        }
        AdEvent.AdEventType.ICON_TAPPED -> {
          // Controls stay disabled while the icon fallback image is shown and are re-enabled when
          // it closes.
          if (msPlayer?.isPlayingAd == true) {
            // Pause the ad and player
            msplayerView?.useController = false
            msPlayer?.pause()
          }
        }
        AdEvent.AdEventType.ICON_FALLBACK_IMAGE_CLOSED -> {
          if (msPlayer?.isPlayingAd == true) {
            // Resume the ad and player
            msplayerView?.useController = true
            msPlayer?.play()
          }
        }
        AdEvent.AdEventType.PAUSED -> {
          // Pause GAM / IMA

          handleAdEvent(adEvent!!.type)

        }
        AdEvent.AdEventType.STARTED -> {
          // ad_controls defaults to false, which hides the controller when an ad starts.
          val showAdControlsOnCompletedAd = mediaInfo?.player?.ad_controls ?: false
          if (showAdControlsOnCompletedAd) {
            msplayerView?.showController()
          } else {
            msplayerView?.hideController()
          }

        }
        AdEvent.AdEventType.RESUMED -> {
          // Resume GAM / IMA

          handleAdEvent(adEvent!!.type)
        }
        AdEvent.AdEventType.CONTENT_RESUME_REQUESTED -> {
          // All ads have finished; resume content
          handleAdVolume(false)
          msplayerView?.hideController()

        }
        AdEvent.AdEventType.CONTENT_PAUSE_REQUESTED -> {
          // Ad is starting
          handleAdVolume(true)

        }
        else -> {
          // Do nothing
        }
      }
    }
    val ppid = getPPID()
    val settings = ImaSdkFactory.getInstance().createImaSdkSettings().apply {
      // Set the publisher provided ID
      setPpid(ppid)
    }
    // Only the first call builds the loader. Later calls reuse it and only rebind the player, so
    // their settings and listeners never take effect.
    if (msImaAdsLoader == null) {
      // Throws if msContext is null when the loader is first built.
      val imaAdsLoaderBuilder = ImaAdsLoader.Builder(msContext!!)
        .setImaSdkSettings(settings)
        .setAdEventListener(adEventListener)
        .setAdErrorListener(adEventErrorListener)

      msConfig?.let { config ->
        config.adPreloadTimeoutMs?.let { timeout ->
          if (timeout > 0) {
            imaAdsLoaderBuilder.setAdPreloadTimeoutMs(timeout)

          }
        }
      }
      msImaAdsLoader =
        imaAdsLoaderBuilder.build()
    }
    // Set the player on the ads loader
    msImaAdsLoader?.setPlayer(msPlayer)
    return msImaAdsLoader
  }

  //For server side
  /**
   * Configure the player with the server-side ads loader
   */
  @OptIn(UnstableApi::class)
  private fun configurePlayerWithServerSideAdsLoader() {
    // Does nothing until a player exists.
    msPlayer?.let { player ->
      serverSideAdsLoader?.setPlayer(player)

    }
  }

  /**
   * Process metadata audio
   *
   * @param metadata The metadata to process.
   */
  @OptIn(UnstableApi::class)
  internal fun processMetadataAudio(metadata: List<TextInformationFrame>) {
    // Runs only for live audio with metadata lookup enabled; any other config ignores the frames.
    if (msConfig?.tryToGetMetadataFromLiveWhenAudio == true && msConfig?.type == MediastreamPlayerConfig.VideoTypes.LIVE && msConfig?.playerType == MediastreamPlayerConfig.PlayerType.AUDIO) {

      // TPE1 and TIT2 are the ID3 frame ids for lead artist and title; the first matching frame
      // wins.
      val metadataArtist: String? = metadata.firstOrNull { it.id == "TPE1" }?.value
      val metadataSong: String? = metadata.firstOrNull { it.id == "TIT2" }?.value


      if (metadataArtist != null && metadataSong != null) {
        val currentSongData = this.currentSongData ?: JSONObject()
        // optString returns an empty string for an absent key, so a fresh object always differs
        // from real metadata.
        val oldSong = currentSongData.optString("song")
        val oldArtist = currentSongData.optString("artist")

        // A retry counter above zero forces a refetch even when artist and song are unchanged;
        // each failed or empty response lowers it by one.
        if (metadataSong != oldSong || metadataArtist != oldArtist || currentSongGetDataRetry > 0) {
          currentSongData.put("song", metadataSong)
          currentSongData.put("artist", metadataArtist)

          val jsonURL = if (msConfig?.environment == MediastreamPlayerConfig.Environment.DEV) {
            StaticUrl.DEV.toString()
          } else {
            StaticUrl.PRODUCTION.toString()
          }
          val retrieveSongAPI = "${jsonURL}/events/currentSong/${msConfig?.id}.json"
          //Retrieve current song data

          val currentSongResponse =
            runBlocking { retrieveCurrentSongAPI(retrieveSongAPI) }

          if (currentSongResponse.first) {
            if (currentSongResponse.second != null) {
              val currentSongJSON = if (currentSongResponse.second != null) {
                JSONObject(currentSongResponse.second!!)
              } else {
                null
              }
              val dataToSend = JSONObject()

              // Catalog codes from the response take precedence; the ID3 values are the fallback.
              dataToSend.put("artist", if (currentSongJSON != null && currentSongJSON.has("artist_code")) {
                currentSongJSON.getString("artist_code")
              } else {
                 metadataArtist
              })
              dataToSend.put("song", if (currentSongJSON != null && currentSongJSON.has("song_code")) {
                currentSongJSON.getString("song_code")
              } else {
                metadataSong
              })

              if(currentSongJSON != null && currentSongJSON.has("image_src")) {
                // transform image url into a crop url
                val baseUrl = if (msConfig?.environment == MediastreamPlayerConfig.Environment.DEV) {
                  NowPlayingCropUrl.DEV.toString()
                } else {
                  NowPlayingCropUrl.PRODUCTION.toString()
                }
                try {
                  val imageUrl = URL("$baseUrl/${currentSongJSON.getString("image_src")}")
                  dataToSend.put("poster", imageUrl)
                } catch (e: MalformedURLException) {
                  e.printStackTrace()
                }
              } else {
                // org.json removes the key when the value is null, so a missing notification image
                // leaves no poster.
                dataToSend.put("poster", msConfig?.notificationImageUrl)
              }
              msCallbacks.forEach { callback ->
                callback?.onLiveAudioCurrentSongChanged(dataToSend)
              }
            } else {
              currentSongGetDataRetry--
            }
          } else {
            currentSongGetDataRetry--
          }
        }
      } else if (metadataSong != null) {
        // Arms two forced refetches for the next time both artist and song arrive.
        currentSongGetDataRetry = 2
        val dataToSend = JSONObject()
        dataToSend
          .put("song", if (mediaTitle != null) mediaTitle else msConfig?.notificationSongName)
        dataToSend.put("poster", msConfig?.notificationImageUrl ?: "")
        dataToSend.put("artist", msConfig?.notificationDescription ?: "")
        msCallbacks.forEach { callback ->
          callback?.onLiveAudioCurrentSongChanged(dataToSend)
        }
      } else {
        currentSongGetDataRetry = 2
        // No usable metadata sends an empty object to every callback.
        msCallbacks.forEach { callback ->
          callback?.onLiveAudioCurrentSongChanged(JSONObject())
        }
      }
    }
  }



}
