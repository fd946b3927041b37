package timeparse

import android.net.Uri
import datasource.SourceInputStream
import loader.StreamParser
import mediautil.MediaUtil

// Reads the first line as an xs:dateTime and gives epoch ms.
open class XsDateParser : StreamParser {
    override fun parseXml(uri: Uri, inputStream: SourceInputStream): Any =
        MediaUtil.parseDateTime(inputStream.bufferedReader().readLine().orEmpty())
}
