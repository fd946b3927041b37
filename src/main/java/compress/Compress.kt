/*
 * Pairs a method call's arguments with the receiver of its reply. reply sends bytes as a success,
 * and ReplyUtils sends a code and message as an error.
 */
package compress

class MethodCall(val arguments: List<Any?>)

interface ReplyReceiver {
    fun success(bytes: ByteArray)
    fun error(code: String, message: String)
}

class CompressRequest(val call: MethodCall, val receiver: ReplyReceiver) {
    fun reply(bytes: ByteArray) = receiver.success(bytes)
}

object ReplyUtils {
    fun replyError(request: CompressRequest, code: String, message: String) = request.receiver.error(code, message)
}
