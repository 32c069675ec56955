/*
 * Keeps a map from each node of a project-view pane's tree to that node's children, for a client
 * to read. On the event thread, the listener captures each tree-model event's node and children,
 * then launches a step on one daemon thread, where the background methods update the map. A
 * structure change instead rebuilds the whole subtree under its node. When the lifetime ends, the
 * listener is detached and the thread stops.
 */
package com.jetbrains.rdserver.projectView

import com.intellij.ide.projectView.impl.AbstractProjectViewPane
import com.jetbrains.rd.util.lifetime.Lifetime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import javax.swing.event.TreeModelEvent
import javax.swing.event.TreeModelListener

/**
 * Mirrors a project-view pane's tree for a client: the children of each node the client sees. The pane's tree-model
 * events are applied in order, off the event thread.
 */
class BackendProjectViewPaneBinding(private val pane: AbstractProjectViewPane, lifetime: Lifetime) {
  /**
   * A child as the map holds it. Children that the model reports as leaves are never descended
   * into, so they get no entry and getChildren returns null for them.
   */
  data class ChildInfo(val node: Any, val isLeaf: Boolean)

  /**
   * One thread runs every step, so no two updates to the map run at the same time.
   */
  private val dispatcher = Executors.newSingleThreadExecutor { Thread(it, "ProjectViewPaneBinding").apply { isDaemon = true } }.asCoroutineDispatcher()
  private val scope = CoroutineScope(Job() + dispatcher)
  /**
   * The dispatcher thread writes this map while getChildren reads it from any thread.
   */
  private val mirror = ConcurrentHashMap<Any, List<ChildInfo>>()

  /** The popup action group of the first customizer that applies to the pane. */
  val popupActionGroupId: String? = BackendProjectBePaneCustomizer.EP_NAME.extensionList.firstOrNull { it.isApplicable(pane) }?.getPopupActionGroup()

  private val listener = object : TreeModelListener {
    override fun treeNodesChanged(e: TreeModelEvent) = run(e) { node, isLeaf, children -> BackendProjectViewPaneBindingTreeNodesChanged(this@BackendProjectViewPaneBinding, node, isLeaf, children).invokeSuspend() }
    override fun treeNodesInserted(e: TreeModelEvent) = run(e) { node, isLeaf, children -> BackendProjectViewPaneBindingTreeNodesInserted(this@BackendProjectViewPaneBinding, node, isLeaf, children).invokeSuspend() }
    override fun treeNodesRemoved(e: TreeModelEvent) = run(e) { node, isLeaf, children -> BackendProjectViewPaneBindingTreeNodesRemoved(this@BackendProjectViewPaneBinding, node, isLeaf, children).invokeSuspend() }
    override fun treeStructureChanged(e: TreeModelEvent) {
      // An event with no path rebuilds from the model's root.
      val root = e.treePath?.lastPathComponent ?: pane.treeModel.root
      scope.launch { BackendProjectViewPaneBindingTreeStructureChanged(this@BackendProjectViewPaneBinding, root).invokeSuspend() }
    }
  }

  init {
    scope.launch {
      BackendProjectViewPaneBindingWaitTreeModelReady().invokeSuspend()
      pane.treeModel.root?.let { startSyncingSuspending(it) }
    }
    // Added at once, so events from now on queue on the same thread as the initial sync.
    pane.treeModel.addTreeModelListener(listener)
    // The listener is removed first, so no new step is launched while the scope is cancelled and
    // its thread is closed.
    lifetime.onTermination {
      pane.treeModel.removeTreeModelListener(listener)
      scope.coroutineContext[Job]!!.cancel()
      dispatcher.close()
    }
  }

  private fun run(e: TreeModelEvent, step: suspend (Any, Boolean, List<ChildInfo>) -> Unit) {
    val node = e.treePath.lastPathComponent
    // Children and leaf flags are read at event time, on the firing thread. A missing children
    // array counts as no children.
    val children = e.children.orEmpty().map { ChildInfo(it, pane.treeModel.isLeaf(it)) }
    val isLeaf = pane.treeModel.isLeaf(node)
    scope.launch { step(node, isLeaf, children) }
  }

  /** The children of [node] as the client sees them; null for a node it does not know. */
  fun getChildren(node: Any): List<ChildInfo>? = mirror[node]

  /** Waits until the events received so far are applied. */
  suspend fun awaitSynced() = scope.launch { }.join()

  suspend fun treeNodesChangedBackground(node: Any, isLeaf: Boolean, children: List<ChildInfo>) {
    val changed = children.associateBy { it.node }
    // Only a known parent is touched, and only the entries named in the event are replaced. For
    // example, known [a, b] with b changed becomes [a, b'].
    mirror.computeIfPresent(node) { _, known -> known.map { changed[it.node] ?: it } }
  }

  suspend fun treeNodesInsertedBackground(node: Any, isLeaf: Boolean, children: List<ChildInfo>) {
    // Re-reads all of the parent's children when the step runs, adding an entry even for an
    // unknown parent. The inserted non-leaf children are then mirrored in full.
    mirror[node] = childrenOf(node)
    children.filter { !it.isLeaf }.forEach { syncSubtree(it.node) }
  }

  suspend fun treeNodesRemovedBackground(node: Any, isLeaf: Boolean, children: List<ChildInfo>) {
    val removed = children.map { it.node }.toSet()
    mirror.computeIfPresent(node) { _, known -> known.filter { it.node !in removed } }
    // Drops each removed node's entry together with every entry below it.
    removed.forEach(::forget)
  }

  /** Mirrors the whole subtree of [root] afresh. */
  suspend fun startSyncingSuspending(root: Any) {
    // Clearing first drops the entries of nodes that are no longer under root.
    forget(root)
    syncSubtree(root)
  }

  private fun childrenOf(node: Any) = (0 until pane.treeModel.getChildCount(node)).map { i ->
    pane.treeModel.getChild(node, i).let { ChildInfo(it, pane.treeModel.isLeaf(it)) }
  }

  private fun syncSubtree(node: Any) {
    val children = childrenOf(node)
    mirror[node] = children
    children.filter { !it.isLeaf }.forEach { syncSubtree(it.node) }
  }

  private fun forget(node: Any) {
    // Recursion stops at a node without an entry.
    mirror.remove(node)?.forEach { forget(it.node) }
  }
}
