// Stand-in for the ad service's pending result: a settled value or failure.
package pending

import java.util.concurrent.ExecutionException

class PendingResult(private val value: Any?, private val error: Throwable?) {
    fun get(): Any? = if (error != null) throw ExecutionException(error) else value
}
