package com.jetbrains.rdserver.ui.converters

import com.intellij.ide.ui.newItemPopup.NewItemSimplePopupPanel
import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.ide.model.uiautomation.BeComboBox
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeGrid
import com.jetbrains.ide.model.uiautomation.BeLabel
import com.jetbrains.ide.model.uiautomation.BeTextBox
import com.jetbrains.ide.model.uiautomation.BeTreeGrid
import com.jetbrains.ide.model.uiautomation.BeTreeGridLine
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.ui.converters.custom.NewItemSimplePopupPanelConverter
import com.jetbrains.rdserver.ui.converters.utils.ComponentConverterUtil.setTextFrom
import com.jetbrains.rdserver.ui.converters.utils.ComponentConverterUtil.withBorder
import com.jetbrains.rdserver.ui.converters.utils.ComponentConverterUtil.withSizeConstraints
import com.jetbrains.rdserver.ui.converters.utils.ComponentPropertiesTrackerUtil
import java.awt.Component
import javax.swing.JComboBox
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener
import javax.swing.text.JTextComponent

/** Where a component is converted: the kind of client control it ends up in. */
enum class BeConversionContext { POPUP, TREE_GRID, SCROLL_PANE, LUX }

/** How a conversion follows changes: of the component into the model, and of the model back into the component. */
class TrackOptions(
  val activeSession: ClientAppSession,
  track: Boolean = true,
  val conversionContext: BeConversionContext? = null,
  val preferredConverterContext: BeConversionContext? = null,
) {
  val session: ClientAppSession get() = activeSession
  val modelChangeTrack: Boolean = track
  val componentChangeTrack: Boolean = track
  var beforeModelChange: (() -> Unit)? = null
  var afterModelChange: (() -> Unit)? = null
  /** The component a model change goes to, when another than the converted one. */
  var modelChangeComponentProvider: (() -> Component?)? = null

  /** The context the conversion runs in. */
  val context: BeConversionContext? get() = conversionContext ?: preferredConverterContext
}

/** Turns a component into the control a client shows, following both while [lifetime] lives. */
interface RdConverter<C> {
  fun convert(component: C, trackOptions: TrackOptions, lifetime: Lifetime): BeControl
}

/** Runs an update of the combo box's items as one change. */
fun BeComboBox.beginUpdate(update: BeComboBox.() -> Unit) = update()

private class LabelConverter : RdConverter<JLabel> {
  override fun convert(component: JLabel, trackOptions: TrackOptions, lifetime: Lifetime): BeControl = BeLabel(false).apply {
    setTextFrom(component.text, component.foreground, component.displayedMnemonicIndex)
    ComponentPropertiesTrackerUtil.trackComponentNamedProperty(component, "text", trackOptions, lifetime) { setTextFrom(it as String?) }
  }
}

private class TextComponentConverter : RdConverter<JTextComponent> {
  override fun convert(component: JTextComponent, trackOptions: TrackOptions, lifetime: Lifetime): BeControl = BeTextBox().apply {
    text.set(component.text)
    if (trackOptions.componentChangeTrack) {
      val listener = object : DocumentListener {
        override fun insertUpdate(e: DocumentEvent) = text.set(component.text)
        override fun removeUpdate(e: DocumentEvent) = text.set(component.text)
        override fun changedUpdate(e: DocumentEvent) = text.set(component.text)
      }
      lifetime.bracketIfAlive({ component.document.addDocumentListener(listener) }, { component.document.removeDocumentListener(listener) })
    }
    if (trackOptions.modelChangeTrack) text.change.advise(lifetime) { if (it != component.text) component.text = it }
  }
}

/** A list as a tree grid of its items' renderings; selecting a line selects the item. */
private class ListConverter : RdConverter<JList<Any?>> {
  override fun convert(component: JList<Any?>, trackOptions: TrackOptions, lifetime: Lifetime): BeControl = BeTreeGrid().apply {
    for (i in 0 until component.model.size) {
      val rendered = component.cellRenderer.getListCellRendererComponent(component, component.model.getElementAt(i), i, false, false)
      val line = BeTreeGridLine(toBeModel(rendered, TrackOptions(trackOptions.session, false), lifetime))
      line.isSelected.set(component.selectedIndex == i)
      if (trackOptions.modelChangeTrack) line.isSelected.change.advise(lifetime) { if (it) component.selectedIndex = i }
      fakeRoot.children += line
    }
  }
}

private val converters: List<Pair<Class<*>, RdConverter<*>>> = listOf(
  NewItemSimplePopupPanel::class.java to NewItemSimplePopupPanelConverter(),
  JComboBox::class.java to JComboBoxConverter<Any?>(),
  JLabel::class.java to LabelConverter(),
  JTextComponent::class.java to TextComponentConverter(),
  JList::class.java to ListConverter(),
)

/** The client's control for [component], by the converter registered for its class. */
@Suppress("UNCHECKED_CAST")
fun toBeModel(component: Component, trackOptions: TrackOptions, lifetime: Lifetime): BeControl {
  val jComponent = component as? JComponent ?: return BeGrid(emptyList())
  val converter = converters.firstOrNull { it.first.isInstance(component) }?.second as RdConverter<Component>?
  // a component without a converter of its own: an empty control with its common properties
    ?: return BeGrid(emptyList()).also { ComponentPropertiesTrackerUtil.trackComponentDefaultProperties(jComponent, trackOptions, it, lifetime) }
  val control = converter.convert(component, trackOptions, lifetime)
  if (converter is JComboBoxConverter<*>) return control
  ComponentPropertiesTrackerUtil.trackComponentDefaultProperties(jComponent, trackOptions, control, lifetime)
  val context = trackOptions.context ?: return control
  return control.withBorder(jComponent, context).withSizeConstraints(jComponent, context)
}

fun JComponent.toBeModel(trackOptions: TrackOptions, lifetime: Lifetime): BeControl = toBeModel(this as Component, trackOptions, lifetime)
