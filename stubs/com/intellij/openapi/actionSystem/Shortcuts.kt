// Stand-in for the host's shortcuts: key strokes, and what provides them.
package com.intellij.openapi.actionSystem

import javax.swing.KeyStroke

class ShortcutSet(vararg val keyStrokes: KeyStroke)

interface ShortcutProvider {
  val shortcut: ShortcutSet?
}

object CommonShortcuts {
  @JvmField
  val ENTER = ShortcutSet(KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_ENTER, 0))

  @JvmStatic
  fun getMoveUp() = ShortcutSet(KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_UP, 0))

  @JvmStatic
  fun getMoveDown() = ShortcutSet(KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_DOWN, 0))
}

/** A toolbar of actions. */
interface ActionToolbar
