/*
 * Lists the children of a media library node for browsing. The parentId is compared with rootId
 * first, then searched for each menu type marker, and the first match chooses a handler on the
 * service. An unknown id, a thrown exception or a handler that returns null all end as an
 * ERROR_BAD_VALUE result; otherwise the items are wrapped together with the caller's params.
 */
package am.mediastre.mediastreamplatformsdkandroid

import android.util.Log
import androidx.media3.common.MediaItem
import androidx.media3.session.LibraryResult
import androidx.media3.session.MediaLibraryService
import androidx.media3.session.SessionError
import com.google.common.collect.ImmutableList

internal suspend fun MediastreamPlayerServiceWithSync.getChildren(
    parentId: String,
    params: MediaLibraryService.LibraryParams?,
): LibraryResult<ImmutableList<MediaItem>> {
    val items = try {
        when {
            parentId == rootId -> handleRootItems()
            // The checks use contains and run in order, so an id holding more than one marker goes
            // to the first branch that matches.
            parentId.contains(MediastreamPlayerServiceWithSync.MenuTypes.LIVE_SELECT.value) -> handleLiveItems(parentId)
            parentId.contains(MediastreamPlayerServiceWithSync.MenuTypes.PODCAST_SELECT.value) -> handlePodcastItems(parentId)
            parentId.contains(MediastreamPlayerServiceWithSync.MenuTypes.SEASON_SELECT.value) -> handlePodcastShowDetails(parentId)
            parentId.contains(MediastreamPlayerServiceWithSync.MenuTypes.EPISODE_SELECT.value) -> handleEpisodeItems(parentId)
            else -> {
                Log.w(LOG_TAG, "Unknown parentId: $parentId")
                null
            }
        }
    } catch (e: Exception) {
        // The exception is dropped without logging, so the caller sees only ERROR_BAD_VALUE.
        null
    }

    return items?.let {
        LibraryResult.ofItemList(
            it,
            params
        )
    } ?: LibraryResult.ofError(SessionError.ERROR_BAD_VALUE)
}
