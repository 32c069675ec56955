// Stand-in for the protocol library's control traversal.
package com.jetbrains.rd.ui.bedsl.extensions

import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeTreeGrid
import com.jetbrains.ide.model.uiautomation.BeTreeGridLine

/** This control and all inside it, depth first. */
fun BeControl.descendants(): Sequence<BeControl> = sequence {
  yield(this@descendants)
  children.forEach { yieldAll(it.descendants()) }
}

/** The tree grid's lines, or the controls of a type, depth first. */
fun <T : Any> BeControl.descendantsOfType(type: Class<T>): Sequence<T> =
  if (type == BeTreeGridLine::class.java && this is BeTreeGrid) {
    fun lines(line: BeTreeGridLine): Sequence<BeTreeGridLine> = line.children.asSequence().flatMap { sequenceOf(it) + lines(it) }
    lines(fakeRoot).map(type::cast)
  }
  else descendants().filterIsInstance(type)
