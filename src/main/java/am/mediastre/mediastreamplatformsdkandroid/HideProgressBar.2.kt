package am.mediastre.mediastreamplatformsdkandroid

/**
 * Suspending shorthand for hiding the progress bar.
 */
internal suspend fun MediastreamPlayer_OLD.hideProgressBar() {
    setProgressBarVisibility(false)
}
