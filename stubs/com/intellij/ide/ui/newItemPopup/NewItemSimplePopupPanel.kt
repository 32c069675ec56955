// Stand-in for the host's new-item popup panel: a name field over a list of choices, and the action that applies them.
package com.intellij.ide.ui.newItemPopup

import java.awt.BorderLayout
import java.awt.event.InputEvent
import com.intellij.util.Consumer
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.JTextField

open class NewItemSimplePopupPanel(val textField: JTextField, val list: JList<String>?) : JPanel(BorderLayout()) {
  var applyAction: Consumer<InputEvent?> = Consumer {}

  init {
    add(textField, BorderLayout.NORTH)
    list?.let { add(it, BorderLayout.CENTER) }
  }
}
