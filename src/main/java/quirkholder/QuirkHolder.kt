/*
 * Mutable holder for an optional JPEG-metadata quirk, null when none is set.
 */
package quirkholder

import androidx.camera.core.internal.compat.quirk.IncorrectJpegMetadataQuirk

class QuirkHolder(var quirk: IncorrectJpegMetadataQuirk? = null)
