/*
 * Settles a CompletableFuture with a value or an error; only the first settle takes effect.
 */
package futures

import java.util.concurrent.CompletableFuture

class Completer(val future: CompletableFuture<Any?> = CompletableFuture()) {
    fun set(value: Any?) = future.complete(value)
    fun setException(t: Throwable) = future.completeExceptionally(t)
}
