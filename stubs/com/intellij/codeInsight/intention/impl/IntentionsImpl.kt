// Stand-in for the host's Alt-Enter machinery: the cached intentions by kind, an intention with its options, and the invoking handler.
package com.intellij.codeInsight.intention.impl

import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.openapi.actionSystem.ShortcutProvider
import com.intellij.openapi.actionSystem.ShortcutSet
import com.intellij.openapi.editor.Editor
import com.intellij.psi.PsiFile
import javax.swing.Icon

class IntentionActionWithTextCaching(val action: IntentionAction, val optionActions: List<IntentionAction> = emptyList(), val fixOffset: Int = -1) {
  companion object {
    @JvmStatic
    fun getShortcutSet(action: IntentionAction): ShortcutSet? = (action as? ShortcutProvider)?.shortcut
  }
}

class CachedIntentions(
  val errorFixes: List<IntentionActionWithTextCaching> = emptyList(),
  val inspectionFixes: List<IntentionActionWithTextCaching> = emptyList(),
  val intentions: List<IntentionActionWithTextCaching> = emptyList(),
  val gutters: List<IntentionActionWithTextCaching> = emptyList(),
  val notifications: List<IntentionActionWithTextCaching> = emptyList(),
  val others: List<IntentionActionWithTextCaching> = emptyList(),
  private val icons: Map<IntentionActionWithTextCaching, Icon> = emptyMap(),
) {
  val allActions: List<IntentionActionWithTextCaching> get() = errorFixes + inspectionFixes + intentions + gutters + notifications + others

  fun getIcon(action: IntentionActionWithTextCaching): Icon? = icons[action]
}

object ShowIntentionActionsHandler {
  /** Invokes [action] when it is available in [file]. */
  @JvmStatic
  fun chooseActionAndInvoke(file: PsiFile, editor: Editor?, action: IntentionAction, text: String): Boolean {
    // This stub ignores text and invokes the action directly; the platform runs the action inside
    // a command named by that text.
    if (!action.isAvailable(file.project, editor, file)) return false
    action.invoke(file.project, editor, file)
    return true
  }
}
