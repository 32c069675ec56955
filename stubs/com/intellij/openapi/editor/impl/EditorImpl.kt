// Stand-in for the host's editor implementation: its component in a scroll pane, its kind, selection and painting switch.
package com.intellij.openapi.editor.impl

import com.intellij.openapi.editor.CaretModel
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.LogicalPosition
import com.intellij.openapi.util.UserDataHolderBase
import java.awt.Point
import javax.swing.JScrollPane


open class EditorImpl(override val document: Document, val editorKind: com.intellij.openapi.editor.EditorKind = com.intellij.openapi.editor.EditorKind.MAIN_EDITOR) :
  UserDataHolderBase(), Editor {
  override var isDisposed = false
  override val caretModel = CaretModel()
  override val contentComponent = EditorComponentImpl(this)
  val scrollPane = JScrollPane(contentComponent)
  /** The editor's outer panel, around its scroll pane. */
  val component = javax.swing.JPanel(java.awt.BorderLayout()).apply { add(scrollPane, java.awt.BorderLayout.CENTER) }
  val selectionModel = SelectionModel()
  /**
   * Fixed at 16 pixels in this stub, unlike the host's editor, which takes its line height from
   * the editor font and line spacing.
   */
  val lineHeight = 16
  @Volatile
  var isPaintingSuppressed = false
    private set

  fun suppressPainting(suppress: Boolean) {
    isPaintingSuppressed = suppress
  }

  fun xyToLogicalPosition(point: Point) = LogicalPosition(point.y / lineHeight, point.x / 8, false)

  class SelectionModel {
    var selectionStart = 0
      private set
    var selectionEnd = 0
      private set

    fun setSelection(start: Int, end: Int) {
      selectionStart = start
      selectionEnd = end
    }
  }
}
