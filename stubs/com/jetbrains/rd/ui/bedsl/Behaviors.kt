// Stand-in for the protocol library's control behaviors: shortcuts and double clicks the client sends.
package com.jetbrains.rd.ui.bedsl

import com.intellij.openapi.actionSystem.ShortcutSet
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.rd.util.lifetime.Lifetime

/** Runs [action] when the client presses one of [shortcut]'s keys on the control. */
fun <T : BeControl> T.withCustomShortcut(lifetime: Lifetime, shortcut: ShortcutSet, consume: Boolean, action: () -> Unit): T = apply {
  keyPressed.advise(lifetime) { if (it in shortcut.keyStrokes) action() }
}

fun <T : BeControl> T.withDoubleClick(lifetime: Lifetime, action: () -> Unit): T = apply { doubleClicked.advise(lifetime) { action() } }
