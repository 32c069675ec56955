// Stand-in for the host's modules: each with content roots; the project's loaded and unloaded modules.
package com.intellij.openapi.module

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFileSystemItem
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class Module(val name: String, val contentRoot: VirtualFile, val project: Project) {
  override fun toString() = "Module:$name"
}

class UnloadedModuleDescription(val name: String, val contentRoot: VirtualFile)

class ModuleManager {
  val modules = CopyOnWriteArrayList<Module>()
  val unloadedModules = ConcurrentHashMap<String, UnloadedModuleDescription>()

  fun getUnloadedModuleDescription(name: String): UnloadedModuleDescription? = unloadedModules[name]

  companion object {
    @JvmStatic
    fun getInstance(project: Project): ModuleManager = project.getService(ModuleManager::class.java)
  }
}

object ModuleUtilCore {
  /** The module whose content root holds the element's file. */
  @JvmStatic
  fun findModuleForPsiElement(element: PsiElement): Module? {
    val file = (element as? PsiFileSystemItem)?.virtualFile ?: element.containingFile?.virtualFile ?: return null
    // The first listed module whose root holds the path wins, so with roots /a and /a/b, file
    // /a/b/x may get /a; the platform picks the innermost root.
    return ModuleManager.getInstance(element.project).modules.firstOrNull { file.path == it.contentRoot.path || file.path.startsWith(it.contentRoot.path + "/") }
  }
}
