/*
 * Wraps an ExifReader, which is the exif package's ExifData under another name.
 */
package exifdata

import exif.ExifReader

class ExifData(val reader: ExifReader)
