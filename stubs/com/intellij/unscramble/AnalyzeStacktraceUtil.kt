// Stand-in for the host's stack-trace filters: an extension point of filters made for a project.
package com.intellij.unscramble

import com.intellij.execution.filters.Filter
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project

object AnalyzeStacktraceUtil {
  /** Makes a project's stack-trace filter. */
  fun interface StacktraceFilterFactory {
    fun create(project: Project): Filter
  }

  class FilterExtensionPoint {
    val factories = ExtensionPointName<StacktraceFilterFactory>("analyzeStacktraceFilter")
    fun getExtensions(project: Project): List<Filter> = factories.extensionList.map { it.create(project) }
  }

  @JvmField
  val EP_NAME = FilterExtensionPoint()
}
