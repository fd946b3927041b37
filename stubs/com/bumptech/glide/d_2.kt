// Stand-in for the image library's main-thread check that the capture callbacks call.
package com.bumptech.glide

import android.os.Looper

object d_2 {
    fun e() = check(Looper.myLooper() == Looper.getMainLooper()) { "Not in application's main thread" }
}
