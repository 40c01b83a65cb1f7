/*
 * Hides the progress bar, then prepares the player from msConfig, or reruns setup unless
 * isFromSyncService is set.
 */
package am.mediastre.mediastreamplatformsdkandroid

suspend fun MediastreamPlayer.completeSetupConfig(isFromSetup: Boolean){
    setProgressBarVisibility(false)
    if(isFromSetup){
        checkAndPreparePlayer(msConfig!!)
    }
    else{
        if(!isFromSyncService){
            setup(msConfig!!,false)
        }
    }
}
