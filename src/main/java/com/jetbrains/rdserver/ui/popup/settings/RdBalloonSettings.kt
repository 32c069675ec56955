/*
 * Holds a balloon's Swing content and title; only the title goes into the client's balloon model.
 */
package com.jetbrains.rdserver.ui.popup.settings

import com.jetbrains.rd.ide.model.BeBalloonSettings
import javax.swing.JComponent

/** A balloon's content and title. */
class RdBalloonSettings(val content: JComponent, var title: String? = null) {
  fun toBeModel() = BeBalloonSettings(title)
}
