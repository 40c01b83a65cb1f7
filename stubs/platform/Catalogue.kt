// The platform stand-in: the small catalogue that the stand-in server (PlatformServer) answers from,
// and the media it names, generated here (PCM WAV tones, subtitle text, solid-colour PNG images).
// Written from the library's callers, not from the platform's own code or data.
package stubs.platform

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream
import kotlin.math.PI
import kotlin.math.sin

/** A subtitle track; ext is vtt, srt, ssa or xml (TTML), or png for a file that is not a subtitle. withScheme false names the file without "https://". */
class Sub(val language: String, val name: String, val ext: String, val withScheme: Boolean = true)

class Song(val code: String, val artist: String)

/** type is the embed path segment: video, episode or live-stream. */
class Media(
    val id: String,
    val type: String,
    val title: String,
    val seconds: Int,
    val toneHz: Int,
    val showTitle: String? = null,
    val subs: List<Sub> = emptyList(),
    val prev: String? = null,
    val next: String? = null,
    val adSeconds: Int = 0,
    val daiAssetKey: String? = null,
    /** A DAI content source id and video id, for media with no asset key. */
    val daiSourceVideo: Pair<String, String>? = null,
    val songs: List<Song> = emptyList(),
    val season: String? = null,
    val order: Int = 0,
    /** How long the stream takes to start answering, as a live encoder may. */
    val startDelayMs: Long = 0,
    /** False for a live stream that the platform lists without a thumbnail. */
    val thumbnail: Boolean = true,
)

class Player(val id: String, val flags: Map<String, Any>, val logoPosition: String?, val youboraAccount: String?)
class Show(val id: String, val title: String, val type: String)
class Season(val id: String, val show: String, val title: String, val order: Int, val description: String)
class Tab(val id: String, val title: String, val image: String)
class App(val appId: String, val xClientId: String, val tabs: List<Tab>)

object Catalogue {
    // Media ids are 24 alphanumeric characters, the form the player picks out of episode source URLs.
    const val VOD = "vodtone00000000000000001"
    const val EPISODE_1 = "episodetone0000000000001"
    const val EPISODE_2 = "episodetone0000000000002"
    const val VOD_ADS = "vodads000000000000000001"
    const val VOD_SUBS = "vodsubs00000000000000001"
    const val LIVE_AUDIO = "liveradio000000000000001"
    const val LIVE_DVR = "livetv000000000000000001"
    const val LIVE_DAI = "livedai00000000000000001"
    const val VOD_DAI = "voddai000000000000000001"
    const val PLAYER = "toneplayer"
    /** A player whose media info asks for the ad-block check. */
    const val ADBLOCK_PLAYER = "adblockplayer"
    const val APP_ID = "am.mediastre.mediastreamplatformsdkandroid"

    val media: Map<String, Media> = listOf(
        Media(VOD, "video", "Tone Film", 6, 440, showTitle = "Tone Talks",
            subs = listOf(Sub("en", "English", "vtt"), Sub("es", "Español", "srt"), Sub("pt", "Português", "ssa", withScheme = false)),
            prev = EPISODE_1, next = EPISODE_2),
        // Listed out of order: the platform does not order episodes, the Android Auto service does.
        Media(EPISODE_2, "episode", "Tone Talks 2: E", 4, 659, showTitle = "Tone Talks",
            prev = EPISODE_1, season = "seasontone1", order = 2),
        Media(EPISODE_1, "episode", "Tone Talks 1: A", 4, 523, showTitle = "Tone Talks",
            subs = listOf(Sub("en", "English", "vtt")), next = EPISODE_2, season = "seasontone1", order = 1),
        Media(VOD_ADS, "video", "Tone With Ads", 5, 392, adSeconds = 2),
        Media(VOD_SUBS, "video", "Tone With Captions", 4, 370, subs = listOf(Sub("en", "English", "vtt"), Sub("es", "Español", "srt"),
            Sub("pt", "Português", "ssa", withScheme = false), Sub("fr", "Français", "xml"), Sub("de", "Deutsch", "png"))),
        Media(LIVE_AUDIO, "live-stream", "Tone Radio", 60, 330,
            songs = listOf(Song("Low Hum", "The Oscillators"), Song("Square Dance", "Wave Shapers"), Song("Sine Of The Times", "The Oscillators")), startDelayMs = 1000),
        // Played with dvr on: its source URL then carries dvr=true, dvrOffset, start and end.
        Media(LIVE_DVR, "live-stream", "Tone TV", 60, 294),
        Media(LIVE_DAI, "live-stream", "Tone TV With DAI", 30, 349, daiAssetKey = "tone-dai-asset-key", thumbnail = false),
        Media(VOD_DAI, "video", "Tone Film With DAI", 4, 415, daiSourceVideo = "tone-source" to "tone-video"),
    ).associateBy { it.id }

