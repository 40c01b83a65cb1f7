/*
 * Detects the device kind from build and package manager facts: Fire OS by its maker or the Fire
 * TV feature, TV by the UI mode or the leanback feature.
 */
package am.mediastre.mediastreamplatformsdkandroid.utils

import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build

/**
 * Amazon Fire OS devices: made by Amazon, or declaring the Fire TV feature.
 */
fun isFireOS(context: Context): Boolean =
    Build.MANUFACTURER.equals("Amazon", ignoreCase = true) ||
        context.packageManager.hasSystemFeature("amazon.hardware.fire_tv")

/**
 * TV devices: the UI mode is television, or the device declares leanback.
 */
fun isDeviceTV(context: Context): Boolean {
    // as? gives null when the service is missing or of another type; a null mode then compares
    // unequal, so the leanback check decides.
    val uiModeManager = context.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
    return uiModeManager?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION ||
        context.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
}
