/*
 * Compares two ordered highlighter iterators and returns the old entries to remove and the new
 * entries to add. calculateDiff steps both iterators forward together, in order of start and end
 * offsets. toList drains one iterator into a list and then disposes it.
 */
package com.jetbrains.rdserver.daemon.syntax

import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.editor.markup.RangeHighlighter
import com.jetbrains.rd.platform.util.userData

/**
 * The keys are kept in the highlighter's user data, so a highlighter with no stored keys reads
 * back null.
 */
var RangeHighlighter.textAttributesKeys: Array<TextAttributesKey>? by userData()

fun <TOld, TNew> calculateDiff(
    old: THighlighterIterator<TOld>,
    iterator: THighlighterIterator<TNew>
): Pair<List<TOld>, List<TNew>> {
    val oldHighlighters = mutableListOf<TOld>()
    val newHighlighters = mutableListOf<TNew>()

    while (!(old.atEnd() && iterator.atEnd())) {
        // old highlighters that start before the next new one are removed
        while (!old.atEnd() && (iterator.atEnd() || old.start < iterator.start)) {
            oldHighlighters.add(old.current)
            old.advance()
        }
        // new highlighters that end before the current old one are added
        while (!iterator.atEnd() && (old.atEnd() || old.end > iterator.end)) {
            newHighlighters.add(iterator.current)
            iterator.advance()
        }
        // Once one side has ended, the loop runs again so that the drain loops above empty the
        // other side.
        if (old.atEnd() || iterator.atEnd()) continue

        // A pair with the same range and equal key arrays is kept, so neither entry is recorded.
        // contentEquals treats two null arrays as equal. For example, old [5,10] and new [5,12]
        // pass both drain loops, because 5 is not less than 5 and 10 is not greater than 12, and
        // then both entries land in the else branch.
        if (old.start == iterator.start && old.end == iterator.end && old.textAttributesKeys.contentEquals(iterator.textAttributesKeys)) {
            iterator.advance()
            old.advance()
        } else {
            oldHighlighters.add(old.current)
            newHighlighters.add(iterator.current)
            iterator.advance()
            old.advance()
        }
    }

    assert(old.atEnd() && iterator.atEnd())
    return oldHighlighters to newHighlighters
}

fun <T> THighlighterIterator<T>.toList(): List<T> {
    return mutableListOf<T>().also { l ->
        try {
            while (!atEnd()) {
                l.add(current)
                advance()
            }
        } finally {
            // The iterator is disposed even when advance or current throws.
            dispose()
        }
    }
}
