/*
 * Runs a Media3 media library service that hosts a MediastreamPlayer for background audio,
 * publishes it through a MediaLibrarySession with custom previous/next notification buttons, and
 * serves an Android Auto browse tree built from remote config and GraphQL responses. The host app
 * calls initializeService first to store context, views, configs and callback in companion fields,
 * and onCreate builds the player and session from them, using defaults for anything absent.
 * EventBus events later attach a controller or refresh notification metadata, and player callbacks
 * rewrite the current MediaItem's metadata. Browsing depends on handleRootItems running first,
 * since it sets the GraphQL URL, the client id and the item cache that the child handlers read.
 * onDestroy or onTaskRemoved releases the player and session and clears the shared companion
 * state.
 */
package am.mediastre.mediastreamplatformsdkandroid

import am.mediastre.mediastreamplatformsdkandroid.api.ApiService
import am.mediastre.mediastreamplatformsdkandroid.auto.AudioItem
import am.mediastre.mediastreamplatformsdkandroid.model.auto.AutoAppConfigResponse
import am.mediastre.mediastreamplatformsdkandroid.model.auto.AutoAppUrlResponse
import am.mediastre.mediastreamplatformsdkandroid.model.auto.AutoTabDetailsResponse
import am.mediastre.mediastreamplatformsdkandroid.model.auto.GetEpisodesResponse
import am.mediastre.mediastreamplatformsdkandroid.model.auto.GetLive
import am.mediastre.mediastreamplatformsdkandroid.model.auto.GetPodcast
import am.mediastre.mediastreamplatformsdkandroid.model.auto.GetShowResponse
import am.mediastre.mediastreamplatformsdkandroid.model.auto.PodCastTabDetailsResponse

import android.Manifest
import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.TaskStackBuilder
import android.content.BroadcastReceiver
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Binder
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.util.Log
import android.widget.FrameLayout

import androidx.annotation.DrawableRes
import androidx.annotation.OptIn
import androidx.car.app.connection.CarConnection
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.util.UnstableApi
import androidx.media3.common.util.Util
import androidx.media3.session.CommandButton
import androidx.media3.session.DefaultMediaNotificationProvider
import androidx.media3.session.MediaConstants
import androidx.media3.session.MediaLibraryService
import androidx.media3.session.MediaSession
import androidx.media3.session.SessionCommand
import androidx.media3.ui.PlayerView

import com.google.ads.interactivemedia.v3.api.AdError
import com.google.ads.interactivemedia.v3.api.AdEvent
import com.google.gson.Gson

import java.io.ByteArrayOutputStream
import java.lang.ref.WeakReference

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONObject

import retrofit2.Response

/**
 * A media library service that handles background playback of media streams.
 * It manages the media session, the media notification actions and the Android Auto browsing tree.
 */
class MediastreamPlayerServiceWithSync : MediaLibraryService() {

    /**
     * Binder handed out only when Media3's own onBind returns null. It exposes this service and
     * whatever player the companion weak reference still holds, which is null once that reference
     * is cleared or collected.
     */
    inner class MusicBinder : Binder() {
        val service: MediastreamPlayerServiceWithSync
            get() = this@MediastreamPlayerServiceWithSync
        val playerInstance: MediastreamPlayer?
            get() = msPlayer?.get()
    }
    /**
     * Taken from the runtime class, so it is the simple class name of whichever class instance is
     * running.
     */
    internal val TAG = this::class.java.simpleName
    private val binder = MusicBinder()
    /**
     * One fixed id is shared by the media notification provider, the fallback notification posted
     * when a foreground start is refused, and the cancel in onTaskRemoved, so all three act on the
     * same notification.
     */
    private val notificationId = 123
    /**
     * Used both when the notification provider is built in onCreate and by
     * ensureNotificationChannel; changing it after onCreate would leave the two using different
     * channels.
     */
    var channelId = "miniplayer-channel-01"
    /**
     * Receiver for the notification next/prev broadcasts; unregisterReceiver only unregisters it
     * while isReceiverRegistered is true.
     */
    private val myBroadCastReceiver: BroadcastReceiver = NotificationReceiver()
    private val channelName = "miniplayer channel"
    /**
     * Cleared by unregisterReceiver and again in onDestroy; it guards against unregistering a
     * receiver the system does not have registered.
     */
    private var isReceiverRegistered = false

    /**
     * Assigned in onCreate; updateNotificationIcon reads it, so an UpdateNotificationEvent handled
     * before a successful onCreate throws UninitializedPropertyAccessException.
     */
    private lateinit var notificationProvider: DefaultMediaNotificationProvider

    private var mediaStreamPlayerCallBack: MediastreamPlayerCallback? = null

    companion object {
        /**
         * Custom session command actions set on the notification buttons by createCustomLayout and
         * updateNotificationActions; INVISIBLE_BUTTON marks the disabled transparent placeholders.
         */
        const val PREVIOUS_BUTTON = "previous_button"
        const val NEXT_BUTTON = "next_button"
        const val INVISIBLE_BUTTON = "invisible_button"

        /**
         * Holds exactly the two action strings that NotificationReceiver switches on.
         */
        @UnstableApi
        val intentFilter: IntentFilter = IntentFilter().apply {
            addAction("androidx.media3.ui.notification.next")
            addAction("androidx.media3.ui.notification.prev")
        }

        /**
         * The single player instance lives in the companion behind a weak reference, so the
         * binder, the receiver and getMsPlayer all see the same object, and every lookup yields
         * null after it is cleared or collected.
         */
        private var msPlayer: WeakReference<MediastreamPlayer>? = null
        /**
         * Static accessor that onCreate and updateContentNew use to reach the wrapped Media3
         * player.
         */
        fun getMsPlayer(): MediastreamPlayer? = msPlayer?.get()

        /**
         * Views, contexts and the container are held weakly so the service does not keep the
         * activity alive; the configs and callback below are held strongly.
         */
        private var msPlayerView: WeakReference<PlayerView>? = null
        private var msContext: WeakReference<Context>? = null
        private var msActivity: WeakReference<Activity>? = null
        /**
         * Replaced by the internal callback when a new source is added, and set to null by
         * onDestroy and onTaskRemoved.
         */
        internal var msConfig: MediastreamPlayerConfig? = null
        private var msContainer: WeakReference<FrameLayout>? = null
        internal var msMiniPlayerConfig: MediastreamMiniPlayerConfig? = null
        private var msTrackEnable: Boolean = false
        /**
         * Copied onto msConfig.accountID in onCreate before the player is built.
         */
        private var msAccountId: String = ""
        private var msPlayerCallback: MediastreamPlayerCallback? = null

        /**
         * Has to run before the service is created, because onCreate reads these fields only once
         * to build the player; later changes reach an existing player only through onMessageEvent,
         * updatePlayerData or the notification update methods.
         */
        fun initializeService(
            context: Context,
            activity: Activity,
            config: MediastreamPlayerConfig,
            container: FrameLayout,
            playerView: PlayerView,
            miniPlayerConfig: MediastreamMiniPlayerConfig,
            trackEnable: Boolean,
            accountId: String,
            playerCallback: MediastreamPlayerCallback
        ) {
            msContext = WeakReference(context)
            msActivity = WeakReference(activity)
            msConfig = config
            msContainer = WeakReference(container)
            msPlayerView = WeakReference(playerView)
            msMiniPlayerConfig = miniPlayerConfig
            msTrackEnable = trackEnable
            msAccountId = accountId
            msPlayerCallback = playerCallback

        }
        /**
         * For next it always calls next() and also calls playNext() only when
         * loadNextAutomatically and setStateNext are both true; prev works the same way with
         * setStatePrev. A null intent or any other action does nothing.
         */
        class NotificationReceiver : BroadcastReceiver() {
            @UnstableApi
            override fun onReceive(context: Context?, intent: Intent?) {
                when (intent?.action) {
                    "androidx.media3.ui.notification.next" -> {
                        msPlayer?.get()?.next()
                        // Example: with loadNextAutomatically true and setStateNext false, only
                        // next() runs.
                        if(msConfig?.loadNextAutomatically == true && msMiniPlayerConfig?.setStateNext == true) {
                            msPlayer?.get()?.playNext()
                        }
                    }

                    "androidx.media3.ui.notification.prev" -> {
                        msPlayer?.get()?.previous()
                        if(msConfig?.loadNextAutomatically == true && msMiniPlayerConfig?.setStatePrev == true) {
                            msPlayer?.get()?.playPrev()
                        }
                    }
                }
            }
        }
    }
    /**
     * Media3's session binder takes precedence; MusicBinder is returned only for intents that the
     * base service does not answer.
     */
    override fun onBind(intent: Intent?): IBinder {
        return super.onBind(intent) ?: binder
    }

