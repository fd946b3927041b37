/*
 * Runs DispatchTask opcodes that deliver capture results: images and bitmaps go to a receiver, and
 * saved files and failures resume a continuation. Opcode 24 post-processes a saved JPEG with the
 * camera's colour matrix or GPS location while keeping its EXIF. Each test gets a fresh tracker
 * over a completed capture result and a temp JPEG, and resumed reads back the boolean the
 * continuation received.
 */
package app.dispatch

import android.graphics.*
import android.location.*
import android.media.ExifInterface
import android.net.Uri
import androidx.lifecycle.LiveData
import capture.CaptureFailure
import capture.CapturedImage
import com.apparence.camerawesome.cameraX.CameraAwesomeX
import coroutines.ResumableContinuation
import imagecapture.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import results.SavedOutput
import java.io.File
import java.util.concurrent.CompletableFuture

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CaptureDeliveryTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Everything the receiver got, in order.
     */
    private val delivered = mutableListOf<Any>()
    private val camera = CameraAwesomeX(app)
    private val continuation = ResumableContinuation<Boolean>()
    private val receiver = object : PictureReceiver {
        override fun onImage(image: CapturedImage) { delivered += image }
        override fun onBitmap(bitmap: Bitmap) { delivered += bitmap }
    }
    /**
     * The first argument runs each task at once on the calling thread, so effects are visible as
     * soon as run() returns.
     */
    private val request = PictureRequest({ it.run() }, PictureCallback(continuation, camera, ObservableHolder(LiveData())), receiver)
    /**
     * The tracker wraps an already completed result; resultNotDone uses a pending one instead.
     */
    private val tracker = RequestTracker(request, CaptureResult(CompletableFuture.completedFuture(Unit)))
    private val file = File.createTempFile("pic", ".jpg")
    private val path = file.path
    /**
     * Null until the continuation is resumed.
     */
    private val resumed get() = continuation.result?.getOrNull()

    /**
     * Wraps the tracker in CaptureCallbacks and runs the opcode synchronously.
     */
    private fun run(opcode: Int, result: Any, t: RequestTracker = tracker) = DispatchTask(opcode, CaptureCallbacks(t), result).run()
    /**
     * An 8x8 solid red bitmap.
     */
    private fun bitmap() = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
    private fun saved(): SavedOutput {
        // Writes the bitmap as a quality-100 JPEG and sets an EXIF make, so tests can check that
        // it survives processing.
        file.outputStream().use { bitmap().compress(Bitmap.CompressFormat.JPEG, 100, it) }
        ExifInterface(path).apply { setAttribute(ExifInterface.TAG_MAKE, "TestCam"); saveAttributes() }
        return SavedOutput(Uri.fromFile(file))
    }

    @Test fun imageDelivered() {
        val image = CapturedImage(bitmap()).also { run(18, it) }
        assertEquals(listOf(image), delivered)
        // Delivering an image marks the tracker captured.
        assertTrue(tracker.captured)
    }

    @Test fun abortedClosesImage() {
        // An aborted tracker closes the image instead: the bitmap is recycled and nothing is
        // delivered.
        tracker.aborted = true
        val image = CapturedImage(bitmap()).also { run(18, it) }
        assertTrue(image.bitmap.isRecycled && delivered.isEmpty())
    }

    /**
     * Delivery needs a finished capture result; a pending one throws IllegalStateException.
     */
    @Test(expected = IllegalStateException::class)
    fun resultNotDone() = run(18, CapturedImage(bitmap()), RequestTracker(request, CaptureResult(CompletableFuture<Unit>())))

    @Test fun bitmapDelivered() {
        val b = bitmap().also { run(20, it) }
        assertEquals(listOf(b), delivered)
        // Bitmap delivery does not set captured.
        assertFalse(tracker.captured)
    }

    /**
     * Opcode 19 with a saved file resumes the continuation with true, and opcode 21 with a failure
     * resumes it with false.
     */
    @Test fun savedResumesTrue() = assertEquals(true, run(19, saved()).let { resumed })

    @Test fun failureResumesFalse() = assertEquals(false, run(21, CaptureFailure("failed")).let { resumed })

    /**
     * Opcode 23 needs the request's callback, so a null one throws IllegalStateException.
     */
    @Test(expected = IllegalStateException::class)
    fun noCallbackThrows() = DispatchTask(23, PictureRequest({ it.run() }, null, receiver), CaptureFailure("x")).run()

    @Test fun grayscaleKeepsExif() {
        // A 4x5 matrix with the same weights 0.299, 0.587 and 0.114 in each colour row and alpha
        // passed through turns the image grey.
        camera.colorMatrix = List(3) { listOf(0.299, 0.587, 0.114, 0.0, 0.0) }.flatten() + listOf(0.0, 0.0, 0.0, 1.0, 0.0)
        DispatchTask(24, request, saved()).run()
        val p = BitmapFactory.decodeFile(path).getPixel(4, 4)
        // Red 255 times 0.299 is about 76, and the range 66..86 leaves 10 either way for JPEG
        // loss.
        assertTrue(listOf(Color.red(p), Color.green(p), Color.blue(p)).all { it in 66..86 })
        // The EXIF make written before processing must still be present.
        assertEquals("TestCam", ExifInterface(path).getAttribute(ExifInterface.TAG_MAKE))
    }

    @Test fun locationWrittenToExif() {
        // With GPS saving on, the shadow's last known GPS location is written into EXIF, and the
        // continuation resumes with true.
        camera.exifPreferences.saveGPSLocation = true
        val gps = LocationManager.GPS_PROVIDER
        val location = Location(gps).apply { latitude = 48.5; longitude = -2.25; time = 1 }
        shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation(gps, location)
        DispatchTask(24, request, saved()).run()
        val latLong = FloatArray(2).also { assertTrue(ExifInterface(path).getLatLong(it)) }
        // A tolerance of 1e-4 covers the rounding of EXIF rational coordinates.
        assertArrayEquals(floatArrayOf(48.5f, -2.25f), latLong, 1e-4f)
        assertEquals(true, resumed)
    }

    @Test fun pendingRequestRemoved() {
        val manager = CaptureManager().apply { pendingRequests += tracker }
        // Opcode 22 removes the tracker from the manager's pending list.
        DispatchTask(22, manager, tracker).run()
        assertTrue(manager.pendingRequests.isEmpty())
    }
}
