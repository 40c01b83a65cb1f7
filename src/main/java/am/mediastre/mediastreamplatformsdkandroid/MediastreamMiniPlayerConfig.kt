/*
 * A mutable holder whose fields are all null or false until set. MediaLibraryCallback fills the
 * song name, description and image URL from a picked browse item, and UpdateNotificationEvent
 * carries one.
 */
package am.mediastre.mediastreamplatformsdkandroid

import androidx.annotation.DrawableRes

/**
 * What the mini player and the playback notification show: title, artist, album and artwork, the
 * next/previous button states, the notification color and its small icon.
 */
class MediastreamMiniPlayerConfig {
    var imageUrl: String? = null
    var songName: String? = null
    var description: String? = null
    var albumName: String? = null
    var setStateNext: Boolean = false
    var setStatePrev: Boolean = false

    /**
     * Notification color. It stays null until set, and the notification colorizes with it.
     */
    var color: Int? = null

    /**
     * Small notification icon, a drawable resource id despite the name.
     */
    @DrawableRes
    var imageIconUrl: Int? = null
}
