/*
 * Covers a mix of TaggedDelegate jobs: job scheduler ids from a work database, page events built
 * from tracked events, output control forwarding, layout measurements, OAID lookup through a fake
 * content provider, future completion, ad request bundles and counter formatting. FakeOaid answers
 * every query with whatever cursor the test last stored in its companion.
 */
package app.delegate

import adrequest.AdRequester
import android.content.ContentProvider
import android.content.ContentValues
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.work.impl.WorkDatabase
import capture.CaptureTask
import completion.ResultCompleter
import counting.Counter
import futurechain.ChainedFuture
import imagecore.ImageFrame
import itemlayout.ItemLayout
import itemlayout.ItemLayoutParams
import media.PlaybackEvent
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import playback.OutputController
import playback.RenderOutput
import tracking.TrackedEvent
import workstore.KeyValueEntry
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeoutException

/**
 * A minimal provider registered under the identifier authority in the OAID test; only query does
 * anything, returning the shared cursor.
 */
class FakeOaid : ContentProvider() {
    override fun onCreate() = true
    override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = cursor
    override fun getType(u: Uri) = null
    override fun insert(u: Uri, v: ContentValues?) = null
    override fun delete(u: Uri, s: String?, a: Array<String>?) = 0
    override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    /**
     * A companion field, so the test can set it before the provider is created; null makes query
     * return null.
     */
    companion object { var cursor: Cursor? = null }
}

