// Stand-in for the host's PSI file and the project's document-to-file map.
package com.intellij.psi

import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project
import java.util.concurrent.ConcurrentHashMap

class PsiFile(val project: Project, val name: String, val document: Document) {
  init {
    PsiDocumentManager.getInstance(project).files[document] = this
  }
}

class PsiDocumentManager {
  internal val files = ConcurrentHashMap<Document, PsiFile>()

  fun getPsiFile(document: Document): PsiFile? = files[document]

  companion object {
    @JvmStatic
    fun getInstance(project: Project): PsiDocumentManager = project.getService(PsiDocumentManager::class.java)
  }
}
