/*
 * Deletes the file-system items of a client's project-view selection. Both checking and deleting
 * read the same element array from the data context.
 */
package com.jetbrains.rdserver.projectView.providers

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DeleteProvider
import com.intellij.openapi.actionSystem.LangDataKeys
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiFileSystemItem

/** Deletes the files and directories selected in a client's project view. */
object BackendProjectViewDeleteElementProvider : DeleteProvider {
  /**
   * A value that is not an array gives an empty list, and any element that is not a file or
   * directory is dropped.
   */
  private fun items(dataContext: DataContext) =
    (dataContext.getData(LangDataKeys.PSI_ELEMENT_ARRAY.name) as? Array<*>).orEmpty().filterIsInstance<PsiFileSystemItem>()

  /**
   * True only when at least one file or directory is selected.
   */
  override fun canDeleteElement(dataContext: DataContext) = items(dataContext).isNotEmpty()

  override fun deleteElement(dataContext: DataContext) = items(dataContext).forEach { PsiDocumentManager.getInstance(it.project).delete(it) }
}
