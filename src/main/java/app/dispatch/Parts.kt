/*
 * Declares plain holder types that each carry a FrameListener, a LiveData or an untyped object. It
 * also declares two single-method interfaces: one reports a failure and one runs a task.
 */
package app.dispatch

import androidx.lifecycle.LiveData
import camera.ObservedValue
import media.ProcessingException

interface FrameListener {
    fun onError(e: ProcessingException)
    fun onEnded()
    fun onOutputSizeChanged(width: Int, height: Int)
}

class FrameSource(val listener: FrameListener)
class FrameConsumer(val listener: FrameListener)
class FrameProcessor(val listener: FrameListener)
class FrameInfo
class ListenerHolder(val listener: FrameListener)
class ListenerBridge(val holder: Any)
class ObservableHolder(val liveData: LiveData<ObservedValue>)

fun interface TaskRunner { fun onFailure(e: Exception) }
fun interface ThrowingTask { fun run() }
