// Stand-in for the host's tool-window manager and decorator: what the plug-in's manager and decorator build on.
package com.intellij.openapi.wm.impl

import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowManager
import java.awt.BorderLayout
import javax.swing.JPanel

abstract class ToolWindowManagerImpl : ToolWindowManager() {
  abstract fun isActiveToolWindow(id: String?): Boolean
  abstract fun activateToolWindow(id: String, runnable: Runnable?, autoFocusContents: Boolean)
  abstract fun showToolWindow(id: String)
  abstract fun hideToolWindow(id: String, hideSide: Boolean)
  abstract fun unregisterToolWindow(id: String)
  abstract fun getHostToolWindow(id: String): ToolWindow?
}

/** The frame around a tool window's content. */
abstract class InternalDecorator : JPanel(BorderLayout())
