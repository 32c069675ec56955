// Stand-in for the browser API's request, post data and response.
package org.cef.network

class CefPostDataElement(val bytes: ByteArray)

class CefPostData(val elements: List<CefPostDataElement>)

/**
 * Fixed once built, unlike the real request with setURL and setHeaderMap.
 */
class CefRequest(val url: String, val method: String, private val headers: Map<String, String>, val postData: CefPostData?) {
  fun getHeaderMap(headerMap: MutableMap<String, String>) = headerMap.putAll(headers)
}

class CefResponse {
  var status: Int = 0
  var mimeType: String? = null
  private val headers = LinkedHashMap<String, String>()

  fun setHeaderByName(name: String, value: String, overwrite: Boolean) {
    if (overwrite || name !in headers) headers[name] = value
  }

  fun getHeaderByName(name: String): String? = headers[name]
}
