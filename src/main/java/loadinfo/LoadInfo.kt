package loadinfo

import android.net.Uri
import loader.LoadRequest
import java.util.concurrent.atomic.AtomicLong

class LoadInfo private constructor(val uri: Uri?, val duration: Long) {
    constructor(request: LoadRequest) : this(request.uri, 0)
    constructor(duration: Long) : this(null, duration)

    companion object {
        // Source of load task ids.
        val idCounter = AtomicLong()
    }
}
