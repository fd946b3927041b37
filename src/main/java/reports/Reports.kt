/*
 * Immutable channel settings, wrapped by a channel and then a sender; withPriority copies them
 * with only the priority changed.
 */
package reports

import priority.Priority

data class ChannelContext(val backend: String, val priority: Priority = Priority.DEFAULT) {
    fun withPriority(p: Priority) = copy(priority = p)
}

class ReportChannel(val context: ChannelContext)
class ReportSender(val channel: ReportChannel)
