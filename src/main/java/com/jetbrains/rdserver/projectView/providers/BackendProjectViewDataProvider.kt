/*
 * Publishes action data for a project view selection on the backend. It reads the client session
 * and the selected nodes from a snapshot, then fills the sink with an IDE view, clipboard and
 * delete providers, and values derived from the selection. Nodes are turned into file-system PSI
 * items by a local helper that runs again on every call, so each lazy value and provider resolves
 * the selection when it is queried. Clipboard and delete providers are set only when the session's
 * client has file write access.
 */
package com.jetbrains.rdserver.projectView.providers

import com.intellij.ide.CopyPasteDelegator
import com.intellij.ide.projectView.ProjectViewNode
import com.intellij.ide.projectView.impl.ModuleGroup
import com.intellij.ide.projectView.impl.ProjectRootsUtil
import com.intellij.ide.projectView.impl.moduleContext
import com.intellij.ide.projectView.impl.moduleContexts
import com.intellij.ide.util.treeView.AbstractTreeNode
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DataSink
import com.intellij.openapi.actionSystem.DataSnapshot
import com.intellij.openapi.actionSystem.LangDataKeys
import com.intellij.openapi.actionSystem.PlatformCoreDataKeys
import com.intellij.openapi.actionSystem.PlatformDataKeys
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.openapi.module.UnloadedModuleDescription
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ui.configuration.actions.ModuleDeleteProvider
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiFileSystemItem
import com.intellij.psi.util.PsiUtilCore
import com.jetbrains.rdserver.actions.BackendActionDataProvider
import com.jetbrains.rdserver.actions.BackendDataKeys
import com.jetbrains.rdserver.permissions.ClientPermissionManager
import com.jetbrains.rdserver.projectView.BackendIdeView
import javax.swing.JPanel

