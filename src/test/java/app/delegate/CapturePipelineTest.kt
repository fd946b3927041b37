/*
 * Exercises TaggedDelegate as an image decoder. JPEG input loses its leading bytes only when the
 * incorrect-JPEG-metadata quirk is present. YUV input is cropped, encoded to JPEG and given a
 * rotation EXIF. Every path, whether it fails or not, is expected to leave the input frame closed.
 * The helpers build single-plane frames from byte lists and wrap them in requests with a fixed
 * size, rotation and metadata. Further tests cover device-listed JPEG length trimming and the
 * plane and camera-info accessors.
 */
package app.delegate

import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Rect
import android.media.Image
import android.util.Size
import androidx.camera.core.internal.compat.quirk.IncorrectJpegMetadataQuirk
import camerabackend.CameraInfoBackend
import camerainfo.CameraInfoHandle
import camerainfo.QuirkSet
import exif.ExifReader
import exifdata.ExifData
import imagecore.CaptureFailedException
import imagecore.ImageFrame
import imagecore.ImageFrame.Plane
import java.io.ByteArrayInputStream
import java.nio.ByteBuffer
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CapturePipelineTest {
    /**
     * toByte keeps the low eight bits, so 0xFF becomes -1 in the array.
     */
    private fun bytes(vararg b: Int) = ByteArray(b.size) { b[it].toByte() }
    private fun frame(vararg b: Int) = ImageFrame(arrayOf(Plane(ByteBuffer.wrap(bytes(*b)), 1, 4)))
    /**
     * A shared EXIF object read from just two bytes; tests check by identity that the decoder
     * passes it through.
     */
    private val exif = ExifData(ExifReader(ByteArrayInputStream(bytes(0xFF, 0xD8))))
    /**
     * Every request is 4x4 with rotation 90 and metadata "meta", and the crop defaults to the
     * whole frame.
     */
    private fun req(f: ImageFrame, format: Int, crop: Rect = Rect(0, 0, 4, 4)) =
        pipeline.PacketRequest(pipeline.InputPacket(f, format, exif, Size(4, 4), crop, 90, Matrix(), "meta"), 90)
    /**
     * A delegate whose quirk set holds the incorrect-JPEG-metadata quirk, used by most tests.
     */
    private val quirk = TaggedDelegate(QuirkSet(listOf(IncorrectJpegMetadataQuirk())))

    @Test fun jpegQuirkCutsJunk() {
        // Three junk bytes come before the FF D8 marker, and the expected output starts at that
        // marker, so everything before it is dropped.
        val f = frame(0, 0x11, 0x22, 0xFF, 0xD8, 0xFF, 0xD9)
        val p = quirk.decodeImage(req(f, ImageFormat.JPEG))
        assertArrayEquals(bytes(0xFF, 0xD8, 0xFF, 0xD9), p.data)
        assertEquals(ImageFormat.JPEG, p.format)
        // assertSame shows the EXIF object is forwarded as is, not read again.
        assertSame(exif, p.exif)
        assertEquals(listOf(Size(4, 4), Rect(0, 0, 4, 4), 90, "meta"), listOf(p.size, p.cropRect, p.rotationDegrees, p.metadata))
        // The frame must be closed once decoding returns.
        assertTrue(f.isClosed)
    }

    @Test fun jpegIntactChainOrNoQuirkKeepsAll() {
        // Bytes that already start at FF D8 with an intact marker chain come back unchanged, here
        // under JPEG_R.
        val intact = intArrayOf(0xFF, 0xD8, 0xFF, 0xE1, 0, 4, 0xFF, 0xD8, 0xFF, 0xDA, 1, 2)
        assertArrayEquals(bytes(*intact), quirk.decodeImage(req(frame(*intact), ImageFormat.JPEG_R)).data)
        // There is no FF D8 anywhere, so the quirk leaves all four bytes as they are.
        assertArrayEquals(bytes(0, 0, 1, 0xFF), quirk.decodeImage(req(frame(0, 0, 1, 0xFF), ImageFormat.JPEG)).data)
        // With an empty quirk set nothing is trimmed, even though FF D8 appears at offset 2.
        assertArrayEquals(bytes(0, 1, 0xFF, 0xD8), TaggedDelegate(QuirkSet(emptyList())).decodeImage(req(frame(0, 1, 0xFF, 0xD8), ImageFormat.JPEG)).data)
    }

    /**
     * An 800x600 single-colour YUV frame (480000 luma bytes, 400-byte chroma rows) is cropped at
     * (100, 50) to 640x480, so the crop becomes the whole output.
     */
    @Test fun yuvIsCroppedEncodedAndRotated() {
        // Y 100, U 128, V 200: red 201, green 49, blue 100
        val f = ImageFrame(arrayOf(Plane(ByteBuffer.wrap(ByteArray(480000) { 100 }), 1, 800),
            Plane(ByteBuffer.wrap(ByteArray(120000) { -128 }), 1, 400), Plane(ByteBuffer.wrap(ByteArray(120000) { -56 }), 1, 400)))
        val p = quirk.decodeImage(req(f, ImageFormat.YUV_420_888, Rect(100, 50, 740, 530)))
        assertEquals(listOf(ImageFormat.JPEG, Size(640, 480), Rect(0, 0, 640, 480)), listOf(p.format, p.size, p.cropRect))
        // The packet's rotation of 90 is written into the new EXIF.
        assertEquals(90, p.exif!!.reader.getRotationDegrees())
        // In Android's 3x3 matrix, indices 2 and 5 are the x and y translation, and -100 and -50
        // undo the crop's origin.
        val m = FloatArray(9).also(p.transform::getValues)
        assertEquals(listOf(-100f, -50f), listOf(m[2], m[5]))
        // Samples the centre pixel of the 640x480 output.
        val c = BitmapFactory.decodeByteArray(p.data, 0, p.data.size).getPixel(320, 240)
        // Each channel may be off by up to 6, which covers JPEG loss and YUV-to-RGB rounding.
        listOf(201, 49, 100).zip(listOf(Color.red(c), Color.green(c), Color.blue(c))).forEach { assertEquals(it.first.toFloat(), it.second.toFloat(), 6f) }
        assertTrue(f.isClosed)
    }

    @Test fun failuresThrowAndCloseTheFrame() {
        val f = frame(1, 2, 3)
        // A 3-byte YUV frame with an 8x8 crop must fail with CaptureFailedException whose cause is
        // an EncodeException.
        val e = assertThrows(CaptureFailedException::class.java) { quirk.decodeImage(req(f, ImageFormat.YUV_420_888, Rect(0, 0, 8, 8))) }
        assertTrue(e.cause is encoding.EncodeException && f.isClosed)
        val g = frame(1, 2, 3)
        // NV21 is not handled: IllegalArgumentException is thrown, and the frame is still closed.
        assertThrows(IllegalArgumentException::class.java) { quirk.decodeImage(req(g, ImageFormat.NV21)) }
        assertTrue(g.isClosed)
    }

    /**
     * On a listed brand and model the length ends at the FF D9 end marker: 9 of 12 bytes, so the
     * three trailing zeros are dropped.
     */
    @Test fun jpegLengthTrimsOnListedDevices() {
        val padded = bytes(0xFF, 0xD8, 0xFF, 0xDA, 0, 2, 7, 0xFF, 0xD9, 0, 0, 0)
        ShadowBuild.setBrand("samsung")
        ShadowBuild.setModel("sm-g9910")
        assertEquals(9, TaggedDelegate(19).getJpegLength(padded))
        // Without an FF D9 marker the full length of 6 is returned.
        assertEquals(6, TaggedDelegate(19).getJpegLength(bytes(0xFF, 0xD8, 0, 0xDA, 0, 0)))
        // An unlisted model keeps all 12 bytes.
        ShadowBuild.setModel("SM-X")
        assertEquals(12, TaggedDelegate(19).getJpegLength(padded))
    }

    /**
     * A plane-backed delegate forwards the buffer and both strides. fromCameraInfo returns the
     * delegate held inside a CameraInfoBackend and rejects a handle that wraps anything else.
     */
    @Test fun planeAccessAndCameraInfo() {
        val b = ByteBuffer.allocate(8)
        val d = TaggedDelegate(object : Image.Plane() {
            override fun getBuffer() = b
            override fun getPixelStride() = 2
            override fun getRowStride() = 16
        }, 0)
        assertEquals(listOf(b, 2, 16), listOf(d.getBuffer(), d.getPixelStride(), d.getRowStride()))
        assertSame(d, TaggedDelegate.fromCameraInfo(CameraInfoHandle(CameraInfoBackend(d))))
        assertThrows(IllegalArgumentException::class.java) { TaggedDelegate.fromCameraInfo(CameraInfoHandle(d)) }
    }
}
