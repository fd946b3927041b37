/*
 * Exercises many DispatchTask opcodes, each pairing an opcode with two arguments. The test class
 * is itself the frame listener and result callback, so every callback lands in got. Tests cover
 * frame processing errors, task runners and value consumers, surface termination counts, LiveData
 * observer jobs, report upload latches, player state updates, and audio events. In the player
 * tests, the reported position and masking depend on pending acknowledgements and ad periods.
 */
package app.dispatch

import analytics.*
import android.os.Handler
import android.os.Looper.getMainLooper
import androidx.lifecycle.LiveData
import audio.*
import bridges.RendererBridge
import camera.*
import capture.*
import futures.Completer
import media.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import player.*
import priority.Priority
import reports.*
import resources.Releasable
import source.PeriodId
import tasks.TaskResult
import transport.TransportService
import util.*
import java.util.concurrent.*
import java.util.concurrent.CompletableFuture.*
import java.util.concurrent.atomic.AtomicBoolean

@RunWith(RobolectricTestRunner::class)
class DispatchTaskTest : FrameListener, ResultCallback {
    /**
     * The shared record of callbacks; both onError overloads and the player and analytics lambdas
     * append here.
     */
    private val got = mutableListOf<Any?>()
    override fun onError(e: ProcessingException) { got += e.cause }
    override fun onEnded() { got += "end" }
    override fun onOutputSizeChanged(w: Int, h: Int) { got += w to h }
    override fun onResult(value: Any?) { got += value }
    override fun onError(t: Throwable) { got += t }

    private fun run(op: Int, a: Any?, b: Any?) = DispatchTask(op, a, b).run()
    /**
     * A player whose position listener records reason to position, and whose analytics record
     * period id, event id and action.
     */
    private fun player(s: PlaybackState, vararg sn: SourceSnapshot) = PlayerCore(s, sn.toList(), { r, pos -> got += r to pos },
        AnalyticsCollector(PeriodTracker(PeriodId("r"))) { t, id, a -> got.add(listOf(t.periodId, id, a)) })
    /**
     * The state starts at position 0 from the given start; ad -1 means a content period.
     */
    private fun state(t: Timeline, id: Any, start: Long = 0, ad: Int = -1) = PlaybackState(t, PeriodId(id, ad), 0, start)
    private fun comp(vararg t: Timeline) = CompositeTimeline(arrayOf(*t))
    private fun tl(o: Long) = Timeline(mapOf("p" to o))
    /**
     * Marks a discontinuity only when a reason is given; the stateAppliedOnceNoAcksPending test
     * needs two updates to clear pendingAcks 2.
     */
    private fun update(p: PlayerCore, s: PlaybackState, reason: Int? = null) = run(10, p, StateUpdate(s, 1, reason != null, reason ?: 0))
    private fun audio(h: Handler?) = EventDispatcher(h, object : AudioListener {
        override val player = player(state(Timeline(), "a"))
        override fun onTrackConfig(config: TrackConfig) { got += config }
    })

    /**
     * Each error reaches onError as e or g in call order, then onEnded adds "end", then the
     * 640x480 size arrives as a pair.
     */
    @Test fun frameJobs() {
        val e = InterruptedException()
        val g = GlFailure("gl"); val p = FrameProcessor(this)
        run(0, FrameSource(this), e); run(2, FrameConsumer(this), e); run(3, p, e); run(5, p, g)
        // The three-argument form also reports the wrapped cause e.
        DispatchTask(p, ProcessingException(e), 1L).run(); run(7, ListenerBridge(ListenerHolder(this)), ProcessingException(e))
        run(1, FrameConsumer(this), FrameInfo()); run(6, p, Size(640, 480))
        assertEquals(listOf(e, e, e, g, e, e, "end", 640 to 480), got)
    }

    @Test fun runnerConsumersReleaseState() {
        val e = RuntimeException()
        // The runner catches a thrown exception and hands it to its consumer, but an
        // AssertionError escapes.
        run(8, TaskRunner { got += it }, ThrowingTask { throw e })
        assertThrows(AssertionError::class.java) { run(8, TaskRunner { }, ThrowingTask { throw AssertionError() }) }
        val r = TaskResult(1); val o = CaptureOutput(2)
        run(14, r, ValueConsumer { got += it }); run(16, o, ValueConsumer { got += it })
        // Opcode 15 releases the first, then the second, and skips a null second.
        run(15, Releasable { got += "a" }, Releasable { got += "b" }); run(15, Releasable { got += "c" }, null)
        run(17, StateListener { got += it }, StateValue(4))
        // A completed future passes 5 to onResult; a failed one reports an ExecutionException,
        // checked at index 8.
        run(25, ImmediateValue(completedFuture(5)), this); run(25, ImmediateValue(failedFuture<Int>(RuntimeException())), this)
        assertEquals(listOf(e, r, o, "a", "b", "c", StateValue(4), 5), got.take(8))
        assertTrue(got[8] is ExecutionException)
    }

