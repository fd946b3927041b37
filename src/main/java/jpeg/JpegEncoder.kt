/*
 * Turns a YUV_420_888 frame into JPEG bytes. Each pixel in the crop is converted to ARGB and the
 * bitmap is compressed. The bytes then pass through a temp file so ExifInterface can write the
 * orientation tag. Any exception, including a failed compress, comes out as EncodeException.
 */
package jpeg

import android.graphics.Bitmap
import android.graphics.Rect
import android.media.ExifInterface
import checks.Checks
import encoding.EncodeException
import imagecore.ImageFrame
import java.io.ByteArrayOutputStream
import java.io.File

object JpegEncoder {
    /**
     * Reads one byte as unsigned 0..255. The absolute get leaves the buffer position unchanged.
     */
    private fun ImageFrame.Plane.at(row: Int, col: Int) = getBuffer().get(row * rowStride + col * pixelStride).toInt() and 0xff

    // YUV_420_888 inside the crop -> ARGB (BT.601 full range) -> JPEG, rotation kept as EXIF orientation.
    fun encode(image: ImageFrame, cropRect: Rect, quality: Int, rotationDegrees: Int): ByteArray = try {
        val (yp, up, vp) = image.getPlanes()
        val w = cropRect.width()
        // Pixel i maps to crop row i / w and column i % w, and the chroma planes are read at half
        // the row and column. For example, w 640 and i 1285 give top+2 and left+5.
        val pixels = IntArray(w * cropRect.height()) { i ->
            val r = cropRect.top + i / w
            val c = cropRect.left + i % w
            val y = yp.at(r, c)
            val u = up.at(r / 2, c / 2) - 128
            val v = vp.at(r / 2, c / 2) - 128
            // Truncates toward zero and then clamps, e.g. -3.7 becomes 0 and 260.2 becomes 255.
            fun ch(x: Double) = x.toInt().coerceIn(0, 255)
            (0xff shl 24) or (ch(y + 1.402 * v) shl 16) or (ch(y - 0.344136 * u - 0.714136 * v) shl 8) or ch(y + 1.772 * u)
        }
        val out = ByteArrayOutputStream()
        Checks.checkState("Bitmap compression failed",
            Bitmap.createBitmap(pixels, w, cropRect.height(), Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, quality, out))
        val file = File.createTempFile("yuv", ".jpg")
        try {
            file.writeBytes(out.toByteArray())
            // floorMod keeps negative angles in range, so -90 gives 270.
            val orientation = when (Math.floorMod(rotationDegrees, 360)) {
                90 -> ExifInterface.ORIENTATION_ROTATE_90
                180 -> ExifInterface.ORIENTATION_ROTATE_180
                270 -> ExifInterface.ORIENTATION_ROTATE_270
                else -> ExifInterface.ORIENTATION_NORMAL
            }
            ExifInterface(file.path).run {
                setAttribute(ExifInterface.TAG_ORIENTATION, orientation.toString())
                saveAttributes()
            }
            file.readBytes()
        } finally {
            file.delete()
        }
    } catch (e: Exception) {
        throw EncodeException("Failed to encode the image: ${e.message}", e)
    }
}
