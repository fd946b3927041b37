package devicequirks

import android.os.Build
import androidx.camera.core.internal.compat.quirk.LargeJpegImageQuirk
import camerainfo.QuirkSet
import java.util.Locale

object DeviceQuirks {
    // Read from Build each time, so the set follows the device.
    val quirks: QuirkSet
        get() {
            val listed = Build.BRAND.equals("samsung", true) && Build.MODEL.uppercase(Locale.US) in LargeJpegImageQuirk.SAMSUNG_DEVICES
            return QuirkSet(if (listed || LargeJpegImageQuirk.isVivoDevices()) listOf(LargeJpegImageQuirk()) else emptyList())
        }
}
