// Stand-in for the host's status bar: the project it belongs to and the editor it shows.
package com.intellij.openapi.wm

import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.project.Project

interface StatusBar {
  val project: Project?
  val currentEditor: FileEditor?
}
