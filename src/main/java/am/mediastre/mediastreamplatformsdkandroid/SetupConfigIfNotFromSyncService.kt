package am.mediastre.mediastreamplatformsdkandroid

internal suspend fun MediastreamPlayer_OLD.setupConfigIfNotFromSyncService() {
    // Sync-service starts skip setup; otherwise msConfig must be non-null.
    if (!isFromSyncService) {
        setup(msConfig!!, false)
    }
}
