// Stand-in for the host's tool-window extraction: the modes, the extension points that fix a window's mode, view-model factories.
package com.intellij.ui.viewModel.extraction

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindowFactory

enum class ToolWindowExtractorMode { DISABLE, PER_CLIENT, MIRROR, FALLBACK, PROJECTOR_INSTANCING, PROJECTOR_STEALING, UNSUPPORTED }

class ToolWindowExtractorEP(val id: String, val mode: ToolWindowExtractorMode) {
  companion object {
    val EP_NAME = ExtensionPointName<ToolWindowExtractorEP>("toolWindowExtractor")
  }
}

/** Extracts the view model of the tool windows it applies to, in its mode. */
interface ToolWindowViewModelExtractor {
  val mode: ToolWindowExtractorMode
  fun isApplicable(toolWindowId: String, project: Project): Boolean

  companion object {
    val EP_NAME = ExtensionPointName<ToolWindowViewModelExtractor>("toolWindowViewModelExtractor")
  }
}

/** A factory whose tool window each client gets its own of. */
interface ViewModelToolWindowFactory : ToolWindowFactory