internal class BackendProjectViewDataProvider : BackendActionDataProvider {
  override fun dataSnapshot(sink: DataSink, snapshot: DataSnapshot) {
    val session = snapshot[BackendDataKeys.PROJECT_SESSION] ?: return
    val selection = snapshot[BackendDataKeys.PROJECT_VIEW_SELECTION] ?: return
    // Only ProjectViewNode instances are kept. An empty result becomes null, so every value below
    // treats "nothing selected" as absent rather than empty.
    val selectedNodes = selection.getNodes(session).filterIsInstance<ProjectViewNode<*>>().takeIf { it.isNotEmpty() }

    // Nodes that resolve to no file or directory are dropped. If all of them are dropped, the
    // result is null rather than an empty list.
    fun psiItems(): List<PsiFileSystemItem>? = selectedNodes?.mapNotNull {
      findPsiFileSystemItem(it)
    }?.takeIf { it.isNotEmpty() }

    // The panel is a throwaway component; the delegator's selection comes only from psiItems().
    val delegator = object : CopyPasteDelegator(session.project, JPanel()) {
      override fun getSelectedElements(dataContext: DataContext): Array<PsiFileSystemItem> {
        return psiItems()?.toTypedArray() ?: emptyArray()
      }
    }
    sink.set(LangDataKeys.IDE_VIEW, BackendIdeView { psiItems() })
    // Without write access the getter is never called and the key is set to null.
    sink.set(PlatformDataKeys.COPY_PROVIDER, withCheckingPermissions(session) { delegator.getCopyProvider() })
    sink.set(PlatformDataKeys.CUT_PROVIDER, withCheckingPermissions(session) { delegator.getCutProvider() })
    sink.set(PlatformDataKeys.PASTE_PROVIDER, withCheckingPermissions(session) { delegator.getPasteProvider() })
    sink.set(PlatformDataKeys.DELETE_ELEMENT_PROVIDER, withCheckingPermissions(session) {
      val selectedItems = psiItems() ?: emptyList()

      val moduleContexts = moduleContexts(session.project, selectedItems.toTypedArray())
      // Only selected directories that are content roots of unloaded modules count here.
      val unloadedModules = getUnloadedModules(session.project, selectedItems)

      // Modules (loaded or unloaded) among the selection are deleted as modules
      if (moduleContexts.isNotEmpty() || unloadedModules.isNotEmpty()) {
        ModuleDeleteProvider.getInstance()
      } else {
        BackendProjectViewDeleteElementProvider
      }
    })

    // singleOrNull gives null when more than one node is selected, so SELECTED_ITEM is set only
    // for a single selection.
    val single = selectedNodes?.singleOrNull()
    sink.set(PlatformCoreDataKeys.SELECTED_ITEM, single)
    sink.set(PlatformCoreDataKeys.SELECTED_ITEMS, selectedNodes?.toTypedArray())
    sink.lazy(CommonDataKeys.NAVIGATABLE_ARRAY) { selectedNodes?.toTypedArray() }
    sink.lazy(PlatformDataKeys.VIRTUAL_FILE_ARRAY) { psiItems()?.map { it.virtualFile }?.toTypedArray() }
    // Uses the first resolved item only; nodes that resolve to nothing are skipped before this
    // point.
    sink.lazy(CommonDataKeys.VIRTUAL_FILE) { psiItems()?.firstOrNull()?.virtualFile }
    sink.lazy(LangDataKeys.PSI_ELEMENT_ARRAY) { selectedNodes?.mapNotNull { it.value as? PsiElement }?.toTypedArray() }
    sink.lazy(LangDataKeys.PSI_ELEMENT) { selectedNodes?.firstNotNullOfOrNull { it.value as? PsiElement } }
    sink.lazy(LangDataKeys.PASTE_TARGET_PSI_ELEMENT) {
      // Prefers the first selected directory. Otherwise it uses the directory containing the first
      // selected file that has one.
      psiItems()?.let { items ->
        items.filterIsInstance<PsiDirectory>().firstOrNull() ?: items.firstNotNullOfOrNull { (it as? PsiFile)?.containingDirectory }
      }
    }
    sink.lazy(PlatformCoreDataKeys.MODULE) {
      // Set only when the items with a module all share one. For example, two files in module A
      // plus one file without a module give A, while files in A and B give null.
      psiItems()?.mapNotNull { ModuleUtilCore.findModuleForPsiElement(it) }?.distinct()?.singleOrNull()
    }
    sink.lazy(LangDataKeys.MODULE_CONTEXT) {
      val node = selectedNodes?.singleOrNull() ?: return@lazy null
      val element = node.value
      moduleContext(session.project, element)
    }
    sink.lazy(LangDataKeys.MODULE_CONTEXT_ARRAY) {
      val items = selectedNodes?.mapNotNull { it.value }?.toTypedArray() ?: emptyArray()
      moduleContexts(session.project, items).toTypedArray()
    }
    sink.lazy(ModuleGroup.ARRAY_DATA_KEY) {
      selectedNodes?.mapNotNull { it.value as? ModuleGroup }?.toTypedArray()
    }
  }

  /**
   * Permission is checked while the snapshot is built, not later when the returned provider is
   * used.
   */
  private fun <T> withCheckingPermissions(session: ClientProjectSession, getter: () -> T?): T? {
    val permissionManager = ClientPermissionManager.getInstance(session)
    if (!permissionManager.hasFileWriteAccess()) return null
    return getter()
  }

  /**
   * Each directory that is the content root of an unloaded module is mapped to that module's
   * description; other directories are skipped.
   */
  private fun getUnloadedModules(project: Project, psiItems: List<PsiFileSystemItem>): List<UnloadedModuleDescription> {
    return psiItems.filterIsInstance<PsiDirectory>().mapNotNull { directory ->
      ProjectRootsUtil.findUnloadedModuleByContentRoot(directory.virtualFile, project)?.let {
        ModuleManager.getInstance(project).getUnloadedModuleDescription(it)
      }
    }
  }

  /**
   * Resolution order: a value that is already a file-system item, then a PSI element's containing
   * file, then the node's virtual file. A PSI element with no containing file returns null here
   * and never reaches the virtual-file lookup.
   */
  private fun findPsiFileSystemItem(node: AbstractTreeNode<*>): PsiFileSystemItem? {
    when(val value = node.value) {
      is PsiFileSystemItem -> return value
      is PsiElement -> return value.containingFile
    }
    return (node as? ProjectViewNode<*>)?.let { if(it.virtualFile != null) PsiUtilCore.findFileSystemItem(it.project, it.virtualFile) else null }
  }
}
