/*
 * Maps format codes to handlers: 0 is JPEG, 1 is PNG and 3 is lossy WebP. A lookup of 2 or any
 * other code finds nothing.
 */
package formats

import android.graphics.Bitmap.CompressFormat
import handlers.FormatHandler

object FormatRegistry {
    val handlers = mapOf(
        0 to FormatHandler(CompressFormat.JPEG),
        1 to FormatHandler(CompressFormat.PNG),
        3 to FormatHandler(CompressFormat.WEBP_LOSSY),
    )
}
