// The platform stand-in: a small HTTPS server that does the platform servers' work for the library
// from the catalogue in Catalogue.kt (embed media info, media, current song, DAI config, tracking,
// Android Auto app config and GraphQL). Written from the library's callers, not from the platform's
// own code. Every host the library names is mapped to 127.0.0.1 by the JVM's jdk.net.hosts.file
// (stubs/platform/hosts); this server listens on 127.0.0.1:443 with the self-signed certificate of
// the PKCS12 keystore named by javax.net.ssl.trustStore (password "changeit").
package stubs.platform

import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.FileInputStream
import java.net.BindException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

object PlatformServer {
    /** One request as received; cookie and referrer are the headers of those names. */
    class Request(val method: String, val host: String, val path: String, val query: String?,
                  val cookie: String?, val referrer: String?, val body: String) {
        fun param(name: String): String? = query?.split("&")?.map { it.split("=", limit = 2) }
            ?.firstOrNull { it[0] == name }?.let { URLDecoder.decode(it.getOrElse(1) { "" }, "UTF-8") }

        override fun toString() = "$method https://$host$path${query?.let { "?$it" } ?: ""}" +
            (cookie?.let { " Cookie=[$it]" } ?: "") + (referrer?.let { " referrer=[$it]" } ?: "") +
            (if (body.isNotEmpty()) " body=$body" else "")
    }

    /** The collector posts its reports to {Environment url}/api/track. */
    const val TRACKING_PREFIX = "/api/track"

    /** Every request received, in order. */
    val requests: MutableList<Request> = CopyOnWriteArrayList()

    /** The requests received under [TRACKING_PREFIX]: the collector's tracking events. */
    val trackedEvents: MutableList<Request> = CopyOnWriteArrayList()

    private val gson = GsonBuilder().disableHtmlEscaping().create()
    private val songCalls = ConcurrentHashMap<String, Int>()
    private val wavs = ConcurrentHashMap<String, ByteArray>()
    private var server: HttpsServer? = null

    /** Binds 127.0.0.1:443 once; later calls do nothing. */
    @Synchronized
    fun start() {
        if (server != null) return
        val password = "changeit".toCharArray()
        // The JDK's own providers, whatever providers a test sandbox puts first.
        val keyStore = KeyStore.getInstance("PKCS12", "SUN")
        FileInputStream(System.getProperty("javax.net.ssl.trustStore")).use { keyStore.load(it, password) }
        val keys = KeyManagerFactory.getInstance("SunX509", "SunJSSE").apply { init(keyStore, password) }
        val tls = SSLContext.getInstance("TLS", "SunJSSE").apply { init(keys.keyManagers, null, null) }
        // Listens where the hosts file points the library's hosts (127.0.0.1 in stubs/platform/hosts).
        val address = InetSocketAddress(InetAddress.getByName("streamhost.example"), 443)
        // The JVM of the previous test class may still be letting the port go: wait for it, briefly.
        val https = (1..50).firstNotNullOfOrNull {
            try { HttpsServer.create(address, 0) } catch (e: BindException) { Thread.sleep(200); null }
        } ?: HttpsServer.create(address, 0)
        https.httpsConfigurator = HttpsConfigurator(tls)
        https.executor = Executors.newCachedThreadPool { r -> Thread(r, "platform-stand-in").apply { isDaemon = true } }
        https.createContext("/") { exchange -> handle(exchange) }
        // The dispatcher thread takes its daemon flag from the thread that starts it, so start it from
        // a daemon thread: the server then never keeps the JVM alive.
        Thread { https.start() }.apply { isDaemon = true; start(); join() }
        server = https
    }

    private fun handle(ex: HttpExchange) {
        try {
            val h = ex.requestHeaders
            val req = Request(ex.requestMethod, h.getFirst("Host") ?: "127.0.0.1", ex.requestURI.path, ex.requestURI.rawQuery,
                h.getFirst("Cookie"), h.getFirst("referrer"), ex.requestBody.readBytes().toString(Charsets.UTF_8))
            requests += req
            println("[platform stand-in] $req")
            route(ex, req)
        } catch (e: Exception) {
            e.printStackTrace()
            runCatching { json(ex, 500, error("Internal error")) }
        } finally {
            ex.close()
        }
    }

