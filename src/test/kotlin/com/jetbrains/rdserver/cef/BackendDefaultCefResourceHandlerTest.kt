/*
 * Tests the backend resource handler, which performs a CEF request over HTTP against a local echo
 * server started for each test and hands the response back through CEF's calls. processRequest
 * comes first and signals continuation once. getResponseHeaders then reports status, mime type and
 * length, and repeated readResponse calls drain the body.
 */
package com.jetbrains.rdserver.cef

import example.startEchoServer
import org.cef.callback.CefCallback
import org.cef.misc.IntRef
import org.cef.misc.StringRef
import org.cef.network.CefPostData
import org.cef.network.CefPostDataElement
import org.cef.network.CefRequest
import org.cef.network.CefResponse
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test
import java.io.ByteArrayOutputStream

class BackendDefaultCefResourceHandlerTest {
  private val server = startEchoServer()
  private val handler = BackendDefaultCefResourceHandler()
  private var continued = 0
  private val callback = object : CefCallback {
    override fun Continue() {
      continued++
    }
    override fun cancel() {}
  }

  @AfterEach
  fun stop() = server.stop(0)

  private fun request(method: String, path: String, body: String?, headers: Map<String, String> = emptyMap()) =
    CefRequest("http://127.0.0.1:${server.address.port}$path", method, headers, body?.let { CefPostData(listOf(CefPostDataElement(it.toByteArray()))) })

  private fun readBody(): String {
    val content = ByteArrayOutputStream()
    // A 4-byte buffer makes the body arrive over several reads; reading stops when readResponse
    // returns false.
    val chunk = ByteArray(4)
    val read = IntRef()
    while (handler.readResponse(chunk, chunk.size, read, callback)) content.write(chunk, 0, read.get())
    return content.toString(Charsets.UTF_8)
  }

  @Test
  fun `serves a POST with its headers and body`() {
    assert(handler.processRequest(request("POST", "/form", "a=1", mapOf("X-Token" to "t1")), callback))
    assertEquals(1, continued)
    val response = CefResponse()
    val length = IntRef()
    handler.getResponseHeaders(response, length, StringRef())
    assertEquals(200, response.status)
    assertEquals("text/plain", response.mimeType)
    assertEquals("text/plain; charset=utf-8", response.getHeaderByName("Content-type"))
    // The echo gives method and path, the header and the body; the reported length matches its 26
    // characters: 10, a newline, 11, a newline, then 3.
    val expected = "POST /form\nX-token: t1\na=1"
    assertEquals(expected.length, length.get())
    assertEquals(expected, readBody())
  }

  @Test
  fun `a GET reports the server's status, and an error answer has no body to read`() {
    assert(handler.processRequest(request("GET", "/status/404", null), callback))
    val response = CefResponse()
    handler.getResponseHeaders(response, IntRef(), StringRef())
    // The server's 404 passes through as the status, and reading yields no bytes.
    assertEquals(404, response.status)
    assertEquals("", readBody())
  }

  @Test
  fun `a URL that cannot be opened is refused`() {
    // A URL that cannot be opened makes processRequest return false without signalling
    // continuation; cancel afterwards returns without throwing.
    assertFalse(handler.processRequest(CefRequest("nosuchscheme://x", "GET", emptyMap(), null), callback))
    assertEquals(0, continued)
    handler.cancel()
  }
}
