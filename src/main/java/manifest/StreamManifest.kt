package manifest

import android.net.Uri

class Period(val startTime: Long)

class UtcTiming(val scheme: String, val value: String)

// publishTime in ms; minUpdatePeriod (ms, 0 = none) is how often a live manifest is reloaded.
class StreamManifest(
    val periods: List<Period>,
    val isLive: Boolean,
    val publishTime: Long = 0,
    val location: Uri? = null,
    val utcTiming: UtcTiming? = null,
    val minUpdatePeriod: Long = 0,
) {
    fun getPeriod(index: Int) = periods[index]
}
