/*
 * Describes a load either by its request uri with zero duration or by a duration with no uri.
 */
package loadinfo

import android.net.Uri
import loader.LoadRequest

class LoadInfo private constructor(val uri: Uri?, val duration: Long) {
    constructor(request: LoadRequest) : this(request.uri, 0)
    constructor(duration: Long) : this(null, duration)
}
