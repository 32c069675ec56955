/*
 * Captures a node, its leaf flag and its child list so that invokeSuspend can later pass them
 * unchanged to the binding's inserted-nodes handler.
 */
package com.jetbrains.rdserver.projectView

internal class BackendProjectViewPaneBindingTreeNodesInserted(
    private val binding: BackendProjectViewPaneBinding,
    private val node: Any,
    private val isLeaf: Boolean,
    private val children: List<BackendProjectViewPaneBinding.ChildInfo>,
) {
  suspend fun invokeSuspend() {
    binding.treeNodesInsertedBackground(node, isLeaf, children)
  }
}
