/*
 * Answers whether the active network offers internet, as a plain function and a Context extension
 * that share one check.
 */
package am.mediastre.mediastreamplatformsdkandroid.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

/**
 * True when the active network has the internet capability. No active network means false.
 */
fun isInternetAvailable(context: Context): Boolean {
    // A missing or differently typed service gives false instead of throwing.
    val connectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
    val network = connectivityManager.activeNetwork ?: return false
    // Capabilities come back null for a network that is already lost, which also gives false.
    val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false
    return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
}

/**
 * Same check as [isInternetAvailable] for this context. The JVM name keeps it apart from the
 * function above, which has the same JVM signature.
 */
@JvmName("isInternetAvailableForContext")
fun Context.isInternetAvailable(): Boolean = isInternetAvailable(this)
