// Stand-in for the protocol library's scaling: sizes scaled by the UI scale, back to unscaled ones.
package com.jetbrains.rd.ui.bedsl.util

import com.intellij.util.ui.JBUI

object BeUtil {
  fun descale(value: Int): Int = Math.round(value / JBUI.scaleFactor)

  fun toBePosition(position: com.intellij.openapi.ui.popup.Balloon.Position?): com.jetbrains.rd.ide.model.BePopupPosition? =
    position?.let { com.jetbrains.rd.ide.model.BePopupPosition.entries[it.ordinal] }
}
