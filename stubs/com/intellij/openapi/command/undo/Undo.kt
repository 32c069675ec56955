// Stand-in for the host's undo: undoable actions, references to the documents they touch, and the project's undo manager.
package com.intellij.openapi.command.undo

import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project

class DocumentReference(val document: Document?)

interface UndoableAction {
  val affectedDocuments: Array<DocumentReference?>?
  val isGlobal: Boolean
}

abstract class UndoManager {
  abstract fun isUndoInProgress(): Boolean
  abstract fun isRedoInProgress(): Boolean

  companion object {
    @JvmStatic
    fun getInstance(project: Project): UndoManager = project.getService(UndoManager::class.java)
  }
}