    @Test fun surfaceTermination() {
        val s = ManagedSurface(completedFuture(null))
        val total = ManagedSurface.totalCount.get()
        // Terminating a surface lowers the global count by one and logs under DeferrableSurface.
        run(26, s, "t")
        assertEquals(total - 1, ManagedSurface.totalCount.get())
        assertTrue(ShadowLog.getLogsForTag("DeferrableSurface").last().msg.startsWith("Surface terminated"))
        // A surface whose future failed throws IllegalArgumentException, describing it as not
        // closed with a use count of 0.
        val e = assertThrows(IllegalArgumentException::class.java) { run(26, ManagedSurface(failedFuture<Int>(RuntimeException())), "t") }
        assertTrue(e.message!!.contains("[closed: false, use_count: 0]"))
    }

    @Test fun observableJobs() {
        val live = LiveData<ObservedValue>()
        val h = ObservableHolder(live)
        val adapter = ObserverAdapter(AtomicBoolean(true)) { got += it }
        live.observers += adapter
        // Opcode 27 removes the adapter from the observers.
        run(27, h, adapter)
        assertTrue(live.observers.isEmpty())
        val c = List(2) { Completer() }
        // Opcode 28 completes with the current value, and before any value is set it fails with
        // IllegalStateException.
        run(28, h, c[0]); live.value = ObservedValue(7); run(28, h, c[1])
        assertTrue(runCatching { c[0].future.get() }.exceptionOrNull()?.cause is IllegalStateException)
        assertEquals(7, c[1].future.get())
        // Opcode 99 forwards only while the adapter is active, so only 1 arrives.
        run(99, adapter, ObservedValue(1)); adapter.active.set(false); run(99, adapter, ObservedValue(2))
        assertEquals(listOf(1), got)
    }

    @Test fun reportUploadLatchAlwaysReleased() {
        val service = TransportService.getInstance().apply { uploader = TransportService.Uploader() }
        val l = List(2) { CountDownLatch(1) }
        val rs = ReportSender(ReportChannel(ChannelContext("cct")))
        run(9, rs, l[0])
        // The upload goes out with the priority raised to HIGHEST and 1 as the second argument.
        assertEquals(listOf(ChannelContext("cct", Priority.HIGHEST) to 1), service.uploader.uploads)
        service.uploader = object : TransportService.Uploader() { override fun upload(c: Any, a: Int) = throw RuntimeException() }
        run(9, rs, l[1])
        // Both latches reach zero, even when upload throws.
        assertEquals(listOf(0L, 0L), l.map { it.count })
    }

    @Test fun stateAppliedOnceNoAcksPending() {
        val snap = SourceSnapshot(Timeline())
        // Two pending acks mean the first update only records its discontinuity and applies
        // nothing.
        val p = player(state(tl(0), "a"), snap).apply { pendingAcks = 2 }
        val child = tl(500_000)
        val s = state(comp(child), "p", 2_000_000)
        update(p, state(Timeline(), "x"), 3)
        assertTrue(p.pendingDiscontinuity && got.isEmpty())
        // The second update applies s, gives the snapshot the child timeline, and reports reason 3
        // with 2_500_000, which is start 2_000_000 plus the child's 500_000.
        update(p, s)
        assertTrue(s == p.state && child == snap.timeline && !p.pendingDiscontinuity)
        assertEquals(listOf(3 to 2_500_000L), got)
    }

    @Test fun stateUpdateBranches() {
        val p = player(state(tl(0), "a"), SourceSnapshot(Timeline())).apply { maskingIndex = 2; maskingPositionMs = 9 }
        // With masking set, an update starting at 700 clears masking to -1 and 0 and reports
        // reason 0 with position 700.
        p.pendingAcks = 1; update(p, state(Timeline(), "b", 700), 0)
        assertEquals(-1 to 0L, p.maskingIndex to p.maskingPositionMs)
        val ad = comp(tl(500))
        // An ad period starting at 5 reports 1 to 5, and the repeat starting at 0 adds no report.
        p.pendingAcks = 1; update(p, state(ad, "p", 5, 0), 1)
        p.pendingAcks = 1; update(p, state(ad, "p", 0, 0), 1)
        assertEquals(listOf(0 to 700L, 1 to 5L), got)
        p.pendingAcks = 1
        // A composite of two child timelines is rejected with IllegalStateException.
        assertThrows(IllegalStateException::class.java) { update(p, state(comp(tl(0), tl(0)), "p")) }
    }

    @Test fun audioDisabledEventAndTrackConfig() {
        // Render counters on opcode 12 record an analytics entry for period r, event 1013 and
        // action 3.
        run(12, audio(null), RenderCounters())
        val c = TrackConfig(48000, 2)
        // With no handler the track config is not delivered; with a main-looper handler it arrives
        // only after the looper idles.
        run(13, RendererBridge(AudioOutputRenderer(audio(null))), c)
        run(13, RendererBridge(AudioOutputRenderer(audio(Handler(getMainLooper())))), c)
        assertEquals(listOf(PeriodId("r"), 1013, EventAction(3)), got[0])
        shadowOf(getMainLooper()).idle()
        assertEquals(c, got[1])
    }
}
