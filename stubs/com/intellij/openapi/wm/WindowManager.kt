// Stand-in for the host's window manager: the component that has the focus.
package com.intellij.openapi.wm

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import java.awt.Component
import java.awt.KeyboardFocusManager

class WindowManager {
  fun getFocusedComponent(project: Project?): Component? = KeyboardFocusManager.getCurrentKeyboardFocusManager().focusOwner

  companion object {
    @JvmStatic
    fun getInstance(): WindowManager = ApplicationManager.getApplication().getService(WindowManager::class.java)
  }
}
