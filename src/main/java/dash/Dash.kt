/*
 * Loads a streaming manifest and resolves the server clock offset, with load callbacks posted to
 * the main looper. refreshTask builds a type 4 ParsedLoadTask from manifestUri and starts it on
 * the TaskLoader. processManifest reports the manifest with clockOffset and, for a live source
 * with a positive minUpdatePeriod, posts refreshTask again. resolveClockFallback gets the offset
 * from TimeSync, and TimeSyncCallback stores it and calls processManifest(true).
 */
package dash

import android.net.Uri
import android.os.Handler
import android.os.Looper
import app.delegate.TaggedDelegate
import datasource.DataSource
import loader.LoadCallback
import loader.LoadTask
import loader.ParsedLoadTask
import loader.StreamParser
import loader.TaskLoader
import loadinfo.LoadInfo
import manifest.StreamManifest
import mediautil.MediaLog
import retry.RetryAction
import timeparse.XsDateParser
import timesync.TimeSync
import java.io.IOException

interface DashListener {
    fun onManifest(manifest: StreamManifest, clockOffset: Long)
    fun onClockError(error: IOException)
    fun onLoadStarted(info: LoadInfo, type: Int)
    fun onLoadCompleted(info: LoadInfo, type: Int)
    fun onLoadError(info: LoadInfo, type: Int, error: IOException, canceled: Boolean)
    fun onLoadCanceled(info: LoadInfo, type: Int)
}

/**
 * Each method forwards only the info and the type, plus the error and canceled flag for errors.
 */
class LoadEvents(private val listener: DashListener) {
    // Track type, format, selection reason, data and media times say nothing for manifest and timing loads.
    fun loadStarted(info: LoadInfo, type: Int, trackType: Int, format: Any?, reason: Int, data: Any?, start: Long, end: Long) =
        listener.onLoadStarted(info, type)

    fun loadCompleted(info: LoadInfo, type: Int) = listener.onLoadCompleted(info, type)
    fun loadError(info: LoadInfo, type: Int, error: IOException, canceled: Boolean) = listener.onLoadError(info, type, error, canceled)
    fun loadCanceled(info: LoadInfo, type: Int) = listener.onLoadCanceled(info, type)
}

/**
 * Gives the retry limit per load type: with limits of 4 to 5, type 4 gets 5 and any other type
 * gets the default 3.
 */
class ErrorPolicy(private val limits: Map<Int, Int> = emptyMap(), private val default: Int = 3) {
    fun retryLimit(type: Int) = limits[type] ?: default
}

class StaleManifestError : IOException("Stale dynamic manifest")

class IsoTimeParser : XsDateParser() // ISO 8601 times with a zone are xs:dateTime values

// Continues the clock sync: http timing loads call it directly, the TimeSync load through a TaggedDelegate.
class TimeSyncCallback(val source: DashSource) : LoadCallback {
    fun proceed() = resolved(TimeSync.offset)

    /**
     * The offset is stored before processManifest runs, so listeners receive it together with the
     * manifest.
     */
    private fun resolved(offset: Long) {
        source.clockOffset = offset
        source.processManifest(true)
    }

    /**
     * Reads the task's result as a server time in ms and subtracts the elapsedRealtime at
     * completion, e.g. 1000500 - 500 = 1000000. The casts throw for any other kind of task or
     * result.
     */
    override fun onLoadCompleted(loadTask: LoadTask, elapsedTime: Long, duration: Long) =
        resolved((loadTask as ParsedLoadTask).result as Long - elapsedTime)

    override fun onLoadCanceled(loadTask: LoadTask, elapsedTime: Long, duration: Long, released: Boolean) =
        source.onLoadCanceled(loadTask as ParsedLoadTask, duration)

    /**
     * Returns ABORT at every error count; whether TaskLoader retries then depends on
     * RetryAction.isRetry.
     */
    override fun onLoadError(loadTask: LoadTask, elapsedTime: Long, duration: Long, error: IOException, errorCount: Int): RetryAction {
        source.onClockError(error)
        return TaskLoader.ABORT
    }
}

// Loads the manifest (type 4) from manifestUri with the parser; post or run refreshTask to start.
class DashSource(
    var manifestUri: Uri, // guarded by lock
    private val parser: StreamParser,
    private val listener: DashListener,
    val errorPolicy: ErrorPolicy = ErrorPolicy(),
    val sourceFactory: () -> DataSource = ::DataSource,
) {
    /**
     * refreshTask reads manifestUri under this lock, so writers must take it as well.
     */
    val lock = Any()
    /**
     * TaskLoader posts every load callback here, so those callbacks run on the main thread.
     */
    val handler = Handler(Looper.getMainLooper())
    val loader = TaskLoader(handler)
    val events = LoadEvents(listener)
    var manifest = StreamManifest(emptyList(), false)
    var live = true
    var staleManifestRetries = 0
    var expiredPublishTime = TIME_UNSET // us
    var fatalError: IOException? = null
    var elapsedOffset = 0L
    var loadCompletedTime = 0L
    var firstPeriodId = 0
    /**
     * Holds TIME_UNSET until a TimeSyncCallback resolves; processManifest passes on whatever value
     * it holds.
     */
    var clockOffset = TIME_UNSET // server time minus elapsedRealtime, ms
    /**
     * Reads the uri when it runs, so a new manifestUri takes effect from the next refresh. The
     * retry limit is ErrorPolicy's limit for type 4, and this source goes into the TaggedDelegate
     * with tag 8.
     */
    val refreshTask = Runnable {
        val task = ParsedLoadTask(sourceFactory, synchronized(lock) { manifestUri }, 4, parser)
        loader.start(task, TaggedDelegate(this, 8), errorPolicy.retryLimit(4))
    }

    fun processManifest(scheduleRefresh: Boolean) {
        listener.onManifest(manifest, clockOffset)
        // For example, a minUpdatePeriod of 5000 reloads 5 s later. If live is false or the period
        // is 0, the manifest is only reported.
        if (scheduleRefresh && live && manifest.minUpdatePeriod > 0) handler.postDelayed(refreshTask, manifest.minUpdatePeriod)
    }

    fun onClockError(error: IOException) {
        MediaLog.warn("DashMediaSource", "Failed to resolve time offset: $error")
        listener.onClockError(error)
    }

    /**
     * TimeSync.initialized is checked under TimeSync.LOCK. If it is set, the offset resolves at
     * once on the calling thread; otherwise TimeSync.task is loaded with a retry limit of 1.
     */
    fun resolveClockFallback() {
        if (synchronized(TimeSync.LOCK) { TimeSync.initialized }) {
            TimeSyncCallback(this).proceed()
        } else {
            loader.start(TimeSync.task, TaggedDelegate(TimeSyncCallback(this), TIME_SYNC_TAG), 1)
        }
    }

    /**
     * Reports only the duration; this LoadInfo carries no uri.
     */
    fun onLoadCanceled(task: ParsedLoadTask, duration: Long) = events.loadCanceled(LoadInfo(duration), task.type)

    companion object {
        const val TIME_UNSET = Long.MIN_VALUE + 1
        const val TIME_SYNC_TAG = 0
    }
}
