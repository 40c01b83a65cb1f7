/*
 * Suspending entry point that only hides the player's progress bar.
 */
package am.mediastre.mediastreamplatformsdkandroid

suspend fun MediastreamPlayer.hideProgressBar(){
    setProgressBarVisibility(false)
}
