/*
 * Runs loads off the main thread and reports back on a Handler. ParsedLoadTask opens its uri
 * through a DataSource and stores what the parser returns. TaskLoader runs each LoadTask on a new
 * thread, then calls onLoadCompleted or onLoadError on the handler. When the returned RetryAction
 * allows, it posts the task again.
 */
package loader

import android.net.Uri
import android.os.Handler
import android.os.SystemClock
import datasource.DataSource
import datasource.SourceInputStream
import retry.RetryAction
import java.io.IOException

interface LoadTask {
    fun load()
}

interface LoadCallback {
    fun onLoadCompleted(loadTask: LoadTask, elapsedTime: Long, duration: Long)
    fun onLoadCanceled(loadTask: LoadTask, elapsedTime: Long, duration: Long, released: Boolean)
    fun onLoadError(loadTask: LoadTask, elapsedTime: Long, duration: Long, error: IOException, errorCount: Int): RetryAction
}

fun interface StreamParser {
    fun parseXml(uri: Uri, inputStream: SourceInputStream): Any
}

class LoadRequest(val uri: Uri)

class LoaderFailureException(cause: Throwable) : IOException("Unexpected " + cause.javaClass.simpleName, cause)

// Opens the uri through a data source from the factory and parses it.
class ParsedLoadTask(factory: () -> DataSource, uri: Uri, val type: Int, private val parser: StreamParser) : LoadTask {
    val request = LoadRequest(uri)
    val dataSource = factory()
    var result: Any? = null
        private set

    override fun load() {
        // The parser receives lastUri, which is the redirected url because the stream constructor
        // has already called open. use closes the stream even if parsing throws.
        SourceInputStream(dataSource, request.uri).use { result = parser.parseXml(dataSource.lastUri, it) }
    }
}

// Runs each load on a thread of its own and reports to the callback on the handler's thread. A failed load is
// retried as the callback's RetryAction says, at most `retries` times.
class TaskLoader(private val handler: Handler) {
    fun start(task: LoadTask, callback: LoadCallback, retries: Int) = start(task, callback, retries, 1)

    private fun start(task: LoadTask, callback: LoadCallback, retries: Int, errorCount: Int) {
        val begin = SystemClock.elapsedRealtime()
        Thread {
            val error = try {
                task.load()
                null
            } catch (e: IOException) {
                e
            } catch (e: Exception) {
                // Other exceptions are wrapped so the callback gets an IOException; Errors are not
                // caught, and the thread ends without a callback.
                LoaderFailureException(e)
            }
            handler.post {
                // now is read on the handler thread, so the duration includes time spent waiting
                // in the queue.
                val now = SystemClock.elapsedRealtime()
                if (error == null) {
                    callback.onLoadCompleted(task, now, now - begin)
                } else {
                    val action = callback.onLoadError(task, now, now - begin, error, errorCount)
                    // errorCount includes this failure. With retries 3, failures 1, 2 and 3 each
                    // post a retry and the fourth does not; a reset action sets the count back to
                    // 1.
                    if (action.isRetry() && errorCount <= retries) {
                        val next = if (action.reset) 1 else errorCount + 1
                        handler.postDelayed({ start(task, callback, retries, next) }, action.delay)
                    }
                }
            }
        }.start()
    }

    companion object {
        val FATAL = RetryAction(0, 2, false)
        val ABORT = RetryAction(0, 1, false)
    }
}
