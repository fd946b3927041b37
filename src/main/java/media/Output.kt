/*
 * Listener for output resizing, seeking, flushing, completion and playback events; each event
 * carries a type and a position in ms.
 */
package media

interface OutputListener {
    fun resize(width: Int, height: Int)
    fun seek(position: Long)
    fun flush()
    fun markComplete()
    fun onPlaybackEvent(event: PlaybackEvent)
}

data class PlaybackEvent(val type: Int, val positionMs: Long)
