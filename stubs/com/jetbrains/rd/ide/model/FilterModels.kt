// Stand-in for the protocol's console-filter models: data holders, the client's navigation signal and its filter call.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.impl.RdCall
import com.jetbrains.rd.util.reactive.Signal

enum class FilterKind { StackTrace, Console, All }

data class TextAttributesKeyModel(val externalName: String)

data class HighlighterPropertiesModel(val layer: Int, val foreground: Int?, val background: Int?, val fontType: Int)

sealed class FilterHighlighterModelBase {
  abstract val id: Long
}

data class FilterHighlighterModel(
  val textAttributesKey: TextAttributesKeyModel,
  override val id: Long,
  val properties: HighlighterPropertiesModel,
  val startOffset: Int,
  val endOffset: Int,
) : FilterHighlighterModelBase()

data class FilterHyperlinkModel(
  val includeInOccurenceNavigation: Boolean,
  val textAttributesKey: TextAttributesKeyModel,
  override val id: Long,
  val properties: HighlighterPropertiesModel,
  val startOffset: Int,
  val endOffset: Int,
) : FilterHighlighterModelBase()

data class FilterInfo(val text: String, val filterKind: FilterKind)

data class NavigateInfo(val text: String, val filterKind: FilterKind, val hyperlink: FilterHyperlinkModel)

/**
 * applyFilter runs its handler in-process and navigate fires only local listeners. rd protocol
 * models send them across a bound protocol.
 */
class FilterProviderModel {
  val applyFilter = RdCall<FilterInfo, List<FilterHighlighterModelBase>>()
  val navigate = Signal<NavigateInfo>()
}

val Solution.filterProviderModel: FilterProviderModel get() = getOrCreateExtension(FilterProviderModel::class) { FilterProviderModel() }
