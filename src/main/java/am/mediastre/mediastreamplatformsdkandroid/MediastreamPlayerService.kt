/*
 * Runs a media player as a foreground service and mirrors it in a media notification backed by a
 * media session. A caller first stores the player config, views, mini player config, account id
 * and callback in the companion through initializeService, then starts or binds the service.
 * onCreate reads that shared state to post a placeholder foreground notification, build the
 * MediastreamPlayer and hand it to a PlayerNotificationManager. Notification next/previous
 * broadcasts, start intents and player callbacks rewrite the shared configs, and updateContent
 * pushes them into the session metadata and the notification. onDestroy releases the player and
 * session and clears the shared state, so initializeService must run again before the next start.
 */
package am.mediastre.mediastreamplatformsdkandroid

import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.util.Log
import android.widget.FrameLayout

import androidx.annotation.OptIn
import androidx.core.app.NotificationCompat
import androidx.media.session.MediaButtonReceiver
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.ui.PlayerNotificationManager
import androidx.media3.ui.PlayerNotificationManager.BitmapCallback
import androidx.media3.ui.PlayerNotificationManager.MediaDescriptionAdapter
import androidx.media3.ui.PlayerNotificationManager.NotificationListener
import androidx.media3.ui.PlayerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.google.ads.interactivemedia.v3.api.AdError
import com.google.ads.interactivemedia.v3.api.AdEvent

import java.lang.ref.WeakReference

import org.json.JSONObject

class MediastreamPlayerService : Service() {

    private val TAG = "MSPlayerService"
    private val mBinder: VideoServiceBinder = VideoServiceBinder()
    private lateinit var mediaSession: MediaSessionCompat
    private lateinit var playerNotificationManager: PlayerNotificationManager
    /**
     * Used by both the placeholder from doForegroundThings and PlayerNotificationManager, so the
     * media notification replaces the placeholder instead of adding a second one.
     */
    private var notificationId: Int = 123
    /**
     * Read when the channel is created and by both notification builders, so a new value only
     * matters if it is set before onCreate runs.
     */
    var channelId: String = "miniplayer-channel-01"
    private lateinit var mediaDescriptionAdapter: MediaDescriptionAdapter
    private lateinit var notificationListener: NotificationListener
    private val myBroadCastReceiver: NotificationReceiver = NotificationReceiver()
    private var channelName = "miniplayer channel"
    /**
     * Guards register and unregister so the receiver is registered at most once per service
     * instance and unregistered only while registered; Android throws when unregistering a
     * receiver that is not registered.
     */
    private var isReceiverRegistered = false

    /**
     * Process-wide state shared by every instance of the service and by NotificationReceiver,
     * which has no reference to the service. The Context, Activity and views are held weakly, so
     * get() may return null once they are collected.
     */
    companion object {
        /**
         * Only a weak reference to the player created in onCreate is kept here; getMsPlayer and
         * the receiver read it and return null or do nothing when it is empty.
         */
        private var msPlayer: WeakReference<MediastreamPlayer>? = null
        private var msContext: WeakReference<Context>? = null
        private var msActivity: WeakReference<Activity>? = null
        private var msConfig: MediastreamPlayerConfig? = null
        private var msContainer: WeakReference<FrameLayout>? = null
        private var msPlayerContainer: WeakReference<FrameLayout>? = null
        private var msMiniPlayerConfig: MediastreamMiniPlayerConfig? = null
        private var msTrackEnable: Boolean = false
        private var msAccountId = ""
        private var msPlayerCallback: MediastreamPlayerCallback? = null

        /**
         * Must be called before the service is created: onCreate reads these values and throws,
         * then logs, when msContainer is still null. Calling it again replaces every value, which
         * only takes effect for the next onCreate or for code that reads the fields later.
         */
        fun initializeService(
            context: Context,
            activity: Activity,
            config: MediastreamPlayerConfig,
            container: FrameLayout,
            playerContainer: FrameLayout,
            miniPlayerConfig: MediastreamMiniPlayerConfig,
            trackEnable: Boolean,
            accountId: String,
            playerCallback: MediastreamPlayerCallback
        ) {
            this.msContext = WeakReference(context)
            this.msActivity = WeakReference(activity)
            this.msConfig = config
            this.msContainer = WeakReference(container)
            this.msPlayerContainer = WeakReference(playerContainer)
            this.msMiniPlayerConfig = miniPlayerConfig
            this.msTrackEnable = trackEnable
            this.msAccountId = accountId
            this.msPlayerCallback = playerCallback
        }

        fun getMsPlayer(): MediastreamPlayer? {
            return msPlayer?.get()
        }

        /**
         * The two notification action strings that NotificationReceiver handles;
         * setupPlayerNotificationManager registers the receiver with this filter.
         */
        @UnstableApi
        val intentFilter: IntentFilter =
            IntentFilter().apply {
                addAction("androidx.media3.ui.notification.next")
                addAction("androidx.media3.ui.notification.prev")
            }

        class NotificationReceiver : android.content.BroadcastReceiver() {
            @UnstableApi
            override fun onReceive(context: Context?, intent: Intent?) {
                // Each action first moves the player with next() or previous(); playNext() or
                // playPrev() is called as well only when automatic loading is on and the mini
                // player config enables that direction. Example: loadNextAutomatically true and
                // setStateNext false calls next() only. Any other action, or a null intent, is
                // ignored.
                when (intent?.action) {
                    "androidx.media3.ui.notification.next" -> {
                        msPlayer?.get()?.next()
                        if (msConfig?.loadNextAutomatically == true && msMiniPlayerConfig?.setStateNext == true) msPlayer?.get()?.playNext()
                    }

                    "androidx.media3.ui.notification.prev" -> {
                        msPlayer?.get()?.previous()
                        if (msConfig?.loadNextAutomatically == true && msMiniPlayerConfig?.setStatePrev == true) msPlayer?.get()?.playPrev()
                    }
                }
            }
        }
    }