    /** "default" answers requests that name no player or an unknown one. */
    val players: Map<String, Player> = listOf(
        Player("default", mapOf("show_title" to true), null, null),
        Player(PLAYER, mapOf(
            "adblock_detector" to false, "pip" to true, "subtitles" to true, "speed_in_control_bar" to true,
            "pause_on_screen_click" to true, "mute_ads" to false, "ad_controls" to true, "show_title" to true,
            "base_color" to "#ff8800", "volume" to 80, "background" to mapOf("enabled" to true, "isSVG" to false),
        ), logoPosition = "top-right", youboraAccount = "tonestandin"),
        Player(ADBLOCK_PLAYER, mapOf("adblock_detector" to true), null, null),
    ).associateBy { it.id }

    val shows = listOf(Show("showtone", "Tone Talks", "podcast"), Show("showtv", "Tone TV Series", "tvshow"))
    val seasons = listOf(Season("seasontone2", "showtone", "Season 2", 2, "More tones"), Season("seasontone1", "showtone", "Season 1", 1, "The first tones"))
    val apps = listOf(App(APP_ID, "tone-client-id", listOf(Tab("tab_live", "Live", "live_icon"), Tab("tab_podcast", "Podcasts", "categories_icon"))))
        .associateBy { it.appId }

    /** The embed media info (ConfigMain) for [m] as seen by [player]; base is "https://host". */
    fun configMain(m: Media, player: Player, base: String, uid: String): Map<String, Any?> {
        val host = base.removePrefix("https://")
        val season = seasons.find { it.id == m.season }
        val playerJson = LinkedHashMap<String, Any?>(player.flags)
        playerJson["logo"] = mapOf("enabled" to (player.logoPosition != null), "isSVG" to false,
            "url" to player.logoPosition?.let { "$base/" }, "position" to player.logoPosition)
        playerJson["tracking"] = mapOf("youbora" to mapOf("enabled" to (player.youboraAccount != null), "account_code" to player.youboraAccount))
        return linkedMapOf(
            "_id" to m.id, "type" to m.type, "title" to m.title, "showTitle" to m.showTitle,
            "poster" to "//$host/img/${m.id}.png", "preview_thumbnail" to "//$host/img/${m.id}-preview.png",
            "account" to "toneaccount", "MDSTRMUID" to uid, "MDSTRMSID" to newId(), "MDSTRMPID" to newId(),
            "srcList" to listOf("hls", "mp4", "mp3").associateWith { "$base/media/${if (it == "hls") "" else "$it/"}${m.id}.wav" },
            "subtitles" to m.subs.map { s ->
                val file = "$host/subtitles/${m.id}.${s.language}.${s.ext}"
                mapOf("file" to if (s.withScheme) "https://$file" else file, "language" to s.language, "language_name" to s.name)
            },
            "prev" to m.prev, "next" to m.next,
            "ads" to (if (m.adSeconds > 0) mapOf("map" to "$base/ads/${m.id}.xml", "skipAtMessage" to "Skip in {time}") else null),
            "ad_insertion_google" to (m.daiAssetKey ?: m.daiSourceVideo)?.let { daiConfig(m) + ("enabled" to true) },
            "show_info" to season?.let { s -> mapOf("showId" to mapOf("title" to shows.first { it.id == s.show }.title),
                "seasonId" to mapOf("title" to s.title), "episodeId" to mapOf("title" to m.title)) },
            "player" to playerJson,
        )
    }

    /** A DAI config: a live asset key, or a content source id and video id. */
    fun daiConfig(m: Media) = mapOf("asset_key" to m.daiAssetKey, "video_id" to m.daiSourceVideo?.second, "source_id" to m.daiSourceVideo?.first)

    fun newId() = java.util.UUID.randomUUID().toString().replace("-", "").take(24)

