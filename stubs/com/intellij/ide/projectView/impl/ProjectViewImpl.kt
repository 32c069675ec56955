// Stand-in for the host's project-view helpers: module contexts of selected elements, unloaded modules, module groups, panes.
package com.intellij.ide.projectView.impl

import com.intellij.openapi.actionSystem.DataKey
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiDirectory
import javax.swing.tree.DefaultTreeModel

/** The module whose content root [element] is. */
fun moduleContext(project: Project, element: Any?): Module? =
  (element as? PsiDirectory)?.let { dir -> ModuleManager.getInstance(project).modules.firstOrNull { it.contentRoot == dir.virtualFile } }

fun moduleContexts(project: Project, elements: Array<out Any?>): List<Module> = elements.mapNotNull { moduleContext(project, it) }

object ProjectRootsUtil {
  @JvmStatic
  fun findUnloadedModuleByContentRoot(file: VirtualFile, project: Project): String? =
    ModuleManager.getInstance(project).unloadedModules.values.firstOrNull { it.contentRoot == file }?.name
}

class ModuleGroup(val groupPath: List<String>) {
  override fun toString() = "ModuleGroup$groupPath"

  companion object {
    @JvmField
    val ARRAY_DATA_KEY = DataKey.create<Array<ModuleGroup>>("moduleGroup.array")
  }
}

/** A project-view pane: an id and the tree model it shows. */
open class AbstractProjectViewPane(val project: Project, val id: String, val treeModel: DefaultTreeModel)