    private fun route(ex: HttpExchange, req: Request) {
        val base = "https://${req.host}"
        val p = req.path
        fun match(re: String) = Regex(re).matchEntire(p)?.groupValues
        if (p.startsWith(TRACKING_PREFIX)) {
            trackedEvents += req
            return send(ex, 204, "text/plain", ByteArray(0))
        }
        match("/(video|live-stream|episode)/([^/]+)\\.json")?.let { (_, type, id) ->
            val m = Catalogue.media[id]?.takeIf { (it.type == "live-stream") == (type == "live-stream") }
                ?: return json(ex, 404, error("Content not found: $type $id"))
            val player = Catalogue.players[req.param("player")] ?: Catalogue.players.getValue("default")
            val uid = req.cookie?.split(";")?.map { it.trim().split("=", limit = 2) }
                ?.firstOrNull { it[0] == "MDSTRMUID" }?.getOrNull(1)
                ?: Catalogue.newId().also { ex.responseHeaders.add("Set-Cookie", "MDSTRMUID=$it; Path=/; Max-Age=31536000") }
            return json(ex, 200, gson.toJson(Catalogue.configMain(m, player, base, uid)))
        }
        match("/events/currentSong/([^/]+)\\.json")?.let { (_, id) ->
            val songs = Catalogue.media[id]?.songs.orEmpty()
            if (songs.isEmpty()) return json(ex, 404, error("No current song for $id"))
            // Each request moves on to the next song of the list.
            val song = songs[(songCalls.merge(id, 1, Int::plus)!! - 1) % songs.size]
            val slug = song.code.lowercase().replace(" ", "-")
            return json(ex, 200, gson.toJson(mapOf("song_code" to song.code, "artist_code" to song.artist, "image_src" to "img/song/$slug.png")))
        }
        match("/dai/([^/]+)\\.json")?.let { (_, id) ->
            val m = Catalogue.media[id]?.takeIf { it.daiAssetKey != null || it.daiSourceVideo != null } ?: return json(ex, 404, error("No DAI config for $id"))
            return json(ex, 200, gson.toJson(Catalogue.daiConfig(m)))
        }
        match("/media/(?:mp[34]/)?([^/]+?)(-ad)?\\.wav")?.let { (_, id, ad) ->
            // The media server keeps the viewer's uid as a cookie, which the player sends back to the platform.
            req.param("uid")?.let { ex.responseHeaders.add("Set-Cookie", "MDSTRMUID=$it; Path=/") }
            val m = Catalogue.media[id]?.takeIf { ad.isEmpty() || it.adSeconds > 0 } ?: return json(ex, 404, error("No media $id"))
            if (ad.isEmpty()) Thread.sleep(m.startDelayMs)
            val bytes = wavs.computeIfAbsent(id + ad) { if (ad.isEmpty()) Catalogue.wav(m.seconds, m.toneHz) else Catalogue.wav(m.adSeconds, 880) }
            return sendRange(ex, "audio/wav", bytes, ex.requestHeaders.getFirst("Range"))
        }
        match("/subtitles/([^/.]+)\\.([a-z]+)\\.(vtt|srt|ssa|xml)")?.let { (_, id, lang, ext) ->
            val m = Catalogue.media[id]?.takeIf { m -> m.subs.any { it.language == lang && it.ext == ext } }
                ?: return json(ex, 404, error("No subtitles $lang for $id"))
            val type = mapOf("vtt" to "text/vtt", "srt" to "application/x-subrip", "ssa" to "text/x-ssa", "xml" to "application/ttml+xml").getValue(ext)
            return send(ex, 200, "$type; charset=utf-8", Catalogue.subtitles(m, lang, ext).toByteArray())
        }
        match("/ads/([^/]+)\\.xml")?.let { (_, id) ->
            val m = Catalogue.media[id]?.takeIf { it.adSeconds > 0 } ?: return json(ex, 404, error("No ads for $id"))
            return send(ex, 200, "application/xml", Catalogue.vast(m, base).toByteArray())
        }
        match("/player/logo/([^/]+)\\.png")?.let { (_, id) ->
            if (Catalogue.players[id]?.logoPosition == null) return json(ex, 404, error("No logo for player $id"))
            return send(ex, 200, "image/png", Catalogue.png(p))
        }
        // Posters, thumbnails, song images and the library's own fallback images.
        if (ex.requestMethod == "GET" && Regex(".*\\.(png|jpg|jpeg)").matches(p)) return send(ex, 200, "image/png", Catalogue.png(p))
        if (p == "/ott") {
            val app = Catalogue.apps[req.param("appId")] ?: return json(ex, 404, error("Unknown app ${req.param("appId")}"))
            return json(ex, 200, gson.toJson(mapOf("data" to "$base/apps/${app.appId}")))
        }
        match("/apps/([^/]+)/release\\.json")?.let { (_, appId) ->
            val app = Catalogue.apps[appId] ?: return json(ex, 404, error("Unknown app $appId"))
            return json(ex, 200, gson.toJson(mapOf("config" to mapOf(
                "graph" to mapOf("url" to "$base/graphql", "headers" to mapOf("xClientId" to app.xClientId)),
                "androidAuto" to app.tabs.map { mapOf("id" to it.id, "title" to it.title, "image" to it.image) }))))
        }
        if (ex.requestMethod == "POST" && (p == "/graphql" || p == "/graphql/")) return graphql(ex, req, base)
        json(ex, 404, error("Not found: $p"))
    }

