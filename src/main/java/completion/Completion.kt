package completion

import java.util.concurrent.CompletableFuture

// The settling side of a future: the first complete/fail wins.
class ResultCompleter(val future: CompletableFuture<Any?> = CompletableFuture()) {
    fun complete(value: Any?) = future.complete(value)
    fun fail(error: Throwable) = future.completeExceptionally(error)
}

interface CompleterResolver {
    fun attachCompleter(completer: ResultCompleter): Any?
}
