/*
 * Sends one HTTP or HTTPS POST built from an HttpRequest and wraps the outcome in an HttpResponse.
 * execute opens the connection, applies the request's timeouts and headers, and streams the body
 * with a fixed length. It then reads the status, the header map and the body text through
 * readResponse. Any exception along the way, including one from building the URL, becomes an
 * HttpResponse carrying that exception instead of a status. The finally block closes both streams
 * and disconnects, and it swallows close errors so they never replace the returned response.
 */
package com.navercorp.ntracker.ntrackersdk.core

import java.io.BufferedInputStream
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.Charset
import java.util.LinkedHashMap
import javax.net.ssl.HttpsURLConnection

class DefaultCollectorFactory : CollectorFactory {
    override fun execute(networkRequest: HttpRequest): HttpResponse? {
        var connection: HttpURLConnection? = null
        var inputStream: BufferedInputStream? = null
        var outputStream: OutputStream? = null

        try {
            // A URL that fails to parse becomes null here, so the !! below throws and the outer
            // catch returns the exception response.
            val url = try {
                URL(networkRequest.urlHost + networkRequest.urlPath)
            } catch (e: Exception) {
                null
            }
            connection = if ("https" == url!!.protocol) {
                (url.openConnection() as HttpsURLConnection)
            } else {
                (url.openConnection() as HttpURLConnection)
            }

            connection.connectTimeout = networkRequest.connectTimeoutMillis
            connection.readTimeout = networkRequest.readTimeoutMillis
            connection.doOutput = true
            connection.requestMethod = "POST"

            for ((key, value) in networkRequest.headerFields) {
                connection.setRequestProperty(key, value)
            }

            val data = networkRequest.body!!
            // Declaring the exact length sends the body without buffering it in the connection, so
            // the bytes written must match data.size.
            connection.setFixedLengthStreamingMode(data.size)
            outputStream = connection.outputStream
            outputStream.write(data)
            outputStream.flush()

            // Reading the status code is what waits for the server's reply once the body has been
            // flushed.
            val responseCode = connection.responseCode
            val headerFields = LinkedHashMap<String, String>().apply {
                // The status line has a null key and is skipped; a header with several values is
                // stored as the list's text form, such as "[a, b]".
                for (field in connection.headerFields) {
                    field.key?.let { this[it] = field.value.toString() }
                }
            }
            // Error codes (400 and above) are read from the error stream, every other code from
            // the input stream.
            inputStream = if (responseCode < HttpURLConnection.HTTP_BAD_REQUEST) {
                BufferedInputStream(connection.inputStream)
            } else {
                BufferedInputStream(connection.errorStream)
            }

            val response = readResponse(inputStream)
            return HttpResponse(networkRequest, responseCode, headerFields, response)
        } catch (e: Exception) {
            e.printStackTrace()
            return HttpResponse(networkRequest, e)
        } finally {
            try {
                outputStream?.close()
            } catch (e: IOException) {
                // don't care
            }
            try {
                inputStream?.close()
            } catch (e: IOException) {
                // don't care
            }
            try {
                connection?.disconnect()
            } catch (e: Exception) {
                // don't care
            }
        }
    }

    private companion object {
        /**
         * Concatenates every line of the body with the line breaks dropped, so a reply of "a\nb"
         * becomes "ab". readLines reads everything before anything is appended, so a read failure
         * returns an empty string. The reader is closed either way.
         */
        fun readResponse(inputStream: BufferedInputStream): String {
            val response = StringBuffer()

            val reader =
                BufferedReader(InputStreamReader(inputStream, Charset.forName("utf-8")))
            try {
                reader.let { reader ->
                    reader.readLines().forEach {
                        response.append(it)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                try {
                    reader.close()
                } catch (e: IOException) {
                    // don't care
                }
            }

            return response.toString()
        }
    }
}
