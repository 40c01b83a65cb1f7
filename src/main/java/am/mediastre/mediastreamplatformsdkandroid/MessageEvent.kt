/*
 * Bundles a media controller with its player configuration as one immutable event value.
 */
package am.mediastre.mediastreamplatformsdkandroid

import androidx.media3.session.MediaController

data class MessageEvent(val controller: MediaController, val config: MediastreamPlayerConfig)
