package am.mediastre.example

import am.mediastre.mediastreamplatformsdkandroid.MediastreamPlayer
import am.mediastre.mediastreamplatformsdkandroid.MediastreamPlayerCallback
import am.mediastre.mediastreamplatformsdkandroid.MediastreamPlayerConfig
import android.os.Bundle
import android.widget.FrameLayout
import androidx.fragment.app.FragmentActivity
import java.lang.reflect.Proxy

/**
 * The library's example: an app's part only. It lays out a container, builds a config for a content
 * id, creates the player and registers a callback that prints each event.
 */
class ExampleActivity : FragmentActivity() {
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
        player = MediastreamPlayer(this, this, playerContainer, config, container)
        player.addPlayerCallback(printingCallback("player"))
    }

    companion object {
        const val EXTRA_ID = "id"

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
