// Stand-in for the host's shortcuts: key strokes, and what provides them.
package com.intellij.openapi.actionSystem

import javax.swing.KeyStroke

class ShortcutSet(vararg val keyStrokes: KeyStroke)

interface ShortcutProvider {
  val shortcut: ShortcutSet?
}