    /**
     * Returns the base result unchanged, so rebind behaviour is whatever MediaLibraryService
     * decides.
     */
    override fun onUnbind(intent: Intent?): Boolean {
        // Called by the system when all clients have disconnected from the service.
        return super.onUnbind(intent)
    }

    /**
     * If reloadPlayer throws, the exception is swallowed and the assignment after it is skipped,
     * leaving the previous mini-player config in place. A null playerConfig skips the reload but
     * still stores the new mini-player config.
     */
    fun updatePlayerData(
        playerConfig: MediastreamPlayerConfig?,
        miniPlayerConfig: MediastreamMiniPlayerConfig
    ) {
        try {
            playerConfig?.let { msPlayer?.get()?.reloadPlayer(it) }
            msMiniPlayerConfig = miniPlayerConfig
        } catch (e: Exception) {
        }
    }

    /**
     * Returns the shared player or null.
     */
    fun retrieveMsPlayer(): MediastreamPlayer? {
         return try {
            msPlayer?.get()
        } catch (e: Exception) {
            null
        }
    }

    /**
     * The order matters: the notification provider is installed first, then the player is built,
     * then the session wraps the player's Media3 instance through a non-null assertion. If the
     * player or its inner player is null, that exception is caught below, no session is built, and
     * onGetSession returns null.
     */
    @UnstableApi
    override fun onCreate() {
        super.onCreate()
        // Register this class for EventBus
        EventBus.getDefault().register(this)
        try {
            // The id supplier always returns the fixed notificationId. The small icon is the
            // mini-player icon resource when one is set, otherwise Media3's circular play icon.
            notificationProvider = DefaultMediaNotificationProvider(this, { notificationId }, channelId, R.string.app_name)
                .apply {
                    setSmallIcon(
                        msMiniPlayerConfig?.imageIconUrl ?: androidx.media3.session.R.drawable.media3_icon_circular_play
                    )
                }
            setMediaNotificationProvider(notificationProvider)
            Log.d(TAG, "onCreate")
            Log.d(TAG, "Init Player")
            // Does nothing when no config was supplied, since the safe call skips the assignment.
            msConfig?.accountID = msAccountId
            // Fallback config, used only when initializeService never supplied one.
            val externalConfig = MediastreamPlayerConfig().apply { id = "" }
            // observeForever has no lifecycle owner, so onDestroy and onTaskRemoved remove the
            // same observer instance explicitly.
            carConnection.type.observeForever(carConnectionObserver)
            // Each missing input falls back separately: the service itself as context, the
            // fallback config, no container, a new PlayerView, and a default mini-player config.
            // The service flag marks this player as the background-music instance.
            msPlayer = WeakReference(
                MediastreamPlayer(
                    context = msContext?.get() ?: this,
                    config = msConfig ?: externalConfig,
                    container = msContainer?.get(),
                    playerView = msPlayerView?.get() ?: PlayerView(this),
                    miniPlayerConfig = msMiniPlayerConfig ?: MediastreamMiniPlayerConfig(),
                    isMusicService = true
                )
            )
            // Registers the host's callback only; the service's own callback is added later by
            // playerListener.
            if(msPlayerCallback != null) msPlayerCallback?.let { msPlayer?.get()?.addPlayerCallback(it) }
            // The session activity relaunches the app through its launcher intent. Android 12 (S)
            // and above require an explicit mutability flag, so FLAG_IMMUTABLE is added there.
            // With no launch intent the value is null and the session is built without one.
            val sessionActivityPendingIntent =
                packageName?.let { packageName ->
                    packageManager?.getLaunchIntentForPackage(packageName)?.let { sessionIntent ->
                        PendingIntent.getActivity(
                            this, 0, sessionIntent,
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                            else PendingIntent.FLAG_UPDATE_CURRENT
                        )
                    }
                }
            mediaLibrarySession = if (sessionActivityPendingIntent != null) {
                MediaLibraryService.MediaLibrarySession.Builder(this, getMsPlayer()?.msPlayer!!, callback)
                    .setSessionActivity(sessionActivityPendingIntent)
                    .setCustomLayout(createCustomLayout()) // Agregar layout personalizado aquí
                    .build()
            } else {
                MediaLibraryService.MediaLibrarySession.Builder(this, getMsPlayer()?.msPlayer!!, callback)
                    .setCustomLayout(createCustomLayout())
                    .build()
            }
            // Installs the listener that posts a fallback notification when Android refuses a
            // foreground start.
            setListener(MediaSessionServiceListener())
        } catch (e: IllegalArgumentException) {
            // Both catch branches only log, so the service keeps running with no session if
            // anything above failed.
            Log.e(TAG, "Init Player error: ${e.message}")
        } catch (e: Exception) {
            Log.e(
                TAG, "Init Player error: ${e.message}"
            )
        }
    }

    /**
     * Lazy, so applicationContext is read on first use in onCreate, after the service has been
     * attached to its context.
     */
    private val carConnection: CarConnection by lazy {
        CarConnection(applicationContext)
    }

    // Kept as a single instance so it can be removed again
    private val carConnectionObserver = Observer<Int> { onConnectionStateUpdated(it) }

