/*
 * Converts Swing components to client-side models with toBeModel, then fires client events on
 * those models and reads the Swing components back. describe renders a converted control as short
 * text so each job can print its state before and after a change. Each job works in a nested
 * lifetime that it terminates at the end, so anything the conversion tied to that lifetime ends
 * with the job. comboBoxJob and newItemPanelJob drive selection and keys from the client side,
 * while converterUtilJob prints how properties, borders, sizes, a mnemonic and modality come
 * through conversion.
 */
package example

import com.intellij.ide.ui.newItemPopup.NewItemSimplePopupPanel
import com.intellij.openapi.actionSystem.CommonShortcuts
import com.intellij.ui.border.IdeaTitledBorder
import com.intellij.ui.border.NamedBorder
import com.intellij.util.ui.JBInsets
import com.intellij.util.ui.JBUI
import com.jetbrains.ide.model.uiautomation.BeComboBox
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeEditorComboBox
import com.jetbrains.ide.model.uiautomation.BeGrid
import com.jetbrains.ide.model.uiautomation.BeLabel
import com.jetbrains.ide.model.uiautomation.BeTextBox
import com.jetbrains.ide.model.uiautomation.BeTreeGrid
import com.jetbrains.rd.ui.bedsl.extensions.descendants
import com.jetbrains.rdserver.ui.converters.BeConversionContext
import com.jetbrains.rdserver.ui.converters.TrackOptions
import com.jetbrains.rdserver.ui.converters.toBeModel
import com.jetbrains.rdserver.ui.converters.utils.ComponentConverterUtil
import com.jetbrains.rdserver.ui.converters.utils.ComponentConverterUtil.sendSyntheticClick
import java.awt.Dimension
import java.awt.GraphicsEnvironment
import java.awt.Insets
import javax.swing.BorderFactory
import javax.swing.DefaultComboBoxModel
import javax.swing.JComboBox
import javax.swing.JDialog
import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JTextField

/**
 * Combo-box items and grid rows are described recursively, and a trailing "*" marks selected
 * tree-grid entries; any other control prints its class's simple name.
 */
fun BeControl.describe(): String = when (this) {
  is BeLabel -> "'${text.value}'"
  is BeTextBox -> "textbox '${text.value}'"
  is BeComboBox -> "combobox ${items.map { it.describe() }} selected ${selection.value?.describe()}"
  is BeEditorComboBox -> "editable combobox ${itemText.describe()} ${values.map { it.describe() }} selected ${selectedIndex.value}"
  is BeTreeGrid -> "list ${fakeRoot.children.map { it.control.describe() + if (it.isSelected.value) "*" else "" }}"
  is BeGrid -> "grid ${rows.map { it.describe() }}"
  else -> javaClass.simpleName
}

/** Input: "editable" for an editable combo box. The client chooses an item, then the host adds one and the client chooses it. */
fun comboBoxJob(host: Host, args: List<String>) {
  val lifetime = host.session.lifetime.createNested()
  val model = DefaultComboBoxModel(arrayOf("red", "green", "blue"))
  // "green", at index 1, is selected at the start, and the box is editable only with "editable".
  val combo = JComboBox(model).apply { selectedIndex = 1; isEditable = args.firstOrNull() == "editable" }
  val control = combo.toBeModel(TrackOptions(host.session), lifetime)
  println("converted: ${control.describe()}")
  // Which of the two branches runs depends on the model type the conversion produced.
  if (control is BeEditorComboBox) {
    // Index 2 is "blue" in the model's order.
    control.selectedIndex.set(2)
    println("client selects index 2: component selects '${combo.selectedItem}'")
  }
  if (control is BeComboBox) {
    control.chosen.fire(control.items[2])
    println("client chooses 'blue': component selects '${combo.selectedItem}'")
    // items[3] below exists only if the new "yellow" has reached the converted control by then.
    model.addElement("yellow")
    println("host adds 'yellow': ${control.describe()}")
    control.chosen.fire(control.items[3])
    println("client chooses 'yellow': component selects '${combo.selectedItem}'")
  }
  lifetime.terminate()
}

