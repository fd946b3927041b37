/*
 * Logs to Logcat only while ImageCompressPlugin.showLog is on, and wraps check for state
 * assertions.
 */
package helpers

import android.util.Log
import com.fluttercandies.flutter_image_compress.ImageCompressPlugin

object Diagnostics {
    fun log(message: String) {
        if (ImageCompressPlugin.showLog) Log.i("ImageCompress", message)
    }

    fun checkState(message: String, state: Boolean) = check(state) { message }
}
