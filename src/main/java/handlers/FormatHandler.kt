/*
 * Decodes image bytes, scales and rotates them, and writes them to a stream in one fixed
 * compression format.
 */
package handlers

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import java.io.OutputStream

class FormatHandler(private val format: Bitmap.CompressFormat) {
    // Fits the decoded image into maxWidth x maxHeight (never enlarging), then rotates it.
    fun compress(
        context: Context, data: ByteArray, out: OutputStream, maxWidth: Int, maxHeight: Int,
        quality: Int, rotation: Int, autoRotate: Boolean, inSampleSize: Int,
    ) {
        // An inSampleSize above 1 makes the decoder shrink the image first, so the max bounds
        // apply to the subsampled size.
        val options = BitmapFactory.Options().also { it.inSampleSize = inSampleSize }
        val src = BitmapFactory.decodeByteArray(data, 0, data.size, options)
            ?: throw IllegalArgumentException("Cannot decode the image")
        // For example, fitting a 4000x3000 source into 1920x1080 gives min(1, 0.48, 0.36) = 0.36,
        // which makes 1440x1080.
        val scale = minOf(1f, maxWidth.toFloat() / src.width, maxHeight.toFloat() / src.height)
        val matrix = Matrix().apply { setScale(scale, scale); postRotate(rotation.toFloat()) }
        val result = Bitmap.createBitmap(src, 0, 0, src.width, src.height, matrix, true)
        // If compress returns false, this throws IllegalStateException naming the format.
        check(result.compress(format, quality, out)) { "Cannot encode the image as $format" }
    }
}