    /** Answers the GraphQL root fields the Android Auto service asks for. */
    private fun graphql(ex: HttpExchange, req: Request, base: String) {
        val clientId = ex.requestHeaders.getFirst("x-client-id")
        if (Catalogue.apps.values.none { it.xClientId == clientId }) return json(ex, 401, gqlError("Unknown x-client-id '$clientId'"))
        val body = JsonParser.parseString(req.body).asJsonObject
        val query = body.get("query")?.asString ?: return json(ex, 400, gqlError("No query"))
        val vars = body.get("variables")?.asJsonObject ?: JsonObject()
        val field = Regex("^\\s*query\\s+\\w+\\s*(\\([^)]*\\))?\\s*\\{\\s*(\\w+)").find(query)?.groupValues?.get(2)
        fun img(id: String) = "$base/img/$id.png"
        val data: Any = when (field) {
            "getLives" -> {
                val limit = Regex("limit:\\s*(\\d+)").find(query)?.groupValues?.get(1)?.toInt() ?: 20
                Catalogue.media.values.filter { it.type == "live-stream" }.take(limit)
                    .map { mapOf("_id" to it.id, "name" to it.title, "slug" to it.title.lowercase().replace(" ", "-"), "thumbnail" to img(it.id).takeIf { _ -> it.thumbnail }) }
            }
            "getShows" -> {
                val types = Regex("field:\\s*\"type\"\\s*is:\\s*\"=\"\\s*value:\\s*\"(\\w+)\"").findAll(query).map { it.groupValues[1] }.toSet()
                Catalogue.shows.filter { types.isEmpty() || it.type in types }
                    .map { mapOf("_id" to it.id, "title" to it.title, "details" to mapOf("images" to mapOf("square" to img(it.id)))) }
            }
            "getSeasons" -> Catalogue.seasons.filter { it.show == vars.get("id")?.asString }
                .map { mapOf("_id" to it.id, "title" to it.title, "pictures" to mapOf("square" to img(it.id)), "order" to it.order, "description" to it.description) }
            "getEpisodesPaginated" -> {
                val all = Catalogue.media.values.filter { it.season != null && it.season == vars.get("season")?.asString }
                val limit = vars.get("limit")?.asInt ?: 6
                val page = vars.get("page")?.asInt ?: 1
                mapOf("total" to all.size, "pages" to (all.size + limit - 1) / limit,
                    "data" to all.drop((page - 1) * limit).take(limit).map {
                        mapOf("_id" to it.id, "title" to it.title, "order" to it.order, "images" to listOf(img(it.id)), "first_emision" to null,
                            "content" to mapOf("_id" to it.id, "title" to it.title, "duration" to it.seconds, "keep_watching" to null))
                    })
            }
            else -> return json(ex, 400, gqlError("Cannot query field '$field' on type 'Query'"))
        }
        json(ex, 200, gson.toJson(mapOf("data" to mapOf(field to data))))
    }

    private fun error(message: String) = gson.toJson(mapOf("status" to "ERROR", "message" to message))
    private fun gqlError(message: String) = gson.toJson(mapOf("errors" to listOf(mapOf("message" to message))))

    private fun json(ex: HttpExchange, code: Int, body: String) = send(ex, code, "application/json; charset=utf-8", body.toByteArray())

    private fun send(ex: HttpExchange, code: Int, type: String, body: ByteArray) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) ex.responseBody.use { it.write(body) }
    }

    /** Sends [bytes], or the part a "Range: bytes=a-b" header asks for. */
    private fun sendRange(ex: HttpExchange, type: String, bytes: ByteArray, range: String?) {
        ex.responseHeaders.set("Accept-Ranges", "bytes")
        // Only one "bytes=a-" or "bytes=a-b" range is served, as 206 with Content-Range. For
        // bytes=10-19 on a 100-byte body, that is bytes 10 to 19 and "bytes 10-19/100". A suffix
        // range such as "bytes=-500", or a list of ranges, matches no pattern here and gets the
        // whole body with 200. HTTP allows this, but a server that supports those forms would
        // answer 206.
        val r = range?.let { Regex("bytes=(\\d+)-(\\d*)").matchEntire(it.trim()) } ?: return send(ex, 200, type, bytes)
        val start = r.groupValues[1].toLong()
        val end = minOf(r.groupValues[2].toLongOrNull() ?: Long.MAX_VALUE, bytes.size - 1L)
        if (start >= bytes.size) {
            ex.responseHeaders.set("Content-Range", "bytes */${bytes.size}")
            return send(ex, 416, type, ByteArray(0))
        }
        ex.responseHeaders.set("Content-Range", "bytes $start-$end/${bytes.size}")
        send(ex, 206, type, bytes.copyOfRange(start.toInt(), end.toInt() + 1))
    }
}
