/*
 * Tests the conversion of Swing components into the Be models sent to a client through toBeModel.
 * TrackOptions for the guest session choose whether client changes are tracked and which
 * conversion context applies. Combo boxes are checked in both directions and against changes to
 * their item model. The new-item popup panel is checked for key and double-click handling, and
 * plain labels for common properties, borders, sizes and mnemonics. ComponentConverterUtil is
 * checked for modal detection and synthetic clicks. Every conversion is tied to the shared
 * lifetime, which ends after each test.
 */
package com.jetbrains.rdserver.ui.converters

import com.intellij.ide.ui.newItemPopup.NewItemSimplePopupPanel
import com.intellij.openapi.actionSystem.CommonShortcuts
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientKind
import com.intellij.ui.border.IdeaTitledBorder
import com.intellij.ui.border.NamedBorder
import com.intellij.util.ui.JBUI
import com.jetbrains.ide.model.uiautomation.BeComboBox
import com.jetbrains.ide.model.uiautomation.BeEditorComboBox
import com.jetbrains.ide.model.uiautomation.BeLabel
import com.jetbrains.ide.model.uiautomation.BeMargin
import com.jetbrains.ide.model.uiautomation.BeSize
import com.jetbrains.ide.model.uiautomation.BeTextBox
import com.jetbrains.ide.model.uiautomation.BeTitledBorder
import com.jetbrains.ide.model.uiautomation.BeTreeGrid
import com.jetbrains.ide.model.uiautomation.ControlVisibility
import com.jetbrains.rd.ui.bedsl.extensions.descendants
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.ui.converters.utils.ComponentConverterUtil
import com.jetbrains.rdserver.ui.converters.utils.ComponentConverterUtil.sendSyntheticClick
import example.describe
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.awt.Dimension
import java.awt.Insets
import javax.swing.BorderFactory
import javax.swing.DefaultComboBoxModel
import javax.swing.JComboBox
import javax.swing.JDialog
import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JTextField

class ConvertersTest {
  private val lifetime = Lifetime.Eternal.createNested()
  private val session = ClientAppSession(lifetime, ClientKind.GUEST)
  /**
   * Options with POPUP as preferred context, reused by the property tests.
   */
  private val popup = TrackOptions(session, preferredConverterContext = BeConversionContext.POPUP)

  @AfterEach
  fun end() = lifetime.terminate()

  @Test
  fun `a combo box's selection goes both ways and follows its items`() {
    val model = DefaultComboBoxModel(arrayOf("red", "green", "blue"))
    val combo = JComboBox(model).apply { selectedIndex = 1 }
    // describe renders a control as text, so one string covers both the items and the selection.
    val control = combo.toBeModel(TrackOptions(session), lifetime) as BeComboBox
    assertEquals("combobox ['red', 'green', 'blue'] selected 'green'", control.describe())
    // Firing chosen with the third item changes the Swing selection, which is the client-to-Swing
    // direction.
    control.chosen.fire(control.items[2])
    assertEquals("blue", combo.selectedItem)
    // Adding an item keeps the current selection and extends the control's item list.
    model.addElement("yellow")
    assertEquals("combobox ['red', 'green', 'blue', 'yellow'] selected 'blue'", control.describe())
    control.chosen.fire(control.items[3])
    assertEquals("yellow", combo.selectedItem)
    // Red is selected first so that yellow is not the selected item when removed;
    // DefaultComboBoxModel would otherwise move the selection to a neighbour.
    combo.selectedIndex = 0
    model.removeElement("yellow")
    assertEquals("combobox ['red', 'green', 'blue'] selected 'red'", control.describe())

    // With the second TrackOptions argument false, only the control's own selection is checked
    // after a client choice.
    val untracked = JComboBox(arrayOf("a", "b")).toBeModel(TrackOptions(session, false), lifetime) as BeComboBox
    untracked.chosen.fire(untracked.items[1])
    assertEquals("'b'", untracked.selection.value!!.describe())
  }

  @Test
  fun `an editable combo box shows its editor's text and takes the client's index`() {
    // An editable combo box becomes an editor combo whose text box shows the selected item, green.
    val combo = JComboBox(arrayOf("red", "green")).apply { isEditable = true; selectedIndex = 1 }
    val control = combo.toBeModel(TrackOptions(session), lifetime) as BeEditorComboBox
    assertEquals("textbox 'green'", control.itemText.describe())
    // The client's index 0 selects red in Swing.
    control.selectedIndex.set(0)
    assertEquals("red", combo.selectedItem)
  }

