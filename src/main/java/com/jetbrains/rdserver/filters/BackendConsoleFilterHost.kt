/*
 * Runs the IDE's stack-trace and console filters on text sent by a remote client and answers over
 * the protocol model. Found highlights and hyperlinks go back as models. A later navigation
 * request re-runs the same filters on the same text and picks the item whose rebuilt model equals
 * the sent hyperlink. Both handlers filter inside a non-blocking read action with documents
 * committed, and the action expires once the service lifetime ends. Hyperlink ids come from one
 * shared counter, so matching works only if the filters yield the same items for the same text.
 */
package com.jetbrains.rdserver.filters

import com.intellij.execution.filters.CompositeFilter
import com.intellij.execution.filters.ConsoleFilterProvider
import com.intellij.execution.filters.Filter
import com.intellij.execution.impl.EditorHyperlinkSupport
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.diagnostic.getOrLogException
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.colors.CodeInsightColors
import com.intellij.openapi.editor.colors.EditorColorsManager
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.rd.util.launchOnUi
import com.intellij.unscramble.AnalyzeStacktraceUtil
import com.intellij.util.concurrency.AppExecutorUtil
import com.jetbrains.rd.framework.impl.RdTask
import com.jetbrains.rd.ide.model.FilterHighlighterModel
import com.jetbrains.rd.ide.model.FilterHighlighterModelBase
import com.jetbrains.rd.ide.model.FilterHyperlinkModel
import com.jetbrains.rd.ide.model.FilterKind
import com.jetbrains.rd.ide.model.filterProviderModel
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rd.util.lifetime.isNotAlive
import com.jetbrains.rdserver.core.protocolModel
import com.jetbrains.rdserver.daemon.BackendHighlighterRegistrationsHost
import com.jetbrains.rdserver.daemon.toModel

import java.util.concurrent.Callable
import java.util.concurrent.atomic.AtomicLong

class BackendConsoleFilterHost(private val session: ClientProjectSession) : LifetimedService() {
  companion object {
    private val LOG = logger<BackendConsoleFilterHost>()
  }
  
  init {
    // Handlers are bound on the UI thread under the service lifetime, so they are dropped when the
    // service ends.
    serviceLifetime.launchOnUi { bindWithModel() }
  }
  
  /**
   * The counter is shared by all applyFilter calls and used from executor threads, so ids stay
   * unique across requests.
   */
  private val idCounter = AtomicLong()
  
  private fun bindWithModel() {
    val model = session.protocolModel.filterProviderModel
    
    // Items are not stored between requests. They are recomputed from the text, and each is
    // rebuilt with the requested id so model equality can find the clicked link.
    model.navigate.advise(serviceLifetime) { info ->
      val toExecute = ReadAction.nonBlocking(Callable {
        calculateItems(info.text, info.filterKind).firstOrNull { item ->
          item.createModel(info.hyperlink.id) == info.hyperlink
        }
      }).expireWhen { serviceLifetime.isNotAlive }.withDocumentsCommitted(session.project)
      
      // If no item matched or the action expired, the item is null and nothing is navigated.
      toExecute.finishOnUiThread(ModalityState.any()) { item ->
        item?.hyperlinkInfo?.navigate(session.project)
      }.submit(AppExecutorUtil.getAppExecutorService())
    }
    
    // The task is returned at once and filled later. A filtering failure is logged and reported as
    // an empty list.
    model.applyFilter.set { _, info ->
      val result = RdTask<List<FilterHighlighterModelBase>>()
      ReadAction.nonBlocking {
        result.set(runCatching {
          calculateItems(info.text, info.filterKind).mapNotNull {
            // An id is taken before createModel can return null, so dropped items leave gaps. For
            // example, three items with the middle one dropped give ids 0 and 2.
            it.createModel(idCounter.getAndIncrement())
          }
        }.getOrLogException(LOG) ?: emptyList())
      }.expireWhen { serviceLifetime.isNotAlive }.withDocumentsCommitted(session.project)
        .submit(AppExecutorUtil.getAppExecutorService())
      result
    }
  }
  
