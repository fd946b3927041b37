/*
 * A logging helper and a parser from xs:dateTime to epoch milliseconds.
 */
package mediautil

import android.util.Log
import media.MalformedContentException
import java.time.OffsetDateTime
import java.time.format.DateTimeParseException

object MediaLog {
    fun warn(tag: String, message: String) {
        Log.w(tag, message)
    }
}

object MediaUtil {
    private val ZONE = Regex("([Zz]|[+-]\\d\\d:\\d\\d)$")

    // xs:dateTime to epoch ms; without a zone the time is UTC.
    fun parseDateTime(value: String): Long {
        // Accepts a comma as the decimal mark, so 12:00:00,5 is read as 12:00:00.5.
        val time = value.trim().replace(',', '.')
        return try {
            // Appending Z makes a time with no zone UTC; a parse failure becomes
            // MalformedContentException.
            OffsetDateTime.parse(if (ZONE.containsMatchIn(time)) time else time + "Z").toInstant().toEpochMilli()
        } catch (e: DateTimeParseException) {
            throw MalformedContentException.create("Invalid date/time: $value", e)
        }
    }
}
