package exifdata

import android.graphics.RectF
import exif.ExifReader

class ExifData(val reader: ExifReader)

object Transforms {
    // Normalized coordinates of a whole image.
    @JvmField
    val DEFAULT_RECT = RectF(-1f, -1f, 1f, 1f)
}
