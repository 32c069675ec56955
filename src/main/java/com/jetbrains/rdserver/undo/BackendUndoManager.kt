package com.jetbrains.rdserver.undo

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.command.undo.DocumentReference
import com.intellij.openapi.command.undo.UndoManager
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.jetbrains.rd.ide.model.RdFileId
import com.jetbrains.rdserver.vfs.bind

/** The project's undo manager on the backend: it knows which documents a client has, and what undo work is under way. */
class BackendUndoManager(private val project: Project) : UndoManager() {
  @Volatile
  private var frontendRequests = 0
  @Volatile
  private var undoing = false
  @Volatile
  private var redoing = false

  /** The id [session]'s client knows the referenced document's file by; null for a document without a file. */
  fun getFileId(session: ClientAppSession, documentReference: DocumentReference): RdFileId? =
    documentReference.document?.let { FileDocumentManager.getInstance().getFile(it) }?.bind(session)

  /** Runs the undo or redo a client asked for. */
  fun <T> processFrontendRequest(isUndo: Boolean, block: () -> T): T {
    frontendRequests++
    if (isUndo) undoing = true else redoing = true
    try {
      return block()
    }
    finally {
      if (isUndo) undoing = false else redoing = false
      frontendRequests--
    }
  }

  fun isFrontendRequestProcessing(): Boolean = frontendRequests > 0
  override fun isUndoInProgress(): Boolean = undoing
  override fun isRedoInProgress(): Boolean = redoing
}
