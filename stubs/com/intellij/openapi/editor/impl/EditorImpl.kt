// Stand-in for the host's editor implementation: lines of a fixed height.
package com.intellij.openapi.editor.impl

import com.intellij.openapi.editor.CaretModel
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.LogicalPosition
import com.intellij.openapi.util.UserDataHolderBase
import java.awt.Point

open class EditorImpl(override val document: Document) : UserDataHolderBase(), Editor {
  override var isDisposed = false
  override val caretModel = CaretModel()
  override val contentComponent = EditorComponentImpl(this)
  val lineHeight = 16

  fun xyToLogicalPosition(point: Point) = LogicalPosition(point.y / lineHeight, point.x / 8, false)
}
