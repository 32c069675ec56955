// Stand-in for the protocol's solution model: a project as the client sees it, with a reactive readiness flag and model extensions.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.RdExtensible
import com.jetbrains.rd.util.reactive.Property

class Solution(val name: String) : RdExtensible() {
  /** Set once the backend delivers the solution's messages to the client. */
  val isLoaded = Property(false)
}
