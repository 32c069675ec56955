// Stand-in for the host's file editor and its text kind.
package com.intellij.openapi.fileEditor

interface FileEditor {
  val name: String
}

interface TextEditor : FileEditor {
  val editor: com.intellij.openapi.editor.Editor
}
