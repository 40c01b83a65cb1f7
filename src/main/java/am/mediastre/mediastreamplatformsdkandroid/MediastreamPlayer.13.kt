package am.mediastre.mediastreamplatformsdkandroid

import am.mediastre.mediastreamplatformsdkandroid.utils.Util
import android.app.Dialog
import android.content.Context
import android.content.res.Resources
import android.net.Uri
import android.util.Log
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.annotation.OptIn
import androidx.fragment.app.FragmentManager
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ima.ImaServerSideAdInsertionMediaSource
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.exoplayer.trackselection.MappingTrackSelector
import androidx.media3.ui.PlayerView
import androidx.media3.ui.TrackSelectionDialogBuilder
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.SessionManagerListener
import java.util.Timer

// This file shows part 13 of 16 of the MediastreamPlayer class. It covers releasing the player and its
// views, building the track-selection and settings dialogs, switching between inline and fullscreen
// display, and building the query string for stream requests. It uses these members declared in other parts:
//   fun isOnFullscreen(): Boolean
//   fun releasePrerollPlayerForSsai()
//   fun getResolution(): String
//   fun stopStreamCurrentTime()
//   fun releaseAdsLoader()
//   private fun removeMessageLayout()
//   fun removeBackgroundImageFromPlayerView()
class MediastreamPlayer {

    private final lateinit var TAG: String

    var msContext: Context? = null
    var msConfig: MediastreamPlayerConfig? = null
    private var msContainer: FrameLayout? = null
    private var msPlayerContainer: FrameLayout? = null
    private var mediaUris: Array<Uri?>? = null
    private lateinit var msTrackSelector: DefaultTrackSelector
    internal val msCallbacks: ArrayList<MediastreamPlayerCallback> = ArrayList()
    var msplayerView: PlayerView? = null
    private var msPlayer: Player? = null
    private var castEnable: Boolean = false
    private var msFullscreenDialog: Dialog? = null
    private var MDSTRMUID: String? = null
    private var MDSTRMSID: String? = null
    private var MDSTRMPID: String? = null
    private var isOnFullscreen: Boolean = false
    var collector: MediastreamPlayerCollector? = null
    private var isShowingTrackSelectionDialog = false
    private var msFragmentManager: FragmentManager? = null
    private var serverSideAdsLoaderState: ImaServerSideAdInsertionMediaSource.AdsLoader.State? =
            null
    private var serverSideAdsLoader: ImaServerSideAdInsertionMediaSource.AdsLoader? = null

    private var castContext: CastContext? = null
    private var sessionSessionManagerListener: SessionManagerListener<CastSession>? = null
    private var retrieveMetadataFromAPITimer: Timer? = null
    private var googleDaiAssetKey: String? = null
    private var progressBarLayout: View? = null
    private var playerViewLayout: View? = null
    var showDaiClickerViewCallbak: Runnable? = null

    @OptIn(UnstableApi::class)
    private fun releaseServerSideAdsLoader() {
        googleDaiAssetKey = ""
        Util.setFinalPlayableVideoUrl("")
        // Keeps the state returned by release() so a later loader can resume from it. With no
        // loader, the stored state becomes null.
        serverSideAdsLoaderState = serverSideAdsLoader?.release()
        serverSideAdsLoader = null
    }

