// Stand-in for the host's point relative to a component.
package com.intellij.ui.awt

import java.awt.Component
import java.awt.Point

class RelativePoint(val component: Component, val point: Point) {
  val originalComponent: Component get() = component
  val originalPoint: Point get() = point

  /** The point on the screen, or relative to the component while it is not shown. */
  val screenPoint: Point
    get() = Point(point).also { if (component.isShowing) component.locationOnScreen.let { origin -> it.translate(origin.x, origin.y) } }
}
