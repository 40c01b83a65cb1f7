// Stand-in for Media3Adapter of the Youbora analytics library (com.npaw.youbora.lib6), which no
// registry serves. Written from this library's callers: only the members they use. It only holds
// the player and bandwidth meter it is given; nothing is read from them or sent anywhere.
package com.npaw.youbora.lib6.media3

import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.upstream.BandwidthMeter

class Media3Adapter(val player: ExoPlayer) {

    var bandwidthMeter: BandwidthMeter? = null
        @JvmName("assignBandwidthMeter") set

    fun setBandwidthMeter(bandwidthMeter: BandwidthMeter) {
        this.bandwidthMeter = bandwidthMeter
    }
}
