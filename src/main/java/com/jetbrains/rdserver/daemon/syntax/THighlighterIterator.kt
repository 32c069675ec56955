package com.jetbrains.rdserver.daemon.syntax

import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.editor.markup.RangeHighlighter

/**
 * Walks highlighters in the order of their start offsets; [current], [start], [end] and [textAttributesKeys] describe
 * the highlighter it stands at until [atEnd].
 */
interface THighlighterIterator<T> {
  val start: Int
  val end: Int
  val current: T
  val textAttributesKeys: Array<TextAttributesKey>?
  fun atEnd(): Boolean
  fun advance()
  fun dispose()
}

/** Iterates over range highlighters, sorted by start offset, then end offset. */
class RangeHighlighterIterator(highlighters: Collection<RangeHighlighter>) : THighlighterIterator<RangeHighlighter> {
  private val sorted = highlighters.sortedWith(compareBy({ it.startOffset }, { it.endOffset }))
  private var index = 0

  override val start get() = current.startOffset
  override val end get() = current.endOffset
  override val current get() = sorted[index]
  override val textAttributesKeys get() = current.textAttributesKeys
  override fun atEnd() = index >= sorted.size
  override fun advance() {
    index++
  }

  override fun dispose() {
    index = sorted.size
  }
}
