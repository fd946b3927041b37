/*
 * Builds the platform InputContentInfo from a content uri, its description and an optional link
 * uri.
 */
package contentinfo

import android.content.ClipDescription
import android.net.Uri
import android.view.inputmethod.InputContentInfo

class PlatformContentInfo(contentUri: Uri, description: ClipDescription, linkUri: Uri?) {
    val info = InputContentInfo(contentUri, description, linkUri)
}
