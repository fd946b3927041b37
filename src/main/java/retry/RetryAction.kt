package retry

// type: 0 retry after delay, 1 give up, 2 give up as fatal; reset restarts the error count.
class RetryAction(val delay: Long, val type: Int, val reset: Boolean) {
    fun isRetry() = type == 0
}
