// Stand-in for the report upload service: its uploader keeps what it is handed; tests may swap it.
package transport

class TransportService {
    var uploader = Uploader()

    open class Uploader {
        val uploads = mutableListOf<Pair<Any, Int>>()
        open fun upload(context: Any, attempt: Int) {
            uploads += context to attempt
        }
    }

    companion object {
        private val instance = TransportService()
        fun getInstance() = instance
    }
}
