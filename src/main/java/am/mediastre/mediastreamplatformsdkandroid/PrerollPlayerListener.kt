package am.mediastre.mediastreamplatformsdkandroid

import androidx.media3.common.PlaybackException
import androidx.media3.common.Player

import com.google.ads.interactivemedia.v3.api.AdError

class PrerollPlayerListener(private val player: MediastreamPlayer) : Player.Listener {

    override fun onPlaybackStateChanged(playbackState: Int) {
        // Refreshed on every state change. It becomes false once the preroll player is null.
        player.isAdPlaying = player.prerollPlayerForSsai?.isPlayingAd ?: false

        when (playbackState) {
            Player.STATE_ENDED -> {
                // Playback has ended, release the preroll player and start your main content
                player.releasePrerollPlayerForSsai()
                // Release comes first, so the preroll player is gone before the main stream
                // starts.
                player.playSsaiStream()
            }
            else -> Unit
        }
    }

    override fun onPlayerError(error: PlaybackException) {
        val adError = AdError(AdError.AdErrorType.PLAY, AdError.AdErrorCode.INTERNAL_ERROR, "Playback error: ${error.message}")
        player.msCallbacks.forEach { it?.onAdErrorEvent(adError) }
        // Fallback to showing the main stream if there's an error with the preroll ad
        player.releasePrerollPlayerForSsai()
        // An error takes the same path as STATE_ENDED, so the main stream still plays.
        player.playSsaiStream()
    }
}
