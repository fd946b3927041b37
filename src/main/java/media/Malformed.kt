/*
 * An IOException for malformed content, built only through create.
 */
package media

import java.io.IOException

class MalformedContentException private constructor(message: String?, cause: Throwable?) : IOException(message, cause) {
    companion object {
        fun create(message: String?, cause: Throwable?) = MalformedContentException(message, cause)
    }
}
