// Stand-in for the protocol's mirrored-window models: the panel with its reactive geometry and the client's input events.
package com.jetbrains.rd.ide.model

import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.rd.framework.impl.RdCall
import com.jetbrains.rd.util.reactive.OptProperty
import com.jetbrains.rd.util.reactive.Signal
import com.jetbrains.rd.util.reactive.ViewableMap

data class LxPoint(val x: Int, val y: Int)
data class LxSize(val width: Int, val height: Int)
data class LxCursor(val type: Int)
data class LxGraphicsConfigurationModel(val width: Int, val height: Int, val scale: Double)

abstract class LxEvent
data class LxKeyEvent(val id: Int, val keyCode: Int, val keyChar: Char, val modifiers: Int) : LxEvent()
enum class LxMouseEventType { Pressed, Released, Clicked, Dragged, Moved, Entered, Exited }
abstract class LxMouseEventBase(val x: Int, val y: Int, val button: Int, val modifiers: Int, val clickCount: Int) : LxEvent()
class LxMouseEvent(val type: LxMouseEventType, x: Int, y: Int, button: Int = 1, modifiers: Int = 0, clickCount: Int = 1) :
  LxMouseEventBase(x, y, button, modifiers, clickCount) {
  override fun toString() = "LxMouseEvent($type at $x,$y)"
}
data class LxInputMethodEvent(val text: String, val selectPreviousCharacter: Boolean) : LxEvent()
enum class LxWindowEventType { GainedFocus, LostFocus }
data class LxWindowEvent(val type: LxWindowEventType, val opposite: LxWindowRef?) : LxEvent()

abstract class LxWindowRef
class LxNonLuxWindowRef : LxWindowRef()
data class LxLuxWindowRef(val id: Int) : LxWindowRef()
data class LxPopupWindowRef(val id: Int) : LxWindowRef()
class LxIdeFrameRef : LxWindowRef()

abstract class LxLocalComponent
class LxLocalBeControl(val control: BeControl) : LxLocalComponent()
data class LxLocalComponentId(val id: Int)

/** A mirrored window as the client shows it. */
class LxPanel(val location: String) {
  /**
   * OptProperty, Signal and ViewableMap are local rd reactive types here. Changes reach only
   * listeners in this process, not a client over a bound protocol as in rd protocol models.
   */
  val position = OptProperty<LxPoint>()
  val size = OptProperty<LxSize>()
  val preferredSize = OptProperty<LxSize>()
  val visible = OptProperty<Boolean>()
  val cursor = OptProperty<LxCursor>()
  val events = Signal<LxEvent>()
  val unprocessedKeyEvents = Signal<LxKeyEvent>()
  val graphicsConfiguration = Signal<LxGraphicsConfigurationModel>()
  val requestRepaint = RdCall<Unit, Unit>()
  val localComponents = ViewableMap<LxLocalComponentId, LxLocalComponent>()
  /** The images the backend flushed to the client. */
  val frames = Signal<java.awt.image.BufferedImage>()
}
