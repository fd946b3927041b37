package capture

import android.graphics.Matrix
import android.graphics.Rect
import android.util.Size
import exifdata.ExifData

class CapturedPacket(
    val data: ByteArray, val exif: ExifData?, val format: Int, val size: Size, val cropRect: Rect,
    val rotationDegrees: Int, val transform: Matrix, val metadata: Any?
)

// The step that follows a finished capture; the caller hands it in.
class CaptureTask(private val step: Runnable) {
    fun run() = step.run()
}
