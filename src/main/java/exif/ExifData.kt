/*
 * Wraps an ExifInterface read from a stream or a file path. getRotationDegrees maps the
 * orientation tag to 90, 180 or 270, and maps a missing tag or any other value to 0.
 */
package exif

import android.media.ExifInterface
import java.io.InputStream

class ExifData(val exif: ExifInterface) {
    constructor(input: InputStream) : this(ExifInterface(input))
    constructor(path: String) : this(ExifInterface(path))

    fun getRotationDegrees() = when (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0)) {
        ExifInterface.ORIENTATION_ROTATE_90 -> 90
        ExifInterface.ORIENTATION_ROTATE_180 -> 180
        ExifInterface.ORIENTATION_ROTATE_270 -> 270
        else -> 0
    }

    fun saveAttributes() = exif.saveAttributes()
}

typealias ExifReader = ExifData