    inner class MediastreamPlayerBinder : Binder() {
        fun getService(): MediastreamPlayerService = this@MediastreamPlayerService
    }

    override fun onBind(intent: Intent?): IBinder {
        return mBinder
    }

    override fun onUnbind(intent: Intent?): Boolean {
        return super.onUnbind(intent)
    }

    /**
     * Reloads the player when a new config is given, then replaces the mini player config; with a
     * null playerConfig only the mini config changes. Exceptions are swallowed, and one thrown by
     * reloadPlayer skips the mini config update. The notification is not refreshed here.
     */
    fun updatePlayerData(
        playerConfig: MediastreamPlayerConfig?,
        miniPlayerConfig: MediastreamMiniPlayerConfig
    ) {
        try {
            if (playerConfig != null) {
                msPlayer?.get()?.reloadPlayer(playerConfig)
            }
            msMiniPlayerConfig = miniPlayerConfig
        } catch (ignored: Exception) {
        }
    }

    /**
     * The binder returned from onBind; bound clients reach the service, the weak player reference
     * and the media session through it.
     */
    inner class VideoServiceBinder : Binder() {
        val service
            get() = this@MediastreamPlayerService

        fun getMsPlayerInstance() = msPlayer
        /**
         * mediaSession is lateinit and set in setupPlayerNotificationManager, so this throws if
         * onCreate failed before reaching that step.
         */
        fun getMediaSession(): MediaSessionCompat = mediaSession
    }

    /**
     * Returns null when no player was created, it was collected, or onDestroy cleared the
     * reference.
     */
    fun retrieveMsPlayer(): MediastreamPlayer? {
        return try {
            msPlayer?.get()
        } catch (ignored: Exception) {
            null
        }
    }

    /**
     * Order matters: the placeholder foreground notification is posted first, then the player is
     * built from the companion state, and only then is the notification manager attached to it.
     * Any failure, including the container check and a collected view behind the !! calls, is only
     * logged, leaving the player and notification manager unset.
     */
    override fun onCreate() {
        try {
            if (msContainer == null) {
                throw IllegalArgumentException("MediastreamPlayer constructor - msContainer can't be null")
            }
            doForegroundThings()
            Log.d(TAG, "onCreate")
            super.onCreate()
            Log.d(TAG, "Init Player")
            // The account id from initializeService overrides whatever the config carried.
            msConfig?.accountID = msAccountId
            // Without a live context reference the service itself becomes the player's context;
            // the config and both containers must still be present or !! throws.
            msPlayer = WeakReference(
                MediastreamPlayer(
                    msContext?.get() ?: this,
                    msConfig!!,
                    msContainer?.get()!!,
                    msPlayerContainer?.get()!!,
                    msMiniPlayerConfig
                )
            )
            // The caller's callback is attached once here; onPlayerClosed in the callback added by
            // onStartCommand attaches it again.
            if (msPlayerCallback != null) msPlayer?.get()?.addPlayerCallback(msPlayerCallback)
            setupPlayerNotificationManager()
        } catch (iae: IllegalArgumentException) {
            Log.e(TAG, "Init Player error: ${iae.message}")
        } catch (e: Exception) {
            Log.e(TAG, "Init Player error: ${e.message}")
        }
    }

