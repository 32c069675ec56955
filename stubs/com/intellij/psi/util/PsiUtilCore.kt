// Stand-in for the host's PSI lookup by virtual file.
package com.intellij.psi.util

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiFileSystemItem

object PsiUtilCore {
  @JvmStatic
  fun findFileSystemItem(project: Project, file: VirtualFile): PsiFileSystemItem? = PsiDocumentManager.getInstance(project).items[file]
}
