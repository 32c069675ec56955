// Stand-in for the host's intention actions: the action, its customizable, delegating and prioritized kinds.
package com.intellij.codeInsight.intention

import com.intellij.codeInsight.intention.preview.IntentionPreviewInfo
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile

interface IntentionAction {
  val text: String
  /**
   * Defaults to true in this stub; the platform's IntentionAction leaves isAvailable for every
   * action to implement.
   */
  fun isAvailable(project: Project, editor: Editor?, file: PsiFile?): Boolean = true
  fun invoke(project: Project, editor: Editor?, file: PsiFile?)
  fun generatePreview(project: Project, editor: Editor, file: PsiFile): IntentionPreviewInfo = IntentionPreviewInfo.FALLBACK_DIFF
}

interface CustomizableIntentionAction : IntentionAction {
  val isShowIcon: Boolean
  val isSelectable: Boolean
  val isShowSubmenu: Boolean
  val tooltipText: String?
}

interface IntentionActionDelegate {
  val delegate: IntentionAction

  companion object {
    @JvmStatic
    fun unwrap(action: IntentionAction): IntentionAction = (action as? IntentionActionDelegate)?.delegate?.let(::unwrap) ?: action
  }
}

interface PriorityAction {
  enum class Priority { TOP, HIGH, NORMAL, LOW, BOTTOM }

  val priority: Priority
}
