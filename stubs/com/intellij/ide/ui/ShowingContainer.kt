// Stand-in for the host's container of components shown only to clients: they count as showing while in it.
package com.intellij.ide.ui

import com.intellij.openapi.project.Project
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.JComponent

class ShowingContainer {
  val components = CopyOnWriteArrayList<JComponent>()

  fun add(component: JComponent) = components.add(component)
  fun remove(component: JComponent) = components.remove(component)

  companion object {
    private val containers = ConcurrentHashMap<Any, ShowingContainer>()

    @JvmStatic
    fun getInstance(project: Project?): ShowingContainer = containers.computeIfAbsent(project ?: Unit) { ShowingContainer() }
  }
}
