// Stand-in for the host's toolkit parts: graphics environment, keyboard-focus and mouse-info peers, and the toolkit holding them.
@file:Suppress("JAVA_MODULE_DOES_NOT_EXPORT_PACKAGE")

package com.intellij.platform.impl.toolkit

import sun.awt.KeyboardFocusManagerPeerImpl
import java.awt.Component
import java.awt.FocusTraversalPolicy
import java.awt.GraphicsConfiguration
import java.awt.GraphicsEnvironment
import java.awt.Rectangle
import java.awt.Window
import java.awt.event.FocusEvent
import java.awt.event.MouseEvent
import javax.swing.SwingUtilities

class IdeGraphicsEnvironment {
  /** The configuration of the screen that holds the rectangle's centre, or the default one. */
  fun findGraphicsConfigurationFor(bounds: Rectangle): GraphicsConfiguration? {
    if (GraphicsEnvironment.isHeadless()) return null
    val devices = GraphicsEnvironment.getLocalGraphicsEnvironment().screenDevices.map { it.defaultConfiguration }
    return devices.firstOrNull { it.bounds.contains(bounds.centerX, bounds.centerY) } ?: devices.firstOrNull()
  }

  companion object {
    @JvmStatic
    val instance = IdeGraphicsEnvironment()
  }
}

class IdeKeyboardFocusManagerPeer {
  @Volatile
  var currentFocusedWindow: Window? = null

  companion object {
    /** Moves the focus to [lightweightChild] of [window], as a native window's peer does, through the JDK's focus requests. */
    @JvmStatic
    fun deliverFocus(opposite: Component?, lightweightChild: Component, window: Window, temporary: Boolean,
                     focusedWindowChangeAllowed: Boolean, time: Long, cause: FocusEvent.Cause): Boolean =
      when (KeyboardFocusManagerPeerImpl.shouldNativelyFocusHeavyweight(window, lightweightChild, temporary, focusedWindowChangeAllowed, time, cause)) {
        KeyboardFocusManagerPeerImpl.SNFH_FAILURE -> false
        KeyboardFocusManagerPeerImpl.SNFH_SUCCESS_HANDLED -> true
        else -> KeyboardFocusManagerPeerImpl.deliverFocus(lightweightChild, window, temporary, focusedWindowChangeAllowed, time, cause, opposite)
      }
  }
}

object IdeMouseInfoPeer {
  /** The component under the client's mouse, as its last mouse event said. */
  @Volatile
  var componentUnderCursor: Component? = null

  @JvmStatic
  fun processMouseEvent(event: MouseEvent, target: Window) {
    componentUnderCursor = if (event.id == MouseEvent.MOUSE_EXITED) null else event.component
  }
}

class IdeToolkit {
  val keyboardFocusManagerPeer = IdeKeyboardFocusManagerPeer()

  companion object {
    private val instance = IdeToolkit()

    @JvmStatic
    fun getInstance() = instance
  }
}