    private fun createNotificationChannel() {
        // Channels exist only from API 26; on older versions NotificationCompat ignores the
        // channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance: the media notification posted later on this channel keeps its status
            // bar icon, without a sound.
            val importance = NotificationManager.IMPORTANCE_LOW
            val channel = NotificationChannel(channelId, channelName, importance)
            val notificationManager =
                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
    }

    /**
     * Posts a minimal notification with the mini player's title and description so the service
     * enters the foreground right away; PlayerNotificationManager later replaces it through the
     * same notificationId.
     */
    private fun doForegroundThings() {
        createNotificationChannel()

        val notificationBuilder = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.drawable.ic_launcher)
            .setContentTitle(msMiniPlayerConfig?.songName ?: "")
            .setContentText(msMiniPlayerConfig?.description ?: "")
            .setOngoing(false)
            .setAutoCancel(true)
            .setVisibility(NotificationCompat.VISIBILITY_SECRET)
            .setPriority(NotificationCompat.PRIORITY_MIN)
        val notification = notificationBuilder.build()
        // Assignment, not a bitwise or, so every flag the builder set is replaced by
        // FLAG_AUTO_CANCEL alone.
        notification.flags = Notification.FLAG_AUTO_CANCEL
        startForeground(notificationId, notification)
    }

    @OptIn(UnstableApi::class)
    private fun setupPlayerNotificationManager() {
        // Ties the foreground state to the media notification: an ongoing notification keeps the
        // service in the foreground, while a non-ongoing one leaves the foreground but keeps the
        // notification shown, since stopForeground gets false.
        notificationListener = object : NotificationListener {
            override fun onNotificationPosted(
                notificationId: Int,
                notification: Notification,
                onGoing: Boolean
            ) {
                try {
                    if (onGoing) {
                        startForeground(notificationId, notification)
                    } else {
                        stopForeground(false)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            // Removing the media notification stops the service.
            override fun onNotificationCancelled(notificationId: Int, dismissedByUser: Boolean) {
                try {
                    stopForeground(true)
                    stopSelf()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
        Log.d(TAG, "msMiniPlayerConfig?.songName: ${msMiniPlayerConfig?.songName}")
        mediaDescriptionAdapter = object : MediaDescriptionAdapter {
            // Tapping the notification opens the app's launcher activity. From API 31 a
            // PendingIntent must state its mutability, so FLAG_IMMUTABLE is added there and 0
            // below; FLAG_UPDATE_CURRENT refreshes an existing intent with request code 0.
            override fun createCurrentContentIntent(player: Player): PendingIntent? {
                //Build intent
                val intent =
                    packageManager.getLaunchIntentForPackage(packageName)//you get the instance of your launcher (Home) activity
                //Return the pending intent for activity
                val FLAG_IMMUTABLE = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    PendingIntent.FLAG_IMMUTABLE
                } else {
                    0
                }
                return PendingIntent.getActivity(
                    this@MediastreamPlayerService,
                    0,
                    intent,
                    FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                )
            }

            override fun getCurrentContentText(player: Player): String {
                // A non-empty notificationDescription wins; empty or null falls back to the mini
                // description, then to an empty string. Example: notificationDescription "" and
                // description "Live" gives "Live".
                return msConfig?.notificationDescription?.ifEmpty { msMiniPlayerConfig?.description } ?: msMiniPlayerConfig?.description ?: ""
            }

            override fun getCurrentContentTitle(player: Player): String {
                // Same fallback as the text: non-empty notificationSongName, then the mini
                // songName, then "".
                return msConfig?.notificationSongName?.ifEmpty { msMiniPlayerConfig?.songName } ?: msMiniPlayerConfig?.songName ?: ""
            }

            @OptIn(UnstableApi::class)
            override fun getCurrentLargeIcon(
                player: Player,
                callback: BitmapCallback
            ): Bitmap? {
                // Returns null at once so the notification first shows without art; when Glide
                // finishes, callback.onBitmap makes the manager update it. A null imageUrl loads
                // an empty string, and a failed load never calls back.
                try {
                    Log.d(TAG, "getCurrentLargeIcon: ${msMiniPlayerConfig?.imageUrl ?: "test"}")
                    Glide.with(msContext?.get() ?: this@MediastreamPlayerService).asBitmap()
                        .load(msMiniPlayerConfig?.imageUrl ?: "")
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(object : CustomTarget<Bitmap>() {
                            override fun onLoadCleared(placeholder: Drawable?) {
                                // Do nothing
                            }

                            override fun onResourceReady(
                                resource: Bitmap,
                                transition: Transition<in Bitmap>?
                            ) {

                                callback.onBitmap(resource)
                            }
                        })
                    return null
                } catch (ignored: Exception) {
                    return null
                }
            }
        }
        val setStatePrev: Boolean =
            if (msMiniPlayerConfig?.setStatePrev == true)
                true
            else
                false

        val setStateNext: Boolean =
            if (msMiniPlayerConfig?.setStateNext == true)
                true
            else
                false
        playerNotificationManager = PlayerNotificationManager.Builder(
            this,
            notificationId,
            channelId
        )
            .setChannelNameResourceId(R.string.notification_Channel_name)
            .setChannelDescriptionResourceId(R.string.notification_Channel_Description)
            .setMediaDescriptionAdapter(
                mediaDescriptionAdapter
            )
            .setNotificationListener(notificationListener)
            .build()
        // Previous and next buttons appear only when the config asks for them; with no config both
        // are off.
        playerNotificationManager.setUsePreviousAction(msConfig?.notificationHasPrevious ?: false)
        playerNotificationManager.setUseNextAction(msConfig?.notificationHasNext ?: false)
        msConfig?.let {
            // When a config exists its notificationIconUrl must be set, or !! throws and
            // onCreate's catch ends setup before the session and player are attached.
            playerNotificationManager.setSmallIcon(it.notificationIconUrl!!)
        }
        playerNotificationManager.setUseFastForwardAction(false)
        playerNotificationManager.setVisibility(Notification.VISIBILITY_PUBLIC)
        playerNotificationManager.setUseRewindAction(false)
        playerNotificationManager.setPriority(NotificationCompat.PRIORITY_MAX)
        // The session uses the player's context when available, else the service.
        mediaSession =
            MediaSessionCompat(
                msPlayer?.get()?.playerContext ?: this,
                TAG
            )
        mediaSession.isActive = true

        // notificationColor -1 selects the session-linked style, passing the session token to the
        // manager. Any other value colorizes the notification with the mini player color instead,
        // which must be non-null; updateContent repeats this choice.
        if (msConfig?.notificationColor == -1)
            playerNotificationManager.setMediaSessionToken(mediaSession.sessionToken.token as android.media.session.MediaSession.Token)
        else {
            playerNotificationManager.setColorized(true)
            msMiniPlayerConfig?.let {
                playerNotificationManager.setColor(it.color!!)
            }
        }
        // Registered once per instance; from API 33 registerReceiver takes an explicit export
        // flag, here RECEIVER_EXPORTED.
        if (!isReceiverRegistered) {
            isReceiverRegistered = true
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(
                    myBroadCastReceiver, intentFilter, RECEIVER_EXPORTED
                )
            } else {
                registerReceiver(myBroadCastReceiver, intentFilter)
            }
        }

        // Attaching the player last makes the manager start posting its notification with all
        // options above already set; a null player leaves the notification off.
        playerNotificationManager.setPlayer(msPlayer?.get()?.msPlayer)
    }

    /**
     * Media button intents reach the session only once it exists. A null intent returns
     * START_NOT_STICKY; the startforeground action attaches an internal callback and the
     * stopforeground action stops the service; every other path returns START_STICKY unless
     * something throws.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d(TAG, "onStartCommand: action: ${intent?.action}, flags: $flags, startId: $startId")
        return try {
            if (::mediaSession.isInitialized) {
                MediaButtonReceiver.handleIntent(mediaSession, intent)
            }
            if (intent == null) return START_NOT_STICKY
            if (intent.action == packageName + ".action.startforeground") {
                // Each startforeground intent adds another instance of this callback. Most of its
                // methods are empty; the rest keep msConfig and msMiniPlayerConfig in step with
                // the player and refresh the notification.
                msPlayer?.get()?.addPlayerCallback(object : MediastreamPlayerCallback {
                    override fun playerViewReady(msplayerView: PlayerView?) {

                    }

                    override fun onPlay() {

                    }

                    override fun onPause() {

                    }

                    override fun onReady() {

                    }

                    override fun onEnd() {

                    }

                    override fun onPlayerClosed() {
                        // Reattaches the caller's callback after the player is closed.
                        if (msPlayerCallback != null) msPlayer?.get()
                            ?.addPlayerCallback(msPlayerCallback)
                    }

                    override fun onBuffering() {

                    }

                    override fun onError(error: String?) {

                    }

                    override fun onNext() {

                    }

                    override fun onPrevious() {

                    }

                    override fun onFullscreen() {
                    }

                    override fun offFullscreen() {
                    }

                    override fun onNewSourceAdded(config: MediastreamPlayerConfig) {
                        // Later notification text, color and icon lookups read this new config.
                        msConfig = config
                    }

                    override fun onLocalSourceAdded() {

                    }

                    override fun onAdEvents(type: AdEvent.AdEventType) {

                    }

                    override fun onAdErrorEvent(error: AdError) {

                    }

                    @OptIn(UnstableApi::class)
                    override fun onConfigChange(config: MediastreamMiniPlayerConfig?) {
                        Log.d(TAG, "onConfigChange imageUrl: ${msMiniPlayerConfig?.imageUrl}")
                        if (msConfig?.loadNextAutomatically == true) msMiniPlayerConfig = config

                        if (msConfig?.notificationHasPrevious == true)
                            playerNotificationManager.setUsePreviousAction(
                                config?.setStatePrev ?: false
                            )
                        if (msConfig?.notificationHasNext == true)
                            playerNotificationManager.setUseNextAction(
                                config?.setStateNext ?: false
                            )
                    }

                    override fun onCastAvailable(state: Boolean?) {

                    }

                    override fun onCastSessionStarting() {

                    }

                    override fun onCastSessionStarted() {

                    }

                    override fun onCastSessionStartFailed() {

                    }

                    override fun onCastSessionEnding() {

                    }

                    override fun onCastSessionEnded() {

                    }

                    override fun onCastSessionResuming() {

                    }

                    override fun onCastSessionResumed() {
                    }

                    override fun onCastSessionResumeFailed() {

                    }

                    override fun onCastSessionSuspended() {
                    }

                    override fun onPlaybackErrors(error: JSONObject?) {
                    }

                    override fun onEmbedErrors(error: JSONObject?) {
                    }

                    override fun onLiveAudioCurrentSongChanged(data: JSONObject?) {
                        Log.d(TAG, "onLiveAudioCurrentSongChanged called: $data")
                        // Live audio with song data fills the notification from it, otherwise the configured values are used
                        if (msConfig?.fillAutomaticallyAudioNotification == true && msConfig?.type == MediastreamPlayerConfig.VideoTypes.LIVE && msConfig?.playerType == MediastreamPlayerConfig.PlayerType.AUDIO && data!!.length() > 0) {
                            // Each field prefers the song data, then the config's notification
                            // value, then ""; optString returns "" for a missing key. Example:
                            // {"song":"A","artist":""} sets songName "A" and description to
                            // notificationDescription.
                            msMiniPlayerConfig?.songName = data.optString(
                                "song",
                            ).ifEmpty { null } ?: msConfig?.notificationSongName ?: ""
                            msMiniPlayerConfig?.description = data.optString(
                                "artist", ""
                            ).ifEmpty { null } ?: msConfig?.notificationDescription ?: ""
                            msMiniPlayerConfig?.imageUrl = data.optString(
                                "poster", ""
                            ).ifEmpty { null } ?: msConfig?.notificationImageUrl ?: ""
                        } else {
                            // Without qualifying data the configured notification values replace
                            // any earlier song data.
                            msMiniPlayerConfig?.songName = msConfig?.notificationSongName ?: ""
                            msMiniPlayerConfig?.description =
                                msConfig?.notificationDescription ?: ""
                            msMiniPlayerConfig?.imageUrl = msConfig?.notificationImageUrl ?: ""
                        }
                        // Runs for both branches; msConfig must be non-null here, and
                        // updateContent then pushes the whole mini config into the session and
                        // notification.
                        msMiniPlayerConfig?.color = msConfig!!.notificationColor
                        msMiniPlayerConfig?.imageIconUrl = msConfig!!.notificationIconUrl
                        updateContent()
                    }

                    override fun onDismissButton() {

                    }
                })
            } else if (intent.action == packageName + ".action.stopforeground") {
                stopForeground(true)
                stopSelf()
            }
            START_STICKY
        } catch (e: java.lang.Exception) {
            Log.e(TAG, "Error onStartCommand: ${e.message}")
            START_NOT_STICKY
        }
    }

    /**
     * Replaces the mini config as given and redraws the session metadata and notification from it
     * at once.
     */
    fun overrideCurrentMiniPlayerConfig(config: MediastreamMiniPlayerConfig) {
        msMiniPlayerConfig = config
        updateContent()
    }

    /**
     * Starts with the launcher icon as art, sets session metadata right away, reapplies color or
     * token and icon, then invalidates the notification. Needs setupPlayerNotificationManager to
     * have run, as mediaSession and playerNotificationManager are lateinit.
     */
    @OptIn(UnstableApi::class)
    private fun updateContent() {
        Log.d(TAG, "msMiniPlayerConfig?.imageUrl: ${msMiniPlayerConfig?.imageUrl}")
        var bitmap = BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher)
        Glide.with(this).asBitmap()
            .load(msMiniPlayerConfig?.imageUrl)
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .into(object : CustomTarget<Bitmap>() {
                override fun onResourceReady(
                    resource: Bitmap,
                    transition: Transition<in Bitmap>?
                ) {
                    // If Glide delivers before the code below runs, this assignment lets the later
                    // metadata keep the loaded image instead of the icon.
                    bitmap = resource
                    // The image usually arrives after the metadata below is set, so the metadata
                    // is set again with it.
                    mediaSession.setMetadata(
                        MediaMetadataCompat.Builder()
                            .putString(MediaMetadataCompat.METADATA_KEY_TITLE, msMiniPlayerConfig?.songName)
                            .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, msMiniPlayerConfig?.description ?: "")
                            .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, msMiniPlayerConfig?.albumName ?: "")
                            .putBitmap(MediaMetadataCompat.METADATA_KEY_ART, resource)
                            .build()
                    )
                }

                override fun onLoadCleared(placeholder: Drawable?) {
                    // Do nothing
                }
            })
        val songName = msMiniPlayerConfig?.songName
        val artistName = msMiniPlayerConfig?.description ?: ""
        val albumName = msMiniPlayerConfig?.albumName ?: ""

        mediaSession.setMetadata(
            MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, songName)
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artistName)
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, albumName)
                .putBitmap(MediaMetadataCompat.METADATA_KEY_ART, bitmap)
                .build()
        )
        // Same color-or-token choice as in setupPlayerNotificationManager, so a changed
        // notificationColor takes effect here.
        if (msConfig?.notificationColor == -1)
            playerNotificationManager.setMediaSessionToken(mediaSession.sessionToken.token as android.media.session.MediaSession.Token)
        else {
            playerNotificationManager.setColorized(true)
            msMiniPlayerConfig?.let {
                playerNotificationManager.setColor(it.color!!)
            }
        }

        msConfig?.let {
            playerNotificationManager.setSmallIcon(it.notificationIconUrl!!)
        }
        // Rebuilds the notification, which calls the description adapter again for title, text and
        // large icon.
        playerNotificationManager.invalidate()
    }

    /**
     * Tears down in order: receiver, player, notification manager link, session, then the
     * companion state. Clearing msContainer makes a new service instance fail its onCreate check
     * until initializeService runs again. The lateinit checks cover an onCreate that failed early.
     */
    override fun onDestroy() {
        super.onDestroy()
        Log.d(TAG, "onDestroy")
        unregisterReceiver()
        isReceiverRegistered = false
        msPlayer?.get()?.releasePlayer()
        if (::playerNotificationManager.isInitialized) playerNotificationManager.setPlayer(null)
        if (::mediaSession.isInitialized) mediaSession.release()
        msContext = null
        msConfig = null
        msContainer = null
        msMiniPlayerConfig = null
        msPlayerCallback = null
        msPlayer = null
        stopForeground(true)
        stopSelf()
    }

    /**
     * Private overload guarded by the flag, so calls from both onTaskRemoved and onDestroy
     * unregister only once.
     */
    private fun unregisterReceiver() {
        if (isReceiverRegistered) {
            unregisterReceiver(myBroadCastReceiver)
            isReceiverRegistered = false
        }
    }

    /**
     * Delegates to the player; does nothing when no player is held.
     */
    fun changeSpeed(playbackSpeed: Float) {
        msPlayer?.get()?.changeSpeed(playbackSpeed)
    }

    /**
     * When the app's task is removed the service is asked to stop and the receiver is dropped at
     * once; onDestroy's own unregister then does nothing.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)
        stopSelf()
        unregisterReceiver()
    }
}
