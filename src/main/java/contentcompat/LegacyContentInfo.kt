/*
 * Carries a content uri, a clip description, an optional link uri and flags as plain values.
 */
package contentcompat

import android.content.ClipDescription
import android.net.Uri

class LegacyContentInfo(val contentUri: Uri, val description: ClipDescription, val linkUri: Uri?, val flags: Int)
