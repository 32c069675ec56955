/*
 * Captures a node, its leaf flag and its child list so that invokeSuspend can later pass them
 * unchanged to the binding's removed-nodes handler.
 */
package com.jetbrains.rdserver.projectView

internal class BackendProjectViewPaneBindingTreeNodesRemoved(
    private val binding: BackendProjectViewPaneBinding,
    private val node: Any,
    private val isLeaf: Boolean,
    private val children: List<BackendProjectViewPaneBinding.ChildInfo>,
) {
  suspend fun invokeSuspend() {
    binding.treeNodesRemovedBackground(node, isLeaf, children)
  }
}
