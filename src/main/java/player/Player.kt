/*
 * Player state: CompositeTimeline merges the offsets of its timelines. PlayerCore replaces its
 * state on updateState and tells the listener about a position discontinuity when one is flagged.
 */
package player

import analytics.AnalyticsCollector
import media.Timeline
import source.PeriodId

/**
 * Merges left to right, so a uid present in two timelines takes the later offset; no timelines
 * give an empty map.
 */
class CompositeTimeline(val timelines: Array<Timeline>) : Timeline(timelines.fold(mapOf()) { m, t -> m + t.offsets })

class PlaybackState(val timeline: Timeline, val periodId: PeriodId, val positionUs: Long, val discontinuityStartUs: Long)

class StateUpdate(val state: PlaybackState, val acks: Int, val hasDiscontinuity: Boolean = false, val discontinuityReason: Int = 0)

class SourceSnapshot(var timeline: Timeline)

class RenderCounters

fun interface PlayerListener { fun onPositionDiscontinuity(reason: Int, positionUs: Long) }

class PlayerCore(
    var state: PlaybackState,
    val snapshots: List<SourceSnapshot>,
    val listener: PlayerListener,
    val analytics: AnalyticsCollector,
) {
    var pendingAcks = 0
    var pendingDiscontinuity = false
    var pendingDiscontinuityReason = 0
    var maskingIndex = -1
    var maskingPositionMs = 0L
    val period = Timeline.Period()

    fun updateState(
        newState: PlaybackState, timelineChangeReason: Int, positionDiscontinuity: Boolean,
        discontinuityReason: Int, discontinuityPositionUs: Long, maskingIndex: Int, repeat: Boolean,
    ) {
        state = newState
        // The state is replaced first, so the listener reads the new state from this core.
        if (positionDiscontinuity) listener.onPositionDiscontinuity(discontinuityReason, discontinuityPositionUs)
    }
}
