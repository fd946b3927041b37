/*
 * Drives a DASH manifest source through TaggedDelegate load callbacks, with a temp file holding an
 * xs:dateTime line. The listener records callbacks as strings in log, and await pumps the main
 * looper until a line with the given prefix appears. Tests cover manifest replacement, clock
 * offsets from each UTC timing scheme, retry backoff for stale manifests, sorting errors into
 * fatal or retried, and XML playlist parsing.
 */
package app.delegate

import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import dash.*
import datasource.*
import loader.*
import loadinfo.LoadInfo
import manifest.*
import media.MalformedContentException
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import playlist.ParsedPlaylist
import timesync.TimeSync
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.util.ConcurrentModificationException

@RunWith(RobolectricTestRunner::class)
class DashLoadTest {
    /**
     * The ordered record of listener callbacks; assertions compare it whole, so the order of
     * entries matters.
     */
    private val log = mutableListOf<String>()
    /**
     * The last clock error, stored apart from log so log assertions don't see it.
     */
    private var clockError: IOException? = null
    private val listener = object : DashListener {
        override fun onManifest(manifest: StreamManifest, clockOffset: Long) { log += "manifest $clockOffset" }
        override fun onClockError(error: IOException) { clockError = error }
        override fun onLoadStarted(info: LoadInfo, type: Int) { log += "started $type" }
        override fun onLoadCompleted(info: LoadInfo, type: Int) { log += "completed $type" }
        override fun onLoadError(info: LoadInfo, type: Int, error: IOException, canceled: Boolean) { log += "error $canceled" }
        override fun onLoadCanceled(info: LoadInfo, type: Int) { log += "canceled $type" }
    }
    /**
     * Serves as both the manifest URI and the HTTP timing source; its first line parses to the
     * value of time.
     */
    private val file = File.createTempFile("dash", ".txt").apply { writeText("2020-01-01T00:00:10Z\n") }
    private val uri = Uri.fromFile(file)
    private lateinit var next: StreamManifest
    /**
     * Each manifest load returns whatever next holds; the policy maps load type 4 to 7, which
     * staleManifestRetries shows as seven retries before a fatal error.
     */
    private val source = DashSource(uri, { _, _ -> next }, listener, ErrorPolicy(mapOf(4 to 7)))
    private val looper = shadowOf(Looper.getMainLooper())
    private val time = 1577836810000L // 2020-01-01T00:00:10Z

    /**
     * A live manifest with one period at 0, no location and the given timing; publish time
     * defaults to 1.
     */
    private fun live(t: UtcTiming?, publish: Long = 1) = StreamManifest(listOf(Period(0)), true, publish, null, t)
    /**
     * Really loads the temp file as type 4, but the parser ignores the content and returns m.
     */
    private fun loaded(m: StreamManifest) = ParsedLoadTask(::DataSource, uri, 4) { _, _ -> m }.apply { load() }
    /**
     * Reports m as completed with time arguments 500 and 100; elapsedOffset later reads 400 from
     * these.
     */
    private fun complete(m: StreamManifest) = TaggedDelegate(source, 8).onLoadCompleted(loaded(m), 500, 100)
    private fun await(prefix: String) {
        // Up to 500 rounds 10 ms apart, about 5 s, idling the main looper in each round, then
        // fails and shows the log.
        repeat(500) { looper.idle(); if (log.any { it.startsWith(prefix) }) return; Thread.sleep(10) }
        fail(log.toString())
    }

    @Test
    fun manifestLoadAndDirectClock() {
        // The direct scheme carries the time inside the manifest, so no timing load starts, and
        // the manifest's location replaces manifestUri.
        val location = Uri.parse("http://cdn/next.mpd")
        next = StreamManifest(listOf(Period(0)), true, 1, location, UtcTiming("urn:mpeg:dash:utc:direct:2014", "2020-01-01T00:00:10Z"))
        source.refreshTask.run()
        await("manifest")
        // The offset is time minus elapsedRealtime, and only "completed 4" comes before it.
        assertEquals(listOf("completed 4", "manifest ${time - SystemClock.elapsedRealtime()}"), log)
        assertSame(next, source.manifest)
        assertEquals(location, source.manifestUri)
        // Two more manifests without a location leave manifestUri at the earlier one.
        complete(StreamManifest(listOf(Period(10)), false))
        complete(live(null))
        assertEquals(1, source.firstPeriodId)
        assertFalse(source.live)
        assertEquals(location, source.manifestUri)
        // 400 equals 500 minus 100 from complete's time arguments.
        assertEquals(400L, source.elapsedOffset)
    }

