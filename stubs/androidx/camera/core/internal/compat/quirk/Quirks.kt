// Stand-in for the camera library's JPEG device quirks: which devices write bad JPEG metadata or pad JPEGs, from android.os.Build.
package androidx.camera.core.internal.compat.quirk

import android.os.Build
import java.util.Locale

class IncorrectJpegMetadataQuirk

class LargeJpegImageQuirk {
    companion object {
        @JvmField
        val SAMSUNG_DEVICES = setOf("SM-A5360", "SM-G9910", "SM-S9110")

        @JvmStatic
        fun isVivoDevices() = Build.BRAND.equals("vivo", true) && Build.MODEL.uppercase(Locale.US).startsWith("V21")
    }
}
