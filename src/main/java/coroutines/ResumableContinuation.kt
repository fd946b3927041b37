/*
 * A continuation that records its result once, so a caller can read it back later instead of
 * resuming a coroutine. A second resumeWith fails the compareAndSet and throws
 * IllegalStateException.
 */
package coroutines

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

object Incomplete

class ResumableContinuation<T> : Continuation<T> {
    @Volatile private var state: Any? = Incomplete

    override val context: CoroutineContext get() = EmptyCoroutineContext

    /**
     * Incomplete is compared by identity, so result stays null until a Result is stored; the cast
     * is unchecked for that reason.
     */
    @Suppress("UNCHECKED_CAST")
    val result: Result<T>? get() = state.takeIf { it !== Incomplete } as Result<T>?

    override fun resumeWith(result: Result<T>) = check(STATE.compareAndSet(this, Incomplete, result)) { "Already resumed" }

    companion object {
        /**
         * The updater finds the field named state by reflection, so that property must keep its
         * name, be volatile and stay of type Any?.
         */
        @JvmField
        val STATE = AtomicReferenceFieldUpdater.newUpdater(ResumableContinuation::class.java, Any::class.java, "state")
    }
}
