package com.jetbrains.rdserver.actions

import com.intellij.ide.util.treeView.AbstractTreeNode
import com.intellij.openapi.actionSystem.DataKey
import com.intellij.openapi.actionSystem.DataSink
import com.intellij.openapi.actionSystem.DataSnapshot
import com.intellij.openapi.client.ClientProjectSession

/** Provides the data of a client's action context. */
interface BackendActionDataProvider {
  fun dataSnapshot(sink: DataSink, snapshot: DataSnapshot)
}

/** The nodes a client selected in its project view. */
class ProjectViewSelection(private val nodes: List<AbstractTreeNode<*>>) {
  /** The selected nodes of [session]'s project. */
  fun getNodes(session: ClientProjectSession): List<AbstractTreeNode<*>> = nodes.filter { it.project == session.project }
}

object BackendDataKeys {
  val PROJECT_SESSION = DataKey.create<ClientProjectSession>("backend.projectSession")
  val PROJECT_VIEW_SELECTION = DataKey.create<ProjectViewSelection>("backend.projectViewSelection")
}
