/*
 * Copies a Swing component's state into a client control and keeps it current. Each method sets
 * the value once, then, only if component changes are tracked, adds listeners for the lifetime and
 * removes them when it ends.
 */
package com.jetbrains.rdserver.ui.converters.utils

import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.ui.converters.TrackOptions
import com.jetbrains.rdserver.ui.converters.utils.ComponentConverterUtil.initDefaultProperties
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import java.beans.PropertyChangeListener
import javax.swing.JComponent

object ComponentPropertiesTrackerUtil {
  /** Sets the control's visibility, enabled state, focusability and tooltip from the component, and again on each change. */
  fun trackComponentDefaultProperties(component: JComponent, trackOptions: TrackOptions, control: BeControl, lifetime: Lifetime) {
    // The first copy happens even when changes are not tracked.
    control.initDefaultProperties(component)
    if (!trackOptions.componentChangeTrack) return
    // Every change re-copies all default properties, not only the one that fired.
    val update = { control.initDefaultProperties(component) }
    val propertyListener = PropertyChangeListener { if (it.propertyName in TRACKED) update() }
    // Showing and hiding fire component events, not the property events that TRACKED filters.
    val visibilityListener = object : ComponentAdapter() {
      override fun componentShown(e: ComponentEvent) = update()
      override fun componentHidden(e: ComponentEvent) = update()
    }
    lifetime.bracketIfAlive({
      component.addPropertyChangeListener(propertyListener)
      component.addComponentListener(visibilityListener)
    }, {
      component.removePropertyChangeListener(propertyListener)
      component.removeComponentListener(visibilityListener)
    })
  }

  /** Calls [handler] with the component's property [name] (a bean property or a client property), then on each change. */
  fun trackComponentNamedProperty(component: JComponent, name: String, trackOptions: TrackOptions, lifetime: Lifetime, handler: (Any?) -> Unit) {
    // A client property wins. Otherwise a getter is called by reflection, e.g. "text" calls
    // getText; a missing getter gives null.
    handler(component.getClientProperty(name) ?: runCatching { component.javaClass.getMethod("get" + name.replaceFirstChar(Char::uppercase)).invoke(component) }.getOrNull())
    if (!trackOptions.componentChangeTrack) return
    // Subscribed to this property name only, and passes the new value straight on.
    val listener = PropertyChangeListener { handler(it.newValue) }
    lifetime.bracketIfAlive({ component.addPropertyChangeListener(name, listener) }, { component.removePropertyChangeListener(name, listener) })
  }

  /**
   * Compared exactly, case included, with the names of the property-change events.
   */
  private val TRACKED = setOf("enabled", "ToolTipText", "focusable")
}