/** Input: "nolist" for a panel without a list. The client presses Enter, Down, Up, Up, and double-clicks the list. */
fun newItemPanelJob(host: Host, args: List<String>) {
  val lifetime = host.session.lifetime.createNested()
  // With "nolist" the list is null; list?.selectedValue then prints null, and no BeTreeGrid
  // exists, so the double-click below does nothing.
  val list = if (args.firstOrNull() == "nolist") null else JList(arrayOf("Class", "Interface", "Enum")).apply { selectedIndex = 0 }
  val panel = NewItemSimplePopupPanel(JTextField("Name"), list)
  // The apply action prints the text and the list's selection when the panel applies.
  panel.applyAction = com.intellij.util.Consumer { println("  applied: '${panel.textField.text}' as ${list?.selectedValue}") }
  val control = panel.toBeModel(TrackOptions(host.session), lifetime)
  println("converted: ${control.describe()}")
  // first() throws if the converted panel contains no text box.
  val textBox = control.descendants().filterIsInstance<BeTextBox>().first()
  textBox.keyPressed.fire(CommonShortcuts.ENTER.keyStrokes[0])
  // Starting at index 0, Down moves to 1 and Up to 0, and the second Up starts again from 0,
  // showing what happens at the top.
  for ((name, keys) in listOf("Down" to CommonShortcuts.getMoveDown(), "Up" to CommonShortcuts.getMoveUp(), "Up" to CommonShortcuts.getMoveUp())) {
    textBox.keyPressed.fire(keys.keyStrokes[0])
    println("after $name: ${control.describe()}, component selects ${list?.selectedValue}")
  }
  // firstOrNull keeps the double-click from failing when there is no list.
  control.descendants().filterIsInstance<BeTreeGrid>().firstOrNull()?.doubleClicked?.fire(Unit)
  lifetime.terminate()
}

/** Default properties, borders, sizes, a mnemonic, modal windows and a synthetic click, as the conversion helpers see them. */
fun converterUtilJob(host: Host, args: List<String>) {
  val lifetime = host.session.lifetime.createNested()
  val popup = TrackOptions(host.session, preferredConverterContext = BeConversionContext.POPUP)
  // The label is hidden, disabled and given a tooltip, the three properties printed next.
  val hidden = JLabel("hidden").apply { isVisible = false; isEnabled = false; toolTipText = "a tip" }
  hidden.toBeModel(popup, lifetime).let { println("hidden label: visible ${it.visible.value}, enabled ${it.enabled.value}, tooltip ${it.tooltip.value}") }
  val borders = listOf(
    "titled" to IdeaTitledBorder("Options", 4, Insets(1, 2, 3, 4)),
    "status-bar widget" to NamedBorder(JBUI.CurrentTheme.StatusBar.Widget.borderName(), BorderFactory.createEmptyBorder(5, 5, 5, 5)),
    "named" to NamedBorder("Other", BorderFactory.createEmptyBorder(1, 1, 1, 1)),
    "scaled empty" to BorderFactory.createEmptyBorder(0, 0, 0, 0).let { javax.swing.border.EmptyBorder(JBInsets(2, 4, 2, 4)) },
  )
  // Each border goes on its own label, and the print shows how it splits into the model's border
  // and margin.
  for ((name, border) in borders) {
    val control = JLabel(name).apply { this.border = border }.toBeModel(popup, lifetime)
    println("$name border: border ${control.border.value}, margin ${control.margin.value}")
  }
  // All three sizes are set explicitly, so the popup and window conversions can be compared.
  val sized = JLabel("sized").apply { preferredSize = Dimension(100, 20); maximumSize = Dimension(200, 40); minimumSize = Dimension(0, 10) }
  sized.toBeModel(popup, lifetime).let { println("sizes in a popup: preferred ${it.preferredSize.value}, max ${it.maxSize.value}, min ${it.minSize.value}") }
  sized.toBeModel(TrackOptions(host.session, conversionContext = BeConversionContext.LUX), lifetime)
    .let { println("sizes in a window: preferred ${it.preferredSize.value}") }
  (JLabel("&Open").toBeModel(popup, lifetime) as BeLabel).let { println("mnemonic text: '${it.text.value}', index ${it.shortcutIndex.value}") }
  // Creating a JDialog or a JFrame throws HeadlessException without a display, so this branch
  // skips them.
  if (GraphicsEnvironment.isHeadless()) println("no display: modal windows are not shown (run under xvfb-run)")
  else {
    val inDialog = JLabel("in dialog")
    // The dialog is modal but never shown, so nothing blocks; pack only gives it a size.
    val dialog = JDialog(null as JFrame?, true).apply { contentPane.add(inDialog); pack() }
    val inFrame = JLabel("in frame")
    val frame = JFrame().apply { contentPane.add(inFrame); pack() }
    // The dialog, the frame and a label in no window are checked one after another.
    println("in a modal dialog: ${ComponentConverterUtil.isComponentInModalWindowLikeContext(inDialog)}, in a frame: ${ComponentConverterUtil.isComponentInModalWindowLikeContext(inFrame)}, in none: ${ComponentConverterUtil.isComponentInModalWindowLikeContext(JLabel())}")
    dialog.dispose()
    frame.dispose()
  }
  // runCatching prints the click's exception, or null if the click succeeds.
  println("synthetic click: ${runCatching { JLabel().sendSyntheticClick(1, null) }.exceptionOrNull()}")
  lifetime.terminate()
}
