/*
 * Builds a playback screen from its start intent: onCreate turns the id and live audio extras into
 * a MediastreamPlayerConfig and hands it, with two nested layouts, to a MediastreamPlayer. The two
 * start methods run on an activity that is already created. Each passes its own config and layouts
 * through the service's initializeService and only then calls startService. All callbacks come
 * from printingCallback, labeled by owner so output lines can be told apart.
 */
package am.mediastre.example

import am.mediastre.mediastreamplatformsdkandroid.MediastreamMiniPlayerConfig
import am.mediastre.mediastreamplatformsdkandroid.MediastreamPlayer
import am.mediastre.mediastreamplatformsdkandroid.MediastreamPlayerCallback
import am.mediastre.mediastreamplatformsdkandroid.MediastreamPlayerConfig
import am.mediastre.mediastreamplatformsdkandroid.MediastreamPlayerService
import am.mediastre.mediastreamplatformsdkandroid.MediastreamPlayerServiceWithSync
import android.content.Intent
import android.os.Bundle
import android.widget.FrameLayout
import androidx.fragment.app.FragmentActivity
import androidx.media3.ui.PlayerView
import java.lang.reflect.Proxy

/**
 * The library's example: an app's part only. It lays out a container, builds a config for a content
 * id, creates the player and registers a callback that prints each event; it can also hand a config
 * to the two background services and start them.
 */
class ExampleActivity : FragmentActivity() {
    /**
     * Set only in onCreate; reading it before then throws UninitializedPropertyAccessException.
     */
    lateinit var player: MediastreamPlayer

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val container = FrameLayout(this)
        val playerContainer = FrameLayout(this)
        container.addView(playerContainer)
        setContentView(container)

        val config = MediastreamPlayerConfig()
        config.id = intent.getStringExtra(EXTRA_ID)
        config.type = MediastreamPlayerConfig.VideoTypes.VOD
        // The type is VOD unless the liveAudio extra is true, which changes it to LIVE and the
        // player type to AUDIO. A missing id extra leaves config.id null.
        if (intent.getBooleanExtra(EXTRA_LIVE_AUDIO, false)) {
            config.type = MediastreamPlayerConfig.VideoTypes.LIVE
            config.playerType = MediastreamPlayerConfig.PlayerType.AUDIO
        }
        player = MediastreamPlayer(this, this, playerContainer, config, container)
        player.addPlayerCallback(printingCallback("player"))
    }

    /** Notification playback of [id] in MediastreamPlayerService. */
    fun startPlayerService(id: String) {
        val config = MediastreamPlayerConfig()
        config.id = id
        config.type = MediastreamPlayerConfig.VideoTypes.EPISODE
        config.loadNextAutomatically = true
        val container = FrameLayout(this)
        val playerContainer = FrameLayout(this)
        container.addView(playerContainer)
        MediastreamPlayerService.initializeService(this, this, config, container, playerContainer,
            MediastreamMiniPlayerConfig(), true, "example-account", printingCallback("player service"))
        // The intent carries only an action built from the package name, for example
        // am.mediastre.example.action.startforeground; the content went through initializeService.
        startService(Intent(this, MediastreamPlayerService::class.java).setAction("$packageName.action.startforeground"))
    }

    /** The media library service (Android Auto browse tree) with a live audio config. */
    fun startLibraryService(id: String) {
        val config = MediastreamPlayerConfig()
        config.id = id
        config.type = MediastreamPlayerConfig.VideoTypes.LIVE
        config.playerType = MediastreamPlayerConfig.PlayerType.AUDIO
        // Here the player view is a PlayerView, and it is not nested in the FrameLayout passed
        // before it.
        MediastreamPlayerServiceWithSync.initializeService(this, this, config, FrameLayout(this), PlayerView(this),
            MediastreamMiniPlayerConfig(), true, "example-account", printingCallback("library service"))
        startService(Intent(this, MediastreamPlayerServiceWithSync::class.java))
    }

    /**
     * printingCallback answers through a java.lang.reflect.Proxy. hashCode and equals go by
     * identity, so the callback can be found and removed again. Other methods print their
     * arguments, each cut to 200 characters, and print empty parentheses when args is null.
     */
    companion object {
        const val EXTRA_ID = "id"
        const val EXTRA_LIVE_AUDIO = "liveAudio"

        /** A callback that prints every event it gets, with its arguments. */
        fun printingCallback(who: String) = Proxy.newProxyInstance(
            MediastreamPlayerCallback::class.java.classLoader, arrayOf(MediastreamPlayerCallback::class.java)
        ) { proxy, method, args ->
            when (method.name) {
                "hashCode" -> System.identityHashCode(proxy)
                "equals" -> proxy === args?.get(0)
                "toString" -> "printingCallback($who)"
                else -> println("[example] $who: ${method.name}(${args?.joinToString { "$it".take(200) } ?: ""})")
            }
        } as MediastreamPlayerCallback
    }
}
