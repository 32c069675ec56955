// Stand-in for the protocol library's shortcut text: each key stroke as the client shows it.
package com.jetbrains.rd.ui.util

import com.intellij.openapi.actionSystem.ShortcutSet
import java.awt.event.KeyEvent
import java.awt.event.InputEvent

val ShortcutSet.stringPresentation: List<String>
  get() = keyStrokes.map { stroke ->
    (listOfNotNull(InputEvent.getModifiersExText(stroke.modifiers).takeIf { it.isNotEmpty() }) + KeyEvent.getKeyText(stroke.keyCode)).joinToString("+")
  }