    @Test
    fun staleManifestRetries() {
        // Publish time 5 is below expiredPublishTime 5000, so every live manifest here counts as
        // stale.
        source.expiredPublishTime = 5000
        val delays = List(7) {
            complete(live(null, 5))
            // The delay is the next scheduled time minus now, read before the refresh is
            // unscheduled.
            val delay = looper.nextScheduledTaskTime.toMillis() - SystemClock.uptimeMillis()
            // Unscheduling keeps the retry from running and lets the next round schedule afresh.
            source.handler.removeCallbacks(source.refreshTask)
            delay
        }
        // The first retry is immediate; then delays rise 1000 ms per retry and stop at 5000, seven
        // retries in all.
        assertEquals(listOf(0L, 1000, 2000, 3000, 4000, 5000, 5000), delays)
        assertNull(source.fatalError)
        complete(live(null, 5))
        // The eighth stale manifest passes the limit of 7 and sets a fatal StaleManifestError.
        assertTrue(source.fatalError is StaleManifestError)
    }

    @Test
    fun httpTimingSchemes() {
        // Both HTTP schemes read the time from the temp file as a type 5 load before the manifest
        // is delivered.
        for (scheme in listOf("urn:mpeg:dash:utc:http-iso:2014", "urn:mpeg:dash:utc:http-xsdate:2012")) {
            log.clear()
            // Unsetting the offset makes each round resolve the clock again.
            source.clockOffset = DashSource.TIME_UNSET
            complete(live(UtcTiming(scheme, uri.toString())))
            await("manifest")
            assertEquals(listOf("completed 4", "started 5", "manifest ${time - SystemClock.elapsedRealtime()}"), log)
        }
    }

    @Test
    fun ntpAndNoTimingUseTimeSync() {
        // Clearing initialized forces a new sync, so the NTP scheme reports TimeSync.offset.
        synchronized(TimeSync.LOCK) { TimeSync.initialized = false }
        complete(live(UtcTiming("urn:mpeg:dash:utc:ntp:2014", "")))
        await("manifest")
        val offset = TimeSync.offset
        // With no timing element the shared sync result is reused, and no extra load appears in
        // log.
        source.clockOffset = DashSource.TIME_UNSET
        complete(live(null))
        assertEquals(listOf("completed 4", "manifest $offset", "completed 4", "manifest $offset"), log)
    }

    @Test
    fun clockFailures() {
        // An unknown scheme reports an IOException with this message instead of a manifest.
        complete(live(UtcTiming("urn:example", "")))
        assertEquals("Unsupported UTC timing scheme", clockError?.message)
        synchronized(TimeSync.LOCK) { TimeSync.initialized = false }
        // A callback for the time-sync task; completing it while uninitialized gives a clock error
        // whose cause is ConcurrentModificationException.
        val callback = TaggedDelegate(TimeSyncCallback(source), 0)
        callback.onLoadCompleted(TimeSync.task, 0, 0)
        assertTrue(clockError?.cause is ConcurrentModificationException)
        val e = IOException()
        // A load error aborts the sync and passes the same IOException to the listener.
        assertSame(TaskLoader.ABORT, callback.onLoadError(TimeSync.task, 0, 0, e, 1))
        assertSame(e, clockError)
    }

    @Test
    fun loadErrorRetryPolicy() {
        val delegate = TaggedDelegate(source, 8)
        val task = loaded(live(null))
        // Malformed content, a missing file, HTTP 404, a loader failure and data source code 2008
        // are all fatal, and each logs "error true".
        for (e in listOf(
            MalformedContentException.create(null, null), FileNotFoundException(), BadResponseException(404),
            LoaderFailureException(Exception()), IOException(IOException(DataSourceFailure(2008)))
        )) assertSame(TaskLoader.FATAL, delegate.onLoadError(task, 0, 0, e, 1))
        // Code 2001 on attempt 3 retries after 2000 ms, and a plain IOException on attempt 9 after
        // the 5000 ms cap; both log "error false".
        assertEquals(2000L, delegate.onLoadError(task, 0, 0, IOException(DataSourceFailure(2001)), 3).delay)
        assertEquals(5000L, delegate.onLoadError(task, 0, 0, IOException(), 9).delay)
        delegate.onLoadCanceled(task, 0, 0, false)
        // Five fatal errors, two retried ones, then the cancel for type 4.
        assertEquals(List(5) { "error true" } + List(2) { "error false" } + "canceled 4", log)
    }

    @Test
    fun loaderReportsError() {
        // A missing file makes the real load fail, so the listener sees one error and no
        // completion.
        source.manifestUri = Uri.fromFile(File(file.path + ".missing"))
        source.refreshTask.run()
        await("error")
        assertEquals(listOf("error true"), log)
    }

    @Test
    fun parseXml() {
        // Tag 22 turns every start tag into a name and attribute map and uses the URI as the base.
        file.writeText("<playlist v=\"2\"><item src=\"a.ts\"/></playlist>")
        val parse = { TaggedDelegate(22).parseXml(uri, SourceInputStream(DataSource(), uri)) }
        val playlist = parse() as ParsedPlaylist
        assertEquals(uri.toString(), playlist.baseUri)
        assertEquals(listOf("playlist" to mapOf("v" to "2"), "item" to mapOf("src" to "a.ts")), playlist.elements.map { it.name to it.attributes })
        // An unclosed item tag surfaces as MalformedContentException.
        file.writeText("<playlist><item></playlist>")
        assertThrows(MalformedContentException::class.java) { parse() }
    }
}
