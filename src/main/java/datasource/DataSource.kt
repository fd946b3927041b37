/*
 * Opens a uri as an InputStream: file uris through FileInputStream, and any other uri as an HTTP
 * connection that must answer with a 2xx code. lastUri ends up as the final url after redirects,
 * which ParsedLoadTask hands to its parser.
 */
package datasource

import android.net.Uri
import java.io.FileInputStream
import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

class DataSourceFailure(val reason: Int, cause: Throwable? = null) : IOException(cause) {
    companion object {
        // Read position out of range.
        const val REASON_CODE = 2008
    }
}

class BadResponseException(code: Int) : IOException("Response code: $code")

// Opens file:// and http(s) uris; lastUri is the uri last opened (after redirects).
class DataSource {
    var lastUri: Uri = Uri.EMPTY
        private set

    fun open(uri: Uri): InputStream {
        lastUri = uri
        if (uri.scheme == "file") return FileInputStream(uri.path)
        val connection = URL(uri.toString()).openConnection() as HttpURLConnection
        // Reading responseCode performs the request. A failure there becomes DataSourceFailure
        // 2001, and a non-2xx code becomes BadResponseException.
        val code = try {
            connection.responseCode
        } catch (e: IOException) {
            throw DataSourceFailure(2001, e) // connection failed
        }
        lastUri = Uri.parse(connection.url.toString())
        if (code !in 200..299) throw BadResponseException(code)
        return connection.inputStream
    }
}

/**
 * Opens the stream during construction, so exceptions from open surface from the constructor.
 */
class SourceInputStream(source: DataSource, uri: Uri) : FilterInputStream(source.open(uri))