  @Test
  fun `the new-item panel applies on Enter and double click, and Up and Down wrap`() {
    val applied = ArrayList<String?>()
    val list = JList(arrayOf("Class", "Interface", "Enum")).apply { selectedIndex = 0 }
    val panel = NewItemSimplePopupPanel(JTextField("Name"), list).apply { applyAction = com.intellij.util.Consumer { applied += list.selectedValue } }
    val control = panel.toBeModel(TrackOptions(session), lifetime)
    val textBox = control.descendants().filterIsInstance<BeTextBox>().first()
    // Up from the first item wraps to the last, Enum, and Down from the last wraps back to Class.
    textBox.keyPressed.fire(CommonShortcuts.getMoveUp().keyStrokes[0])
    assertEquals("Enum", list.selectedValue)
    textBox.keyPressed.fire(CommonShortcuts.getMoveDown().keyStrokes[0])
    assertEquals("Class", list.selectedValue)
    // Enter applies the current selection, and a double click on the tree grid applies it again,
    // so Class is recorded twice.
    textBox.keyPressed.fire(CommonShortcuts.ENTER.keyStrokes[0])
    control.descendants().filterIsInstance<BeTreeGrid>().single().doubleClicked.fire(Unit)
    assertEquals(listOf("Class", "Class"), applied)

    // Without a list, the panel converts to just its text box.
    val withoutList = NewItemSimplePopupPanel(JTextField("Name"), null).toBeModel(TrackOptions(session), lifetime)
    assertTrue(withoutList is BeTextBox)
  }

  @Test
  fun `default properties, borders, sizes and mnemonics convert by context`() {
    // Visibility, the enabled state and the tooltip are all carried over.
    val hidden = JLabel("x").apply { isVisible = false; isEnabled = false; toolTipText = "tip" }.toBeModel(popup, lifetime)
    assertEquals(ControlVisibility.Hidden, hidden.visible.value)
    assertFalse(hidden.enabled.value)
    assertEquals("tip", hidden.tooltip.value)

    fun converted(border: javax.swing.border.Border) = JLabel("b").apply { this.border = border }.toBeModel(popup, lifetime)
    // Insets(1, 2, 3, 4) means top 1, left 2, bottom 3, right 4, and becomes BeMargin(2, 1, 4, 3),
    // so BeMargin takes left, top, right, bottom. The empty border (2, 1, 4, 3) below maps to
    // BeMargin(1, 2, 3, 4) the same way.
    assertEquals(BeTitledBorder("Options", 4, BeMargin(2, 1, 4, 3)), converted(IdeaTitledBorder("Options", 4, Insets(1, 2, 3, 4))).border.value)
    // A named status bar widget border gives no margin, and neither does an empty border of zero
    // size.
    assertNull(converted(NamedBorder(JBUI.CurrentTheme.StatusBar.Widget.borderName(), BorderFactory.createEmptyBorder(5, 5, 5, 5))).margin.value)
    assertEquals(BeMargin(1, 2, 3, 4), converted(BorderFactory.createEmptyBorder(2, 1, 4, 3)).margin.value)
    assertNull(converted(BorderFactory.createEmptyBorder()).margin.value)

    val sized = JLabel("s").apply { preferredSize = Dimension(100, 20); minimumSize = Dimension(0, 10) }
    // In a popup the preferred size is kept but the minimum size is not. In the LUX context the
    // preferred size is dropped too.
    assertEquals(BeSize(100, 20), sized.toBeModel(popup, lifetime).preferredSize.value)
    assertNull(sized.toBeModel(popup, lifetime).minSize.value)
    assertNull(sized.toBeModel(TrackOptions(session, conversionContext = BeConversionContext.LUX), lifetime).preferredSize.value)

    // the prefix that marks text to keep as it is is a hidden string: every text keeps its mnemonic marker
    val mnemonic = JLabel("&Open").toBeModel(popup, lifetime) as BeLabel
    assertEquals("&Open", mnemonic.text.value)
    // The ampersand is not turned into a mnemonic, so the text is unchanged and shortcutIndex
    // stays -1.
    assertEquals(-1, mnemonic.shortcutIndex.value)
  }

  @Test
  fun `only a modal window makes a modal context, and a synthetic click stops at its hidden reference`() {
    val inDialog = JLabel()
    // A modal dialog with no owner; only its content counts as a modal context, unlike a frame or
    // a label in no window.
    val dialog = JDialog(null as JFrame?, true).apply { contentPane.add(inDialog) }
    val inFrame = JLabel()
    val frame = JFrame().apply { contentPane.add(inFrame) }
    try {
      assertTrue(ComponentConverterUtil.isComponentInModalWindowLikeContext(inDialog))
      assertFalse(ComponentConverterUtil.isComponentInModalWindowLikeContext(inFrame))
      assertFalse(ComponentConverterUtil.isComponentInModalWindowLikeContext(JLabel()))
    }
    finally {
      // The windows are disposed in finally, so they are released even if an assertion fails.
      dialog.dispose()
      frame.dispose()
    }
    // A label in no window cannot receive a synthetic click and throws IllegalStateException.
    assertThrows(IllegalStateException::class.java) { JLabel().sendSyntheticClick(1, null) }
  }
}
