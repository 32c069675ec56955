// Stand-in for the host's event queue: it dispatches an event to its source at once.
package com.intellij.ide

import java.awt.AWTEvent
import java.awt.Component

class IdeEventQueue {
  fun dispatchEvent(event: AWTEvent) = (event.source as? Component)?.dispatchEvent(event)

  companion object {
    private val instance = IdeEventQueue()

    @JvmStatic
    fun getInstance() = instance
  }
}
