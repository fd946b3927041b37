/*
 * Defines a capture failure exception and an image wrapper whose close recycles its bitmap.
 */
package capture

import android.graphics.Bitmap

class CaptureFailure(message: String, cause: Throwable? = null) : Exception(message, cause)

class CapturedImage(val bitmap: Bitmap) : AutoCloseable {
    override fun close() = bitmap.recycle()
}