    @OptIn(UnstableApi::class)
    fun releasePlayer() {
        // An exception at any step skips every later step and is only logged, so the player or
        // views may stay attached.
        try {
            // The client-side ads loader is released only if an ad is playing at this moment.
            if (msPlayer?.isPlayingAd == true) {
                releaseAdsLoader()
            }
            removeMessageLayout()
            removeBackgroundImageFromPlayerView()
            // track() runs before stopCollector(), while the collector is still active.
            if (this.collector != null) {
                this.collector?.track()
                this.collector?.stopCollector()
            }

            // The listener is removed only when casting was enabled. A null listener throws here
            // and ends the release early.
            if (this.castEnable) {
                (this.castContext?.getSessionManager())?.removeSessionManagerListener(
                        this.sessionSessionManagerListener!!,
                        CastSession::class.java
                )
            }

            googleDaiAssetKey = ""
            Util.setFinalPlayableVideoUrl("")
            retrieveMetadataFromAPITimer?.cancel()

            releaseServerSideAdsLoader()

            stopStreamCurrentTime()
            msPlayer?.release()
            msPlayer = null
            releasePrerollPlayerForSsai()
            // msplayerView is cleared only together with playerViewLayout. If there is no layout,
            // the view reference stays.
            playerViewLayout?.let {
                msPlayerContainer?.removeView(it)
                playerViewLayout = null
                msplayerView = null
            }
            progressBarLayout?.let {
                msContainer?.removeView(it)
                progressBarLayout = null
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error releasing player: ${e.message}", e)
        }
    }

    @OptIn(UnstableApi::class)
    private fun showSelectorDialog(rendererIndex: Int) {
        // Returns silently before the player or track selector exists. Mapped track info stays
        // null until tracks have been mapped.
        if (msPlayer == null || !::msTrackSelector.isInitialized) return
        val mappedTrackInfo = msTrackSelector!!.currentMappedTrackInfo ?: return
        // Titles follow renderer indexes 0, 1 and 2. Only index 2 also gets a disable option
        // below.
        val title = when (rendererIndex) {
            0 -> "Quality"
            1 -> "Audio"
            2 -> "Subtitle"
            else -> "Select an option"
        }
        val rendererType = mappedTrackInfo.getRendererType(rendererIndex)
        // Adaptive selection is allowed for video, and for audio only when the media has no video
        // renderer tracks.
        val allowAdaptiveSelections =
                rendererType == C.TRACK_TYPE_VIDEO ||
                        (rendererType == C.TRACK_TYPE_AUDIO &&
                                mappedTrackInfo.getTypeSupport(C.TRACK_TYPE_VIDEO) ==
                                        MappingTrackSelector.MappedTrackInfo.RENDERER_SUPPORT_NO_TRACKS)

        // Without a context, no dialog is built or shown.
        val builder = msContext?.let {
            TrackSelectionDialogBuilder(
                    it,
                    title,
                    msPlayer!!,
                    rendererIndex
            )
        }
        builder?.setAllowAdaptiveSelections(allowAdaptiveSelections)
        if (rendererIndex == 2) {
            builder?.setShowDisableOption(true)
        }

        val dialog = builder?.build()
        dialog?.show()
    }
    fun showSettingsMenu() {
        val fragmentManager = msFragmentManager
        val player = msPlayer

        if (fragmentManager == null || player == null) {
            Log.e(TAG, "Cannot show settings: missing FragmentManager or Player")
            return
        }

        // The flag stops a second dialog from stacking. It is cleared by the dismiss callback or
        // on failure.
        if (isShowingTrackSelectionDialog) {
            // Already showing, ignore
            return
        }

        if (!TrackSelectionDialog.willHaveContent(player)) {
            Log.d(TAG, "No selectable tracks available")
            return
        }

        try {
            // Set before show() so a repeated tap while the dialog opens is ignored.
            isShowingTrackSelectionDialog = true
            val dialog = TrackSelectionDialog()
            dialog.createForPlayer(player) {
                isShowingTrackSelectionDialog = false
            }
            dialog.show(fragmentManager, "TrackSelectionDialog")
        } catch (e: Exception) {
            Log.e(TAG, "Error showing settings menu: ${e.message}", e)
            isShowingTrackSelectionDialog = false
        }
    }

    private fun setFullscreenDialog() {
        // Requires msContext to be set. Back in fullscreen leaves fullscreen instead of closing
        // the dialog, and is forwarded to the activity only when configured.
        msFullscreenDialog = object : Dialog(msContext!!, R.style.MediastreamFullscreenDialogTheme) {
            @Deprecated("Deprecated in Java")
            override fun onBackPressed() {
                if (isOnFullscreen()) {
                    closeFullscreenDialog()
                    if (msConfig?.forceBackPressedWhenFullScreen == true) {
                        (msContext as? android.app.Activity)?.onBackPressed()
                    }
                } else {
                    super.onBackPressed()
                }
            }
        }
    }

    private var isTransitioningFullscreen = false

    private fun openFullscreenDialog() {
        // Ignores re-entrant calls and a second open while already fullscreen.
        if (isTransitioningFullscreen || isOnFullscreen) return
        isTransitioningFullscreen = true

        // Detaches the current surface view from the player while the view is moved
        val surfaceView = msplayerView?.videoSurfaceView as? SurfaceView
        surfaceView?.let { msPlayer?.clearVideoSurfaceView(it) }

        // Eliminates the playerView from its current container
        (msplayerView?.parent as? ViewGroup)?.removeView(msplayerView)

        // Throws if msplayerView is null, leaving isTransitioningFullscreen stuck at true.
        msFullscreenDialog?.addContentView(msplayerView!!, ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ))

        surfaceView?.let { msPlayer?.setVideoSurfaceView(it) }

        // The transition flag is cleared before callbacks run, so a callback may toggle fullscreen
        // again.
        isOnFullscreen = true
        msFullscreenDialog?.show()
        isTransitioningFullscreen = false

        msCallbacks.filterNotNull().forEach { it.onFullscreen() }
    }

