/*
 * Holds camera-side helpers: a view of a Future's value, result and value callbacks, and a surface
 * that counts its creations. ManagedSurface raises the shared totalCount in init, while usedCount,
 * useCount and closed are plain state kept beside the lock.
 */
package camera

import shared.Logger
import java.util.concurrent.Future
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

class ImmediateValue(future: Future<*>) {
    val source = Source(future)

    // value waits for the future: ExecutionException or InterruptedException on failure.
    class Source(private val future: Future<*>) {
        val value: Any? get() = future.get()
    }
}

interface ResultCallback {
    fun onResult(value: Any?)
    fun onError(t: Throwable)
}

fun interface ValueConsumer { fun accept(value: Any?) }
fun interface ValueObserver { fun onValue(value: Any?) }

class ObserverAdapter(val active: AtomicBoolean, val observer: ValueObserver)
class ObservedValue(val value: Any?)

class ManagedSurface(val terminationFuture: Future<*>) {
    val lock = Any()
    var closed = false
    var useCount = 0

    init {
        // Counts every surface constructed; nothing shown decrements it.
        totalCount.incrementAndGet()
    }

    /**
     * Takes the counts as arguments rather than reading the atomics, so the caller picks the
     * snapshot that is logged.
     */
    fun logCounts(used: Int, total: Int, msg: String) =
        Logger.debug("DeferrableSurface", "$msg[used_surfaces=$used, total_surfaces=$total] $this")

    companion object {
        val usedCount = AtomicInteger()
        val totalCount = AtomicInteger()
    }
}
