/*
 * Stamps analytics events with the elapsed-realtime clock and a period id. Each event then goes
 * straight to the single listener given to the collector.
 */
package analytics

import android.os.SystemClock
import source.PeriodId

data class EventAction(val code: Int)
data class EventTime(val realtimeMs: Long, val periodId: PeriodId)

class PeriodTracker(var readingPeriod: PeriodId? = null)

fun interface AnalyticsListener { fun onEvent(time: EventTime, eventId: Int, action: EventAction) }

class AnalyticsCollector(val tracker: PeriodTracker, private val listener: AnalyticsListener) {
    /**
     * elapsedRealtime counts from boot and keeps running in deep sleep, so these stamps stay
     * comparable across sleep.
     */
    fun eventTimeFor(periodId: PeriodId) = EventTime(SystemClock.elapsedRealtime(), periodId)
    fun sendEvent(time: EventTime, eventId: Int, action: EventAction) = listener.onEvent(time, eventId, action)
}
