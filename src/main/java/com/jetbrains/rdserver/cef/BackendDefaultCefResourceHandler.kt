/*
 * Serves a CEF resource request by fetching its URL through a java.net URLConnection.
 * processRequest opens the connection, copies headers, method and POST body, then tells CEF to
 * continue. getResponseHeaders takes status, MIME type and length from that same connection.
 * readResponse streams body chunks until end or error, then closes the stream via cancel. The
 * shared connection field means processRequest must succeed before the other calls.
 */
package com.jetbrains.rdserver.cef

import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.rd.platform.codeWithMe.cef.asByteArray
import org.cef.callback.CefCallback
import org.cef.handler.CefResourceHandler
import org.cef.misc.IntRef
import org.cef.misc.StringRef
import org.cef.network.CefRequest
import org.cef.network.CefResponse
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLConnection

private val LOG = Logger.getInstance(BackendDefaultCefResourceHandler::class.java)

class BackendDefaultCefResourceHandler : CefResourceHandler {
    private lateinit var connection: URLConnection

    override fun processRequest(request: CefRequest, callback: CefCallback): Boolean {
        try {
            connection = URL(request.url).openConnection()
            // copy the request headers onto the connection
            val headerMap = HashMap<String, String>()
            request.getHeaderMap(headerMap)
            for (header in headerMap) {
                connection.setRequestProperty(header.key, header.value)
            }
            (connection as? HttpURLConnection)?.apply {
                // Redirects stay unfollowed, so the 3xx status and its headers reach CEF
                // unchanged.
                instanceFollowRedirects = false
                requestMethod = request.method
                request.postData.asByteArray()?.let { data ->
                    doOutput = true
                    outputStream.buffered().use { stream ->
                        stream.write(data)
                    }
                }
            }
        } catch (e: IOException) {
            LOG.debug("Cannot open URL ${request.url}", e)
            return false
        }
        callback.Continue()

        return true
    }

    override fun getResponseHeaders(response: CefResponse, responseLength: IntRef, redirectUrl: StringRef) {
        connection.headerFields.forEach { header ->
            val key = header.key
            if (key != null) {
                // A null key marks the HTTP status line and is skipped; multiple values are
                // joined, e.g. ["a","b"] becomes "a, b".
                response.setHeaderByName(key, header.value!!.joinToString(), true)
            }
        }
        // Non-HTTP connections default to 200, while a failed HTTP read yields -1.
        val responseCode = (connection as? HttpURLConnection)?.let {
            try {
                it.responseCode
            }
            catch(e: IOException) {
                LOG.debug("Cannot obtain response code", e)
                -1
            }
        } ?: 200
        response.status = responseCode
        // Strips parameters: "text/html; charset=UTF-8" becomes "text/html".
        response.mimeType = connection.contentType?.substringBefore(';')
        // contentLength is -1 when the length is unknown.
        responseLength.set(connection.contentLength)
    }

    override fun readResponse(dataOut: ByteArray, bytesToRead: Int, bytesRead: IntRef, callback: CefCallback): Boolean {
        val len = try {
            connection.inputStream.read(dataOut, 0, bytesToRead)
        }
        catch (e: IOException) {
            LOG.debug("Cannot read response body", e)
            -1
        }
        // Both end of stream (-1) and a zero-byte read finish the response.
        if (len > 0) {
            bytesRead.set(len)
            return true
        }
        cancel()
        return false
    }

    override fun cancel() {
        // cancel can arrive before processRequest has assigned the connection.
        if (!::connection.isInitialized) return
        try {
            connection.inputStream.close()
        }
        catch(e: IOException) {
            // ignored
        }
    }

}
