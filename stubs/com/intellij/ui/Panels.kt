// Stand-in for the host's popup captions, splitter, active components and window lookup.
package com.intellij.ui

import java.awt.Component
import java.awt.Window
import javax.swing.Icon
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.SwingUtilities

open class CaptionPanel : JPanel()

class TitlePanel(val regularIcon: Icon?, val inactiveIcon: Icon?) : CaptionPanel() {
  private val label = JLabel().also { add(it) }
  var text: String?
    get() = label.text
    set(value) {
      label.text = value
    }
}

interface ActiveComponent

/**
 * In this stub the splitter is only an empty panel, unlike the host's splitter, which holds two
 * components.
 */
class JBSplitter : JPanel()

object ComponentUtil {
  @JvmStatic
  fun getWindow(component: Component?): Window? = component as? Window ?: component?.let { SwingUtilities.getWindowAncestor(it) }
}
