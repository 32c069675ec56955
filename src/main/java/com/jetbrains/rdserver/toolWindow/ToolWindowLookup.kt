package com.jetbrains.rdserver.toolWindow

import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.wm.ToolWindowEP
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.ui.viewModel.extraction.ToolWindowExtractorMode
import com.intellij.ui.viewModel.extraction.ToolWindowViewModelExtractor

/** The view-model extractor that applies to the tool window [id] in the session's project. */
fun findViewModelExtractor(id: String, session: ClientProjectSession): ToolWindowViewModelExtractor? =
  ToolWindowViewModelExtractor.EP_NAME.findFirstSafe { it.isApplicable(id, session.project) }

/** The factory registered for the tool window [id]. */
fun findToolWindowFactory(id: String): ToolWindowFactory? = ToolWindowEP.EP_NAME.extensionList.firstOrNull { it.id == id }?.factory

/** A mode no client can show the window in. */
val ToolWindowExtractorMode.isUnsupported: Boolean get() = this == ToolWindowExtractorMode.UNSUPPORTED
