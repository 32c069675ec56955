// Stand-in for the host's position tracker: where a popup or balloon goes, relative to a component.
package com.intellij.util.ui

import com.intellij.ui.awt.RelativePoint
import java.awt.Component

abstract class PositionTracker<T>(val component: Component?) {
  abstract fun recalculateLocation(target: T): RelativePoint?

  /** Always the same point. */
  class Static<T>(private val point: RelativePoint?) : PositionTracker<T>(point?.component) {
    override fun recalculateLocation(target: T) = point
  }
}
