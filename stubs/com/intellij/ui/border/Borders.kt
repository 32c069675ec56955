// Stand-in for the host's titled and named borders.
package com.intellij.ui.border

import java.awt.Component
import java.awt.Graphics
import java.awt.Insets
import javax.swing.border.Border
import javax.swing.border.EmptyBorder

/**
 * Paints nothing here and only keeps the outside insets, while the platform's titled border draws
 * its title.
 */
class IdeaTitledBorder(val title: String?, indent: Int, val outsideInsets: Insets) : EmptyBorder(outsideInsets) {
  val insideInsets = Insets(0, indent, 0, 0)
}

/** A border known by its name. */
class NamedBorder(val name: String, private val delegate: Border) : Border {
  override fun paintBorder(c: Component?, g: Graphics?, x: Int, y: Int, width: Int, height: Int) = delegate.paintBorder(c, g, x, y, width, height)
  override fun getBorderInsets(c: Component?): Insets = delegate.getBorderInsets(c)
  override fun isBorderOpaque() = delegate.isBorderOpaque
}
