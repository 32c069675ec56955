// Stand-in for the host's focus-request log.
package com.intellij.openapi.wm.impl

import com.intellij.openapi.diagnostic.Logger

object FocusManagerImpl {
  @JvmField
  val FOCUS_REQUESTS_LOG = Logger("FocusRequests")
}
