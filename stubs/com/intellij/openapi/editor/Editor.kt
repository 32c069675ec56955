// Stand-in for the host's editor and document, and the editors' owning clients.
package com.intellij.openapi.editor

import com.intellij.codeWithMe.ClientId
import java.util.WeakHashMap

interface Document {
  val text: String

  /** Lines end after each line feed; a text ending in one has an empty last line. */
  val lineCount: Int get() = text.count { it == '\n' } + 1
  fun getLineStartOffset(line: Int): Int {
    require(line in 0 until lineCount) { "Line $line is out of 0 until $lineCount" }
    var offset = 0
    repeat(line) { offset = text.indexOf('\n', offset) + 1 }
    return offset
  }
  fun getLineEndOffset(line: Int): Int = text.indexOf('\n', getLineStartOffset(line)).let { if (it < 0) text.length else it }
}

class CaretModel(var offset: Int = 0)

data class VisualPosition(val line: Int, val column: Int, val leansRight: Boolean = false)

data class LogicalPosition(val line: Int, val column: Int, val leansForward: Boolean = false)

interface Editor : com.intellij.openapi.util.UserDataHolder {
  val document: Document
  val isDisposed: Boolean
  val caretModel: CaretModel
  val contentComponent: javax.swing.JComponent

  /** Without folding or soft wraps, the same line and column. */
  fun visualToLogicalPosition(position: VisualPosition) = LogicalPosition(position.line, position.column, position.leansRight)
}

object ClientEditorManager {
  private val owners = WeakHashMap<Editor, ClientId>()

  fun assign(editor: Editor, clientId: ClientId) = synchronized(owners) { owners[editor] = clientId }

  @JvmStatic
  fun getClientId(editor: Editor): ClientId? = synchronized(owners) { owners[editor] }
}

enum class EditorKind { MAIN_EDITOR, DIFF, CONSOLE, PREVIEW }
