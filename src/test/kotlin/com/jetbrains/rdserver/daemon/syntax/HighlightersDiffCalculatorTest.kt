/*
 * Checks calculateDiff, which compares an old and a new stream of RangeHighlighterIterator and
 * returns the highlighters removed and the highlighters added, and checks that toList disposes its
 * iterator. Each case builds highlighters from a compact text spec through parseHighlighters and
 * runs the diff. Both resulting lists are then rendered back to start-end:KEY+KEY strings, so
 * whole results compare as plain lists.
 */
package com.jetbrains.rdserver.daemon.syntax

import com.intellij.openapi.editor.markup.RangeHighlighter
import example.parseHighlighters
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class HighlightersDiffCalculatorTest {
  /**
   * Renders a highlighter as start-end:keys with its keys joined by '+'. Null keys leave nothing
   * after the colon, so such a highlighter shows as 0-5: .
   */
  private fun ranges(highlighters: List<RangeHighlighter>) =
    highlighters.map { "${it.startOffset}-${it.endOffset}:${it.textAttributesKeys.orEmpty().joinToString("+")}" }

  private fun diff(old: String, new: String): Pair<List<String>, List<String>> {
    val (removed, added) = calculateDiff(RangeHighlighterIterator(parseHighlighters(old)), RangeHighlighterIterator(parseHighlighters(new)))
    return ranges(removed) to ranges(added)
  }

  @Test
  fun `keeps equal highlighters and reports the removed and added ones`() {
    assertEquals(
      listOf("6-9:STRING", "30-35:A") to listOf("6-9:NUMBER", "10-11:BOLD", "40-45:B"),
      diff("0-5:KEYWORD,6-9:STRING,12-20:COMMENT,30-35:A", "0-5:KEYWORD,6-9:NUMBER,10-11:BOLD,12-20:COMMENT,40-45:B"))
  }

  @Test
  fun `a highlighter is kept only when its range and all its keys match`() {
    // A new end offset or one extra key is enough to report the old highlighter as removed and the
    // new one as added. Only an exact match of range and keys is kept.
    assertEquals(listOf("0-5:A") to listOf("0-6:A"), diff("0-5:A", "0-6:A"))
    assertEquals(listOf("0-5:A") to listOf("0-5:A+B"), diff("0-5:A", "0-5:A+B"))
    assertEquals(emptyList<String>() to emptyList<String>(), diff("0-5:A+B", "0-5:A+B"))
    assertEquals(listOf("0-5:A") to emptyList<String>(), diff("0-5:A", ""))
    assertEquals(emptyList<String>() to listOf("0-5:A"), diff("", "0-5:A"))
  }

  @Test
  fun `toList disposes the iterator, also when it fails`() {
    var disposed = 0
    val highlighters = parseHighlighters("0-1:A,2-3:B")
    val iterator = object : THighlighterIterator<RangeHighlighter> by RangeHighlighterIterator(highlighters) {
      override fun dispose() {
        disposed++
      }
    }
    // toList must return every highlighter in order and call dispose exactly once after the walk.
    assertEquals(highlighters, iterator.toList())
    assertEquals(1, disposed)

    val failing = object : THighlighterIterator<RangeHighlighter> by RangeHighlighterIterator(highlighters) {
      override fun advance() = throw IllegalStateException("broken markup")
      override fun dispose() {
        disposed++
      }
    }
    // advance throws here, so the count reaching 2 shows that dispose still ran on the failure
    // path.
    assertThrows(IllegalStateException::class.java) { failing.toList() }
    assertEquals(2, disposed)
    assertTrue(iterator.atEnd())
  }
}
