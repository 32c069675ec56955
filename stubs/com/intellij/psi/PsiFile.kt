// Stand-in for the host's PSI: elements, files and directories of a project, found by document or by virtual file.
package com.intellij.psi

import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.util.concurrent.ConcurrentHashMap

interface PsiElement {
  val project: Project
  val containingFile: PsiFile?
}

interface PsiFileSystemItem : PsiElement {
  val name: String
  val virtualFile: VirtualFile
}

class PsiDirectory(override val project: Project, override val virtualFile: VirtualFile) : PsiFileSystemItem {
  override val name get() = virtualFile.name
  override val containingFile: PsiFile? get() = null

  init {
    PsiDocumentManager.getInstance(project).items[virtualFile] = this
  }

  override fun toString() = "PsiDirectory:${virtualFile.path}"
}

open class PsiFile(
  override val project: Project,
  override val name: String,
  val document: Document,
  val containingDirectory: PsiDirectory? = null,
) : PsiFileSystemItem {
  override val virtualFile = VirtualFile((containingDirectory?.virtualFile?.path?.plus("/") ?: "") + name)
  override val containingFile: PsiFile get() = this

  init {
    PsiDocumentManager.getInstance(project).let {
      it.files[document] = this
      it.items[virtualFile] = this
    }
  }

  override fun toString() = "PsiFile:${virtualFile.path}"
}

/** A PSI element inside a file, such as a declaration. */
class PsiNamedElement(override val containingFile: PsiFile, val name: String) : PsiElement {
  override val project get() = containingFile.project
}

class PsiDocumentManager {
  internal val files = ConcurrentHashMap<Document, PsiFile>()
  internal val items = ConcurrentHashMap<VirtualFile, PsiFileSystemItem>()

  /**
   * Only files registered by their constructor are found, while the platform's manager also finds
   * the PSI for the document of a file in the project.
   */
  fun getPsiFile(document: Document): PsiFile? = files[document]

  /** Deletes a file or directory, and what a directory holds. */
  fun delete(item: PsiFileSystemItem) {
    items.keys.filter { it == item.virtualFile || it.path.startsWith(item.virtualFile.path + "/") }.forEach { items.remove(it) }
    files.values.removeIf { !items.containsKey(it.virtualFile) }
  }

  fun exists(item: PsiFileSystemItem) = items[item.virtualFile] === item

  companion object {
    @JvmStatic
    fun getInstance(project: Project): PsiDocumentManager = project.getService(PsiDocumentManager::class.java)
  }
}
