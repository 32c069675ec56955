// Stand-in for the host's file editor.
package com.intellij.openapi.fileEditor

interface FileEditor {
  val name: String
}
