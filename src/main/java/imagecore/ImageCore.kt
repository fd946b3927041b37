/*
 * An image made of byte planes with pixel and row strides. close only sets isClosed and frees
 * nothing.
 */
package imagecore

import java.nio.ByteBuffer

interface CloseableResource {
    fun close()
}

class ImageFrame(private val planes: Array<Plane>) : CloseableResource {
    /**
     * The byte at (row, col) sits at row * rowStride + col * pixelStride in the buffer.
     */
    class Plane(private val buffer: ByteBuffer, val pixelStride: Int, val rowStride: Int) {
        fun getBuffer() = buffer
    }

    var isClosed = false
        private set

    fun getPlanes() = planes

    override fun close() {
        isClosed = true
    }
}

class CaptureFailedException(message: String, cause: Throwable?) : Exception(message, cause)
