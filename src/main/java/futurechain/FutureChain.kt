package futurechain

import completion.ResultCompleter

interface ResultCallback {
    fun onSuccess(result: Any?)
    fun onFailure(e: Throwable)
}

// A chain whose result is settled through the completer attached to it.
class ChainedFuture {
    var completer: ResultCompleter? = null
}
