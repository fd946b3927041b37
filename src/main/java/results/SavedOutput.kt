/*
 * Result of a save, carrying an output Uri that may be null.
 */
package results

import android.net.Uri

class SavedOutput(val uri: Uri?)
