/*
 * Tracks picture requests and delivers results to each request's receiver. A RequestTracker pairs
 * a request with its capture future and two flags; aborted can be set freely, while captured
 * changes only through markCaptured. DeliveryTask is the Runnable that calls onImage or onBitmap
 * according to its kind.
 */
package imagecapture

import android.graphics.Bitmap
import app.dispatch.ObservableHolder
import capture.CapturedImage
import com.apparence.camerawesome.cameraX.CameraAwesomeX
import coroutines.ResumableContinuation
import java.util.concurrent.Executor
import java.util.concurrent.Future

interface PictureReceiver {
    fun onImage(image: CapturedImage)
    fun onBitmap(bitmap: Bitmap)
}

class PictureCallback(val continuation: ResumableContinuation<Boolean>, val camera: CameraAwesomeX, val holder: ObservableHolder)

class PictureRequest(val executor: Executor, val callback: PictureCallback?, val receiver: PictureReceiver)

class CaptureResult(val future: Future<*>)

class RequestTracker(val request: PictureRequest, val captureResult: CaptureResult) {
    var aborted = false
    var captured = false
        private set

    fun markCaptured() {
        captured = true
    }
}

class CaptureCallbacks(val tracker: RequestTracker)

class CaptureManager {
    val pendingRequests = ArrayList<RequestTracker>()
}

// kind 1 delivers a CapturedImage, 2 a Bitmap.
class DeliveryTask(val request: PictureRequest, val result: Any, val kind: Int) : Runnable {
    /**
     * Any kind other than 1 takes the Bitmap path, so a mismatched result fails with a
     * ClassCastException.
     */
    override fun run() =
        if (kind == 1) request.receiver.onImage(result as CapturedImage) else request.receiver.onBitmap(result as Bitmap)
}
