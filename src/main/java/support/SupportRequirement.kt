/*
 * Contract for checking, against a Context, whether a feature is available.
 */
package support

import android.content.Context

interface SupportRequirement {
    fun isSupported(context: Context): Boolean
}
