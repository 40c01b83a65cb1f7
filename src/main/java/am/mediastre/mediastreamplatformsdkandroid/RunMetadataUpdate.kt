package am.mediastre.mediastreamplatformsdkandroid

/**
 * Runs a metadata update and prints any thrown error.
 * Passes the retrieved result to handleMetadataUpdate().
 */
internal suspend fun MediastreamPlayer.runMetadataUpdate() {
    try {
        // Only the DEV environment selects the DEV base URL. Any other value, or a null msConfig,
        // selects PRODUCTION.
        val jsonURL = if (msConfig?.environment == MediastreamPlayerConfig.Environment.DEV) MediastreamPlayer.StaticUrl.DEV.toString() else MediastreamPlayer.StaticUrl.PRODUCTION.toString()
        val retrieveSongAPI = "$jsonURL/events/currentSong/${msConfig?.id}.json"
        val result = retrieveCurrentSongAPI(retrieveSongAPI)
        handleMetadataUpdate(result)
    } catch (error: Exception) {
        // Errors are printed and then dropped, so handleMetadataUpdate is skipped for this run.
        error.printStackTrace()
    }
}
