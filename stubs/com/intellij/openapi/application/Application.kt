// Stand-in for the host application: one per process, a service container.
package com.intellij.openapi.application

import com.intellij.openapi.components.ComponentManager

class Application : ComponentManager() {
  val messageBus = com.intellij.util.messages.MessageBus()

  fun invokeLater(runnable: Runnable) = java.awt.EventQueue.invokeLater(runnable)
}

object ApplicationManager {
  private val application = Application()

  @JvmStatic
  fun getApplication(): Application = application
}