    /**
     * Native and projection connections set isCarConnected to true; not-connected and any unknown
     * type set it to false. The flag only takes effect the next time onMessageEvent passes it to
     * setPlayer.
     */
    fun onConnectionStateUpdated(connectionState: Int) {
        val message: String
        when (connectionState) {
            CarConnection.CONNECTION_TYPE_NOT_CONNECTED -> {
                isCarConnected = false
                message = "Not connected to a head unit"
            }
            CarConnection.CONNECTION_TYPE_NATIVE,CarConnection.CONNECTION_TYPE_PROJECTION -> {
                isCarConnected = true
                message = "Connected to a car system"
            }
            else -> {
                isCarConnected = false
                message = "Unknown car connection type"
            }
        }
        Log.d(TAG, "onConnectionStateUpdated isCarConnected: $isCarConnected")
    }

    /**
     * Written by the car connection observer and read only by onMessageEvent.
     */
    private var isCarConnected = false

    private val customCommandFavorites = SessionCommand("ACTION_FAVORITES", Bundle.EMPTY)

    /**
     * Main-dispatcher scope that updateContentNew uses to post notifyChildrenChanged.
     */
    private val scope = CoroutineScope(Dispatchers.Main + Job())

    /**
     * Builds the initial layout, previous before next, with each button present only when its
     * config flag is true; with no config the list is empty.
     */
    private fun createCustomLayout(): List<CommandButton> {
        val customLayout = mutableListOf<CommandButton>()

        if(msConfig?.notificationHasPrevious == true) {
            // Add Previous button
            val previousButton = CommandButton.Builder()
                .setIconResId(androidx.media3.session.R.drawable.media3_icon_previous)
                .setDisplayName("PREVIOUS")
                .setSessionCommand(SessionCommand(PREVIOUS_BUTTON, Bundle()))
                .build()
            customLayout.add(previousButton)
        }

        if(msConfig?.notificationHasNext == true) {
            // Add Next button
            val nextButton = CommandButton.Builder()
                .setIconResId(androidx.media3.session.R.drawable.media3_icon_next)
                .setDisplayName("NEXT")
                .setSessionCommand(SessionCommand(NEXT_BUTTON, Bundle()))
                .build()
            customLayout.add(nextButton)
        }

        return customLayout
    }

    /**
     * Rebuilds the layout from the flags. A side is omitted when its notificationHas flag is not
     * true. When the flag is true but the matching setState flag is not, a disabled transparent
     * INVISIBLE_BUTTON takes that slot. Example: hasPrevious true, setStatePrev false, hasNext
     * true, setStateNext true gives [disabled placeholder, NEXT].
     */
    internal fun updateNotificationActions(
        msConfig: MediastreamPlayerConfig?,
        config: MediastreamMiniPlayerConfig?
    ) {
        val customLayout = mutableListOf<CommandButton>()

        // Add Previous button
        if (msConfig?.notificationHasPrevious == true) {
            if (config?.setStatePrev == true) {
                val prevAction = CommandButton.Builder()
                    .setIconResId(androidx.media3.session.R.drawable.media3_icon_previous)
                    .setDisplayName("PREVIOUS")
                    .setSessionCommand(SessionCommand(PREVIOUS_BUTTON, Bundle()))
                    .build()
                customLayout.add(prevAction)
            } else {
                val prevAction = CommandButton.Builder()
                    .setIconResId(R.drawable.transparent)
                    .setDisplayName("PREVIOUS")
                    .setEnabled(false)
                    .setSessionCommand(SessionCommand(INVISIBLE_BUTTON, Bundle()))
                    .build()
                customLayout.add(prevAction)
            }
        }

        // Add Next button
        if (msConfig?.notificationHasNext == true) {
            if (config?.setStateNext == true) {
                val nextAction = CommandButton.Builder()
                    .setIconResId(androidx.media3.session.R.drawable.media3_icon_next)
                    .setDisplayName("NEXT")
                    .setSessionCommand(SessionCommand(NEXT_BUTTON, Bundle()))
                    .build()
                customLayout.add(nextAction)
            } else {
                val nextAction = CommandButton.Builder()
                    .setIconResId(R.drawable.transparent)
                    .setDisplayName("NEXT")
                    .setEnabled(false)
                    .setSessionCommand(SessionCommand(INVISIBLE_BUTTON, Bundle()))
                    .build()
                customLayout.add(nextAction)
            }
        }

        // Does nothing when no session exists, for example after a failed onCreate or after
        // teardown.
        mediaLibrarySession?.setCustomLayout(customLayout)
    }

    /**
     * Runs on every MessageEvent; each call passes the host callback and a new internal callback
     * to addPlayerCallback. The internal callback keeps msConfig and msMiniPlayerConfig in step
     * with the player and refreshes the notification.
     */
    private fun playerListener() {
        msPlayerCallback?.let { msPlayer?.get()?.addPlayerCallback(it) }
        msPlayer?.get()?.addPlayerCallback(object : MediastreamPlayerCallback{
            override fun playerViewReady(msplayerView: PlayerView?) {}

            override fun onPlay() {}

            override fun onPause() {}

            override fun onReady() {}

            override fun onEnd() {}

            // Hands the host callback to the player again after a close, so the host keeps getting
            // events from the same player object.
            override fun onPlayerClosed() {
                if(msPlayerCallback != null) {
                    msPlayer?.get()?.let { msPlayerCallback?.let { it1 -> it.addPlayerCallback(it1) } }
                }
            }

            override fun onBuffering() {}

            override fun onError(error: String?) {}

            override fun onNext() {}

            override fun onPrevious() {}

            override fun onFullscreen() {}

            override fun offFullscreen() {}

            // Keeps the companion config in step with the current source, so later notification
            // fallbacks and button flags use it.
            override fun onNewSourceAdded(config: MediastreamPlayerConfig) {
                Log.d("MediastreamPlayerServiceWithSync", "onNewSourceAdded called")
                msConfig = config
            }

            override fun onLocalSourceAdded() {}

            override fun onAdEvents(type: AdEvent.AdEventType) {}

            override fun onAdErrorEvent(error: AdError) {

            }

            // The incoming mini-player config is stored only when loadNextAutomatically is true,
            // but the notification buttons are always rebuilt from the incoming config.
            @OptIn(UnstableApi::class)
            override fun onConfigChange(config: MediastreamMiniPlayerConfig?) {
                Log.d(TAG, "onConfigChange imageUrl: ${msMiniPlayerConfig?.imageUrl}")
                if(msConfig?.loadNextAutomatically == true) {
                    msMiniPlayerConfig = config
                }
                updateNotificationActions(msConfig, config)
            }

            override fun onCastAvailable(state: Boolean?) {}

            override fun onCastSessionStarting() {}

            override fun onCastSessionStarted() {}

            override fun onCastSessionStartFailed() {}

            override fun onCastSessionEnding() {}

            override fun onCastSessionEnded() {}

            override fun onCastSessionResuming() {}

            override fun onCastSessionResumed() {}

            override fun onCastSessionResumeFailed() {}

            override fun onCastSessionSuspended() {}

            override fun onPlaybackErrors(error: JSONObject?) {}

            override fun onEmbedErrors(error: JSONObject?) {}

            // Now-playing JSON is used only for live audio with auto-fill enabled and a non-empty
            // object; each field then falls back to the config's notification value and then to an
            // empty string. Example: {"song":"","artist":"X"} gives the config's song name and the
            // description "X". Because of short-circuiting, data!! is evaluated only when the
            // first three conditions hold.
            override fun onLiveAudioCurrentSongChanged(data: JSONObject?) {
                Log.d(TAG, "onLiveAudioCurrentSongChanged called: $data")
                if(msConfig?.fillAutomaticallyAudioNotification == true &&
                    msConfig?.type == MediastreamPlayerConfig.VideoTypes.LIVE &&
                    msConfig?.playerType == MediastreamPlayerConfig.PlayerType.AUDIO &&
                    data!!.length() > 0) {
                    msMiniPlayerConfig?.songName = data.optString("song").ifEmpty { null } ?: msConfig?.notificationSongName ?: ""
                    msMiniPlayerConfig?.description = data.optString("artist", "").ifEmpty { null } ?: msConfig?.notificationDescription ?: ""
                    msMiniPlayerConfig?.imageUrl = data.optString("poster", "").ifEmpty { null } ?: msConfig?.notificationImageUrl ?: ""
                }else{
                    msMiniPlayerConfig?.songName = msConfig?.notificationSongName ?: ""
                    msMiniPlayerConfig?.description = msConfig?.notificationDescription ?: ""
                    msMiniPlayerConfig?.imageUrl = msConfig?.notificationImageUrl ?: ""
                }
                // Requires a non-null msConfig, since both lines assert it; color and icon are
                // copied on either branch.
                msMiniPlayerConfig?.color = msConfig!!.notificationColor
                msMiniPlayerConfig?.imageIconUrl = msConfig!!.notificationIconUrl
                updateContentNew()
            }

            override fun onDismissButton() {}

        })
    }

