// Stand-in for the protocol library's event conversions: a client's input event as the AWT event for the mirrored window.
package com.jetbrains.rd.platform.codeWithMe.lux.util

import com.intellij.codeWithMe.ClientId
import com.jetbrains.rd.ide.model.LxInputMethodEvent
import com.jetbrains.rd.ide.model.LxKeyEvent
import com.jetbrains.rd.ide.model.LxMouseEvent
import com.jetbrains.rd.ide.model.LxMouseEventBase
import com.jetbrains.rd.ide.model.LxMouseEventType
import com.jetbrains.rd.ide.model.LxWindowEvent
import com.jetbrains.rd.ide.model.LxWindowEventType
import com.jetbrains.rd.ide.model.LxWindowRef
import java.awt.Component
import java.awt.Window
import java.awt.event.InputMethodEvent
import java.awt.event.KeyEvent
import java.awt.event.MouseEvent
import java.awt.event.WindowEvent
import java.text.AttributedString
import javax.swing.SwingUtilities

private fun Window.focusTarget(): Component = mostRecentFocusOwner ?: this

fun LxKeyEvent.fromLx(clientId: ClientId, target: Window): KeyEvent =
  KeyEvent(target.focusTarget(), id, System.currentTimeMillis(), modifiers, keyCode, keyChar)

/** A mouse event at the deepest component under the point; a drag goes to the component [press] went to. */
fun LxMouseEventBase.fromLx(clientId: ClientId, target: Window, isPopupTrigger: Boolean, press: MouseEvent?): MouseEvent {
  val type = (this as? LxMouseEvent)?.type ?: LxMouseEventType.Moved
  val component = press?.component.takeIf { type == LxMouseEventType.Dragged }
                  ?: SwingUtilities.getDeepestComponentAt(target, x, y) ?: target
  val point = SwingUtilities.convertPoint(target, x, y, component)
  val id = when (type) {
    LxMouseEventType.Pressed -> MouseEvent.MOUSE_PRESSED
    LxMouseEventType.Released -> MouseEvent.MOUSE_RELEASED
    LxMouseEventType.Clicked -> MouseEvent.MOUSE_CLICKED
    LxMouseEventType.Dragged -> MouseEvent.MOUSE_DRAGGED
    LxMouseEventType.Moved -> MouseEvent.MOUSE_MOVED
    LxMouseEventType.Entered -> MouseEvent.MOUSE_ENTERED
    LxMouseEventType.Exited -> MouseEvent.MOUSE_EXITED
  }
  return MouseEvent(component, id, System.currentTimeMillis(), modifiers, point.x, point.y, clickCount, isPopupTrigger, button)
}

fun LxInputMethodEvent.fromLx(clientId: ClientId, target: Window): InputMethodEvent =
  InputMethodEvent(target.focusTarget(), InputMethodEvent.INPUT_METHOD_TEXT_CHANGED, AttributedString(text.ifEmpty { " " }).iterator, text.length, null, null)

/** The window event, with the opposite window [resolve] finds for the client's reference. */
fun LxWindowEvent.fromLx(clientId: ClientId, target: Window, resolve: (LxWindowRef?) -> Window?): WindowEvent =
  WindowEvent(target, if (type == LxWindowEventType.GainedFocus) WindowEvent.WINDOW_GAINED_FOCUS else WindowEvent.WINDOW_LOST_FOCUS, resolve(opposite))

/** Sets the field [name] of this object, private or not. */
fun Any.setField(name: String, value: Any?) {
  var type: Class<*>? = javaClass
  while (type != null) {
    type.declaredFields.firstOrNull { it.name == name }?.let { it.isAccessible = true; it.set(this, value); return }
    type = type.superclass
  }
  throw NoSuchFieldException(name)
}
