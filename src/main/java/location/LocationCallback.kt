/*
 * Writes a Location into the GPS tags of the saved file's EXIF, then resumes the continuation with
 * true. A null location skips the write, and an IOException is only logged before resuming.
 */
package location

import android.location.Location
import android.media.ExifInterface
import android.util.Log
import app.dispatch.ObservableHolder
import coroutines.ResumableContinuation
import results.SavedOutput
import java.io.IOException
import kotlin.math.abs
import kotlin.math.roundToLong

class LocationCallback(
    val output: SavedOutput, val holder: ObservableHolder, val continuation: ResumableContinuation<Boolean>,
) : (Location?) -> Unit {
    override fun invoke(location: Location?) {
        if (location != null) try {
            val exif = ExifInterface(output.uri!!.path!!)
            exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, rational(location.latitude))
            // The reference letters carry the sign, because the rationals hold only the absolute
            // value.
            exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, if (location.latitude < 0) "S" else "N")
            exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, rational(location.longitude))
            exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, if (location.longitude < 0) "W" else "E")
            exif.saveAttributes()
        } catch (e: IOException) {
            Log.e("LocationCallback", "Cannot write the location", e)
        }
        continuation.resumeWith(Result.success(true))
    }

    // Degrees, minutes, seconds as EXIF rationals, e.g. 48.8584 -> "48/1,51/1,30240/1000".
    private fun rational(value: Double): String {
        // Works in thousandths of an arc second, e.g. -2.2945 becomes 8260200, which is 2/1, 17/1
        // and 40200/1000.
        val seconds = (abs(value) * 3600_000).roundToLong()
        return "${seconds / 3600_000}/1,${seconds / 60_000 % 60}/1,${seconds % 60_000}/1000"
    }
}