    /** 16-bit mono PCM WAV holding a sine tone. */
    fun wav(seconds: Int, hz: Int, rate: Int = 22050): ByteArray {
        val samples = seconds * rate
        val out = ByteArrayOutputStream(44 + samples * 2)
        fun le(v: Int, n: Int) = repeat(n) { out.write((v shr (8 * it)) and 0xff) }
        out.write("RIFF".toByteArray()); le(36 + samples * 2, 4); out.write("WAVEfmt ".toByteArray())
        le(16, 4); le(1, 2); le(1, 2); le(rate, 4); le(rate * 2, 4); le(2, 2); le(16, 2)
        out.write("data".toByteArray()); le(samples * 2, 4)
        for (i in 0 until samples) le((sin(2 * PI * hz * i / rate) * 8000).toInt(), 2)
        return out.toByteArray()
    }

    /** One cue a second, in WebVTT, SubRip, TTML or SSA form. */
    fun subtitles(m: Media, language: String, ext: String): String {
        fun hms(s: Int) = "%02d:%02d:%02d".format(s / 3600, s / 60 % 60, s % 60)
        val cues = (0 until m.seconds).map { Triple(hms(it), hms(it + 1), "[$language] ${m.title} ${it + 1}") }
        return when (ext) {
            "vtt" -> "WEBVTT\n\n" + cues.joinToString("") { (a, b, text) -> "$a.000 --> $b.000\n$text\n\n" }
            "srt" -> cues.withIndex().joinToString("") { (i, c) -> "${i + 1}\n${c.first},000 --> ${c.second},000\n${c.third}\n\n" }
            "xml" -> "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<tt xmlns=\"http://www.w3.org/ns/ttml\"><body><div>\n" +
                cues.joinToString("") { (a, b, text) -> "<p begin=\"$a.000\" end=\"$b.000\">$text</p>\n" } + "</div></body></tt>\n"
            else -> "[Script Info]\nScriptType: v4.00+\n\n[V4+ Styles]\nFormat: Name, Fontname, Fontsize, PrimaryColour\n" +
                "Style: Default,Arial,20,&H00FFFFFF\n\n[Events]\nFormat: Layer, Start, End, Style, Text\n" +
                cues.joinToString("") { (a, b, text) -> "Dialogue: 0,${a.drop(1)}.00,${b.drop(1)}.00,Default,$text\n" }
        }
    }

    /** A 32x32 PNG of one colour taken from the name. */
    fun png(name: String): ByteArray {
        val rgb = name.hashCode()
        val raw = ByteArrayOutputStream()
        repeat(32) { raw.write(0); repeat(32) { raw.write(rgb shr 16); raw.write(rgb shr 8); raw.write(rgb) } }
        val idat = ByteArrayOutputStream().also { DeflaterOutputStream(it).use { z -> z.write(raw.toByteArray()) } }.toByteArray()
        val out = ByteArrayOutputStream()
        val data = DataOutputStream(out)
        fun chunk(type: String, body: ByteArray) {
            data.writeInt(body.size); data.write(type.toByteArray()); data.write(body)
            data.writeInt(CRC32().apply { update(type.toByteArray()); update(body) }.value.toInt())
        }
        data.write(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10))
        chunk("IHDR", ByteArrayOutputStream().also { DataOutputStream(it).apply { writeInt(32); writeInt(32); write(byteArrayOf(8, 2, 0, 0, 0)) } }.toByteArray())
        chunk("IDAT", idat)
        chunk("IEND", ByteArray(0))
        return out.toByteArray()
    }

    /** A VAST 3.0 document with one linear ad: a tone of the media's adSeconds. */
    fun vast(m: Media, base: String) = """<?xml version="1.0" encoding="UTF-8"?>
<VAST version="3.0"><Ad id="${m.id}-ad"><InLine><AdSystem>platform stand-in</AdSystem><AdTitle>Tone ad</AdTitle>
<Impression><![CDATA[$base/api/track/ad/impression?id=${m.id}]]></Impression>
<Creatives><Creative><Linear><Duration>00:00:%02d</Duration><MediaFiles>
<MediaFile delivery="progressive" type="audio/wav" width="1" height="1"><![CDATA[$base/media/${m.id}-ad.wav]]></MediaFile>
</MediaFiles></Linear></Creative></Creatives></InLine></Ad></VAST>
""".format(m.adSeconds)
}
