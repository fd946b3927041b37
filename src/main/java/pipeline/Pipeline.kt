/*
 * Carries an image frame with its format, EXIF, size, crop, rotation, transform and metadata, plus
 * a quality for the request.
 */
package pipeline

import android.graphics.Matrix
import android.graphics.Rect
import android.util.Size
import exifdata.ExifData
import imagecore.ImageFrame

class InputPacket(
    val data: ImageFrame, val format: Int, val exif: ExifData?, val size: Size, val cropRect: Rect,
    val rotationDegrees: Int, val transform: Matrix, val metadata: Any?
)

class PacketRequest(val packet: InputPacket, val quality: Int)
