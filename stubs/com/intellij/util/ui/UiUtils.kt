// Stand-in for the host's UI helpers: scaled insets, theme border names, mnemonics.
package com.intellij.util.ui

import java.awt.Insets

/** Insets given unscaled and held scaled by [JBUI.scaleFactor]. */
class JBInsets(top: Int, left: Int, bottom: Int, right: Int) :
  Insets(JBUI.scale(top), JBUI.scale(left), JBUI.scale(bottom), JBUI.scale(right))

object JBUI {
  /** The UI scale, from the "ui.scale" property (1 by default). */
  val scaleFactor: Float get() = System.getProperty("ui.scale")?.toFloatOrNull() ?: 1f

  fun scale(value: Int) = Math.round(value * scaleFactor)

  object CurrentTheme {
    object StatusBar {
      object Widget {
        fun borderName() = "StatusBar.Widget.border"
        fun iconBorderName() = "StatusBar.Widget.iconBorder"
      }
    }
  }
}

object UIUtil {
  private const val SHOWING = "rdserver.markedShowing"
  private const val FOSTER_PARENT = "rdserver.fosterParent"

  /** Marks a component as showing to a client though it is in no window here. */
  @JvmStatic
  fun markAsShowing(component: javax.swing.JComponent, value: Boolean) = component.putClientProperty(SHOWING, if (value) true else null)

  @JvmStatic
  fun isMarkedShowing(component: javax.swing.JComponent) = component.getClientProperty(SHOWING) == true

  /** The component a parentless component counts as placed in. */
  @JvmStatic
  fun setFosterParent(component: javax.swing.JComponent, parent: java.awt.Component?) = component.putClientProperty(FOSTER_PARENT, parent)

  /** The index of the character after the first '&' or '_' marker in the display text, or -1. */
  @JvmStatic
  fun getDisplayMnemonicIndex(text: String): Int = text.indexOfFirst { it == '&' || it == '_' }.takeIf { it >= 0 && it + 1 < text.length } ?: -1

  @JvmStatic
  fun removeMnemonic(text: String): String = getDisplayMnemonicIndex(text).let { if (it < 0) text else text.removeRange(it, it + 1) }
}

object ImageUtil {
  @JvmStatic
  fun createImage(configuration: java.awt.GraphicsConfiguration?, width: Int, height: Int, type: Int) =
    java.awt.image.BufferedImage(width, height, type)
}