    private fun closeFullscreenDialog() {
        if (isTransitioningFullscreen || !isOnFullscreen) return
        isTransitioningFullscreen = true

        // Detaches the current surface view from the player while the view is moved
        val surfaceView = msplayerView?.videoSurfaceView as? SurfaceView
        surfaceView?.let { msPlayer?.clearVideoSurfaceView(it) }

        (msplayerView?.parent as? ViewGroup)?.removeView(msplayerView)
        // The view goes back to msContainer with default layout params, whatever its parent was
        // before.
        msContainer?.addView(msplayerView)

        surfaceView?.let { msPlayer?.setVideoSurfaceView(it) }

        isOnFullscreen = false
        msFullscreenDialog?.dismiss()
        isTransitioningFullscreen = false

        msCallbacks.filterNotNull().forEach { it.offFullscreen() }
    }

    /**
     * Values are not URL-encoded. For a live DVR stream with uid "u1" and windowDvr 3600, the
     * result is "?uid=u1&dvrOffset=3600&dvr=true&proto=…&res=…&sdk=true&at=android-app&dnt=true".
     * It never ends up empty because the last five keys are always added.
     */
    private fun getStartQueryString(): String {
        val queryStringArray = mutableListOf<String>()

        MDSTRMUID?.let { queryStringArray.add("uid=$it") }
        MDSTRMPID?.let { queryStringArray.add("pid=$it") }
        MDSTRMSID?.let { queryStringArray.add("sid=$it") }

        msConfig?.appName?.let { queryStringArray.add("an=${msConfig?.appName}") }
        msConfig?.appVersion?.let { queryStringArray.add("av=${msConfig?.appVersion}") }
        msConfig?.customerID?.let { queryStringArray.add("c=${msConfig?.customerID}") }
        msConfig?.accessToken?.let { queryStringArray.add("access_token=${msConfig?.accessToken}") }
        msConfig?.maxProfile?.let { queryStringArray.add("max_profile=${msConfig?.maxProfile}") }

        if (msConfig?.type == MediastreamPlayerConfig.VideoTypes.LIVE && msConfig?.dvr == true) {
            // A window of 0 or null adds no dvrOffset.
            if ((msConfig?.windowDvr ?: 0) > 0) {
                queryStringArray.add("dvrOffset=${msConfig?.windowDvr}")
            }
        }

        if (msConfig?.type == MediastreamPlayerConfig.VideoTypes.LIVE && msConfig?.dvr == true) {
            msConfig?.dvrStart?.let { queryStringArray.add("start=$it") }
        }

        if (msConfig?.type == MediastreamPlayerConfig.VideoTypes.LIVE && msConfig?.dvr == true) {
            msConfig?.dvrEnd?.let { queryStringArray.add("end=$it") }
        }

        msConfig?.distributorId?.let { queryStringArray.add("ds=$it") }
        // dvr=true is added for any type with dvr on, not only live.
        if (msConfig?.dvr == true) queryStringArray.add("dvr=true")
        queryStringArray.add("proto=${msConfig?.protocol}")
        queryStringArray.add("res=${getResolution()}")
        queryStringArray.add("sdk=true")
        queryStringArray.add("at=android-app")
        queryStringArray.add("dnt=true")

        return "?${queryStringArray.joinToString("&")}"
    }

    fun getScreenResolution(): String? {
        // System metrics give the whole display in its current orientation, not the app window,
        // e.g. "1080x2400".
        val screenWidth = Resources.getSystem().displayMetrics.widthPixels
        val screenHeight = Resources.getSystem().displayMetrics.heightPixels
        return "$screenWidth" + 'x' + "$screenHeight"
    }

    private fun setVideoUrls(urls: Array<String>) {
        // The array has one slot per URL, and empty input gives an empty array. Uri.parse does not
        // validate, so malformed strings still produce a Uri.
        mediaUris = arrayOfNulls(urls.size)
        for (i in urls.indices) {
            mediaUris?.set(i, Uri.parse(urls[i]))
        }
    }

    private fun addVideoUrl(vararg url: String) {
        // A String vararg arrives as an Array<out String>, so the cast lets it pass to
        // setVideoUrls.
        setVideoUrls(url as Array<String>)
    }
}
