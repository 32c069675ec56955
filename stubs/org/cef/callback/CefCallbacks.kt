// Stand-in for the browser API's callbacks.
package org.cef.callback

interface CefQueryCallback {
  fun success(response: String)
  fun failure(errorCode: Int, errorMessage: String)
}

interface CefCallback {
  fun Continue()
  fun cancel()
}
