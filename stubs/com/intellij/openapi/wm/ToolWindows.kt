// Stand-in for the host's tool-window types: anchors, types, factories and the manager.
package com.intellij.openapi.wm

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project

class ToolWindowAnchor private constructor(private val name: String) {
  override fun toString() = name

  companion object {
    @JvmField val TOP = ToolWindowAnchor("top")
    @JvmField val LEFT = ToolWindowAnchor("left")
    @JvmField val BOTTOM = ToolWindowAnchor("bottom")
    @JvmField val RIGHT = ToolWindowAnchor("right")
  }
}

enum class ToolWindowType { DOCKED, FLOATING, SLIDING, WINDOWED }

enum class ToolWindowContentUiType { TABBED, COMBO }

interface ToolWindowFactory {
  fun shouldBeAvailable(project: Project): Boolean = true
  fun init(toolWindow: ToolWindow) {}
  suspend fun manage(toolWindow: ToolWindow, toolWindowManager: ToolWindowManager) {}
  fun createToolWindowContent(project: Project, toolWindow: ToolWindow)
}

/** A tool window the host knows, by id, with the factory that fills it. */
class ToolWindowEP(val id: String, val factory: ToolWindowFactory) {
  companion object {
    val EP_NAME = ExtensionPointName<ToolWindowEP>("toolWindow")
  }
}

abstract class ToolWindowManager {
  companion object {
    @JvmStatic
    fun getInstance(project: Project): ToolWindowManager = getInstanceOrNull(project) ?: error("No tool-window manager is registered for ${project.name}")

    /** The implementation the host registered for the project. */
    @JvmStatic
    fun getInstanceOrNull(project: Project): ToolWindowManager? = project.getRegisteredService(ToolWindowManager::class.java)
  }
}
