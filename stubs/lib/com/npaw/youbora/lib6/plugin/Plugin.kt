// Stand-in for Plugin of the Youbora analytics library (com.npaw.youbora.lib6), which no registry
// serves. Written from this library's callers: only the members they use. It only holds the
// options, context, activity and adapter it is given; nothing is sent anywhere. Callers set
// activity and adapter both as properties and with setActivity()/setAdapter(). The property
// setters get other JVM names so that the two forms do not clash.
package com.npaw.youbora.lib6.plugin

import android.app.Activity
import android.content.Context
import com.npaw.youbora.lib6.media3.Media3Adapter

class Plugin(val options: Options?, val context: Context?) {

    var activity: Activity? = null
        @JvmName("assignActivity") set

    var adapter: Media3Adapter? = null
        @JvmName("assignAdapter") set

    fun setActivity(activity: Activity?) {
        this.activity = activity
    }

    fun setAdapter(adapter: Media3Adapter?) {
        this.adapter = adapter
    }
}