@RunWith(RobolectricTestRunner::class)
class DelegateJobsTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private fun td(d: Any?, tag: Int = 0) = TaggedDelegate(d, tag)
    /**
     * Runs f, expects an ExecutionException and returns its cause.
     */
    private fun cause(f: () -> Any?) = assertThrows(ExecutionException::class.java) { f() }.cause
    /**
     * Two allocations in a row, each through a new delegate over the same database, with i as the
     * largest id allowed.
     */
    private fun ids(db: WorkDatabase, i: Int) = List(2) { td(db).nextJobSchedulerId(i) }

    @Test fun jobIds() {
        val db = WorkDatabase(ctx)
        // A fresh database hands out 0, then 1.
        assertEquals(listOf(0, 1), ids(db, 100))
        db.preferenceDao().insertPreference(KeyValueEntry("next_job_scheduler_id", 101))
        // A stored next id of 101 is past the limit of 100, so allocation restarts at 0.
        assertEquals(listOf(0, 1), ids(WorkDatabase(ctx), 100))
        db.preferenceDao().insertPreference(KeyValueEntry("next_job_scheduler_id", Int.MAX_VALUE))
        // At a limit of Int.MAX_VALUE the stored value is handed out once, then allocation wraps
        // to 0 rather than overflowing.
        assertEquals(listOf(Int.MAX_VALUE, 0), ids(db, Int.MAX_VALUE))
    }

    @Test fun pageEvent() {
        val ev = TrackedEvent("play").apply { params = JSONObject().put("duration", 5).put("id", "x") }
        // The page event has a fixed name, time 0 and only the id parameter; duration is dropped.
        val page = td(ev).buildPageEvent().toJson()
        assertEquals("bav2b_page 0 {\"id\":\"x\"}", "${page["event"]} ${page["time"]} ${page["params"]}")
        // The source event still holds duration, so the delegate does not change the original.
        assertEquals(5, ev.params!!["duration"])
        // An event without params gives an empty params object, not null.
        assertEquals(0, td(TrackedEvent("e")).buildPageEvent().params!!.length())
    }

    @Test fun output() {
        val got = mutableListOf<Any>()
        val out = object : RenderOutput {
            override fun resize(w: Int, h: Int) { got += w * h }
            override fun seekTo(p: Long) { got += "seek $p" }
            override fun flush(p: Long) { got += "flush $p" }
            override fun onPlaybackEvent(e: PlaybackEvent) { got += e }
        }
        // The completion callback records completed and startedFromZero.
        val c = OutputController(out) { got += it.completed to it.startedFromZero }
        val e = PlaybackEvent(1, 0)
        // Each call must reach the output in this order, and resize 4x3 arrives as the product 12;
        // markComplete then reports true for both flags.
        td(c).run { resize(4, 3); seek(0); flush(); onPlaybackEvent(e); markComplete() }
        assertEquals(listOf(12, "seek 0", "flush 0", e, true to true), got)
        // Without a completion callback, flush throws NullPointerException.
        assertThrows(NullPointerException::class.java) { td(OutputController(out, null)).flush() }
    }

    @Test fun layout() {
        val layout = ItemLayout(ctx).apply { setPadding(8, 0, 10, 0) }
        val child = View(ctx)
        layout.addView(child, ItemLayoutParams(280, 50).apply { setMargins(8, 0, 8, 0); insets.set(4, 0, 4, 0) })
        // measure(0, 0) uses unspecified specs, then layout fixes the size at 400x100. The child
        // is 280 wide with margins of 8, insets of 4 and parent padding of 8 and 10, giving start
        // 8, end 312 and remaining 390.
        td(layout.apply { measure(0, 0); layout(0, 0, 400, 100) }).run { assertEquals(listOf(child, 312, 8, 390, 1), listOf(getChildAt(0), getEndOffset(child), getStartOffset(child), getRemainingSpace(), getItemCount())) }
    }

    /**
     * Tag 23 is the OAID provider that checks whether the identifier content provider resolves.
     */
    private val meizu = TaggedDelegate(23)
    /**
     * Stores the cursor for FakeOaid, then queries through the delegate.
     */
    private fun oaid(c: Cursor?) = meizu.getOaid(ctx.also { FakeOaid.cursor = c })

    @Test fun meizuOaid() {
        // Before registration isSupported is false, and getName must equal the expected name.
        assertFalse(meizu.isSupported(ctx) || meizu.getName() != "Meizu")
        // Registering a provider under the authority makes resolveContentProvider succeed.
        shadowOf(ctx.packageManager).addOrUpdateProvider(ProviderInfo().apply {
            authority = "com.meizu.flyme.openidsdk"; name = FakeOaid::class.java.name; packageName = ctx.packageName
        })
        assertTrue(meizu.isSupported(ctx))
        val found = MatrixCursor(arrayOf("value")).apply { addRow(arrayOf("id1")) }
        // A value column yields the first row's string.
        assertEquals("id1", oaid(found)!!.value)
        // A cursor without a value column gives a result whose value is null, not a null result.
        assertNull(oaid(MatrixCursor(arrayOf("v")))!!.value)
        // A null cursor and an empty one both give no result at all.
        assertNull(oaid(null))
        val empty = MatrixCursor(arrayOf("value"))
        assertNull(oaid(empty))
        // The cursors that were read are closed afterwards.
        assertTrue(found.isClosed && empty.isClosed)
        // A line starting with getOaid is logged under SdkLogger.
        assertTrue(ShadowLog.getLogsForTag("SdkLogger").any { it.msg.startsWith("getOaid") })
    }

    @Test fun futures() {
        val frame = ImageFrame(arrayOf())
        // A tag 6 failure closes the frame, and a tag 7 success runs the capture task.
        td(frame, 6).onFailure(RuntimeException())
        var ran = false
        td(CaptureTask { ran = true }, 7).onSuccess(null)
        assertTrue(frame.isClosed && ran)
        // Runs f on a delegate over a fresh completer and returns that completer's future.
        fun settle(f: (TaggedDelegate) -> Unit) = ResultCompleter().also { f(td(it)) }.future
        assertEquals(listOf(1, 2), settle { it.onSuccess(listOf(1, 2)) }.get())
        // A TimeoutException passes through as the cause, while any other exception completes the
        // future with an empty list.
        assertTrue(cause(settle { it.onFailure(TimeoutException()) }::get) is TimeoutException)
        assertEquals(emptyList<Any>(), settle { it.onFailure(Exception()) }.get())
        val chain = ChainedFuture()
        // Attaching returns a label naming the chain; a second attach on the same chain throws
        // IllegalStateException.
        assertEquals("FutureChain[$chain]", td(chain).attachCompleter(ResultCompleter()))
        assertThrows(IllegalStateException::class.java) { td(chain).attachCompleter(ResultCompleter()) }
    }

    @Test fun banner() {
        // With a context the future yields a Bundle whose format is BANNER; with a null context it
        // fails with NullPointerException.
        assertEquals("BANNER", (td(AdRequester(ctx)).zza().get() as Bundle).getString("format"))
        assertTrue(cause(td(AdRequester(null)).zza()::get) is NullPointerException)
    }

    @Test fun counter() {
        // Tag 29 formats the counter, so after two increments the string ends with a count of 2.
        assertTrue(td(Counter().apply { increment(); increment() }, 29).toString().endsWith("[Count = 2]"))
    }
}
