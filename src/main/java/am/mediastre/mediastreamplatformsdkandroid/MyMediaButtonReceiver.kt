/*
 * Handles media button broadcasts through the library receiver, but catches any
 * IllegalStateException it throws and logs it at debug level instead of letting it propagate.
 */
package am.mediastre.mediastreamplatformsdkandroid

import android.content.Context
import android.content.Intent
import android.util.Log

import androidx.media.session.MediaButtonReceiver

class MyMediaButtonReceiver : MediaButtonReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        try {
            super.onReceive(context, intent)
        } catch (exception: IllegalStateException) {
            Log.d(this.javaClass.name, exception.message.toString())
        }
    }
}
