// Stand-in for the host's "run inspection" intention: it records its runs.
package com.intellij.codeInspection.actions

import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile

open class RunInspectionIntention(private val inspectionName: String) : IntentionAction {
  override val text: String get() = "Run inspection '$inspectionName'"
  var runs = 0
    private set

  override fun invoke(project: Project, editor: Editor?, file: PsiFile?) {
    runs++
  }
}
