package com.jetbrains.rdserver.projectView

import com.intellij.ide.IdeView
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiFileSystemItem

/** The IDE view of a project-view selection: the selected directories, and the directories of selected files. */
class BackendIdeView(private val items: () -> List<PsiFileSystemItem>?) : IdeView {
  override val directories: Array<PsiDirectory>
    get() = items().orEmpty().mapNotNull { it as? PsiDirectory ?: (it as? PsiFile)?.containingDirectory }.distinct().toTypedArray()

  override fun getOrChooseDirectory(): PsiDirectory? = directories.singleOrNull()
}
