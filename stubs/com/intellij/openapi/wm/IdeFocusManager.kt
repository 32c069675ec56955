// Stand-in for the host's focus manager.
package com.intellij.openapi.wm

import com.intellij.openapi.diagnostic.Logger
import java.awt.Component
import java.awt.KeyboardFocusManager
import java.awt.Window

class IdeFocusManager {
  val focusOwner: Component? get() = KeyboardFocusManager.getCurrentKeyboardFocusManager().focusOwner

  /** The last IDE window that had the focus. */
  @Volatile
  var lastFocusedIdeWindow: Window? = null

  fun requestDefaultFocus(forced: Boolean) {
    lastFocusedIdeWindow?.toFront()
  }

  companion object {
    private val instance = IdeFocusManager()

    @JvmStatic
    fun getGlobalInstance() = instance
  }
}
