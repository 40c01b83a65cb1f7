package am.mediastre.mediastreamplatformsdkandroid

import am.mediastre.mediastreamplatformsdkandroid.model.config.ConfigMain
import am.mediastre.mediastreamplatformsdkandroid.model.config.DaiConfigModel
import am.mediastre.mediastreamplatformsdkandroid.utils.isInternetAvailable
import android.content.Context
import android.util.Log
import androidx.annotation.OptIn
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.exoplayer.ima.ImaAdsLoader
import androidx.media3.exoplayer.upstream.BandwidthMeter
import java.net.CookieStore
import java.util.Date
import java.util.Timer
import java.util.TimerTask
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class MediastreamPlayer {
    private lateinit var TAG: String
    private var formatType: String? = null
    internal var msContext: Context? = null
    private var msMiniPlayerConfig: MediastreamMiniPlayerConfig? = null
    internal var msConfig: MediastreamPlayerConfig? = null
    private var internalMediaInfoConfig: MediaInfoConfig? = null
    @kotlin.jvm.JvmField
    internal var cookieStore: CookieStore? = null
    @OptIn(androidx.media3.common.util.UnstableApi::class)
    internal lateinit var msBandWidthMeter: BandwidthMeter
    private var msImaAdsLoader: ImaAdsLoader? = null
    /**
     * Callbacks are notified in the order they were added.
     */
    internal val msCallbacks: ArrayList<MediastreamPlayerCallback> = ArrayList()
    private var msPlayer: Player? = null
    private var prerollPlayerForSsai: Player? = null
    internal var nextEpisodeConfig: MediastreamPlayerConfig? = null
    internal var prevEpisodeConfig: MediastreamPlayerConfig? = null
    private var MDSTRMUID: String? = null
    private var MDSTRMSID: String? = null
    private var MDSTRMPID: String? = null
    private var initPreparePlayerTimestamp: Date? = null
    internal var isPlayingLocal = false
    @kotlin.jvm.JvmField
    internal var previousCurrentTime: Long = 0
    internal var playerCurrentTime: Long = 0
    @kotlin.jvm.JvmField
    internal var bufferingInit: Long? = null
    @kotlin.jvm.JvmField
    internal var isPlaying = false
    @kotlin.jvm.JvmField
    internal var isBuffering = false

    val resolution: String
        get() {
            // Empty unless both dimensions are known and non-zero. Example: 1920 and 1080 give
            // "1920x1080".
            return if (widthResolution != null &&
                heigthResolution != null &&
                (widthResolution != 0 && heigthResolution != 0)
            ) {
                "${widthResolution}x$heigthResolution"
            } else {
                ""
            }
        }
    fun enterFullscreen(){
        openFullscreenDialog()
    }
    fun exitFullscreen(){
        closeFullscreenDialog()
    }

    private val period: Timeline.Period = Timeline.Period()
    val playerContext: Context?get() {
        return msContext
    }

    val currentUrl:String? get() {
        return internalMediaInfoConfig?.url
    }

    val currentVideoPlayingFormat: String? get() {
        return formatType
    }

    val currentMediaConfig: MediastreamPlayerConfig? get() {
        return msConfig
    }

    fun getCookieStore(): CookieStore? {
        return cookieStore
    }

    val pBId:String? get() {
        return MDSTRMPID
    }

    val sId:String? get() {
        return MDSTRMSID
    }

    val uId:String? get() {
        return MDSTRMUID
    }

    val pPID:String? get() {
        // The IMA PPID from the config wins; otherwise the user id is used.
        return if (msConfig?.googleImaPpid != null) {
            msConfig?.googleImaPpid.toString()
        } else MDSTRMUID
    }

    fun isPlayingLocalSource() :Boolean? {
        return isPlayingLocal
    }

    fun playNext() {
        // Does nothing when no next episode is configured.
        val config = nextEpisodeConfig
        if (config != null) {
            reloadPlayer(config)
        }
    }

    fun playPrev() {
        if (prevEpisodeConfig != null) {
            reloadPlayer(prevEpisodeConfig!!)
        } else {
            // With no previous episode, the current item restarts from the beginning instead.
            msPlayer?.seekTo(0)
        }
        // Repeat-all is set only when automatic next loading is on and a previous episode exists.
        if (msConfig?.loadNextAutomatically == true && prevEpisodeConfig != null) {
            msPlayer?.repeatMode = Player.REPEAT_MODE_ALL
        }
    }

    fun getFixedCurrentTime(): Long {
        return playerCurrentTime
    }

    fun isPlaying(): Boolean {
        return isPlaying
    }

    fun isBuffering(): Boolean {
        return isBuffering
    }

    fun getPreviousCurrentTime(): Long {
        return this.previousCurrentTime
    }

    fun getBufferingInit(): Long? {
        return bufferingInit
    }

    fun setBufferingInit(time: Long) {
        bufferingInit = time
    }

    private var currentTimeTimer: MediastreamCustomTimer? = null
    internal var mediaTitle: String = ""
    private var mediaPoster: String = ""

    fun setPreviousCurrentTime(currentTime: Long) {
        this.previousCurrentTime = currentTime
    }

    fun getPeriod(): Timeline.Period {
        return this.period
    }

    /***
     * Get media title.
     */
    fun getMediaTitle(): String {
        return mediaTitle
    }

    /***
     * Get media poster.
     */
    fun getMediaPoster(): String {
        return mediaPoster
    }

    //* get player current time
    @OptIn(androidx.media3.common.util.UnstableApi::class)
    inner class GetCurrentTimeTask : MediastreamICustomTaskFactory {
        override fun getNewTask(): TimerTask = GetCurrentTimeTaskNewTask(this@MediastreamPlayer)
    }

    internal fun startStreamCurrentTime() {
        try {
            // The factory hands out a new TimerTask each time one is needed, because a
            // java.util.TimerTask cannot be scheduled twice.
            currentTimeTimer = MediastreamCustomTimer(GetCurrentTimeTask(), true)
            currentTimeTimer?.startTimer()
        } catch (ex: Exception) {
            Log.e(TAG, ex.toString())
        }
    }

    internal fun stopStreamCurrentTime() {
        if (currentTimeTimer != null) {
            currentTimeTimer?.endTimer()
        }
    }

    internal var widthResolution: Int? = null
    internal var heigthResolution: Int? = null

    private var retrieveMetadataFromAPITimer: Timer? = null

    @OptIn(androidx.media3.common.util.UnstableApi::class)
    private fun setAudioManager(exoplayerSource: MediastreamPlayerConfig) {
    }

    //* PLAYER EVENTS
    @OptIn(androidx.media3.common.util.UnstableApi::class)
    fun play() {
        try {
            // A null context counts as offline. The guard only applies when the config has no src,
            // so a config with src set always reaches the player.
            if (msContext?.let { isInternetAvailable(it) } != true && msConfig?.src == null){
                for (child in msCallbacks){
                    child?.onError("Network Error")
                }
                return
            }
            // The SSAI preroll player is resumed first, and only when it exists and is paused, so
            // the main player and preroll stay in step.
            if (prerollPlayerForSsai != null && prerollPlayerForSsai?.isPlaying == false) {
                prerollPlayerForSsai?.play()
            }
            msPlayer?.play()
        } catch (ex: Exception) {
            //* pass
        }
    }

    @OptIn(androidx.media3.common.util.UnstableApi::class)
    fun pause() {
        try {
            if (msContext?.let { isInternetAvailable(it) } != true && msConfig?.src == null){
                for (child in msCallbacks){
                    child?.onError("Network Error")
                }
                return
            }
            if (prerollPlayerForSsai != null && prerollPlayerForSsai?.isPlaying == true) {
                prerollPlayerForSsai?.pause()
            }
            msPlayer?.pause()
        } catch (ex: Exception) {
            //* pass
        }
    }

    fun forward(amount: Long) {
        try {
            if (msContext?.let { isInternetAvailable(it) } != true && msConfig?.src == null){
                for (child in msCallbacks){
                    child?.onError("Network Error")
                }
                return
            }
            var seekPosition: Long? = msPlayer?.currentPosition?.plus(amount)
            // Clamps to the duration. Example: position 50000, amount 20000, duration 60000 gives
            // a seek to 60000.
            if (seekPosition != null && seekPosition > (msPlayer?.duration ?: 0)) seekPosition = msPlayer?.duration
            if (seekPosition != null) msPlayer?.seekTo(seekPosition)
        } catch (ex: Exception) {
            //* pass
        }
    }

    fun backward(amount: Long) {
        try {
        if (msContext?.let { isInternetAvailable(it) } != true && msConfig?.src == null){
            for (child in msCallbacks){
                child?.onError("Network Error")
            }
            return
        }
        var seekPosition: Long? = msPlayer?.currentPosition?.minus(amount)
        // Clamps at zero. Example: position 3000, amount 10000 gives a seek to 0.
        if (seekPosition != null && seekPosition < 0) seekPosition = 0
        if (seekPosition != null) msPlayer?.seekTo(seekPosition)
        } catch (ex: Exception){
            //* pass
        }
    }

    fun seekTo(position: Long) {
        try {
            if (msContext?.let { isInternetAvailable(it) } != true && msConfig?.src == null){
                for (child in msCallbacks){
                    child?.onError("Network Error")
                }
                return
            }
            msPlayer?.seekTo(position)
        } catch (ex: Exception){
            //* pass
        }
    }

    /**
     * This only notifies callbacks and does not change the source; playNext is the method that
     * reloads.
     */
    fun next() {
        for (child in msCallbacks) {
            child?.onNext()
        }
    }

    fun previous() {
        for (child in msCallbacks) {
            child?.onPrevious()
        }
    }

    private suspend fun getMediaInfoFromAPI(url: String, config: MediastreamPlayerConfig): Triple<Boolean, ConfigMain, String> =
        withContext(Dispatchers.IO, getMediaInfoRequest(this, config, url))

    private suspend fun getDaiConfig(url: String): Triple<Boolean, DaiConfigModel, String> =
        withContext(Dispatchers.IO, getDaiConfigRequest(url))

    internal suspend fun retrieveCurrentSongAPI(url: String): Triple<Boolean, String, String> {
        // Exceptions thrown while fetching the current song go to this handler instead of the
        // caller's scope.
        val errorHandler = songErrorHandler(CoroutineExceptionHandler, this)
        return withContext(Dispatchers.IO + errorHandler, retrieveCurrentSongRequest(url, this))
    }

    @OptIn(androidx.media3.common.util.UnstableApi::class)
    fun reloadPlayer(config: MediastreamPlayerConfig) {
        try {
        for (child in msCallbacks){
            child?.onNewSourceAdded(config)
        }

        // Song name and description of the previous source are cleared, and its metadata polling,
        // ad loaders and overlays are torn down before setup builds the new source.
        msMiniPlayerConfig?.let {
            it.songName = ""
            it.description = ""
        }
        retrieveMetadataFromAPITimer?.cancel()
        releaseServerSideAdsLoader()
        releaseAdsLoader()
        removeMessageLayout()
        removeBackgroundImageFromPlayerView()

        // This marks the caller's own config object, so the flag stays set on it after this call.
        config.needReload = true

        setup(config, true)
        // The prepare timestamp is recorded only when setup returns without throwing.
        initPreparePlayerTimestamp = Date()
        } catch (ex: Exception){
            Log.e("MediastreamPlayer", "Error reloading player: " + ex.message, ex)
        }
    }

    @OptIn(androidx.media3.common.util.UnstableApi::class)
    fun getHeight(): Int {
        return try {
            // Returns 0 when there is no player or the call throws.
            if (msPlayer?.videoSize != null) msPlayer?.videoSize?.height ?: -1 else 0
        }catch (ex: Exception){
            0
        }
    }

    @OptIn(androidx.media3.common.util.UnstableApi::class)
    fun getBitrate(): Int {
        return getVideoBitrate(msPlayer)
    }

    private fun getVideoBitrate(player: Player?): Int {
        if (player == null) return 0

        // Returns the bitrate of the first video-format track in any group, whether or not it is
        // selected. Format.bitrate may be Format.NO_VALUE.
        for (trackGroup in player.currentTracks.groups) {
            val trackSelection = trackGroup.mediaTrackGroup
            for (i in 0 until trackSelection.length) {
                val format = trackSelection.getFormat(i)
                if (format.sampleMimeType?.startsWith("video/") == true) {
                    return format.bitrate // Returns actual video bitrate
                }
            }
        }
        return 0 // Unknown bitrate
    }

    @OptIn(androidx.media3.common.util.UnstableApi::class)
    fun getBandwidth(): Long {
        return try {
            // If the lateinit meter was never assigned, the access throws and 0 is returned.
            msBandWidthMeter.getBitrateEstimate()
        }catch (ex: Exception){
            0
        }
    }

    @OptIn(androidx.media3.common.util.UnstableApi::class)
    fun getCurrentPosition(): Long {
        return try {
            msPlayer?.currentPosition ?: 0
        }catch (ex: Exception){
            0
        }
    }

    @OptIn(androidx.media3.common.util.UnstableApi::class)
    fun getDuration(): Long {
        return try {
            msPlayer?.duration ?: 0
        }catch (ex: Exception){
            0
        }
    }

    @OptIn(androidx.media3.common.util.UnstableApi::class)
    fun releaseAdsLoader() {
        try {
            // The loader is released first, then its ad container views are removed. Nulling the
            // field makes a second call a no-op.
            msImaAdsLoader?.release()
            msImaAdsLoader?.adDisplayContainer?.adContainer?.removeAllViews()
            msImaAdsLoader = null
        } catch (ex: Exception){

        }
    }
}
