/*
 * Checks on the IO dispatcher whether a remote subtitle file looks like SubStation Alpha. It reads
 * only the first line and tests for the "[Script Info]" header; any open or read failure returns
 * false.
 */
package am.mediastre.mediastreamplatformsdkandroid

import android.net.Uri

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun isValidSSA(uri: Uri): Boolean {
    return withContext(Dispatchers.IO) {
        try {
            val inputStream = URL(uri.toString()).openStream()
            val reader = BufferedReader(InputStreamReader(inputStream))
            val firstLine = reader.use { it.readLine() }
            firstLine != null && firstLine.startsWith("[Script Info]")
        } catch (e: Exception) {
            false
        }
    }
}
