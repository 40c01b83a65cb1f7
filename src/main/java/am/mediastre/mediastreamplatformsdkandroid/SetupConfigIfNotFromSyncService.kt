/*
 * Calls setup(msConfig, false) unless isFromSyncService is set; msConfig must be non-null by then.
 */
package am.mediastre.mediastreamplatformsdkandroid

internal suspend fun MediastreamPlayer.setupConfigIfNotFromSyncService() {
    if (!isFromSyncService) {
        setup(msConfig!!, false)
    }
}
