// Stand-in for the host's empty-text support.
package com.intellij.util.ui

class StatusText(var text: String = "")

interface ComponentWithEmptyText {
  val emptyText: StatusText
}
