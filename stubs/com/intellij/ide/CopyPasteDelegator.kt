// Stand-in for the host's copy-paste support of selected PSI elements, and the IDE view.
package com.intellij.ide

import com.intellij.openapi.actionSystem.CopyProvider
import com.intellij.openapi.actionSystem.CutProvider
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.PasteProvider
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiElement
import javax.swing.JComponent

/** Where new elements go: the selected directories. */
interface IdeView {
  val directories: Array<PsiDirectory>
  fun getOrChooseDirectory(): PsiDirectory?
}

open class CopyPasteDelegator(val project: Project, val component: JComponent) {
  open fun getSelectedElements(dataContext: DataContext): Array<out PsiElement> = emptyArray()

  /** The elements each provider acts on. */
  inner class ElementsProvider : CopyProvider, CutProvider, PasteProvider {
    val elements: List<PsiElement> get() = getSelectedElements(DataContext.EMPTY).toList()
  }

  fun getCopyProvider(): CopyProvider = ElementsProvider()
  fun getCutProvider(): CutProvider = ElementsProvider()
  fun getPasteProvider(): PasteProvider = ElementsProvider()
}
