/*
 * An OutputController holds the playback position and flags for a RenderOutput. update hands the
 * controller to its listener, which must be set first or update throws NullPointerException.
 */
package playback

import media.PlaybackEvent

// Where the controller's calls go: the caller's renderer.
interface RenderOutput {
    fun resize(width: Int, height: Int)
    fun seekTo(position: Long)
    fun flush(position: Long)
    fun onPlaybackEvent(event: PlaybackEvent)
}

fun interface ControllerListener {
    fun onUpdate(controller: OutputController)
}

class OutputController(val output: RenderOutput, var listener: ControllerListener?) {
    var startedFromZero = false
    var position = 0L
    var completed = false

    fun update() = listener!!.onUpdate(this)
}

data class Segment(val startMs: Long, val durationMs: Long)
