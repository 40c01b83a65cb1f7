/*
 * Wraps a DefaultMediaSourceFactory and forwards every call to it, so the player gets the same
 * sources, DRM and error policy the default factory would give.
 */
package am.mediastre.mediastreamplatformsdkandroid

import android.content.Context
import androidx.annotation.OptIn
import androidx.media3.common.MediaItem
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy

/**
 * Content source factory for server-side ad insertion. It hands every call on to a
 * DefaultMediaSourceFactory built from the same context.
 */
@OptIn(UnstableApi::class)
class CustomMediaSourceFactory(context: Context) : MediaSource.Factory {
    private val defaultMediaSourceFactory = DefaultMediaSourceFactory(context)

    /**
     * Returns this wrapper, not the inner factory, so chained setters keep going through it.
     */
    override fun setDrmSessionManagerProvider(drmSessionManagerProvider: DrmSessionManagerProvider): MediaSource.Factory {
        defaultMediaSourceFactory.setDrmSessionManagerProvider(drmSessionManagerProvider)
        return this
    }

    override fun setLoadErrorHandlingPolicy(loadErrorHandlingPolicy: LoadErrorHandlingPolicy): MediaSource.Factory {
        defaultMediaSourceFactory.setLoadErrorHandlingPolicy(loadErrorHandlingPolicy)
        return this
    }

    /**
     * Supported content types are exactly those of the default factory.
     */
    override fun getSupportedTypes(): IntArray = defaultMediaSourceFactory.supportedTypes

    /**
     * The source is built by the inner factory, using the provider and policy set above.
     */
    override fun createMediaSource(mediaItem: MediaItem): MediaSource =
        defaultMediaSourceFactory.createMediaSource(mediaItem)
}
