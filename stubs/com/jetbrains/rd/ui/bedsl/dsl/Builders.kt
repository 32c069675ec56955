// Stand-in for the protocol library's control builders.
package com.jetbrains.rd.ui.bedsl.dsl

import com.jetbrains.ide.model.uiautomation.BeBorder
import com.jetbrains.ide.model.uiautomation.BeComboBox
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeGrid
import com.jetbrains.ide.model.uiautomation.BeLabel
import com.jetbrains.ide.model.uiautomation.BeMargin
import com.jetbrains.ide.model.uiautomation.BeSize
import com.jetbrains.rd.util.lifetime.Lifetime

/** A combo box of [items] showing [selected]; the client's choice calls [onSelect]. */
fun combobox(
  lifetime: Lifetime,
  items: List<BeControl>,
  selected: BeControl,
  id: String,
  onSelect: (BeControl) -> Unit,
  presentation: (BeControl) -> BeControl,
): BeComboBox = BeComboBox().apply {
  controlId.set(id)
  this.items.addAll(items.map(presentation))
  selection.set(selected)
  chosen.advise(lifetime) {
    selection.set(it)
    onSelect(it)
  }
}

fun label(text: String) = BeLabel(false).apply { this.text.set(text) }

class GridBuilder {
  internal val rows = ArrayList<BeControl>()
  fun row(content: () -> BeControl) {
    rows += content()
  }
}

fun verticalGrid(build: GridBuilder.() -> Unit) = BeGrid(GridBuilder().apply(build).rows)

fun <T : BeControl> T.withBorder(border: BeBorder): T = apply { this.border.set(border) }
fun <T : BeControl> T.withMargin(margin: BeMargin): T = apply { this.margin.set(margin) }
fun <T : BeControl> T.withPreferredSize(width: Int, height: Int): T = apply { preferredSize.set(BeSize(width, height)) }
fun <T : BeControl> T.withMaxSize(width: Int, height: Int): T = apply { maxSize.set(BeSize(width, height)) }
fun <T : BeControl> T.withMinSize(width: Int, height: Int): T = apply { minSize.set(BeSize(width, height)) }

/** The plain text of rich text. */
fun com.jetbrains.rd.ide.model.RdRichText.getText(): String = parts.joinToString("") { it.text }
