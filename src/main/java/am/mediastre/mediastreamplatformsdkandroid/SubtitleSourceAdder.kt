/*
 * Builds a WebVTT subtitle source from a language and URL and appends it to the caller's list;
 * being a (String, String) -> Unit, it can be passed directly as a callback.
 */
package am.mediastre.mediastreamplatformsdkandroid

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.SingleSampleMediaSource

class SubtitleSourceAdder(
    private val player: MediastreamPlayer,
    private val mediaSources: MutableList<MediaSource>
) : (String, String) -> Unit {

    override fun invoke(lang: String, url: String) {
        val subtitleUri = Uri.parse(url)
        val subtitle = MediaItem.SubtitleConfiguration.Builder(subtitleUri)
            .setMimeType("text/vtt")
            .setSelectionFlags(-1)
            .setLanguage(lang)
            .build()

        // The player's HTTP data source factory must be set before invoke, or the !! throws.
        val subtitleSource = SingleSampleMediaSource.Factory(player.msDefaultHttpDataSourceFactory!!)
            .createMediaSource(subtitle, C.TIME_UNSET)

        mediaSources.add(subtitleSource)
    }
}
