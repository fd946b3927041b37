/*
 * Carries audio track configuration to a listener. When an EventTask runs, it forwards the config
 * to the listener only if its kind is 2; any other kind does nothing.
 */
package audio

import android.os.Handler
import player.PlayerCore

data class TrackConfig(val sampleRate: Int, val channelCount: Int)

interface AudioListener {
    val player: PlayerCore
    fun onTrackConfig(config: TrackConfig)
}

class EventDispatcher(val handler: Handler?, val listener: AudioListener)
class AudioOutputRenderer(val eventDispatcher: EventDispatcher)

class EventTask(val dispatcher: EventDispatcher, val config: TrackConfig, val kind: Int) : Runnable {
    override fun run() {
        if (kind == 2) dispatcher.listener.onTrackConfig(config)
    }
}
