// Stand-in for the host's document: text split into real lines.
package com.intellij.openapi.editor.impl

import com.intellij.openapi.editor.Document

class DocumentImpl(text: CharSequence, acceptSlashR: Boolean = false) : Document {
  override var text: String = if (acceptSlashR) text.toString() else text.toString().replace("\r", "")
    set(value) {
      check(!isReadOnly) { "The document is read-only" }
      field = value
    }
  var isReadOnly = false
    private set

  fun setReadOnly(readOnly: Boolean) {
    isReadOnly = readOnly
  }
}
