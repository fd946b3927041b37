/*
 * Checks the compress dispatch job on a 400x200 source: the output fits the bounds in the
 * requested format, rotation can swap its sides, and bad input gives an error code. Format codes
 * 0, 1 and 3 produce JPEG, PNG and WebP here, and 2 is rejected.
 */
package app.dispatch

import android.graphics.*
import android.graphics.Bitmap.CompressFormat.*
import android.media.ExifInterface
import compress.*
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.io.ByteArrayOutputStream
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CompressTaskTest {
    /**
     * Set only by the receiver's error; JUnit makes a new instance for each test, so it starts
     * null.
     */
    private var error: String? = null

    private fun image(format: Bitmap.CompressFormat = JPEG) = ByteArrayOutputStream()
        .also { Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888).compress(format, 90, it) }.toByteArray()

    // Bounds 100x100; gives the reply's width, height and MIME type, or the error code.
    private fun compress(data: ByteArray, format: Int = 0, rotation: Int = 0, keepExif: Boolean = false, autoRotate: Boolean = false): Any {
        // Decoding bounds only fills outWidth, outHeight and outMimeType without keeping pixels.
        val o = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        val receiver = object : ReplyReceiver {
            override fun success(bytes: ByteArray) { BitmapFactory.decodeByteArray(bytes, 0, bytes.size, o) }
            override fun error(code: String, message: String) { error = code }
        }
        // The 80 and the trailing 1 stay fixed; rotation, keepExif, format and autoRotate vary per
        // test.
        val args = listOf(data, 100, 100, 80, rotation, keepExif, format, autoRotate, 1)
        DispatchTask(11, CompressRequest(MethodCall(args), receiver), RuntimeEnvironment.getApplication()).run()
        return error ?: listOf(o.outWidth, o.outHeight, o.outMimeType)
    }

    /**
     * 400x200 scaled to fit 100x100 keeps its 2:1 ratio, giving 100x50.
     */
    @Test fun jpegFitsBounds() = assertEquals(listOf(100, 50, "image/jpeg"), compress(image()))

    @Test fun pngAndWebpKeepFormat() {
        assertEquals(listOf(100, 50, "image/png"), compress(image(PNG), 1))
        assertEquals(listOf(100, 50, "image/webp"), compress(image(WEBP_LOSSY), 3))
    }

    /**
     * A rotation of 90 turns 100x50 into 50x100.
     */
    @Test fun rotationTurnsImage() = assertEquals(listOf(50, 100, "image/jpeg"), compress(image(), rotation = 90))

    @Test fun exifRotationAddsOnlyWithAutoRotate() {
        val file = File.createTempFile("exif", ".jpg").apply { writeBytes(image()) }
        // EXIF orientation 6 is a 90-degree turn. With autoRotate it adds to the rotation of 90
        // for 180, so the shape stays 100x50, and with keepExif alone no turn is applied.
        ExifInterface(file.path).apply { setAttribute(ExifInterface.TAG_ORIENTATION, "6"); saveAttributes() }
        assertEquals(listOf(100, 50, "image/jpeg"), compress(file.readBytes(), rotation = 90, autoRotate = true))
        assertEquals(listOf(100, 50, "image/jpeg"), compress(file.readBytes(), keepExif = true))
    }

    /**
     * Format code 2 gives unsupported_format.
     */
    @Test fun unsupportedFormat() = assertEquals("unsupported_format", compress(image(), 2))

    /**
     * Ten zero bytes don't decode and give unknown.
     */
    @Test fun notAnImage() = assertEquals("unknown", compress(ByteArray(10)))
}
