/*
 * Connection, browsing and playback requests from media controllers meet here. onConnect grants
 * the two custom buttons, and onGetLibraryRoot and onGetChildren serve the tree and remember the
 * playable items they hand out. onAddMediaItems and onSetMediaItems turn a picked item into a
 * player reload through playItem and service.updatePlayerData. Only items that already carry a URI
 * reach the session's own playlist; every other request ends in a failed future once the reload
 * has started. playableItems is the state that browsing and playing share.
 */
package am.mediastre.mediastreamplatformsdkandroid

import am.mediastre.mediastreamplatformsdkandroid.auto.AudioItem
import android.content.Intent
import android.os.Bundle
import androidx.annotation.OptIn
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.util.UnstableApi
import androidx.media3.session.LibraryResult
import androidx.media3.session.MediaLibraryService
import androidx.media3.session.MediaSession
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionResult
import com.google.common.collect.ImmutableList
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.SettableFuture
import com.google.gson.Gson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Session callback of MediastreamPlayerServiceWithSync: serves the browse tree (root, then the
 * service's getChildren), makes the notification's next/previous buttons available and runs them,
 * and plays an item picked from the tree by reloading the service's player with the item's
 * content id and type.
 */
@OptIn(UnstableApi::class)
class MediaLibraryCallback(private val service: MediastreamPlayerServiceWithSync) :
    MediaLibraryService.MediaLibrarySession.Callback {

    /**
     * Runs getChildren on the main thread; with SupervisorJob, one failed launch does not cancel
     * the others.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    /**
     * Playable items handed out by onGetChildren, by media id. A browser that asks to play one
     * may send back only the id, without the extras.
     */
    private val playableItems = mutableMapOf<String, MediaItem>()

    override fun onConnect(
        session: MediaSession,
        controller: MediaSession.ControllerInfo
    ): MediaSession.ConnectionResult {
        // A controller may send only the custom commands listed here, so without the two buttons
        // onCustomCommand would never see them.
        val sessionCommands = MediaSession.ConnectionResult.DEFAULT_SESSION_AND_LIBRARY_COMMANDS.buildUpon()
            .add(SessionCommand(MediastreamPlayerServiceWithSync.PREVIOUS_BUTTON, Bundle.EMPTY))
            .add(SessionCommand(MediastreamPlayerServiceWithSync.NEXT_BUTTON, Bundle.EMPTY))
            .build()
        return MediaSession.ConnectionResult.AcceptedResultBuilder(session)
            .setAvailableSessionCommands(sessionCommands)
            .build()
    }

    /**
     * Next and previous go through the service's own notification handling.
     */
    override fun onCustomCommand(
        session: MediaSession,
        controller: MediaSession.ControllerInfo,
        customCommand: SessionCommand,
        args: Bundle
    ): ListenableFuture<SessionResult> {
        // Maps each button to the action the notification receiver handles; any other action goes
        // to the default handling.
        val action = when (customCommand.customAction) {
            MediastreamPlayerServiceWithSync.NEXT_BUTTON -> "androidx.media3.ui.notification.next"
            MediastreamPlayerServiceWithSync.PREVIOUS_BUTTON -> "androidx.media3.ui.notification.prev"
            else -> return super.onCustomCommand(session, controller, customCommand, args)
        }
        // A new receiver is called directly with the service as context, so no broadcast is sent,
        // and success is reported at once.
        MediastreamPlayerServiceWithSync.Companion.NotificationReceiver().onReceive(service, Intent(action))
        return Futures.immediateFuture(SessionResult(SessionResult.RESULT_SUCCESS))
    }

    override fun onGetLibraryRoot(
        session: MediaLibraryService.MediaLibrarySession,
        browser: MediaSession.ControllerInfo,
        params: MediaLibraryService.LibraryParams?
    ): ListenableFuture<LibraryResult<MediaItem>> {
        // The root is browsable but not playable, and its id is service.rootId, which browsers
        // then pass to onGetChildren as parentId.
        val rootItem = MediaItem.Builder()
            .setMediaId(service.rootId)
            .setMediaMetadata(
                MediaMetadata.Builder()
                    .setIsBrowsable(true)
                    .setIsPlayable(false)
                    .setMediaType(MediaMetadata.MEDIA_TYPE_FOLDER_MIXED)
                    .build()
            )
            .build()
        return Futures.immediateFuture(LibraryResult.ofItem(rootItem, params))
    }

    override fun onGetChildren(
        session: MediaLibraryService.MediaLibrarySession,
        browser: MediaSession.ControllerInfo,
        parentId: String,
        page: Int,
        pageSize: Int,
        params: MediaLibraryService.LibraryParams?
    ): ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> {
        // The future is returned at once and completed when the coroutine has the children.
        val future = SettableFuture.create<LibraryResult<ImmutableList<MediaItem>>>()
        scope.launch {
            val result = service.getChildren(parentId, params)
            // An error result has a null value and caches nothing. A playable item whose id was
            // seen before replaces the older entry.
            result.value?.forEach {
                if (it.mediaMetadata.isPlayable == true) playableItems[it.mediaId] = it
            }
            future.set(result)
        }
        return future
    }

    /**
     * An item picked from the browse tree has no URI: the player's own reload fetches the content
     * and sets the player's media, so the session is given nothing to add: the returned future
     * fails, which media3 reports to the controller and otherwise ignores.
     */
    override fun onAddMediaItems(
        mediaSession: MediaSession,
        controller: MediaSession.ControllerInfo,
        mediaItems: MutableList<MediaItem>
    ): ListenableFuture<MutableList<MediaItem>> {
        // Items with a URI are the player's own (set through a controller handed to it): played as they are.
        if (mediaItems.all { it.localConfiguration != null }) return Futures.immediateFuture(mediaItems)
        // An empty list passes the check above and is returned as it is; otherwise only the first
        // item is played.
        mediaItems.firstOrNull()?.let { playItem(it) }
        return Futures.immediateFailedFuture(IllegalStateException(HANDED_TO_PLAYER))
    }

    override fun onSetMediaItems(
        mediaSession: MediaSession,
        controller: MediaSession.ControllerInfo,
        mediaItems: MutableList<MediaItem>,
        startIndex: Int,
        startPositionMs: Long
    ): ListenableFuture<MediaSession.MediaItemsWithStartPosition> {
        // When not every item has a URI, the item at startIndex is played. An index out of range,
        // such as C.INDEX_UNSET (-1), falls back to the first item.
        if (mediaItems.all { it.localConfiguration != null })
            return super.onSetMediaItems(mediaSession, controller, mediaItems, startIndex, startPositionMs)
        (mediaItems.getOrNull(startIndex) ?: mediaItems.firstOrNull())?.let { playItem(it) }
        return Futures.immediateFailedFuture(IllegalStateException(HANDED_TO_PLAYER))
    }

    /**
     * Reads the AudioItem JSON the service put in the item's extras and reloads the player with
     * its content id and type. Items without it are ignored.
     */
    private fun playItem(item: MediaItem) {
        // The JSON is read under the key service.mediaItem, first from the item's own extras, then
        // from the copy onGetChildren cached under the same media id. With neither, nothing is
        // played.
        val audioItemJson = item.mediaMetadata.extras?.getString(service.mediaItem)
            ?: playableItems[item.mediaId]?.mediaMetadata?.extras?.getString(service.mediaItem)
            ?: return
        val audioItem = Gson().fromJson(audioItemJson, AudioItem::class.java)
        // Id and type come from the item, but the environment and player type always come from
        // androidAutoPlaybackEnvironment and androidAutoPlayerType.
        val playerConfig = MediastreamPlayerConfig().apply {
            id = audioItem.mediaId
            type = MediastreamPlayerConfig.VideoTypes.fromKey(audioItem.mediaType)
            environment = androidAutoPlaybackEnvironment
            playerType = androidAutoPlayerType
        }
        // The item's title, subtitle and artwork become the mini player's song name, description
        // and image URL.
        val miniPlayerConfig = MediastreamMiniPlayerConfig().apply {
            songName = audioItem.title
            description = audioItem.subTitle
            imageUrl = audioItem.imageUrl
        }
        service.updatePlayerData(playerConfig, miniPlayerConfig)
    }

    companion object {
        private const val HANDED_TO_PLAYER = "The item is played by the player's own reload"
    }
}
