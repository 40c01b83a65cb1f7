/*
 * Every change goes to both stores: add and remove update the in-memory store and the matching
 * preference entry, while get, getCookies and getURIs answer from memory alone. The constructor
 * refills memory from the preferences, so the two agree from the start, and keyOf names each
 * entry.
 */
package am.mediastre.mediastreamplatformsdkandroid

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject
import java.net.CookieManager
import java.net.CookieStore
import java.net.HttpCookie
import java.net.URI

/**
 * A CookieStore that keeps its cookies across app restarts. Cookies live in the in-memory store
 * of a java.net.CookieManager, and each one is also written to the app's SharedPreferences, one
 * entry per cookie, and read back when the store is created. Cookies that expired meanwhile are
 * dropped on reading.
 */
class MediastreamPersistentCookieStore(context: Context) : CookieStore {
    private val memoryStore: CookieStore = CookieManager().cookieStore
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    init {
        val now = System.currentTimeMillis()
        val editor = prefs.edit()
        // Stale or unreadable entries are all collected on one editor, which is applied once after
        // the loop.
        for ((key, value) in prefs.all) {
            try {
                // A value that is not a String, or JSON missing a field, throws, and the catch
                // drops that entry.
                val json = JSONObject(value as String)
                val expiry = json.getLong("expiry")
                // An expiry of -1 marks a cookie with no max age; it is kept and reloaded after
                // every restart.
                if (expiry != -1L && expiry <= now) {
                    editor.remove(key)
                    continue
                }
                val cookie = HttpCookie(json.getString("name"), json.getString("value")).apply {
                    domain = json.optString("domain").ifEmpty { null }
                    path = json.optString("path").ifEmpty { null }
                    secure = json.getBoolean("secure")
                    version = json.getInt("version")
                    // Max age is the time left in whole seconds: an expiry 90,500 ms after now
                    // gives 90.
                    maxAge = if (expiry == -1L) -1 else (expiry - now) / 1000
                }
                // An empty stored URI, written for a null one, reads back as null.
                val uri = json.optString("uri").ifEmpty { null }?.let { URI(it) }
                memoryStore.add(uri, cookie)
            } catch (e: Exception) {
                editor.remove(key)
            }
        }
        editor.apply()
    }

    override fun add(uri: URI?, cookie: HttpCookie) {
        memoryStore.add(uri, cookie)
        // A max age of 0 deletes the cookie, as the in-memory store does.
        if (cookie.maxAge == 0L) {
            prefs.edit().remove(keyOf(uri, cookie)).apply()
            return
        }
        val json = JSONObject().apply {
            put("uri", uri?.toString() ?: "")
            put("name", cookie.name)
            put("value", cookie.value)
            put("domain", cookie.domain ?: "")
            put("path", cookie.path ?: "")
            put("secure", cookie.secure)
            put("version", cookie.version)
            // Expiry is stored as an absolute time: a max age of 3,600 s added at time t is stored
            // as t + 3,600,000 ms, and a negative max age is stored as -1.
            put("expiry", if (cookie.maxAge < 0) -1L else System.currentTimeMillis() + cookie.maxAge * 1000)
        }
        prefs.edit().putString(keyOf(uri, cookie), json.toString()).apply()
    }

    override fun get(uri: URI): List<HttpCookie> = memoryStore.get(uri)

    override fun getCookies(): List<HttpCookie> = memoryStore.cookies

    override fun getURIs(): List<URI> = memoryStore.getURIs()

    /**
     * The entry is removed even when memory holds no such cookie; the result is the in-memory
     * store's.
     */
    override fun remove(uri: URI?, cookie: HttpCookie): Boolean {
        prefs.edit().remove(keyOf(uri, cookie)).apply()
        return memoryStore.remove(uri, cookie)
    }

    override fun removeAll(): Boolean {
        prefs.edit().clear().apply()
        return memoryStore.removeAll()
    }

    /**
     * Cookies are the same cookie when name, domain and path match (HttpCookie.equals), so a new
     * value for a cookie overwrites its entry.
     */
    private fun keyOf(uri: URI?, cookie: HttpCookie): String {
        // Falls back to the URI's host when the cookie has no domain: cookie SID with path / and
        // no domain, sent for host AB.C, gets the key ab.c|/|sid.
        val domain = (cookie.domain ?: uri?.host ?: "").lowercase()
        return "$domain|${cookie.path ?: ""}|${cookie.name.lowercase()}"
    }

    companion object {
        private const val PREFS_NAME = "MediastreamPersistentCookies"
    }
}
