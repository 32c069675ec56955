// Stand-in for the host's click support: a synthetic click event.
package com.intellij.ui

import java.awt.Component
import java.awt.event.MouseEvent

object ClickListener {
  class SyntheticClickEvent(source: Component, time: Long, modifiers: Int, x: Int, y: Int, clickCount: Int, popupTrigger: Boolean, button: Int) :
    MouseEvent(source, MOUSE_CLICKED, time, modifiers, x, y, clickCount, popupTrigger, button)
}
