// Stand-in for the browser API's browser, frame and message router.
package org.cef.browser

import org.cef.handler.CefMessageRouterHandler

/**
 * Just the identifier here; the real browser also has loadURL.
 */
interface CefBrowser {
  val identifier: Int
}

interface CefFrame {
  val identifier: String
  val url: String
}

abstract class CefMessageRouter(val config: CefMessageRouterConfig?) {
  class CefMessageRouterConfig(val jsQueryFunction: String = "cefQuery", val jsCancelFunction: String = "cefQueryCancel")

  abstract fun dispose()
  abstract fun addHandler(handler: CefMessageRouterHandler, first: Boolean): Boolean
  abstract fun removeHandler(handler: CefMessageRouterHandler): Boolean
  abstract fun cancelPending(browser: CefBrowser?, handler: CefMessageRouterHandler?)
}