    /**
     * Passing true makes Media3 treat every update as needing the foreground, so the notification
     * is posted as a foreground-service notification even in states such as paused.
     */
    @UnstableApi
    override fun onUpdateNotification(session: MediaSession, startInForegroundRequired: Boolean) {
        Log.d(TAG, "onUpdateNotification: startInForegroundRequired: $startInForegroundRequired")

        // Always pass 'true' for startInForegroundRequired.
        super.onUpdateNotification(session, true)
    }

    /**
     * STOP_SERVICE detaches the notification from the foreground state, stops the service and runs
     * the onDestroy teardown at once; START_NOT_STICKY keeps the system from recreating it. Every
     * other intent goes to Media3's handling.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d(TAG, "onStartCommand: action: ${intent?.action}, flags: $flags, startId: $startId")
        if (intent?.action == "STOP_SERVICE") {
            stopForeground(STOP_FOREGROUND_DETACH)
            stopSelf()
            onDestroy()
            return START_NOT_STICKY
        }
        return super.onStartCommand(intent, flags, startId)
    }

    /**
     * Replaces the mini-player config and pushes its text and artwork onto the current item right
     * away.
     */
    fun overrideCurrentMiniPlayerConfig(config: MediastreamMiniPlayerConfig) {
        msMiniPlayerConfig = config
        updateContentNew()
    }

    /**
     * Null before a successful onCreate and after teardown; onGetSession returns it as is, so
     * controllers then receive null.
     */
    var mediaLibrarySession: MediaLibraryService.MediaLibrarySession? = null

    /**
     * Built at construction with a reference to this service and handed to both session builders
     * in onCreate.
     */
    var callback: MediaLibraryService.MediaLibrarySession.Callback = MediaLibraryCallback(this)

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaLibrarySession? {
        return mediaLibrarySession
    }

    /**
     * Only the current item is changed. Its metadata gets the mini-player song name as title
     * (possibly null), the description as artist, the album name, and the image URL as artwork; it
     * is then replaced at the current index, which defaults to 0. Without a player or a current
     * item nothing happens.
     */
    internal fun updateContentNew() {
        val songName = msMiniPlayerConfig?.songName
        val description = msMiniPlayerConfig?.description ?: ""
        val albumName = msMiniPlayerConfig?.albumName ?: ""

        // Get the currently playing media item and its index
        val currentMediaItem = getMsPlayer()?.msPlayer?.currentMediaItem
        val currentMediaItemIndex = getMsPlayer()?.msPlayer?.currentMediaItemIndex ?: 0

        // Ensure we have a valid current media item
        if (currentMediaItem != null) {
            // Update metadata of the current MediaItem
            val newMetadata = currentMediaItem.mediaMetadata.buildUpon()
                .setTitle(songName)
                .setArtist(description)
                .setAlbumTitle(albumName)
                .setArtworkUri(msMiniPlayerConfig?.imageUrl?.let { Uri.parse(it) })
                .build()

            val updatedMediaItem = currentMediaItem.buildUpon()
                .setMediaMetadata(newMetadata)
                .build()

            // Replace only the currently playing media item with the updated one
            getMsPlayer()?.msPlayer?.currentMediaItem?.let {
                getMsPlayer()?.msPlayer?.replaceMediaItem(
                    currentMediaItemIndex,
                    updatedMediaItem
                )
                scope.launch {
                    // Tells subscribed browsers that the root's children changed, reporting an
                    // item count of 1 whatever the number of tabs.
                    mediaLibrarySession?.notifyChildrenChanged(rootId, 1, null)
                }
            }
        }
    }

    /**
     * Teardown order: receiver, EventBus subscription, player release, clearing the shared
     * reference, then the session's player and the session itself. The config fields are cleared,
     * but msActivity and msPlayerView stay set here, unlike in onTaskRemoved.
     */
    override fun onDestroy() {
        Log.d(TAG, "onDestroy")
        unregisterReceiver()
        EventBus.getDefault().unregister(this)
        msPlayer?.get()?.releasePlayer()
        // Cleared so that the system's onDestroy after a STOP_SERVICE intent does not release the
        // player again.
        msPlayer = null
        // Runs only when a session exists; it releases the wrapped Media3 player before the
        // session.
        mediaLibrarySession?.run {
            player.release()
            release()
            mediaLibrarySession = null
        }

        isReceiverRegistered = false
        msContext = null
        msConfig = null
        msContainer = null
        msMiniPlayerConfig = null
        msPlayerCallback = null
        carConnection.type.removeObserver(carConnectionObserver)
        super.onDestroy()
    }

    /**
     * Checking the flag first avoids calling Context.unregisterReceiver for a receiver that is not
     * registered.
     */
    private fun unregisterReceiver() {
        if (isReceiverRegistered) {
            unregisterReceiver(myBroadCastReceiver)
            isReceiverRegistered = false
        }
    }

    /**
     * Forwards to the shared player and does nothing if it is gone.
     */
    fun changeSpeed(playbackSpeed: Float) {
        msPlayer?.get()?.changeSpeed(playbackSpeed)
    }

