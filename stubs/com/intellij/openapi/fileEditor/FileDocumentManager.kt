// Stand-in for the host's file-document map, filled by the host.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.Document
import com.intellij.openapi.vfs.VirtualFile
import java.util.concurrent.ConcurrentHashMap

class FileDocumentManager {
  private val files = ConcurrentHashMap<Document, VirtualFile>()

  fun register(file: VirtualFile, document: Document) {
    files[document] = file
  }

  /**
   * Only documents passed to register have a file here; the platform finds the file a document was
   * loaded from.
   */
  fun getFile(document: Document): VirtualFile? = files[document]

  companion object {
    @JvmStatic
    fun getInstance(): FileDocumentManager = ApplicationManager.getApplication().getService(FileDocumentManager::class.java)
  }
}
