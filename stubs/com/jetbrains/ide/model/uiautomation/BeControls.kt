// Stand-in for the protocol's control models: data with reactive fields (visibility, state, text, borders, sizes, shortcuts, selection).
package com.jetbrains.ide.model.uiautomation

import com.jetbrains.rd.ide.model.RdRichText
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.Signal
import com.jetbrains.rd.util.reactive.ViewableList
import javax.swing.KeyStroke

enum class ControlVisibility { Visible, Hidden, Collapsed }

data class BeMargin(val left: Int, val top: Int, val right: Int, val bottom: Int)

data class BeSize(val width: Int, val height: Int)

abstract class BeBorder
class BeEmptyBorder : BeBorder() {
  override fun toString() = "BeEmptyBorder"
}
data class BeTitledBorder(val title: String?, val indent: Int, val outsideMargin: BeMargin) : BeBorder()

/** A value that may be unset. */
class OptProperty<T : Any> {
  /**
   * Unlike the reactive library's OptProperty, which sends each new value to the subscribers of
   * its change events, this holder only stores the value, so a write here notifies no one.
   */
  @Volatile
  var valueOrNull: T? = null
}

abstract class BeControl {
  val visible = Property(ControlVisibility.Visible)
  val enabled = Property(true)
  val focusable = Property(true)
  val tooltip = Property<String?>(null)
  val controlId = Property("")
  val dataId = OptProperty<Any>()
  val margin = Property<BeMargin?>(null)
  val border = Property<BeBorder?>(null)
  val preferredSize = Property<BeSize?>(null)
  val maxSize = Property<BeSize?>(null)
  val minSize = Property<BeSize?>(null)
  /** The client's key presses and double clicks on the control. */
  val keyPressed = Signal<KeyStroke>()
  val doubleClicked = Signal<Unit>()

  /** The controls inside this one. */
  open val children: List<BeControl> get() = emptyList()
}

abstract class BeAbstractText : BeControl() {
  val shortcutIndex = Property(-1)
}

class BeLabel(val isHtml: Boolean) : BeAbstractText() {
  val text = Property("")
  override fun toString() = "BeLabel('${text.value}')"
}

class BeRichText : BeAbstractText() {
  val text = Property<RdRichText?>(null)
  override fun toString() = "BeRichText('${text.value}')"
}

enum class ValidationStates { validationPassed, validationWarning, validationError }
data class ValidationResult(val state: ValidationStates)
enum class ValidationStyle { Border, InnerBorder }

abstract class BeControlWithValidationOnProperty : BeControl() {
  val validationResult = Property<ValidationResult?>(null)
  val validationStyle = Property(ValidationStyle.Border)
}

class BeTextBox : BeControlWithValidationOnProperty() {
  val text = Property("")
  override fun toString() = "BeTextBox('${text.value}')"
}

class BeComboBox : BeControlWithValidationOnProperty() {
  val items = ViewableList<BeControl>()
  val selection = Property<BeControl?>(null)
  /** Set by the client to choose an item; null while it has not. */
  val chosen = Signal<BeControl>()
  override val children get() = items.toList()
}

class BeEditorComboBox(val itemText: BeControl) : BeControlWithValidationOnProperty() {
  val values = ViewableList<BeControl>()
  val selectedIndex = Property(-1)
  override val children get() = listOf(itemText) + values
}

enum class BeScrollSettings { NONE, AUTOSCROLL_TO_SELECTION }

class BeTreeGridConfiguration {
  val autoScroll = Property(BeScrollSettings.NONE)
}

class BeTreeGridLine(val control: BeControl) {
  val isSelected = Property(false)
  val children = ArrayList<BeTreeGridLine>()
}

class BeTreeGrid : BeControl() {
  val fakeRoot = BeTreeGridLine(BeLabel(false))
  val configuration = BeTreeGridConfiguration()
  override val children get() = fakeRoot.children.map { it.control }
}

/** Controls in rows. */
class BeGrid(val rows: List<BeControl>) : BeControl() {
  override val children get() = rows
}

abstract class BeControlSize
object BeControlSizeDefault : BeControlSize() {
  override fun toString() = "BeControlSizeDefault"
}
data class BeControlSizeCustom(val width: Int, val height: Int) : BeControlSize()

enum class DialogResult { OK, CANCEL, CLOSE }

data class UIElementId(val id: String)

/** A control with behaviors the client runs. */
class BeBehaviorControl(val control: BeControl) : BeControl() {
  override val children get() = listOf(control)
}