    /**
     * Runs when the app's task is removed. It releases player and session, cancels the
     * notification explicitly, stops observing the car connection, clears every companion
     * reference except msPlayer and msAccountId, and stops the service.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        msPlayer?.get()?.releasePlayer()
        mediaLibrarySession?.run {
            player.release()
            release()
        }
        mediaLibrarySession = null
        val notificationManager = NotificationManagerCompat.from(this@MediastreamPlayerServiceWithSync)
        notificationManager.cancel(notificationId)

        carConnection.type.removeObserver(carConnectionObserver)

        unregisterReceiver()
        msContext = null
        msActivity = null
        msConfig = null
        msContainer = null
        msPlayerView = null
        msMiniPlayerConfig = null
        msPlayerCallback = null
        stopSelf()
    }

    private inner class MediaSessionServiceListener : Listener {
        /**
         * Posts a notification that reopens the app when the service can't be started in the foreground.
         */
        @UnstableApi
        override fun onForegroundServiceStartNotAllowedException() {
            // Posts a plain notification that reopens the activity stored by initializeService, on
            // the channel that ensureNotificationChannel creates if needed.
            val notificationManagerCompat = NotificationManagerCompat.from(this@MediastreamPlayerServiceWithSync)
            ensureNotificationChannel(notificationManagerCompat)
            val builder = TaskStackBuilder.create(this@MediastreamPlayerServiceWithSync).apply {
                msActivity?.get()?.let {
                    addNextIntent(Intent(this@MediastreamPlayerServiceWithSync, it::class.java))
                }
            }

            // FLAG_IMMUTABLE exists only from API 23 (M), so it is added only there.
            val pendingFlags =
                PendingIntent.FLAG_UPDATE_CURRENT or
                        (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0)

            val pendingIntent = builder.getPendingIntent(0, pendingFlags)

            // Title and text are fixed literal strings, and auto-cancel removes the notification
            // once it is tapped.
            val notificationBuilder =
                NotificationCompat.Builder(this@MediastreamPlayerServiceWithSync, channelId)
                    .setContentIntent(pendingIntent)
                    .setSmallIcon(androidx.media3.session.R.drawable.media3_notification_small_icon)
                    .setContentTitle("Title")
                    .setStyle(NotificationCompat.BigTextStyle().bigText("Description"))
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setAutoCancel(true)

            // Set foreground service behavior for Android 12+
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Asks Android 12 and later to show the notification immediately instead of after
                // the foreground-service display delay.
                notificationBuilder.setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
            }

