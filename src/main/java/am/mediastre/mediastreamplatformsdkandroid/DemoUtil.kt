/*
 * Lazily creates one DefaultHttpDataSource.Factory and returns that same instance on every later
 * call.
 */
package am.mediastre.mediastreamplatformsdkandroid

import android.content.Context
import androidx.annotation.OptIn
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultHttpDataSource

/**
 * Holds one HTTP data source factory for the whole process, used for DRM license requests.
 */
object DemoUtil {
    private var httpDataSourceFactory: DataSource.Factory? = null

    @OptIn(UnstableApi::class)
    @Synchronized
    fun getHttpDataSourceFactory(context: Context?): DataSource.Factory {
        // @Synchronized makes concurrent first callers share one instance instead of each creating
        // one; the factory keeps its default settings.
        return httpDataSourceFactory ?: DefaultHttpDataSource.Factory().also {
            httpDataSourceFactory = it
        }
    }
}