  private fun calculateItems(text: String, filterKind: FilterKind): List<Filter.ResultItem> {
    // The text is wrapped in a read-only document so that line offsets and heavy filters have a
    // Document to work on.
    val document: Document = DocumentImpl(text, true).also { it.setReadOnly(true) }
    val filter = createFilter(filterKind)
    val result= mutableListOf<Filter.ResultItem>()
    
    for (lineIndex in 0 until document.lineCount) {
      val start = document.getLineStartOffset(lineIndex)
      val lineText = EditorHyperlinkSupport.getLineText(document, lineIndex, true)
      // The second argument is the absolute end offset of the line. A line starting at 10 with 5
      // characters passes 15, so item offsets are relative to the whole text.
      val filterResult = filter.applyFilter(lineText, start + lineText.length)
      filterResult?.resultItems?.let { result.addAll(it) }
    }
    // Heavy-filter results are appended after all line results.
    if (filter.shouldRunHeavy()) {
      filter.applyHeavyFilter(document, 0, 0) { highlight ->
        result.addAll(highlight.resultItems)
      }
    }
    return result
  }
  
  private fun createFilter(filterKind: FilterKind): CompositeFilter {
    val project = session.project
    // All enables both groups, and stack-trace filters come first in the composite.
    val isStacktraceFilters = filterKind == FilterKind.StackTrace || filterKind == FilterKind.All
    val isConsoleFilters = filterKind == FilterKind.Console || filterKind == FilterKind.All
    
    val stacktraceFilters = if (isStacktraceFilters) AnalyzeStacktraceUtil.EP_NAME.getExtensions(project) else emptyList()
    val consoleFilters = if (isConsoleFilters) {
      ConsoleFilterProvider.FILTER_PROVIDERS.extensionList.flatMap { filterProvider ->
        filterProvider.getDefaultFilters(project).toList()
      }
    }
    else emptyList()
    
    return CompositeFilter(project, stacktraceFilters + consoleFilters)
  }
  
  /** Creates model, if item has enough information*/
  private fun Filter.ResultItem.createModel(id: Long): FilterHighlighterModelBase? {
    val textAttributesScheme = EditorColorsManager.getInstance().globalScheme
    // Followed-hyperlink attributes take priority over recovering a key from the highlight
    // attributes.
    val textAttributesKey = when {
      followedHyperlinkAttributes != null -> CodeInsightColors.FOLLOWED_HYPERLINK_ATTRIBUTES
      else -> tryRecoverKey(textAttributesScheme, highlightAttributes)  // We try recover TextAttributesKey by value, to use colors dark/light switching
    }                                                                   //  for registered attributes automatically
    val hyperlinkInfo = hyperlinkInfo
    // A plain highlight is kept only when its attributes map to a known key. Otherwise it is
    // dropped with a warning.
    if (hyperlinkInfo == null) {
      if (textAttributesKey == null) {
        LOG.warn("Attributes from filter not found in color schema: $highlightAttributes")
        return null
      }
      else {
        return FilterHighlighterModel(
          textAttributesKey = textAttributesKey.toModel(),
          id = id,
          properties = BackendHighlighterRegistrationsHost.createDefaultProperties(textAttributesKey),
          startOffset = highlightStartOffset,
          endOffset = highlightEndOffset
        )
      }
    }
    
    // A hyperlink is always kept and falls back to the default hyperlink attributes when no key
    // was recovered.
    return FilterHyperlinkModel(
      hyperlinkInfo.includeInOccurenceNavigation(),
      textAttributesKey = (textAttributesKey ?: CodeInsightColors.HYPERLINK_ATTRIBUTES).toModel(),
      id = id,
      properties = BackendHighlighterRegistrationsHost.createDefaultProperties(textAttributesKey ?: CodeInsightColors.HYPERLINK_ATTRIBUTES),
      startOffset = highlightStartOffset,
      endOffset = highlightEndOffset
    )
  }
  
}
