// Stand-in for the camera library's main-thread check that the capture callbacks call.
package androidx.camera.core.impl.utils

import android.os.Looper

object Threads {
    fun checkMainThread() = check(Looper.myLooper() == Looper.getMainLooper()) { "Not in application's main thread" }
}