            // Verify notification permissions and post notification
            // The permission exists from Android 13; before that notifications need none.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ActivityCompat.checkSelfPermission(this@MediastreamPlayerServiceWithSync, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                // Without the permission on Android 13 and later, the method returns silently and
                // nothing is posted.
                return
            }
            notificationManagerCompat.notify(notificationId, notificationBuilder.build())
        }
    }

    /**
     * Notification channels exist only from API 26. The method returns early below that or when
     * the channel already exists, so repeated calls do not recreate it.
     */
    @OptIn(UnstableApi::class)
    private fun ensureNotificationChannel(notificationManagerCompat: NotificationManagerCompat) {
        if (Util.SDK_INT < 26 || notificationManagerCompat.getNotificationChannel(channelId) != null) {
            return
        }

        val channel = NotificationChannel(
            channelId,
            getString(androidx.media3.session.R.string.default_notification_channel_name),
            NotificationManager.IMPORTANCE_DEFAULT)
        notificationManagerCompat.createNotificationChannel(channel)
    }

    /**
     * Reuses the shared player when it is alive; otherwise it builds one with the same fallbacks
     * as onCreate, after writing the event's config id, when non-empty, onto msConfig or the
     * fallback. It then pushes msConfig into the player, attaches the event's controller along
     * with the current car flag, and registers the callbacks.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: MessageEvent) {
        val player: MediastreamPlayer? = if (msPlayer?.get() != null)
            msPlayer?.get()
        else {
            val externalConfig = MediastreamPlayerConfig()
            val configId = event.config.id ?: ""
            // Example: with msConfig null and an event id of "abc", the fallback config gets that
            // id and the new player is built from it.
            if (configId.isNotEmpty()) (msConfig ?: externalConfig).id = configId
            msPlayer =
                WeakReference(
                    MediastreamPlayer(
                    context = msContext?.get() ?: this,
                    config = msConfig ?: externalConfig,
                    container = msContainer?.get(),
                    playerView = msPlayerView?.get() ?: PlayerView(this),
                    msMiniPlayerConfig ?: MediastreamMiniPlayerConfig(),
                    true
                )
            )
            msPlayer?.get()
        }
        // Runs for both reused and new players, so a reused player also receives the latest
        // companion config.
        msConfig?.let { msPlayer?.get()?.updateMsConfig(it) }
        player?.setPlayer(event.controller, isCarConnected)
        playerListener()
    }

    /**
     * Replaces the mini-player config, rewrites the current item's metadata, then resets the
     * notification icon, which falls back to Media3's circular play icon.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUpdateNotificationEvent(event: UpdateNotificationEvent) {
        // Update the miniPlayer status here
        msMiniPlayerConfig = event.config
        updateContentNew()
        updateNotificationIcon(msMiniPlayerConfig?.imageIconUrl ?: androidx.media3.session.R.drawable.media3_icon_circular_play)
    }

    /**
     * The provider is set again after changing its icon so that the session service renders later
     * notifications with the new icon.
     */
    private fun updateNotificationIcon(newIconResId: Int) {
        notificationProvider.setSmallIcon(newIconResId)
        setMediaNotificationProvider(notificationProvider)
    }

    /**
     * Cache of root tab items keyed by media id, filled by handleRootItems; the live and podcast
     * handlers read each tab's stored query from it. Entries are never removed, and a reload
     * overwrites any matching ids.
     */
    private val mediaItemMap = mutableMapOf<String, MediaItem>()
    /**
     * Media id prefix used when browsers are told the root changed.
     */
    internal val rootId = "root"
    /**
     * Extras key under which createPlayableItem stores the item as Gson JSON.
     */
    internal val mediaItem = "media_item"
    /**
     * Extras key under which createBrowsableItem stores the GraphQL request body.
     */
    private val queryKey = "query"
    internal val LOG_TAG = "MediaLibraryService"

    /**
     * Maps the image key of a top tab to a bundled drawable. Example: "search_icon" gives SEARCH,
     * and any unknown key gives HOME.
     */
    enum class ArtworkIcon(val key: String, @DrawableRes val resId: Int) {
        LIVE("live_icon", R.drawable.live_icon),
        SEARCH("search_icon", R.drawable.search_icon),
        CATEGORIES("categories_icon", R.drawable.categories_icon),
        FAVORITE("favorite_icon", R.drawable.favorite_icon),
        HOME("home_icon", R.drawable.home_icon);

        companion object {
            fun fromKey(key: String): ArtworkIcon = values().find { it.key == key } ?: HOME
        }
    }

    /**
     * The first two values match tab ids in the remote config; the last two are embedded in
     * generated season and episode media ids.
     */
    enum class MenuTypes(val value: String) {
        LIVE_SELECT("tab_live"),
        PODCAST_SELECT("tab_podcast"),
        SEASON_SELECT("season_select"),
        EPISODE_SELECT("episode_select")
    }

    /**
     * Both values are set only by handleRootItems. While xClientId is empty, every child handler
     * returns null, so the root has to load first.
     */
    private var xClientId: String = ""
    private var graphQLRequestUrl: String = ""

    /**
     * Fixed GraphQL body asking for up to 20 lives; it is stored in the live tab's extras and
     * posted by handleLiveItems.
     */
    val liveDataQuery = """
        {
          "query": "query getRadiosAndroidCar { getLives(page: { limit: 20 }) { _id name slug thumbnail } }",
          "operationName": "getRadiosAndroidCar"
        }
    """.trimIndent()
    /**
     * GraphQL body listing shows whose type is podcast or radioshow; it is stored on the podcast
     * tab and copied onto the show and season items.
     */
    val podcastDataQuery = """
        {
          "query": "query getPodcastAndroidCar { getShows (filters: [ { field: \"type\" is: \"=\" value: \"podcast\" operator: OR }, { field: \"type\" is: \"=\" value: \"radioshow\" } ]) { _id title details { images { square } } } }",
          "operationName": "getPodcastAndroidCar"
        }
    """.trimIndent()

    // Handle root items generation
    internal suspend fun handleRootItems(): List<MediaItem> {
        // Makes two requests: the app URL lookup by package name, then release.json under the
        // returned data URL. Any unsuccessful response returns the still-empty list, and
        // exceptions are logged and also return it.
        val tabList = mutableListOf<MediaItem>()
        return try {
            // Create the player config for API call parameters
            val playerConfig = MediastreamPlayerConfig()

            // Fetch the app URL and configuration
            val appUrlResponse = fetchAppUrl(playerConfig)
            if (!appUrlResponse.isSuccessful) {
                return tabList
            }

            val dataUrl = appUrlResponse.body()?.data
            val appConfigResponse = fetchAppConfig(dataUrl)
            if (!appConfigResponse.isSuccessful) {
                return tabList
            }

            // Handle and populate tab items
            val responseBody = appConfigResponse.body()
            // The GraphQL URL falls back from the remote config to the default environment URL,
            // then to an empty string; the client id falls back to an empty string.
            graphQLRequestUrl = responseBody?.config?.graph?.url
                ?: MediastreamPlayerConfig().androidAutoEndpointEnvironment.url ?: ""
            xClientId = responseBody?.config?.graph?.headers?.xClientId.orEmpty()

            val autoTabs = responseBody?.config?.androidAuto ?: emptyList()
            // Tab order follows the remote list, and each tab's position is part of its media id.
            autoTabs.forEachIndexed { index, tab ->
                val mediaItem = createTabMediaItem(tab, playerConfig, index)
                tabList.add(mediaItem)
                mediaItemMap[mediaItem.mediaId] = mediaItem
            }

            tabList
        } catch (e: Exception) {
            logApiError("Exception in handleRootItems", exception = e)
            tabList
        }
    }

    /**
     * Both the full URL and the Retrofit base URL come from the default environment, with the
     * app's package name as appId.
     */
    private suspend fun fetchAppUrl(playerConfig: MediastreamPlayerConfig): Response<AutoAppUrlResponse> {
        val appId = packageName
        val url =
            MediastreamPlayerConfig().androidAutoEndpointEnvironment.url + "/ott?appId=$appId"
        return ApiService.invoke(playerConfig.androidAutoEndpointEnvironment.url).getAppUrl(url)
    }

    private suspend fun fetchAppConfig(dataUrl: String?): Response<AutoAppConfigResponse> {
        // Kotlin string templates turn a null dataUrl into the text "null", so the request then
        // goes to "null/release.json".
        val url = dataUrl + "/release.json"
        return ApiService.invoke(MediastreamPlayerConfig().androidAutoEndpointEnvironment.url)
            .getAutoConfig(url)
    }

    /**
     * Encodes the API URL into the media id as tabId + index + "_iconApi_" + base + "/graphql".
     * Example: tab "tab_live", index 0, base "B" gives "tab_live0_iconApi_B/graphql", from which
     * extractApiUrl later returns "B/graphql". Tab ids other than live and podcast get an empty
     * query.
     */
    private fun createTabMediaItem(
        tab: AutoAppConfigResponse.AppAutoMenu,
        playerConfig: MediastreamPlayerConfig,
        index: Int
    ): MediaItem {
        val queryApi = when (tab.id) {
            MenuTypes.LIVE_SELECT.value -> liveDataQuery
            MenuTypes.PODCAST_SELECT.value -> podcastDataQuery
            else -> ""
        }
        val apiHeader =
            tab.id + index + "_iconApi_" + playerConfig.androidAutoEndpointEnvironment.url + "/graphql"

        // Marked as a top tab, so the artwork comes from the ArtworkIcon key held in tab.image.
        return createBrowsableItem(apiHeader, tab.title, "", tab.image.toString(), queryApi, true)
    }

    // Handle live items generation
    internal suspend fun handleLiveItems(parentId: String): List<MediaItem>? {
        // Returns null while the root is not loaded and an empty list on request failure, so
        // callers can tell those two cases apart.
        if (xClientId.isEmpty()) return null

        return try {
            val apiUrl = extractApiUrl(parentId)
            // A missing cached tab or a blank query becomes the literal "{}" body.
            val query = mediaItemMap[parentId]?.mediaMetadata?.extras?.getString(queryKey)
                ?.takeIf { it.isNotBlank() } ?: "{}"
            val requestBody = query.toRequestBody("application/json".toMediaType())

            // Create an instance of ApiService
            val apiService = ApiService.invoke(graphQLRequestUrl + "/")

            // Pass arguments as metadata to handle API request
            val response = apiService.getAutoDataLive(apiUrl, requestBody, xClientId)

            if (response.isSuccessful) {
                createLiveMediaItems(response.body())
            } else {
                emptyList()
            }
        } catch (e: Exception) {
            logApiError("Exception in handleLiveItems", exception = e)
            emptyList()
        }
    }

    private fun createLiveMediaItems(response: AutoTabDetailsResponse?): List<MediaItem> {
        // Keeps only lives that have both an id and a name; a null thumbnail leaves the artwork
        // URI unset.
        return response?.data?.getLives?.mapNotNull { live: GetLive ->
            val id = live._id
            val name = live.name

            // Ensure both id and name are non-null before creating the item
            if (id != null && name != null) {
                createPlayableItem(
                    mediaId = id,
                    title = name,
                    subTitle = "",
                    imageUrl = live.thumbnail,
                    mediaType = MediastreamPlayerConfig.VideoTypes.LIVE.typeName
                )
            } else {
                Log.w(LOG_TAG, "createLiveMediaItems: Skipping live item with missing id or name")
                null
            }
        } ?: emptyList()
    }

    // Handle podcast items generation
    internal suspend fun handlePodcastItems(parentId: String): List<MediaItem>? {
        // Works the same way as handleLiveItems but calls the podcast endpoint and builds
        // browsable show items.
        if (xClientId.isEmpty()) return null

        return try {
            val apiUrl = extractApiUrl(parentId)
            val query = mediaItemMap[parentId]?.mediaMetadata?.extras?.getString(queryKey)
                ?.takeIf { it.isNotBlank() } ?: "{}"
            val requestBody = query.toRequestBody("application/json".toMediaType())

            // Create an instance of ApiService
            val apiService = ApiService.invoke(graphQLRequestUrl + "/")

            // Pass arguments as metadata to handle API request
            val response = apiService.getAutoDataPodcast(apiUrl, requestBody, xClientId)

            if (response.isSuccessful) {
                createPodcastMediaItems(response.body())
            } else {
                emptyList()
            }
        } catch (e: Exception) {
            logApiError("Exception in handlePodcastItems", exception = e)
            emptyList()
        }
    }

    private fun createPodcastMediaItems(response: PodCastTabDetailsResponse?): List<MediaItem> {
        // Safely handle the response and its nested structure
        val getShows = response?.data?.getShows

        return getShows?.mapNotNull { podcast: GetPodcast ->
            // Ensure each field is non-null before using it
            val podcastId = podcast._id
            val podcastTitle = podcast.title

            if (podcastId != null && podcastTitle != null) {
                // The show id goes first in the generated id, as
                // "<showId>_season_select_iconApi_<graphQL url>". Only the text before the first
                // underscore is recovered later, so a show id that contains an underscore would be
                // cut short.
                createBrowsableItem(
                    mediaId = podcastId + "_" + MenuTypes.SEASON_SELECT.value + "_iconApi_" + graphQLRequestUrl,
                    title = podcastTitle,
                    subTitle = "",
                    artworkUri = podcast.details.images.square,
                    query = podcastDataQuery,
                    isTopTabs = false,
                    visibleAsGrid = false
                )
            } else {
                Log.w(LOG_TAG, "createPodcastMediaItems: Skipping podcast item with missing id or title")
                null // Skip this item if any required field is missing
            }
        } ?: emptyList()
    }

    // Handle podcast show details generation
    internal suspend fun handlePodcastShowDetails(showId: String): List<MediaItem>? {
        // Unlike the tab handlers, this one does not read the cache: it takes the show id from the
        // media id and builds its own seasons query.
        if (xClientId.isEmpty()) return null

        return try {
            val apiUrl = graphQLRequestUrl + "/"
            val cleanShowId = extractBeforeFirstUnderscore(showId)
            val requestBody = createGetShowInfoRequestBody(cleanShowId)

            // The Retrofit base comes from the default environment, while apiUrl, the GraphQL URL
            // plus a slash, is passed as the request target.
            val apiService = ApiService.invoke(MediastreamPlayerConfig().androidAutoEndpointEnvironment.url + "/")
            val response = apiService.getAutoDataPodcastShow(apiUrl, requestBody, xClientId)

            if (response.isSuccessful) {
                createPodcastShowMediaItems(response.body())
            } else {
                emptyList()
            }
        } catch (e: Exception) {
            logApiError("Exception in handlePodcastShowDetails", exception = e)
            emptyList()
        }
    }

    private fun createPodcastShowMediaItems(response: GetShowResponse?): List<MediaItem> {
        // A missing data or seasons field gives an empty list; seasons are then sorted ascending
        // by their order field.
        val getSeasons = response?.data?.getSeasons ?: return emptyList()

        // Sort seasons
        val sortedSeasons = getSeasons.sortedBy { it.order }

        return sortedSeasons.mapNotNull { season ->
            val seasonId = season._id
            val seasonTitle = season.title

            if (seasonId != null && seasonTitle != null) {
                // Season ids get the episode_select marker, so a later browse of this item is
                // routed to the episode handler through its prefix.
                val mediaId = "${seasonId}_${MenuTypes.EPISODE_SELECT.value}_iconApi_$graphQLRequestUrl"
                createBrowsableItem(
                    mediaId = mediaId,
                    title = seasonTitle,
                    subTitle = season.description ?: "",
                    artworkUri = season.pictures.square ?: "",
                    query = podcastDataQuery,
                    isTopTabs = false,
                    visibleAsGrid = false
                )
            } else {
                Log.w(LOG_TAG, "createPodcastShowMediaItems: Skipping season with missing id or title")
                null
            }
        }
    }

    /**
     * Wraps the seasons query as a JSON request body.
     */
    private fun createGetShowInfoRequestBody(seasonId: String): RequestBody {
        val seasonsQuery = createSeasonsQuery(seasonId)
        return seasonsQuery.toRequestBody("application/json".toMediaType())
    }

    /**
     * ${'$'} emits a literal dollar sign for the GraphQL variable inside the raw string. The
     * season id is inserted into the JSON without escaping.
     */
    private fun createSeasonsQuery(seasonId: String): String {
        return """
        {
          "query": "query getSeasonsAndroidCar(${'$'}id: String!) { getSeasons(show: ${'$'}id) { _id title pictures { square } order description } }",
          "variables": {
            "id": "$seasonId"
          },
          "operationName": "getSeasonsAndroidCar"
        }
    """.trimIndent()
    }

    // Handle episode items generation
    internal suspend fun handleEpisodeItems(parentId: String): List<MediaItem>? {
        // Same flow as handlePodcastShowDetails, but exceptions return an empty list without being
        // logged.
        if (xClientId.isEmpty()) return null

        return try {
            val apiUrl = graphQLRequestUrl + "/"
            val seasonId = extractBeforeFirstUnderscore(parentId)
            val requestBody = createGetEpisodesRequestBody(seasonId)

            // Pass arguments as metadata to handle API request
            val apiService = ApiService.invoke(MediastreamPlayerConfig().androidAutoEndpointEnvironment.url + "/")
            val response = apiService.getAutoDataEpisodes(apiUrl, requestBody, xClientId)

            if (response.isSuccessful) {
                createEpisodeMediaItems(response.body())
            } else {
                emptyList()
            }
        } catch (e: Exception) {
            emptyList()
        }
    }

    private fun createEpisodeMediaItems(response: GetEpisodesResponse?): List<MediaItem> {
        // Episodes are sorted by order and kept only when id, title and content are all present.
        // The subtitle is the formatted duration (a null duration gives "00:00"), and the artwork
        // is the first image or an empty string.
        val episodes = response?.data?.getEpisodesPaginated?.data ?: return emptyList()

        // Sort episodes
        val sortedEpisodes = episodes.sortedBy { it.order }

        return sortedEpisodes.mapNotNull { episode ->
            val mediaContent = episode.content
            val id = episode._id
            val title = episode.title

            if (id != null && title != null && mediaContent != null) {
                createPlayableItem(
                    mediaId = id,
                    title = title,
                    subTitle = formatDuration(mediaContent.duration ?: 0),
                    imageUrl = episode.images?.getOrNull(0) ?: "",
                    mediaHeader = "",
                    mediaType = MediastreamPlayerConfig.VideoTypes.EPISODE.typeName
                )
            } else {
                Log.w(LOG_TAG, "createEpisodeMediaItems: Skipping episode with missing id, title, or content")
                null
            }
        }
    }
    /**
     * Wraps the episode query as a JSON request body.
     */
    private fun createGetEpisodesRequestBody(seasonId: String): RequestBody {
        val episodesQuery = createEpisodeQuery(seasonId)
        return episodesQuery.toRequestBody("application/json".toMediaType())
    }

    /**
     * Requests only page 1 with a limit of 50, so a season with more episodes shows just the first
     * 50 returned.
     */
    private fun createEpisodeQuery(seasonId: String): String {
        return """
    {
        "query": "query getEpisodesPaginated(${'$'}season: String!, ${'$'}limit: Int = 6, ${'$'}page: Int = 1) { getEpisodesPaginated(season: ${'$'}season, page: { limit: ${'$'}limit, page: ${'$'}page }) { total pages data { ... on ShowEpisode { _id title order images first_emision content { ... on Media { _id title duration keep_watching{ time progress } } } } } } }",
        "variables": {
            "season": "$seasonId",
            "limit": 50,
            "page": 1
        },
        "operationName": "getEpisodesPaginated"
    }
    """.trimIndent()
    }

    // Helper Functions
    private fun createBrowsableItem(
        mediaId: String,
        title: String,
        subTitle: String,
        artworkUri: String?,
        query: String? = "",
        isTopTabs: Boolean? = false,
        visibleAsGrid: Boolean = true,
    ): MediaItem {
        // Grid hints are added only when visibleAsGrid is true, otherwise the browser's default
        // style applies; the query is always stored, even when null or empty.
        val extras = Bundle().apply {
            // Grid style for the browse content-style hints read by Android Auto. With visibleAsGrid
            // false, the client's default style applies.
            if (visibleAsGrid) {
                // Set content style for browsable
                putInt("android.media.browse.CONTENT_STYLE_BROWSABLE_HINT", MediaConstants.EXTRAS_VALUE_CONTENT_STYLE_GRID_ITEM)
                putInt("android.media.browse.CONTENT_STYLE_PLAYABLE_HINT", MediaConstants.EXTRAS_VALUE_CONTENT_STYLE_GRID_ITEM)
            }
            putString(queryKey, query)
        }

        val metadataBuilder = MediaMetadata.Builder().apply {
            // Non-tab items without artwork get the bundled poster as PNG bytes; the cast throws
            // if that drawable is not a BitmapDrawable. Top tabs resolve their key to a resource
            // URI, and a null key throws on the assertion. Both failures are caught and leave the
            // item without artwork.
            try {
                if(isTopTabs == false) {
                    if (artworkUri.isNullOrEmpty()) {
                        val drawable: Drawable? = ContextCompat.getDrawable(
                            this@MediastreamPlayerServiceWithSync,
                            R.drawable.default_poster
                        )

                        val bitmap: Bitmap = (drawable as BitmapDrawable).bitmap
                        val stream = ByteArrayOutputStream()
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
                        val byteArray: ByteArray = stream.toByteArray()
                        setArtworkData(
                            byteArray,
                            MediaMetadata.PICTURE_TYPE_FRONT_COVER
                        )
                    } else {
                        val imageUrl = Uri.parse(artworkUri)
                        setArtworkUri(imageUrl)
                    }
                }else{
                    val artworkIcon = ArtworkIcon.fromKey(artworkUri!!).resId
                    setArtworkUri(getDrawableUri(artworkIcon))
                }
            } catch (e: Exception) {
                Log.e(LOG_TAG, "createBrowsableItem: Error setting artwork data for media item: $mediaId", e)
            }
            // Set after the try block, so title, flags, extras and the folder type are applied
            // even when the artwork fails.
            setTitle(title)
            setSubtitle(subTitle)
            setIsBrowsable(true)
            setIsPlayable(false)
            setExtras(extras)
            setMediaType(MediaMetadata.MEDIA_TYPE_FOLDER_MIXED)
        }
        // Browsable folders carry an empty URI and no subtitle tracks.
        return MediaItem.Builder()
            .setMediaId(mediaId)
            .setMediaMetadata(metadataBuilder.build())
            .setSubtitleConfigurations(ArrayList())
            .setUri(Uri.EMPTY)
            .build()
    }

    /**
     * The item is serialized as JSON under the mediaItem extras key, with a group-title hint only
     * for a non-empty header. The subtitle doubles as the artist, and no playback URI is set.
     */
    private fun createPlayableItem(
        mediaId: String,
        title: String,
        subTitle: String,
        imageUrl: String?,
        mediaHeader: String? = null,
        mediaType: String
    ): MediaItem {
        val extras = Bundle().apply {
            if (!mediaHeader.isNullOrEmpty()) {
                putString("android.media.browse.CONTENT_STYLE_GROUP_TITLE_HINT", mediaHeader)
            }
            val audioItem =
                AudioItem(
                    mediaId,
                    title,
                    subTitle,
                    imageUrl,
                    "",
                    mediaType,
                    true
                )
            val audioItemString = Gson().toJson(audioItem)
            putString(mediaItem, audioItemString)
        }

        val itemMetadata =
            MediaMetadata.Builder().apply {
                setArtworkUri(imageUrl?.let { Uri.parse(it) })
                setTitle(title)
                setSubtitle(subTitle)
                setArtist(subTitle)
                setExtras(extras)
                setIsBrowsable(false)
                setIsPlayable(true)
                setMediaType(MediaMetadata.MEDIA_TYPE_MUSIC)
            }.build()

        return MediaItem.Builder()
            .setMediaId(mediaId)
            .setMediaMetadata(itemMetadata)
            .setSubtitleConfigurations(ArrayList())
            .build()
    }

    /**
     * Example: "tab_live0_iconApi_B/graphql" gives "B/graphql"; an id without the marker gives an
     * empty string.
     */
    private fun extractApiUrl(parentId: String): String =
        parentId.substringAfter("_iconApi_", "")

    /**
     * Example: "abc_season_select_iconApi_X" gives "abc"; an id without an underscore is returned
     * whole.
     */
    private fun extractBeforeFirstUnderscore(parentId: String): String =
        parentId.substringBefore("_")


    /**
     * Builds an android.resource URI of the form package/type/entry, which lets browsers load a
     * bundled drawable as artwork.
     */
    private fun getDrawableUri(@DrawableRes drawableResId: Int): Uri {
        return Uri.Builder()
            .scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
            .authority(resources.getResourcePackageName(drawableResId))
            .appendPath(resources.getResourceTypeName(drawableResId))
            .appendPath(resources.getResourceEntryName(drawableResId))
            .build()
    }

    /**
     * The code and the exception message are appended only when given, and the throwable is also
     * passed to Log.e for its stack trace.
     */
    private fun logApiError(message: String, code: Int? = null, exception: Throwable? = null) {
        val errorMessage = buildString {
            append(message)
            code?.let { append(" (code: $it)") }
            exception?.let { append(" Exception: ${it.message}") }
        }
        Log.e(LOG_TAG, errorMessage, exception)
    }

    /**
     * This private extension takes precedence over the standard orEmpty inside this class and
     * gives the same result.
     */
    private fun String?.orEmpty(): String = this ?: ""

    /**
     * Example: 3725 gives 1 h, 2 min, 5 s, so "01:02:05"; 125 has no hours and gives "02:05".
     * Negative input gives negative fields.
     */
    fun formatDuration(seconds: Int): String {
        val hrs = seconds / 3600
        val mins = (seconds % 3600) / 60
        val secs = seconds % 60

        return if (hrs > 0) {
            String.format("%02d:%02d:%02d", hrs, mins, secs)
        } else {
            String.format("%02d:%02d", mins, secs)
        }
    }
}
