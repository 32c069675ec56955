// Stand-in for the host's action update session: it updates actions in a data context and caches the presentations and children it computed.
package com.intellij.openapi.actionSystem.impl

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext

interface SuspendingUpdateSession {
  suspend fun presentationEx(action: AnAction): com.intellij.openapi.actionSystem.Presentation
  suspend fun expandedChildren(group: ActionGroup): List<AnAction>
}

interface SuspendingUpdateSessionInternal : SuspendingUpdateSession {
  /** Calls [visitor] with each cached value: the action, the cache's kind and the value. */
  fun visitCaches(visitor: (AnAction, String, Any) -> Unit)
}

class SuspendingUpdateSessionImpl(private val dataContext: DataContext) : SuspendingUpdateSessionInternal {
  private val caches = LinkedHashMap<Pair<AnAction, String>, Any>()

  override suspend fun presentationEx(action: AnAction) = synchronized(caches) {
    caches.getOrPut(action to PRESENTATION) {
      action.templatePresentation.clone().also { action.update(AnActionEvent(dataContext, it)) }
    } as com.intellij.openapi.actionSystem.Presentation
  }

  /** The group's children that are visible after their update. */
  override suspend fun expandedChildren(group: ActionGroup): List<AnAction> {
    val children = group.getChildren(AnActionEvent(dataContext, presentationEx(group))).filter { presentationEx(it).isVisible }
    synchronized(caches) { caches[group to CHILDREN] = children }
    return children
  }

  override fun visitCaches(visitor: (AnAction, String, Any) -> Unit) =
    synchronized(caches) { caches.toList() }.forEach { (key, value) -> visitor(key.first, key.second, value) }

  private companion object {
    const val PRESENTATION = "presentation"
    const val CHILDREN = "children"
  }
}
