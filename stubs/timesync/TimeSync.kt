// Stand-in for the network time server client: the device clock gives the time.
package timesync

import android.os.SystemClock
import loader.LoadTask

object TimeSync {
    val LOCK = Any()
    var initialized = false // guarded by LOCK
    var offset = 0L // wall clock minus elapsedRealtime, ms; guarded by LOCK

    // Stands in for the time server query.
    val task = object : LoadTask {
        override fun load() {
            val now = System.currentTimeMillis() - SystemClock.elapsedRealtime()
            synchronized(LOCK) {
                offset = now
                initialized = true
            }
        }
    }
}
